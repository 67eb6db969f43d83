/*
 * Hosts SettingFragment in fl_container under the settings title; the activity itself holds no
 * settings logic.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.fragment.SettingFragment;

import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseFragmentActivity {

    /**
     * Starts the screen with no extras and no result.
     */
    public static void navThis(Context ctx){
        ctx.startActivity(new Intent(ctx, SettingActivity.class));
    }

    public SettingFragment mFragmentSetting = null;
    @ViewInject(R.id.fl_container)
    public FrameLayout fl_container;
    
    @Override
    public void onBaseCreate() {
        x.view().inject(this);
    }

    @Override
    public void initControl() {
        setStatusTitle(getResources().getString(R.string.menu_settings));
    }

    @Override
    public void initData() {

        // A new fragment is created each time initData runs.
        mFragmentSetting = new SettingFragment();

        // Does not throw if state was already saved, though the change can then be lost. The new
        // SettingFragment replaces the one a recreated activity restores.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, mFragmentSetting).commitAllowingStateLoss();

    }
}
