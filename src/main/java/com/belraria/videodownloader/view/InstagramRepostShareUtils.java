/*
 * Shares a downloaded item's files directly with the Instagram app, or shows an error toast when
 * that app is not installed. A single path is sent as one stream, with a video or image type taken
 * from media_type. Several comma-separated paths go out as one multi-stream send with a wildcard
 * type. File URIs come from the app's own FileProvider authority, package name plus .fileprovider.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.io.File;
import java.util.ArrayList;

public class InstagramRepostShareUtils {
    public static void showShare(Context context, VideoHistoryModel reportShareModel){
        if(Utility.isInstallSomeApp(context,"com.instagram.android")) {
            // several files are stored as a comma separated path list
            final String[] paths = reportShareModel.local_file_path.split("[,]");
            Intent share = new Intent();
            if(paths.length == 1) {
                // For media types other than MP4 and image, no MIME type is set on the intent.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(reportShareModel.local_file_path));
                share.setAction(Intent.ACTION_SEND);
                if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(reportShareModel.media_type)) {
                    share.setType("video/*");
                } else if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(reportShareModel.media_type)) {
                    share.setType("image/*");
                }
                share.putExtra(Intent.EXTRA_STREAM, uri);
            }else {
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.setType("*/*");
                ArrayList<Uri> uriList = new ArrayList<>();
                for (String localPath : paths) {
                    uriList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(localPath)));
                }
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uriList);
            }
            // Restricting the package limits both the single and the multiple send to Instagram.
            share.setPackage("com.instagram.android");
            ArrayList<Intent> targetShareIntents = new ArrayList<Intent>();

            targetShareIntents.add(share);
            // The list holds only the share intent, so removing it leaves EXTRA_INITIAL_INTENTS
            // empty, and the chooser offers just the Instagram-bound intent.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "share to");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents);
            context.startActivity(chooserIntent);
        }else{
            Utility.toastMakeError(context, StringUtils.getRsString(context,"no_install_ins"));
        }
    }
}
