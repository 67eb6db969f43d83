/*
 * Hosts a FacebookFragment that fills the content frame and hands it a starting URL from the
 * launch intent. onBaseCreate injects the views and reads the "url" extra into mszVideoUrl.
 * initControl then gives that value to the new fragment before committing it, so onBaseCreate has
 * to run first for the fragment to receive the URL.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.xutils.x;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.fragment.FacebookFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_fb_private_video)
public class FbPrivateVideoActivity extends BaseFragmentActivity {

    @ViewInject(R.id.fl_content) public FrameLayout fl_content;

    public String mszVideoUrl;
    public FacebookFragment mFragmentFacebook;

    /**
     * Puts only a "type" extra, so onBaseCreate finds no "url" and the fragment starts with a null
     * initial URL.
     */
    public static void navThis(Context ctx, int type) {
        Intent it = new Intent(ctx, FbPrivateVideoActivity.class);
        it.putExtra("type", type);
        ctx.startActivity(it);
    }

    public static void navThis(Context ctx, String szUrl) {
        Intent it = new Intent(ctx, FbPrivateVideoActivity.class);
        it.putExtra("url", szUrl);
        ctx.startActivity(it);
    }

    @Override
    public void initControl() {
        mFragmentFacebook = new FacebookFragment();
        mFragmentFacebook.setInitUrl(mszVideoUrl);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fl_content, mFragmentFacebook);
        ft.commit();
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mszVideoUrl = mIntent.getStringExtra("url");
    }
}
