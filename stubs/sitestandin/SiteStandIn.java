// Stand-in for the sites the app talks to (facebook.com, fb.watch, instagram.com, i.instagram.com,
// twitter.com's API and the media hosts their answers point at): an HTTPS server on 127.0.0.1:443
// that serves, for the posts, stories and tweets a test or run registers from files it made, the
// pages and JSON in the shapes the app reads, and the files' bytes. Nothing is canned: an unknown
// path is a 404. The hosts reach it through -Djdk.net.hosts.file and its certificate through
// -Djavax.net.ssl.trustStore (scripts/standin-cert.sh makes both); its key store is keystore.p12
// next to that trust store, with the trust store's password.
package sitestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStandIn {
    /** Media hosts of the answers; scripts/standin-cert.sh lists them too. */
    public static final String IG_CDN = "scontent.cdninstagram.com", FB_CDN = "video.xx.fbcdn.net",
            TW_VIDEO = "video.twimg.com", TW_IMAGE = "pbs.twimg.com";

    private static final Pattern IG_POST = Pattern.compile("/(?:p|reel|reels|tv)/([\\w-]+)(/embed(?:/captioned)?)?/?");
    private static final Pattern IG_STORY = Pattern.compile("/stories/([\\w.]+)(?:/\\d+)?/?");
    private static final Pattern LAST_NUMBER = Pattern.compile("/(\\d+)/?$");

    private static SiteStandIn running;

    private final AtomicLong ids = new AtomicLong(3100000000000000000L);
    /** "host/path" of a media URL → the file served there. */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final Map<String, IgPost> igPosts = new ConcurrentHashMap<>();
    private final Map<String, IgStory> igStories = new ConcurrentHashMap<>();
    private final Map<String, FbVideo> fbVideos = new ConcurrentHashMap<>();
    private final Map<String, Tweet> tweets = new ConcurrentHashMap<>();

    private static final class Media {
        final String url;
        final boolean video;
        final int bitrate;

        Media(String url, boolean video, int bitrate) {
            this.url = url;
            this.video = video;
            this.bitrate = bitrate;
        }
    }

    private static final class IgPost {
        String code, mediaId, user, caption;
        boolean isPrivate;
        List<Media> media = new ArrayList<>();
    }

    private static final class IgStory {
        String user, userId;
        Map<String, Media> items = new java.util.LinkedHashMap<>();
    }

    private static final class FbVideo {
        String id, title;
        Media sd, hd;
        boolean needsLogin;
    }

    private static final class Tweet {
        String id, user, text;
        /** Each entry is one photo, or one video's variants. */
        List<List<Media>> media = new ArrayList<>();
    }

    /** Starts the stand-in on 127.0.0.1:443 once per process and returns it (the running one if started). */
    public static synchronized SiteStandIn start() throws Exception {
        if (running != null) {
            return running;
        }
        String trust = System.getProperty("javax.net.ssl.trustStore", "target/stand-in/truststore.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(new File(trust).getAbsoluteFile().getParentFile(), "keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stand-in");
            t.setDaemon(true);
            return t;
        }));
        SiteStandIn standIn = new SiteStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        running = standIn;
        return standIn;
    }

    /** Forgets everything registered. */
    public void clear() {
        files.clear();
        igPosts.clear();
        igStories.clear();
        fbVideos.clear();
        tweets.clear();
    }

    /**
     * An Instagram post (…/p/&lt;code&gt;/, also reel/ and tv/) of the given files, in order: *.mp4
     * are videos, anything else images; several files make a carousel, none a post without media.
     */
    public void registerInstagramPost(String code, String user, String caption, List<File> media) {
        IgPost p = new IgPost();
        p.code = code;
        p.mediaId = String.valueOf(ids.incrementAndGet());
        p.user = user;
        p.caption = caption;
        for (File f : media) {
            p.media.add(serve(IG_CDN, "v/t51.2885-15", f, 0));
        }
        igPosts.put(code, p);
    }

    /** A post of a private account: its pages show the account as private and no media. */
    public void registerInstagramPrivatePost(String code, String user) {
        IgPost p = new IgPost();
        p.code = code;
        p.mediaId = String.valueOf(ids.incrementAndGet());
        p.user = user;
        p.isPrivate = true;
        igPosts.put(code, p);
    }

    /**
     * A user's story tray, story item pk → file in tray order: the stories page
     * https://www.instagram.com/stories/&lt;user&gt;/&lt;pk&gt;/ and the reels_media API for userId.
     */
    public void registerInstagramStory(String user, String userId, Map<String, File> itemsByPk) {
        IgStory s = new IgStory();
        s.user = user;
        s.userId = userId;
        for (Map.Entry<String, File> e : itemsByPk.entrySet()) {
            s.items.put(e.getKey(), serve(IG_CDN, "v/t51.29350-15", e.getValue(), 0));
        }
        igStories.put(userId, s);
    }

    /**
     * A Facebook video with its sd file and, if not null, its hd file, on every Facebook host under
     * watch/?v=, video.php?v=, …/videos/&lt;id&gt;/, reel/&lt;id&gt;, story.php?story_fbid= and
     * fb.watch/&lt;id&gt;/. Both null make a page without a video. With needsLogin it answers only
     * a cookie holding c_user (others are sent to the login page).
     */
    public void registerFacebookVideo(String id, String title, File sd, File hd, boolean needsLogin) {
        FbVideo v = new FbVideo();
        v.id = id;
        v.title = title;
        v.sd = sd == null ? null : serve(FB_CDN, "v/t42.1790-2", sd, 0);
        v.hd = hd == null ? null : serve(FB_CDN, "v/t39.25447-2", hd, 0);
        v.needsLogin = needsLogin;
        fbVideos.put(id, v);
    }

    /** A tweet with photos and single-variant videos (*.mp4), in order; none make a text-only tweet. */
    public void registerTweet(String id, String user, String text, List<File> media) {
        Tweet t = newTweet(id, user, text);
        for (File f : media) {
            t.media.add(Arrays.asList(f.getName().toLowerCase().endsWith(".mp4")
                    ? serve(TW_VIDEO, "ext_tw_video/" + id + "/pu/vid", f, 832000)
                    : serve(TW_IMAGE, "media", f, 0)));
        }
    }

    /** A tweet holding one video in several variants, bitrate → file, listed in the map's order. */
    public void registerTweetVideo(String id, String user, String text, Map<Integer, File> byBitrate) {
        List<Media> variants = new ArrayList<>();
        for (Map.Entry<Integer, File> e : byBitrate.entrySet()) {
            variants.add(serve(TW_VIDEO, "ext_tw_video/" + id + "/pu/vid", e.getValue(), e.getKey()));
        }
        newTweet(id, user, text).media.add(variants);
    }

    private Tweet newTweet(String id, String user, String text) {
        Tweet t = new Tweet();
        t.id = id;
        t.user = user;
        t.text = text;
        tweets.put(id, t);
        return t;
    }

    private Media serve(String host, String dir, File f, int bitrate) {
        String path = "/" + dir + "/" + ids.incrementAndGet() + "_" + f.getName().replaceAll("[^\\w.-]", "_");
        files.put(host + path, f);
        return new Media("https://" + host + path, f.getName().toLowerCase().endsWith(".mp4"), bitrate);
    }

    // ---- answers ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            String cookie = cookies == null ? "" : String.join("; ", cookies);
            File f = files.get(host + path);
            if (f != null) {
                sendFile(ex, f);
            } else if (host.endsWith("instagram.com")) {
                // Any sessionid cookie with a value counts as logged in for Instagram, and any
                // c_user cookie with a value does for Facebook; the sites themselves check that
                // the session behind the cookie is valid.
                instagram(ex, path, query, cookie.matches("(?s).*\\bsessionid=[^;\\s]+.*"));
            } else if (host.endsWith("facebook.com") || host.equals("fb.watch")) {
                facebook(ex, host, path, query, cookie.matches("(?s).*\\bc_user=[^;\\s]+.*"));
            } else if (host.equals("api.twitter.com") && path.equals("/1.1/statuses/show.json") && tweets.containsKey(String.valueOf(query.get("id")))) {
                send(ex, 200, "application/json", tweetJson(tweets.get(query.get("id"))));
            } else if (host.equals("api.twitter.com")) {
                send(ex, 404, "application/json", "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void instagram(HttpExchange ex, String path, Map<String, String> query, boolean login) throws IOException {
        Matcher m;
        if (path.startsWith("/api/v1/") && !login) {
            send(ex, 403, "application/json", "{\"message\":\"login_required\",\"status\":\"fail\"}");
        } else if (path.equals("/api/v1/feed/reels_media/")) {
            IgStory s = igStories.get(String.valueOf(query.get("reel_ids")));
            send(ex, 200, "application/json", "{\"reels\":{" + (s == null ? "" : q(s.userId) + ":" + reel(s)) + "},\"status\":\"ok\"}");
        } else if ((m = IG_STORY.matcher(path)).matches()) {
            IgStory s = null;
            for (IgStory st : igStories.values()) {
                s = st.user.equals(m.group(1)) ? st : s;
            }
            if (s == null) {
                send(ex, 404, "text/html", page("Page Not Found • Instagram", ""));
            } else if (!login) {
                redirectToLogin(ex, "https://www.instagram.com/accounts/login/?next=", path);
            } else {
                send(ex, 200, "text/html", page("Stories • Instagram", "<script type=\"application/json\">{\"props\":{\"user\":{\"id\":"
                        + q(s.userId) + ",\"username\":" + q(s.user) + "}}}</script>"));
            }
        } else if ((m = IG_POST.matcher(path)).matches() && igPosts.containsKey(m.group(1))) {
            IgPost p = igPosts.get(m.group(1));
            String title = p.user + " on Instagram";
            if (p.isPrivate) {
                send(ex, 200, "text/html", page(title, "<script type=\"application/json\">{\"user\":{\"username\":" + q(p.user) + ",\"is_private\":true}}</script>"));
            } else if (m.group(2) != null) {
                send(ex, 200, "text/html", page(title, "<div class=\"Embed\"></div><script type=\"text/javascript\">window.__additionalDataLoaded('extra',{\"shortcode_media\":"
                        + shortcodeMedia(p) + "});</script>"));
            } else if (!login) {
                redirectToLogin(ex, "https://www.instagram.com/accounts/login/?next=", path);
            } else {
                send(ex, 200, "text/html", page(title, "<script type=\"application/json\">{\"xdt_api__v1__media__shortcode__web_info\":{\"items\":["
                        + igItems(p) + "]}}</script>"));
            }
        } else if (path.equals("/accounts/login/")) {
            send(ex, 200, "text/html", page("Login • Instagram", "<form id=\"loginForm\" method=\"post\"></form>"));
        } else {
            send(ex, 404, "text/html", page("Page Not Found • Instagram", ""));
        }
    }

    /** A v1 media's own fields: id, media_type and its versions. */
    private static String igMedia(String id, Media m) {
        // pk is the part of id before any underscore. Story items get ids of the form
        // <pk>_<userId>, as the site uses, but post items here get the bare mediaId, so their id
        // and pk are equal, where the site would also append the owner's id.
        return "\"id\":" + q(id) + ",\"pk\":" + q(id.split("_")[0]) + ",\"media_type\":" + (m.video ? 2 : 1)
                + (m.video ? ",\"video_versions\":[{\"type\":101,\"url\":" + q(m.url) + "}]"
                : ",\"image_versions2\":{\"candidates\":[{\"url\":" + q(m.url) + "}]}");
    }

    /** A post as a v1 item; several media make a carousel (media_type 8). */
    private String igItems(IgPost p) {
        StringBuilder b = new StringBuilder("{");
        if (p.media.size() < 2) {
            b.append(p.media.isEmpty() ? "\"id\":" + q(p.mediaId) + ",\"media_type\":1" : igMedia(p.mediaId, p.media.get(0)));
        } else {
            b.append("\"id\":").append(q(p.mediaId)).append(",\"media_type\":8,\"carousel_media_count\":")
                    .append(p.media.size()).append(",\"carousel_media\":[");
            for (int i = 0; i < p.media.size(); i++) {
                b.append(i > 0 ? "," : "").append("{").append(igMedia(p.mediaId + (i + 1), p.media.get(i))).append("}");
            }
            b.append("]");
        }
        return b.append(",\"code\":").append(q(p.code)).append(",\"caption\":{\"text\":").append(q(p.caption))
                .append("},\"user\":{\"username\":").append(q(p.user)).append(",\"is_private\":").append(p.isPrivate).append("}}").toString();
    }

    private String reel(IgStory s) {
        StringBuilder b = new StringBuilder("{\"id\":" + q(s.userId) + ",\"user\":{\"pk\":" + q(s.userId) + ",\"username\":"
                + q(s.user) + ",\"is_private\":false},\"items\":[");
        String sep = "";
        for (Map.Entry<String, Media> e : s.items.entrySet()) {
            b.append(sep).append("{").append(igMedia(e.getKey() + "_" + s.userId, e.getValue()))
                    .append(",\"user\":{\"pk\":").append(q(s.userId)).append(",\"username\":").append(q(s.user)).append("}}");
            sep = ",";
        }
        return b.append("]}").toString();
    }

    /** The embed page's GraphQL node: GraphImage, GraphVideo or GraphSidecar. */
    private String shortcodeMedia(IgPost p) {
        StringBuilder b = new StringBuilder("{\"shortcode\":" + q(p.code) + ",\"owner\":{\"username\":" + q(p.user)
                + ",\"is_private\":false},\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":" + q(p.caption) + "}}]},");
        if (p.media.size() < 2) {
            return b.append(p.media.isEmpty() ? "\"id\":" + q(p.mediaId) : graphNode(p.mediaId, p.media.get(0))).append("}").toString();
        }
        b.append("\"__typename\":\"GraphSidecar\",\"id\":").append(q(p.mediaId)).append(",\"edge_sidecar_to_children\":{\"edges\":[");
        for (int i = 0; i < p.media.size(); i++) {
            b.append(i > 0 ? "," : "").append("{\"node\":{").append(graphNode(p.mediaId + (i + 1), p.media.get(i))).append("}}");
        }
        return b.append("]}}").toString();
    }

    private static String graphNode(String id, Media m) {
        return "\"__typename\":" + q(m.video ? "GraphVideo" : "GraphImage") + ",\"id\":" + q(id) + ",\"is_video\":" + m.video
                + (m.video ? ",\"video_url\":" + q(m.url) : ",\"display_url\":" + q(m.url));
    }

    private void facebook(HttpExchange ex, String host, String path, Map<String, String> query, boolean login) throws IOException {
        Matcher last = LAST_NUMBER.matcher(path);
        String id = query.containsKey("v") ? query.get("v") : query.containsKey("story_fbid") ? query.get("story_fbid")
                : last.find() ? last.group(1) : path.replace("/", "");
        FbVideo v = fbVideos.get(id);
        if (path.startsWith("/login")) {
            send(ex, 200, "text/html", page("Log in to Facebook", "<form id=\"login_form\" method=\"post\"></form>"));
        } else if (v == null) {
            send(ex, 404, "text/html", page("Page Not Found | Facebook", ""));
        } else if (host.equals("fb.watch")) {
            redirect(ex, "https://www.facebook.com/watch/?v=" + id);
        } else if (v.needsLogin && !login) {
            String raw = ex.getRequestURI().getRawQuery();
            redirectToLogin(ex, "https://" + host + "/login/?next=", "https://" + host + path + (raw == null ? "" : "?" + raw));
        } else {
            send(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>" + html(v.title) + "</title><meta property=\"og:title\" content=\""
                    + html(v.title) + "\"><meta property=\"og:type\" content=\"video.other\"></head><body><script type=\"application/json\">"
                    + "{\"video\":{\"id\":" + q(v.id) + ",\"playable_url\":" + (v.sd == null ? "null" : q(v.sd.url))
                    + ",\"playable_url_quality_hd\":" + (v.hd == null ? "null" : q(v.hd.url)) + "}}</script></body></html>");
        }
    }

    private String tweetJson(Tweet t) {
        // name and screen_name are both the registered user string, whereas on Twitter the display
        // name and the handle are separate values.
        StringBuilder b = new StringBuilder("{\"id_str\":" + q(t.id) + ",\"full_text\":" + q(t.text) + ",\"user\":{\"name\":" + q(t.user)
                + ",\"screen_name\":" + q(t.user) + "}");
        String sep = ",\"extended_entities\":{\"media\":[";
        for (List<Media> variants : t.media) {
            Media m = variants.get(0);
            // Video entries get no media_url_https thumbnail, and their variants hold only the
            // registered MP4 files, while Twitter also lists an HLS playlist variant
            // (application/x-mpegURL) that has no bitrate.
            b.append(sep).append(m.video ? "{\"type\":\"video\",\"video_info\":{\"variants\":["
                    : "{\"type\":\"photo\",\"media_url_https\":" + q(m.url) + "}");
            for (int i = 0; m.video && i < variants.size(); i++) {
                b.append(i > 0 ? "," : "").append("{\"bitrate\":").append(variants.get(i).bitrate)
                        .append(",\"content_type\":\"video/mp4\",\"url\":").append(q(variants.get(i).url)).append("}");
            }
            b.append(m.video ? "]}}" : "");
            sep = ",";
        }
        return b.append(t.media.isEmpty() ? "}" : "]}}").toString();
    }

    // ---- HTTP ----

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the single forms bytes=start- and bytes=start-end are read. A suffix range such as
        // bytes=-500, or a list of ranges, does not match and gets the whole file with 200, though
        // HTTP defines both.
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (r != null && r.matches()) {
            from = Long.parseLong(r.group(1));
            to = r.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(r.group(2)));
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String name = f.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".m4a") ? "audio/mp4" : "image/jpeg");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod()) || count <= 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(count, 0)));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) || bytes.length == 0 ? -1 : bytes.length);
        if (!"HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseBody().write(bytes);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void redirectToLogin(HttpExchange ex, String login, String next) throws IOException {
        redirect(ex, login + URLEncoder.encode(next, "UTF-8"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JSON string, with "/" and "<" escaped as the sites do inside pages' scripts. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
