#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the class
# paths and runs Debian's aapt once: R.java (package com.belraria.videodownloader) and the
# resource apk Robolectric loads (target/app.ap_), with the app's and every AAR's res and assets.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf $t/aar/unpacked $t/generated-sources/aapt
mkdir -p $t/aar/unpacked $t/generated-sources/aapt $t/classes $t/test-classes
res=(); pkgs=()
unpack() { # aar, name, classes dir, take res (1/0)
  local d=$t/aar/unpacked/$2
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
  done
  if [ "$4" = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither aapt2's <id name=.../> nor attributes newer than its framework
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g'
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
declare -A seen
for a in $t/aar/main/*/*.aar; do n=$(basename "$a" .aar); seen[$n]=1; unpack "$a" "$n" $t/classes 1; done
for a in $t/aar/test/*/*.aar; do n=$(basename "$a" .aar); [ -n "${seen[$n]:-}" ] || unpack "$a" "$n" $t/test-classes 0; done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --custom-package com.belraria.videodownloader "${assets[@]}" \
  -J $t/generated-sources/aapt -F $t/app.ap_
