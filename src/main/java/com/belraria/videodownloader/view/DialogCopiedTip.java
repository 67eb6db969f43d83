/*
 * Shows a copied-to-clipboard banner dialog that spans the display width and is pinned to the top
 * with a top slide-in animation.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.Utility;

public class DialogCopiedTip extends BaseDialogView {

    public DialogCopiedTip(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.view_copyed_to_clipboard, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();

        // Read after super.showDialogView so the dialog window exists. The banner is 46 dp tall
        // and sits at a y offset of the status bar height plus 46 dp.
        WindowManager.LayoutParams p = getDlg().getWindow().getAttributes();

        p.width = mCtx.getResources().getDisplayMetrics().widthPixels;

        p.gravity = Gravity.TOP;
        p.height = Utility.dip2px(mCtx, 46);
        p.x = 0;
        int statusBarHeight = Utility.getStatusBarHeight();
        p.y = statusBarHeight + Utility.dip2px(mCtx, 46);
        p.windowAnimations = R.style.style_ani_from_top;
        getDlg().getWindow().setAttributes(p);
    }
}
