#!/usr/bin/env bash
# Makes what the sites' stand-in (stubs/sitestandin) needs: a self-signed certificate naming every
# host it answers for (keystore.p12), a trust store holding it (truststore.p12) and a hosts file
# pointing those hosts at 127.0.0.1, for -Djdk.net.hosts.file. Password of both stores: standin.
# Usage: scripts/standin-cert.sh [out-dir]   (default target/stand-in; skipped when up to date)
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target/stand-in}
pass=standin
names="www.facebook.com m.facebook.com facebook.com web.facebook.com fb.watch
www.instagram.com instagram.com i.instagram.com
twitter.com www.twitter.com mobile.twitter.com api.twitter.com
scontent.cdninstagram.com video.xx.fbcdn.net video.twimg.com pbs.twimg.com"
hosts="127.0.0.1 localhost $(hostname)
$(for h in $names; do echo "127.0.0.1 $h"; done)"
if [ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] && [ "$(cat "$out/hosts" 2>/dev/null)" = "$hosts" ]; then
  exit 0
fi
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/stand-in.crt"
san=$(for h in $names; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sites stand-in" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out/keystore.p12" -storepass $pass -keypass $pass
keytool -exportcert -alias stand-in -keystore "$out/keystore.p12" -storepass $pass -file "$out/stand-in.crt"
keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass $pass
echo "$hosts" > "$out/hosts"
