/*
 * Bottom popup that holds a native ad template and an exit button. The button dismisses the popup
 * and finishes the host activity.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.nativetemplates.NativeTemplateStyle;
import com.belraria.videodownloader.nativetemplates.TemplateView;
import com.belraria.videodownloader.utils.GoogleAdsUtils;

public class DialogExit extends BasePopupView {

    public DialogExit(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_view_exit, null);
    }

    @Override
    public void showDialogView(View parentView) {
        super.showDialogView(parentView);

        // mView stays null when the base returns early on a null or finishing activity and no
        // earlier show has inflated it.
        if (mView == null) {
            return;
        }
        // The ad is fetched with false, where DialogAds uses true. The template is styled with a
        // white background before the ad is bound.
        NativeAd unifiedNativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(false);
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().
                withMainBackgroundColor(new ColorDrawable(Color.WHITE)).
                build();

        TemplateView template = mView.findViewById(R.id.my_template);
        template.setStyles(styles);
        template.setNativeAd(unifiedNativeAd);

        TextView tvExit = mView.findViewById(R.id.tv_exit);
        tvExit.setOnClickListener((v) -> {
            // Dismissing first runs the base listener, which restores the window alpha to 1 before
            // the activity finishes.
            dismiss();
            ((Activity) mCtx).finish();
        });
    }
}
