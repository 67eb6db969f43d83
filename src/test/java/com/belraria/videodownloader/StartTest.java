package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens the splash screen, whose delay leads to the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSplashThenMainWithThisFlavorsTabs() throws Exception {
        assertTrue(AppHost.app() instanceof MyApplication);
        Activity main = AppHost.launchToMain();
        assertTrue(main instanceof MainActivity);
        ViewPager pager = main.findViewById(R.id.vp_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.et_url).getVisibility());
        String tabs = AppHost.dump(main.findViewById(R.id.tabBar));
        assertTrue(tabs, tabs.contains("\"Home\"") && tabs.contains("\"History\""));
    }
}
