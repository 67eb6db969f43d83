package com.belraria.videodownloader.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.R;

/**
 * Native ad card: headline, media (id media_view), body and call to action. The layout is inflated
 * in the constructor, so media_view can be looked up as soon as the view exists.
 */
public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.gnt_template_view, this);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) {
            findViewById(R.id.background).setBackground(styles.getMainBackgroundColor());
        }
    }

    /**
     * Shows the ad's texts; without an ad there is nothing to show, so the card hides.
     */
    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd == null) {
            setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.primary)).setText(nativeAd.getHeadline());
        ((TextView) findViewById(R.id.body)).setText(nativeAd.getBody());
        ((TextView) findViewById(R.id.cta)).setText(nativeAd.getCallToAction());
    }
}
