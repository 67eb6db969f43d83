/*
 * Shows an edit dialog prefilled with a video's title. On confirm, it writes a non-empty new title
 * to the model and, through DbViewModel, to the database, then calls the caller's listener and
 * closes. An empty entry shows an error toast and leaves the dialog open.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

public class DialogRenameVideo extends BaseDialogView {

    public DialogRenameVideo(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rename_video, null);
    }

    public void showDialogView(VideoHistoryModel model, View.OnClickListener listener) {
        super.showDialogView();
        final EditText edit = mView.findViewById(R.id.et_name);
        edit.setText(model.getTitle());
        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(clickView->{
            dismiss();
        });
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);
        // Removes every '!' from the confirm label's layout text.
        tv_confirm.setText(tv_confirm.getText().toString().replace("!",""));
        tv_confirm.setOnClickListener(clickView->{
            if(Utility.isNullOrEmpty(edit.getText().toString())){
                Utility.toastMakeError(mCtx,mCtx.getResources().getString(R.string.input_file_name));
                return;
            }
            model.title = edit.getText().toString();
            DbViewModel.sharedInstance().updateVideoTitle(model.history_id,model.title);
            // The listener runs after the model is changed and the database update is requested,
            // so it can read the new title from the model; a null listener is skipped.
            if(listener!=null) listener.onClick(clickView);
            dismiss();
        });
    }

}
