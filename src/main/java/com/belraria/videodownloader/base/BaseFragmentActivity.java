/*
 * Base activity that fixes the start-up order for its subclasses. onCreateBefore runs before the
 * framework's onCreate; then the status bar is made transparent, the shared fields are filled, and
 * the three abstract hooks run in order before navigation bar handling. It also offers helpers for
 * a shared title bar, whose views must exist in the subclass's layout.
 */
package com.belraria.videodownloader.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.NavigationBarUtil;
import com.belraria.videodownloader.utils.StatusBarUtil;

public abstract class BaseFragmentActivity extends FragmentActivity{
    public Context mCtx;
    public Intent mIntent;
    public ProgressDlg mProgressDlg;

    public abstract void onBaseCreate();

    public abstract void initControl();

    public abstract void initData();

    public void onCreateBefore() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so mCtx, mIntent and mProgressDlg are still null inside it.
        onCreateBefore();
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTransparent(this);
        mCtx = this;
        mProgressDlg = new ProgressDlg(this);
        mIntent = this.getIntent();
        // The hooks run in the order onBaseCreate, initControl, initData. The navigation bar step
        // after them reads the content view, so it sees whatever layout they set.
        onBaseCreate();
        initControl();
        initData();

        if(NavigationBarUtil.hasNavigationBar(this)){
            NavigationBarUtil.initActivity(findViewById(android.R.id.content));
        }
    }

    /**
     * Gives the drawable bounds equal to its minimum size, which setCompoundDrawables needs
     * because it does not size drawables itself.
     */
    public void setDrawableBounds(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
    }

    public Drawable getDrawableByRsid(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Each title-bar helper looks up a fixed view id, so the current layout must contain that view
     * or the lookup returns null.
     */
    public void setRightBtnText(String szText, View.OnClickListener listener) {
        Button btnRight = (Button) findViewById(R.id.btn_common_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(szText);
        btnRight.setOnClickListener(listener);
    }

    public void setRightImg(int rsId, View.OnClickListener listener) {
        ImageView imgRight = (ImageView) findViewById(R.id.img_common_right);
        imgRight.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(rsId);
        imgRight.setImageDrawable(drawable);
        imgRight.setOnClickListener(listener);
    }

    public void setRightImg(int rsId) {
        ImageView imgRight = (ImageView) findViewById(R.id.img_common_right);
        imgRight.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(rsId);
        imgRight.setImageDrawable(drawable);
    }

    public void onBackClick(View view){
        finish();
    }

    public void setStatusTitle(String title) {
        TextView txvTitle = ((TextView) findViewById(R.id.txv_common_title));
        txvTitle.setText(title);
        // Sets both the visible title text and the activity's own title.
        setTitle(title);
    }
}
