/*
 * Settings page that mirrors three stored values. Each switch is first set from SpUtils and then
 * writes every change back, and the label shows the save folder from the database parameters. The
 * listeners are attached after setChecked, so setting the initial state does not trigger a write.
 */
package com.belraria.videodownloader.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.viewmodel.DbViewModel;

/**
 * Settings page: clipboard monitoring, the download sound, and the save folder.
 */
public class SettingFragment extends BaseFragment {
    public Switch sw_mon_clipboard;
    public Switch sw_notify_sound;
    public TextView tv_setting_saved_path;

    @Override
    public String getTitle() {
        return MyApplication.getContext().getResources().getString(R.string.menu_settings);
    }

    @Override
    public View setView(LayoutInflater inflater) {
        // With no parent given, the root's XML layout params are ignored until the fragment
        // container adds the view.
        return inflater.inflate(R.layout.fragment_setting, null);
    }

    @Override
    public void initControl(View view) {
        sw_mon_clipboard = view.findViewById(R.id.sw_mon_clipboard);
        sw_notify_sound = view.findViewById(R.id.sw_notify_sound);
        tv_setting_saved_path = view.findViewById(R.id.tv_setting_saved_path);
    }

    @Override
    public void initData(View view) {
        sw_mon_clipboard.setChecked(SpUtils.getIsMonClipboard());
        // Turning it off ends the clipboard service's loop.
        sw_mon_clipboard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch on only stores the preference; nothing here starts the service.
            SpUtils.setIsMonClipboardOn(isChecked);
            if (!isChecked) {
                GlobalSetting.isClipMonServiceRunning = false;
            }
        });
        sw_notify_sound.setChecked(SpUtils.getDownloadNotifySound());
        sw_notify_sound.setOnCheckedChangeListener((buttonView, isChecked) -> SpUtils.setDownloadNotifySound(isChecked));
        // Read only when the view is built, so a path changed elsewhere shows up the next time the
        // page is recreated.
        tv_setting_saved_path.setText(DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_VIDEO_SAVED_PATH));
    }
}
