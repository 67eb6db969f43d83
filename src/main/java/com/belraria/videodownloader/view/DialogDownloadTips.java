/*
 * Shows the download tips layout in a dialog and wires its OK button to close it.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belraria.videodownloader.R;

/**
 * Tells how to download from the browse tab; OK closes it.
 */
public class DialogDownloadTips extends BaseDialogView {

    public DialogDownloadTips(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        // Inflated with no parent, because the Dialog becomes its parent in showDialogView.
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_download_tips, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        // The base class leaves mView null when the context is not a live Activity, so there is no
        // button to wire.
        if (mView == null) {
            return;
        }
        mView.findViewById(R.id.btn_ok).setOnClickListener(v -> dismiss());
    }
}
