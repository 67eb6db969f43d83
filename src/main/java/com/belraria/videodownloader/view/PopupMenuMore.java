/*
 * Shows a popup of actions for one downloaded history item and carries them out: copying its link,
 * title or tags, reposting, sharing its local files, opening the source link, renaming, moving it
 * into or out of the private list, syncing it to the gallery and deleting it. The constructor
 * stores the item and a callback. showDialogView lets the base class build the popup, then wires
 * each row's click listener, hides rows that do not apply and finally shrinks row heights to fit
 * the screen. Each row handler dismisses the popup before acting and reports list changes back
 * through IMenuOperatorCallback. copyUrl, repost, deleteItem and share expose some of the same
 * actions to callers outside the popup.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.FileDownloader;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.thirdpackage.share2.Share2;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.MediaStoreUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.io.File;
import java.util.ArrayList;

public class PopupMenuMore extends BasePopupView {

    /**
     * The history item every action reads; the private toggle also changes its is_private field in
     * place, so the caller's object sees the new value.
     */
    public VideoHistoryModel mVideoHistoryModel;
    /**
     * Receives onDelete when the item leaves the current list, whether deleted or moved into or
     * out of private, and onRefreshList from the rename dialog's listener.
     */
    public IMenuOperatorCallback mMemuOperCallback;
    public DialogRepost mDialogRepost;

    public PopupMenuMore(Context act, VideoHistoryModel videoHistoryModel, IMenuOperatorCallback menuOperatorCallback) {
        super(act);
        mVideoHistoryModel = videoHistoryModel;
        this.mMemuOperCallback = menuOperatorCallback;
    }

    public DialogRepost getDialogRepost()
    {
        return mDialogRepost;
    }

    /**
     * Puts copyText on the clipboard as plain text with an empty label. The success toast appears
     * only when logStr is non-empty, so repost passes an empty string and relies on the separate
     * copied tip instead.
     */
    private void copyText(String copyText, String logStr)
    {
        ClipboardManager manager = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("", copyText);
        manager.setPrimaryClip(mClipData);

        if (!TextUtils.isEmpty(logStr))
        {
            Utility.toastMakeSuccess(mCtx, logStr);
        }
    }

    public void copyUrl()
    {
        FirebaseUtils.logEvent(mCtx, "LIST_MORE_COPYURL");
        copyText(mVideoHistoryModel.origin_url, StringUtils.getRsString(mCtx, "toast_copy_url"));
    }

    /**
     * Copies the title without a toast, opens the repost share for the item, then shows the copied
     * tip, which ViewUtils.showCopiedToClipboard dismisses after three seconds.
     */
    public void repost()
    {
        //clip
        copyText(mVideoHistoryModel.getTitle(), "");

        //instagram
        InstagramRepostShareUtils.showShare(mCtx, mVideoHistoryModel);

        // show copied
        ViewUtils.showCopiedToClipboard(mCtx);
    }

    /**
     * Unlike the popup's delete row, this checks the callback for null and sends no
     * ACTION_REMOVE_HISTORY_ITEM broadcast.
     */
    public void deleteItem() {
        FirebaseUtils.logEvent(mCtx, "LIST_MORE_DELETE");
        // An unfinished download (is_download_finished 0) still has a FileDownloader task and a
        // progress notification, so both are cleared through download_id, local_file_path and
        // notify_id before the database row is removed.
        if (mVideoHistoryModel.is_download_finished == 0) {
            // stop and clear the unfinished download
            FileDownloader downloader = FileDownloader.getImpl();
            downloader.clear(mVideoHistoryModel.download_id, mVideoHistoryModel.local_file_path);
            NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(mVideoHistoryModel.notify_id);
        }
        DbViewModel.sharedInstance().delVideoHistory(mVideoHistoryModel.history_id);
        //delete related
        MediaStoreUtils.deleteFromMediaStore(mCtx, mVideoHistoryModel);
        Utility.toastMakeSuccess(mCtx, StringUtils.getRsString(mCtx, "has_delete"));

        if (mMemuOperCallback != null) {
            mMemuOperCallback.onDelete(mVideoHistoryModel);
        }
    }

    /**
     * Works only for finished downloads; otherwise it shows the file_no_download_finished error
     * toast. local_file_path may hold several paths separated by commas, and each becomes its own
     * content URI.
     */
    public void share()
    {
        if (mVideoHistoryModel.is_download_finished == 1) {
            String[] localPaths = mVideoHistoryModel.local_file_path.split("[,]");
            ArrayList<Uri> shareUris = new ArrayList<>();
            for(String localOne: localPaths)
            {
                // FileProvider.getUriForFile needs the authority packageName + ".fileprovider" to
                // match a provider declared for the app, and throws IllegalArgumentException for a
                // file outside the provider's configured paths.
                Uri downloadOneUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".fileprovider",
                        new File(localOne));
                shareUris.add(downloadOneUri);
            }
            // The cast requires mCtx to be an Activity; any other Context throws
            // ClassCastException here.
            Share2.Builder builder = new Share2.Builder((Activity)mCtx);
            builder.setTitle(StringUtils.getRsString(mCtx, "app_name"));
            builder.setContentType("*/*");
            if (shareUris.size() == 1)
            {
                builder.setShareFileUri(shareUris.get(0));
                if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(mVideoHistoryModel.media_type)) {
                    builder.setContentType("video/*");
                } else if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(mVideoHistoryModel.media_type))
                {
                    builder.setContentType("image/*");
                } else
                {
                    builder.setContentType("*/*");
                }
            } else
            {
                builder.setShareFileUris(shareUris);
            }
            Share2 share2 = builder.build();
            share2.shareBySystem();
        }
        else {
            Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "file_no_download_finished"));
        }
    }

    /**
     * Implemented by the list owner so it can update itself after an action taken from this popup.
     */
    public interface IMenuOperatorCallback{
        void onRefreshList();
        void onDelete(VideoHistoryModel videoHistoryModel);
    }

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_view_menu_more, null);
    }

    @Override
    public void showDialogView(View pAnchorView)
    {
        // Passes a fully transparent colour to the base popup. If no view was produced, the method
        // returns before any listener is set, so the menu rows do nothing.
        super.showDialogView(pAnchorView, "#00000000");
        if (mView == null)
        {
            return;
        }
        mView.findViewById(R.id.view_alpha).setOnClickListener(v -> {
            dismiss();
        });

        LinearLayout llCopyUrl = mView.findViewById(R.id.ll_copyurl);
        llCopyUrl.setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_COPYURL");
            dismiss();
            copyText(mVideoHistoryModel.origin_url, StringUtils.getRsString(mCtx, "toast_copy_url"));
        });

        LinearLayout copyAll = mView.findViewById(R.id.ll_copyall);
        copyAll.setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_COPYALL");
            dismiss();
            // Example: title "Cat" and URL "u" put the text "Cat\nu" on the clipboard.
            String allText = mVideoHistoryModel.getTitle() + "\n" + mVideoHistoryModel.origin_url;
            copyText(allText, StringUtils.getRsString(mCtx, "toast_copy_all"));
        });

        LinearLayout llCopyTags = mView.findViewById(R.id.ll_copytags);
        // The tags row is hidden when getTags returns null or empty, but its listener is still
        // set.
        if (Utility.isNullOrEmpty(mVideoHistoryModel.getTags()))
        {
            llCopyTags.setVisibility(View.GONE);
        }
        llCopyTags.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_COPYTAGS");
            copyText(mVideoHistoryModel.getTags(), StringUtils.getRsString(mCtx, "copyed_tags"));
        });

        LinearLayout repost = mView.findViewById(R.id.ll_repost);
        repost.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_REPOST");
            //clip
            copyText(mVideoHistoryModel.getTitle(), "");

            //instagram
            InstagramRepostShareUtils.showShare(mCtx, mVideoHistoryModel);

            // show copied
            ViewUtils.showCopiedToClipboard(mCtx);
        });

        LinearLayout share = mView.findViewById(R.id.ll_share);
        share.setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_SHARE");
            dismiss();
            share();
        });

        LinearLayout viewOnIns = mView.findViewById(R.id.ll_view_on_ins);
        viewOnIns.setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_VIEWINS");
            dismiss();
            // If that package is installed, the link opens in it through an ACTION_VIEW intent
            // restricted to that package; otherwise WebActivity loads origin_url inside the app.
            if (Utility.isInstallSomeApp(mCtx, "com.instagram.android")) {
                Intent insIntent = new Intent(Intent.ACTION_VIEW);
                insIntent.setPackage("com.instagram.android");
                insIntent.setData(Uri.parse(mVideoHistoryModel.origin_url));
                mCtx.startActivity(insIntent);
            } else
            {
                WebActivity.navThis(mCtx, mVideoHistoryModel.origin_url,"instagram");
            }
        });

        LinearLayout rename = mView.findViewById(R.id.ll_rename);
        rename.setOnClickListener(v -> {
            dismiss();
            DialogRenameVideo renameVideo = new DialogRenameVideo(mCtx);
            // The listener handed to the rename dialog asks the list to refresh so the new name
            // shows; when it fires is decided by DialogRenameVideo.
            renameVideo.showDialogView(mVideoHistoryModel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMemuOperCallback.onRefreshList();
                }
            });
        });

        LinearLayout movePrivate = mView.findViewById(R.id.ll_move_to_private);
        // The move row is made visible only for these two package configurations; otherwise it
        // keeps the visibility set in the layout. For an item that is already private, the label
        // switches to move_out_private.
        if (PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage4()) {
            movePrivate.setVisibility(View.VISIBLE);
        }
        if (mVideoHistoryModel.is_private == 1){
            TextView mTvPrivate = mView.findViewById(R.id.tv_to_private);
            mTvPrivate.setText(R.string.move_out_private);
        }
        // Flips is_private between 0 and 1 on the shared model and saves it, then removes the item
        // from the current list through onDelete, since it now belongs to the other list. Only
        // moving out of private broadcasts ACTION_MOVE_OUT_PRIVATE.
        movePrivate.setOnClickListener(v -> {
            dismiss();
            if (mVideoHistoryModel.is_private == 1) {
                mVideoHistoryModel.is_private = 0;
            }else {
                mVideoHistoryModel.is_private = 1;
            }
            DbViewModel.sharedInstance().updatePrivate(mVideoHistoryModel.is_private, mVideoHistoryModel.history_id);
            mMemuOperCallback.onDelete(mVideoHistoryModel);
            if (mVideoHistoryModel.is_private == 0) {
                Intent intent = new Intent();
                intent.setAction("ACTION_MOVE_OUT_PRIVATE");
                mCtx.sendBroadcast(intent);
            }
        });

        LinearLayout syncGallery = mView.findViewById(R.id.ll_sync_gallery);
        syncGallery.setOnClickListener(v -> {
            dismiss();
            MediaStoreUtils.syncGalley(mCtx, mVideoHistoryModel, false);
        });

        LinearLayout delete = mView.findViewById(R.id.ll_delete);
        delete.setOnClickListener(v -> {
            FirebaseUtils.logEvent(mCtx, "LIST_MORE_DELETE");
            dismiss();

            // Same clean-up steps as deleteItem, but this path also broadcasts
            // ACTION_REMOVE_HISTORY_ITEM with the model as the videoHistory extra.
            if (mVideoHistoryModel.is_download_finished == 0) {
                // stop and clear the unfinished download
                FileDownloader downloader = FileDownloader.getImpl();
                downloader.clear(mVideoHistoryModel.download_id, mVideoHistoryModel.local_file_path);
                NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(mVideoHistoryModel.notify_id);
            }
            DbViewModel.sharedInstance().delVideoHistory(mVideoHistoryModel.history_id);
            //delete related
            MediaStoreUtils.deleteFromMediaStore(mCtx, mVideoHistoryModel);
            Utility.toastMakeSuccess(mCtx, StringUtils.getRsString(mCtx, "has_delete"));

            mMemuOperCallback.onDelete(mVideoHistoryModel);

            Intent intent = new Intent();
            intent.setAction("ACTION_REMOVE_HISTORY_ITEM");
            intent.putExtra("videoHistory", mVideoHistoryModel);
            mCtx.sendBroadcast(intent);
        });

        // not an Instagram link: hide repost and view on Instagram
        if (!Utility.getSafeString(mVideoHistoryModel.origin_url).contains("instagram.com"))
        {
            repost.setVisibility(View.GONE);
            viewOnIns.setVisibility(View.GONE);
        }

        // Whatever closes the popup, the activity background alpha is set back to 1.
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1f);
            }
        });

        LinearLayout ll = mView.findViewById(R.id.ll_container);
        if (ll != null) {
            // shrink the items if together they are taller than a share of the screen
            int count = 0;
            // Only visible direct LinearLayout children are counted, so the rows hidden above
            // (tags, repost, view on Instagram) are left out. That is why the sizing runs after
            // every visibility change.
            for (int i = 0; i < ll.getChildCount(); i++) {
                View child = ll.getChildAt(i);
                if (child instanceof LinearLayout && child.getVisibility() == View.VISIBLE) {
                    count++;
                }
            }

            // Worked example: a 2000 px tall screen gives a limit of 1840. If 64 dp comes back as
            // 192 px and 10 rows are visible, 1920 exceeds 1840, so each row is set to 1840 / 10 =
            // 184 px. With no visible rows countHeight is 0, so the division is never reached.
            float scale = 0.92f;
            int height = (int) (scale * mCtx.getResources().getDisplayMetrics().heightPixels);
            int itemHeight = Utility.dip2px(mCtx, 64);
            int countHeight = itemHeight * count;
            if (countHeight > height) {
                height = (int) (height * 1.0f / count * 1.0f);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LinearLayout && child.getVisibility() == View.VISIBLE) {
                        child.getLayoutParams().height = height;
                    }
                }
            }
        }
    }
}
