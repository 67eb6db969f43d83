package com.belraria.videodownloader.view;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Busy dialog for a download being prepared on the home page.
 */
public class DialogDownload extends BaseDialogView {

    public DialogDownload(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return new ProgressBar(mCtx);
    }
}
