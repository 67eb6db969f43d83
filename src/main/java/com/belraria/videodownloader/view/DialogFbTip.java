package com.belraria.videodownloader.view;

import android.content.Context;

/**
 * Facebook tip on the home page: the same tips as the browse tab's.
 */
public class DialogFbTip extends DialogDownloadTips {

    public DialogFbTip(Context ctx) {
        super(ctx);
    }
}
