package com.belraria.videodownloader.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belraria.videodownloader.utils.NavigationBarUtil;
import com.belraria.videodownloader.utils.StatusBarUtil;

/**
 * Plain Activity counterpart of BaseFragmentActivity.
 */
public abstract class BaseActivity extends Activity {
    public Context mCtx;
    public Intent mIntent;
    public ProgressDlg mProgressDlg;

    public abstract void onBaseCreate();

    public abstract void initControl();

    public abstract void initData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTransparent(this);
        mCtx = this;
        mProgressDlg = new ProgressDlg(this);
        mIntent = this.getIntent();
        onBaseCreate();
        initControl();
        initData();

        if(NavigationBarUtil.hasNavigationBar(this)){
            NavigationBarUtil.initActivity(findViewById(android.R.id.content));
        }
    }
}
