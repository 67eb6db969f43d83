package com.belraria.videodownloader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.belraria.videodownloader.R;

/**
 * Dialog sibling of BasePopupView: showDialogView puts getView() into a plain Dialog. Nothing is
 * shown, and mDlg/mView stay null, when mCtx is not a live Activity.
 */
public abstract class BaseDialogView {
    public Context mCtx;
    public View mView;
    public Dialog mDlg;

    public BaseDialogView(Context ctx) {
        mCtx = ctx;
    }

    public abstract View getView();

    public void showDialogView() {
        if (!(mCtx instanceof Activity) || ((Activity) mCtx).isFinishing()) {
            return;
        }
        mView = getView();
        mDlg = new Dialog(mCtx, R.style.style_win_dialog_theme);
        mDlg.setContentView(mView);
        mDlg.show();
    }

    public Dialog getDlg() {
        return mDlg;
    }

    public void dismiss() {
        if (mDlg != null) {
            mDlg.dismiss();
        }
    }

    public boolean isShowing() {
        return mDlg != null && mDlg.isShowing();
    }
}
