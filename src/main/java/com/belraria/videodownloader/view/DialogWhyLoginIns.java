/*
 * Explains why an Instagram login is needed. The user can close the dialog, or open
 * InsLoginWebActivity on the Instagram login page for a result with request code 256. Back presses
 * and outside touches cannot cancel it; only the close and login buttons end it. showDialogView
 * returns early without wiring anything when the base class produced no dialog.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.InsLoginWebActivity;
import com.belraria.videodownloader.thirdpackage.rclayout.RCRelativeLayout;
import com.belraria.videodownloader.utils.FirebaseUtils;

public class DialogWhyLoginIns extends BaseDialogView {

    public DialogWhyLoginIns(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        // Without a context, inflation falls back to the application context.
        if (mCtx == null) {
            mCtx = MyApplication.getContext();
        }
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_why_login_ins, null);
    }

    @Override
    public void showDialogView() {
        FirebaseUtils.logEvent(mCtx, "HOME_WHYNEEDLOGINDLG_DISPLAY");
        super.showDialogView();
        // Stops before any view in mView is touched when the base class created no dialog.
        if (mDlg == null) {
            return;
        }
        mDlg.setCancelable(false);
        mDlg.setCanceledOnTouchOutside(false);
        RCRelativeLayout rc_container = mView.findViewById(R.id.ll_container);
        LinearLayout.LayoutParams rl_param = (LinearLayout.LayoutParams) rc_container.getLayoutParams();
        // The card width is 85% of the screen width; the cast requires the card's parent to be a
        // LinearLayout.
        rl_param.width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.85F);
        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDlg().dismiss();
            }
        });
        Button btn_login = mView.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent(mCtx, "HOME_WHYNEEDLOGINDLG_LOGIN");
                // The dialog is closed first, then the login page is launched. The cast needs mCtx
                // to be an Activity, and that activity receives the result with request code 256.
                dismiss();
                Intent intent = new Intent(mCtx, InsLoginWebActivity.class);
                intent.putExtra("url", "https://www.instagram.com/accounts/login/");
                ((Activity)mCtx).startActivityForResult(intent, 256);
            }
        });
    }
}
