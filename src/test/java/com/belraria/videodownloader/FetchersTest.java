/*
 * Drives the Instagram, Facebook and Twitter link resolvers against posts registered with
 * AppHost.sites() and checks the items each returns or the error code it reports. Every call goes
 * through fetch, which clears items and error, hands the resolver a callback that stores whichever
 * answer arrives, and idles the main looper until one is set. Media URLs in the results are
 * downloaded and compared byte for byte with the registered files. The GlobalSetting cookies are
 * set partway through a test to unlock answers that need a login.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.videodownloader.downloadutility.FbFetch;
import com.belraria.videodownloader.downloadutility.IOnFetchCompleted;
import com.belraria.videodownloader.downloadutility.InstagramFetch;
import com.belraria.videodownloader.downloadutility.TwFetch;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import sitestandin.SiteStandIn;

/** The link resolvers against the sites' stand-in: what each turns a post into, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class FetchersTest {
    private SiteStandIn sites;
    /**
     * The list from the last onFetchCompleted, or null until one arrives.
     */
    private List<VideoHistoryModel> items;
    /**
     * The code from the last onError, or null until one arrives.
     */
    private Integer error;

    @Before
    public void setUp() throws Exception {
        sites = AppHost.sites();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /** Runs one fetch as the app does and waits on the main looper for its single answer. */
    private void fetch(Consumer<IOnFetchCompleted> call) throws Exception {
        // Clearing both first stops an answer left over from the previous fetch from ending the
        // wait early.
        items = null;
        error = null;
        call.accept(new IOnFetchCompleted() {
            @Override
            public void onFetchCompleted(List<VideoHistoryModel> list) {
                items = list;
            }

            @Override
            public void onError(int nErrCode) {
                error = nErrCode;
            }
        });
        // Fails the test if neither callback fires within 20000 ms of looper time.
        assertTrue(AppHost.idleUntil(() -> items != null || error != null, 20000));
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body, so it can be compared with the registered file's bytes.
            return in.readAllBytes();
        }
    }

    @Test
    public void instagramCarouselAndStoryTrayGiveOneItemPerMedia() throws Exception {
        File photo = AppHost.mediaFile("a.jpg", 1000), clip = AppHost.mediaFile("b.mp4", 3000);
        sites.registerInstagramPost("CARO1", "alice", "Sea #sun", List.of(photo, clip));
        // The embed URL of the post with index 0; the two media must come back as two items in the
        // same order.
        fetch(cb -> InstagramFetch.getData(AppHost.app(), "https://www.instagram.com/p/CARO1/embed/", 0, cb));
        assertEquals(2, items.size());
        assertTrue(items.get(0).is_multiply_media);
        assertEquals(VideoHistoryModel.MEDIA_TYPE_IMAGE, items.get(0).media_type);
        assertEquals(VideoHistoryModel.MEDIA_TYPE_MP4, items.get(1).media_type);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), download(items.get(1).video_url));

        // LinkedHashMap keeps insertion order, so the story items must come back with pk 3001 and
        // then 3002.
        Map<String, File> tray = new LinkedHashMap<>();
        tray.put("3001", photo);
        tray.put("3002", clip);
        sites.registerInstagramStory("alice", "555", tray);
        String api = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=555";
        fetch(cb -> InstagramFetch.getData(AppHost.app(), api, 0, cb));
        assertTrue(items == null || items.isEmpty()); // the API answers a logged-in user only
        // With a session cookie set, the same request now returns the tray.
        GlobalSetting.COOKIE_INS = "csrftoken=t; sessionid=s1;";
        fetch(cb -> InstagramFetch.getData(AppHost.app(), api, 0, cb));
        assertEquals(2, items.size());
        assertEquals("3001", items.get(0).stories_item_pk);
        assertEquals("3002", items.get(1).stories_item_pk);
        assertEquals(VideoHistoryModel.MEDIA_TYPE_MP4, items.get(1).media_type);
    }

    @Test
    public void facebookVideoGivesHdThenSdAndAsksForLogin() throws Exception {
        File sd = AppHost.mediaFile("sd.mp4", 2000), hd = AppHost.mediaFile("hd.mp4", 5000);
        // HD is 5000 bytes and SD 2000, so the downloaded bytes show which file came first.
        sites.registerFacebookVideo("4242", "Match", sd, hd, false);
        fetch(cb -> FbFetch.getData("https://www.facebook.com/video.php?v=4242", cb));
        assertEquals(2, items.size());
        assertEquals("hd", items.get(0).quality);
        assertEquals("sd", items.get(1).quality);
        assertArrayEquals(Files.readAllBytes(hd.toPath()), download(items.get(0).video_url));

        // No HD file and the last flag true: the first fetch reports 407, and after
        // COOKIE_FACEBOOK is set it returns the single SD item.
        sites.registerFacebookVideo("4343", "Group", sd, null, true);
        fetch(cb -> FbFetch.getData("https://m.facebook.com/groups/1/permalink/4343/", cb));
        assertEquals(Integer.valueOf(407), error);
        GlobalSetting.COOKIE_FACEBOOK = "c_user=9; xs=1";
        fetch(cb -> FbFetch.getData("https://m.facebook.com/groups/1/permalink/4343/", cb));
        assertEquals(1, items.size());
    }

    @Test
    public void tweetVideoTakesTheBestBitrate() throws Exception {
        // Insertion order puts the highest bitrate, 2176000, in the middle, so taking the first or
        // the last variant would download the wrong bytes.
        Map<Integer, File> variants = new LinkedHashMap<>();
        variants.put(256000, AppHost.mediaFile("low.mp4", 1000));
        variants.put(2176000, AppHost.mediaFile("high.mp4", 4000));
        variants.put(832000, AppHost.mediaFile("mid.mp4", 2000));
        sites.registerTweetVideo("7701", "bob", "Goal!", variants);
        fetch(cb -> TwFetch.getData("https://twitter.com/bob/status/7701?s=20", cb));
        assertEquals(VideoHistoryModel.MEDIA_TYPE_MP4, items.get(0).media_type);
        assertArrayEquals(Files.readAllBytes(variants.get(2176000).toPath()), download(items.get(0).video_url));
    }

    @Test
    public void errorsTheCallersActOn() throws Exception {
        sites.registerInstagramPost("EMPTY1", "alice", "text only", List.of());
        fetch(cb -> InstagramFetch.getData(AppHost.app(), "https://www.instagram.com/p/EMPTY1/embed/", 0, cb));
        // A post with no media may answer either with error 0 or with an empty list; both pass.
        assertTrue(error != null ? error == 0 : items.isEmpty());
        // An id that was never registered reports 405, and the unknown tweet 7799 below does the
        // same.
        fetch(cb -> InstagramFetch.getData(AppHost.app(), "https://www.instagram.com/p/GONE1/embed/", 0, cb));
        assertEquals(Integer.valueOf(405), error);
        sites.registerInstagramPrivatePost("PRIV1", "carol");
        fetch(cb -> InstagramFetch.getData(AppHost.app(), "https://www.instagram.com/p/PRIV1/embed/", 0, cb));
        assertEquals(Integer.valueOf(406), error);
        // A profile URL, as opposed to a post URL, reports 408 for the private account carol.
        fetch(cb -> InstagramFetch.getData(AppHost.app(), "https://www.instagram.com/carol/", 0, cb));
        assertEquals(Integer.valueOf(408), error);
        sites.registerFacebookVideo("5151", "No video", null, null, false);
        fetch(cb -> FbFetch.getData("https://www.facebook.com/watch/?v=5151", cb));
        assertTrue(error != null ? error == 0 : items.isEmpty());
        sites.registerTweet("7702", "bob", "just words", List.of());
        fetch(cb -> TwFetch.getData("https://twitter.com/bob/status/7702", cb));
        assertTrue(error != null ? error == 0 : items.isEmpty());
        fetch(cb -> TwFetch.getData("https://twitter.com/bob/status/7799", cb));
        assertEquals(Integer.valueOf(405), error);
    }
}
