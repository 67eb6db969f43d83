/*
 * Wraps a PopupWindow that subclasses fill through getView, shown at full display width at the
 * bottom of a parent view. showDialogView dismisses any earlier popup, builds a new one and dims
 * the host activity window to alpha 0.3, and a dismiss listener sets the alpha back to 1. mCtx
 * must be an Activity, because it is cast to one for the finishing check and for the dimming.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belraria.videodownloader.R;

public abstract class BasePopupView {
    public Context mCtx;
    public PopupWindow mPopWindow;
    public View mView;

    public BasePopupView(Context ctx) {
        mCtx = ctx;
    }

    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    public PopupWindow getDlg() {
        return mPopWindow;
    }

    public boolean isShowing() {
        if (mPopWindow != null) {
            return mPopWindow.isShowing();
        }
        return false;
    }

    /**
     * An alpha of exactly 1 clears FLAG_DIM_BEHIND, and any other value, such as 0.3, sets it. The
     * attributes are then written back to the window so the change takes effect.
     */
    public void setBackgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        context.getWindow().setAttributes(lp);
    }

    public void showDialogView(View parentView) {
        showDialogView(parentView, "#66000000");
    }

    public void showDialogView(View parentView, String bgColour) {
        // Dismissing first keeps a single popup in mPopWindow. The old popup's listener resets the
        // alpha to 1 before the new popup dims the window again.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }

        Activity activity = (Activity) mCtx;
        if (activity == null) {
            return;
        }

        // A finishing activity can not display the popup.
        if (activity.isFinishing()) {
            return;
        }

        mView = getView();
        mPopWindow = new PopupWindow(mCtx);
        mPopWindow.setAnimationStyle(R.style.style_dialog_ani_from_bottom);
        mPopWindow.setContentView(mView);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgColour)));
        mPopWindow.setWidth(mCtx.getResources().getDisplayMetrics().widthPixels);

        mPopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

        setBackgroundAlpha((Activity) mCtx, 0.3f);
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1f);
            }
        });
    }

    public abstract View getView();

}
