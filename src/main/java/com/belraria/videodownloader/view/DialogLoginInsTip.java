/*
 * Shows a popup asking the user to log in. It records a FirebaseUtils event when the popup is
 * shown and another when the login control is tapped. The tap closes the popup and opens
 * InsLoginWebActivity for a result.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.InsLoginWebActivity;
import com.belraria.videodownloader.utils.FirebaseUtils;

public class DialogLoginInsTip extends BasePopupView {
    public DialogLoginInsTip(Context cxt) {
        super(cxt);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_view_loginins_tip, null);
    }

    @Override
    public void showDialogView(View view) {
        FirebaseUtils.logEvent(mCtx, "HOME_NEEDLOGINDLG_DISPLAY");
        super.showDialogView(view, "#33000000");
        // The click listener needs the view held by the base class, so nothing is wired if it is
        // missing.
        if (mView == null) {
            return;
        }
        mView.findViewById(R.id.tv_login).setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "HOME_NEEDLOGINDLG_LOGIN");
            // The popup is closed before the login screen starts.
            dismiss();
            Intent intent = new Intent(mCtx, InsLoginWebActivity.class);
            intent.putExtra("url", "https://www.instagram.com/accounts/login/");
            ((Activity)mCtx).startActivityForResult(intent, 256);
        });
    }
}
