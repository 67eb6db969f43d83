package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the Application sets up its database and save folder and decides once whether the user
 * is new; the launcher opens the splash screen, whose delay leads to the main screen's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void launcherShowsSplashThenMainWithThisFlavorsTabs() throws Exception {
        assertTrue(AppHost.app() instanceof MyApplication);
        List<String> tables = new ArrayList<>();
        try (Cursor c = DbHelper.db.getDatabase().rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(List.of("td_system_param", "td_video_history", "td_resolve_fail")));
        assertEquals(Utility.getDir(), DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_VIDEO_SAVED_PATH));
        assertEquals(0, SpUtils.getIsOldUser());
        Activity main = AppHost.launchToMain();
        assertTrue(main instanceof MainActivity);
        ViewPager pager = main.findViewById(R.id.vp_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.et_url).getVisibility());
        String tabs = AppHost.dump(main.findViewById(R.id.tabBar));
        assertTrue(tabs, tabs.contains("\"Home\"") && tabs.contains("\"History\""));
        AppHost.app().onCreate(); // a later start finds database "base", yet the user stays new
        assertEquals(0, SpUtils.getIsOldUser());

        // Back on the splash screen leaves the app: the main screen does not open after all.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppHost.launcherIntent()).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        AppHost.idle(6000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
