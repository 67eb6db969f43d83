/*
 * Puts the feedback layout into a dialog through the base class, then wires the Send button. The
 * button is wired only after super.showDialogView has set mView.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DataViewModel;

/**
 * Feedback form shown after a low rating. Send hands the text to DataViewModel.feedback, thanks
 * the user and closes; an empty text only shows a toast.
 */
public class DialogFeedback extends BaseDialogView {

    public DialogFeedback(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_feedback, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        if (mView == null) {
            return;
        }
        // Looked up once; the click handler reads its current text at each tap.
        final EditText et_feedback = mView.findViewById(R.id.et_feedback);
        mView.findViewById(R.id.btn_send).setOnClickListener(v -> {
            // Trimming makes input of only spaces count as empty. For example, "  " becomes "" and
            // is rejected, and the dialog stays open for another try.
            String message = et_feedback.getText().toString().trim();
            if (Utility.isNullOrEmpty(message)) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.feedback_empty));
                return;
            }
            // The version passed along is the build's version code as text, from
            // Utility.getAppVersion.
            DataViewModel.sharedInstance().feedback(message, Utility.getAppVersion(mCtx));
            Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.feedback_thanks));
            // The dialog closes only after a non-empty message was handed on.
            dismiss();
        });
    }
}
