/*
 * Checks, under Robolectric, the storage rules the download jobs rely on: named system settings
 * are written once and then overwritten in place, history pages skip private and unresolved rows
 * and put the newest first, and server answers decrypt back to the text that was encrypted.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.belraria.videodownloader.utils.HttpHelper;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.BaseViewModel;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The database rules the jobs rest on, and the answer format of the app's server. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void systemParamsAreInsertedThenUpdated() {
        List<Cursor> cursors = new ArrayList<>();
        // Wraps getQueryCursor to keep every cursor the reads open, so the end of the test can
        // check that each one was closed.
        DbViewModel db = new DbViewModel() {
            @Override
            public Cursor getQueryCursor(String sql, Object[] parameters) {
                Cursor c = super.getQueryCursor(sql, parameters);
                cursors.add(c);
                return c;
            }
        };
        // A name that was never written reads as an empty string, not null.
        assertEquals("", db.getParamValue("missing"));
        db.updateSystemParam("p", "1");
        db.updateSystemParam("p", "2");
        assertEquals("2", db.getParamValue("p"));
        // Exactly one row after two writes shows that the second write updated the first instead
        // of adding a row.
        assertEquals(1, db.getSingleIntValue("select count(*) from td_system_param where param_name=?", new Object[]{"p"}));
        db.updateSystemParam("flag", true);
        assertTrue(db.getBooleanParamValue("flag"));
        // The literal text "null" reads back as empty, the same as a missing setting.
        db.updateSystemParam("p", "null");
        assertEquals("", db.getParamValue("p"));
        // Every read closes its cursor, so reading settings never runs out of them.
        for (Cursor c : cursors) assertTrue(c.isClosed());
    }

    @Test
    public void historyPagesNewestFirstWithoutPrivateOrUnresolvedRows() {
        DbViewModel db = DbViewModel.sharedInstance();
        // 52 rows with minutes 0 to 51: row 50 is private and row 51 has no video link. That
        // leaves rows 0 to 49, which fill page 1 with 50 rows, put C49 first and leave page 2
        // empty.
        for (int i = 0; i < 52; i++) {
            VideoHistoryModel m = new VideoHistoryModel();
            m.history_id = Utility.getGUID();
            m.video_url = i == 51 ? null : "https://video.xx.fbcdn.net/" + i + ".mp4";
            m.origin_url = "https://www.instagram.com/p/C" + i + "/?igshid=x";
            m.create_time = String.format("2026-12-01 10:%02d:00", i);
            m.is_private = i == 50 ? 1 : 0;
            db.updateVideoHistory(m);
        }
        List<VideoHistoryModel> page1 = db.arrayVideoHistorys(1, 0);
        assertEquals(50, page1.size());
        assertEquals("https://www.instagram.com/p/C49/?igshid=x", page1.get(0).origin_url);
        assertEquals(0, db.arrayVideoHistorys(2, 0).size());
        assertEquals(1, db.arrayVideoHistorys(1, 1).size());
        assertTrue(db.hasBeenDownloaded("https://www.instagram.com/p/C7/?igshid=x"));
        // Passing false ignores the query part, so C7 matches under another query; the
        // one-argument form needs the query to match too.
        assertTrue(db.hasBeenDownloaded("https://www.instagram.com/p/C7/?other=y", false));
        assertFalse(db.hasBeenDownloaded("https://www.instagram.com/p/C7/?other=y"));
        assertFalse(db.hasBeenDownloaded("https://www.instagram.com/p/D1/"));
    }

    @Test
    public void serverAnswersDecryptWhatEncryptWrote() {
        String json = "{\"code\":1,\"msg\":\"déjà vu ✓\"}";
        assertEquals(json, BaseViewModel.decrypt(HttpHelper.encrypt(json)));
        assertEquals("", BaseViewModel.decrypt(null));
    }
}
