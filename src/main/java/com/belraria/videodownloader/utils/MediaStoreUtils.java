/*
 * Registers downloaded media files with the Android media store so they show in the gallery, and
 * removes them again. On Android Q and later, syncGalley0 inserts a pending entry under DCIM for
 * each comma-separated path, streams the file's bytes into it, then clears the pending flag. On
 * older versions, recursionSync copies the files into the public DCIM folder one at a time, and
 * syncOneFile inserts each row from initCommonContentValues plus image or video columns.
 * syncGalley runs either branch on a new thread. Results are logged as analytics events and, for a
 * manual sync, shown as a toast on the current activity's UI thread.
 */
package com.belraria.videodownloader.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;

public class MediaStoreUtils {

    /**
     * Its handleMessage only calls the base method, so messages posted to this handler do nothing
     * in this class.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * local_file_path may hold several paths joined by commas, and each is handled in turn. For
     * each path it deletes the downloaded file and the same-named copy in the public DCIM folder,
     * then asks the scanner to rescan both paths. An exception is printed and ends the loop, so
     * the paths after the failing one are left untouched. For example, "a.mp4,b.jpg" deletes a.mp4
     * and DCIM/a.mp4, then b.jpg and DCIM/b.jpg.
     */
    public static void deleteFromMediaStore(Context context, VideoHistoryModel inputDownloadModel) {
        try {
            final String[] arrayFilePath = inputDownloadModel.local_file_path.split("[,]");
            final File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            for (final String filePath : arrayFilePath) {
                final String galleryPath = file.getAbsolutePath() + File.separator + Utility.getLastFileName(filePath, true);
                FileUtils.delete(filePath);
                FileUtils.delete(galleryPath);
                // The scan runs asynchronously, and its completion listener does nothing, so the
                // method returns without waiting for the rescan.
                MediaScannerConnection.scanFile(context, new String[]{filePath, galleryPath}, new String[]{"image/jpeg", "video/mp4"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one file and its image row, then forwards the scanner's completion to the caller's
     * listener. recursionSync depends on that callback to move on to its next file. If any step
     * throws, the exception is printed and the listener is never called.
     */
    public static void deleteFromMediaStore(Context context, String filePath, MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            FileUtils.delete(filePath);
            // The selection matches rows by absolute path, and only in the external images
            // collection.
            context.getApplicationContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{"image/jpeg", "video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            listener.onScanCompleted(path, uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the duration in milliseconds read from the file's metadata and parsed by
     * Utility.getSafeLong. It returns 0 when the source cannot be opened or read. The retriever is
     * released in the finally block on every path, and errors from release are swallowed.
     */
    public static long getVideoTime(String fileName) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        long duration = 0;
        try {
            mediaMetadataRetriever.setDataSource(fileName);
            duration = Utility.getSafeLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            Log.e("TAG", "MediaMetadataRetriever exception " + ex);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        return duration;
    }

    /**
     * Fills the columns shared by images and videos from the File at filePath. The size comes from
     * file.length(), which is 0 for a file that does not exist. Both insert methods below
     * overwrite DATE_ADDED and DATE_MODIFIED, because here they receive the raw millisecond value.
     */
    public static ContentValues initCommonContentValues(String filePath, long now) {
        ContentValues values = new ContentValues();
        final File file = new File(filePath);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return values;
    }

    /**
     * Returns true only when the resolver returns a non-null Uri for the new row. Width and height
     * are written only when positive. syncOneFile passes 0 for both, so those columns are left
     * unset. With dateTaken 5500 ms, DATE_TAKEN is 5500 and DATE_ADDED is 5.
     */
    public static boolean insertImageToMediaStore(Context context, String filePath,
                                                    long dateTaken, int width, int height) {
        ContentValues values = initCommonContentValues(filePath, dateTaken);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // Added and modified are in seconds, taken in milliseconds.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        if (width > 0) {
            values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        }
        if (height > 0) {
            values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        }
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        return context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null;
    }

    /**
     * Works the same way as insertImageToMediaStore but inserts into the video collection, using
     * the given context's resolver. Duration is written only when positive, so a 0 from
     * getVideoTime leaves the column unset.
     */
    public static boolean insertVideoToMediaStore(Context context, String filePath,
                                                    long dateTaken, int width, int height, long durationMillis) {
        ContentValues values = initCommonContentValues(filePath, dateTaken);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        if (durationMillis > 0) {
            values.put(MediaStore.MediaColumns.DURATION, durationMillis);
        }
        if (width > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, width);
        }
        if (height > 0) {
            values.put(MediaStore.MediaColumns.HEIGHT, height);
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) != null;
    }

    /**
     * Blocking worker that syncGalley runs off the main thread. The Q branch writes through the
     * content resolver with RELATIVE_PATH. A path ending in VideoHistoryModel.MEDIA_TYPE_MP4 goes
     * to the video collection, and any other suffix is treated as a JPEG image. Both kinds are
     * placed under DCIM.
     */
    public static void syncGalley0(final Context context, final VideoHistoryModel inputVideoHistoryModel, final boolean isAutoSync) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            final String[] arrayFilePath = inputVideoHistoryModel.local_file_path.split("[,]");
            boolean isGalleryOK = false;
            for (String filePathAbsolute : arrayFilePath) {
                // The source is opened before anything is inserted, so a missing file fails here.
                // The catch logs the failure and the loop moves on to the next path.
                try (FileInputStream fileInputStream = new FileInputStream(filePathAbsolute)) {
                    ContentValues values = new ContentValues();
                    // A single millisecond timestamp feeds all three date columns. It is divided
                    // by 1000 for the two columns kept in seconds.
                    long dateAdded = new Date().getTime();
                    Uri uri = null;
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, Utility.getLastFileName(filePathAbsolute, true));
                    // Added and modified are in seconds, taken in milliseconds.
                    values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded / 1000);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateAdded / 1000);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, dateAdded);
                    if (filePathAbsolute.endsWith(VideoHistoryModel.MEDIA_TYPE_MP4)) {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                        values.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    try (OutputStream fileOutputStream = resolver.openOutputStream(uri)) {
                        // Copies in 1 MiB chunks until read reports no more bytes. A 2.5 MiB file
                        // takes three writes: 1 MiB, 1 MiB and 0.5 MiB.
                        int BUFFER = 1024 * 1024;
                        byte[] data = new byte[BUFFER];
                        int x = 0;
                        while ((x = fileInputStream.read(data)) > 0) {
                            fileOutputStream.write(data, 0, x);
                        }
                    }

                    // Mark the new entry as no longer pending so it shows up in the gallery
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // A file counts as synced only if clearing the pending flag updates at least
                    // one row. isGalleryOK becomes true once any single path succeeds.
                    int nRowUpdated = resolver.update(uri, values, null, null);
                    if(nRowUpdated <= 0){
                        if (isAutoSync) {
                            FirebaseUtils.logEvent(context, "SYNC_FILE_FAILED");
                        } else {
                            FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_FAILED");
                        }
                    }else{
                        isGalleryOK = true;
                        if (isAutoSync) {
                            FirebaseUtils.logEvent(context, "SYNC_FILE_OK");
                        } else {
                            FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_OK");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isAutoSync) {
                        FirebaseUtils.logEvent(context, "SYNC_FILE_FAILED");
                    } else {
                        FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_FAILED");
                    }
                }
            }

            // Only a manual sync shows a toast. It goes through GlobalSetting.activityCurrent
            // because this code runs on the worker thread.
            if(!isAutoSync) {
                if (isGalleryOK) {
                    final File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // With exactly one path, the message names the file in the DCIM folder. With
                    // several paths it names only the folder.
                    if (arrayFilePath.length == 1) {
                        GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + file.getAbsolutePath() + File.separator + Utility.getLastFileName(arrayFilePath[0], true));
                            }
                        });
                    } else {
                        GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + file.getAbsolutePath());
                            }
                        });
                    }
                } else {
                    GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                        }
                    });
                }
            }
        } else {
            // Below Q, the recursive chain starts at index 0 with no successes. This method can
            // return before the chain finishes, because a step may wait for a media scan.
            String[] arrayFiles = inputVideoHistoryModel.local_file_path.split("[,]");
            recursionSync(context, arrayFiles, 0, isAutoSync, 0);
        }
    }

    /**
     * Fire and forget: the caller gets no result. Outcomes are reported only through analytics
     * events and toasts.
     */
    public static void syncGalley(final Context context, final VideoHistoryModel inputVideoHistoryModel, final boolean isAutoSync) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncGalley0(context, inputVideoHistoryModel, isAutoSync);
            }
        }).start();
    }

    // Copies the files one after another into DCIM; an existing copy is removed first and the next file follows once the scan is done
    public static void recursionSync(final Context context, final String[] arrayFiles, final int nIndex, final boolean isAutoSync, final int nOkCount) {
        // Reaching the end of the array means every file has been tried. nOkCount then decides
        // between the success and error toast. The toast appears only when context is an Activity,
        // so a manual sync from another context shows nothing. For example, three files with two
        // inserted rows give nOkCount 2 and a success toast naming only the folder.
        if (nIndex == arrayFiles.length) {
            if (!isAutoSync) {
                if(context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (nOkCount > 0) {
                                final File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                if (arrayFiles.length == 1) {
                                    GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + file.getAbsolutePath() + File.separator + Utility.getLastFileName(arrayFiles[0], true));
                                        }
                                    });
                                } else {
                                    GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utility.toastMakeSuccess(context, context.getResources().getString(R.string.gallery_success) + file.getAbsolutePath());
                                        }
                                    });
                                }
                            } else {
                                GlobalSetting.activityCurrent.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.toastMakeError(context, context.getResources().getString(R.string.unable_sync_gallery));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else {
            // Each source is copied to DCIM under the last name of its path, so two sources with
            // the same name target the same gallery file.
            final File fileDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            final String filePath = arrayFiles[nIndex];
            try {
                final String fileName = Utility.getLastFileName(filePath, true);
                final File file = new File(fileDCIM.getAbsolutePath() + File.separator + fileName);
                if (file.exists()) {
                    // The following steps run inside the scan callback, so this file's copy starts
                    // only after the old copy is deleted and rescanned. If that deletion throws,
                    // the listener never fires and the chain stops here.
                    deleteFromMediaStore(context, file.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The count goes up only for a file syncOneFile adds to the gallery.
                            boolean bOk = syncOneFile(filePath, file.getAbsolutePath(), context, isAutoSync);
                            recursionSync(context, arrayFiles, nIndex + 1, isAutoSync, nOkCount + (bOk ? 1 : 0));
                        }
                    });
                }else{
                    // With no earlier copy, the next call is made directly on the same thread, one
                    // nested call per file.
                    boolean bOk = syncOneFile(filePath, file.getAbsolutePath(), context, isAutoSync);
                    recursionSync(context, arrayFiles, nIndex + 1, isAutoSync, nOkCount + (bOk ? 1 : 0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isAutoSync) {
                    FirebaseUtils.logEvent(context, "SYNC_FILE_FAILED");
                } else {
                    FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_FAILED");
                }
                // A failing file is skipped without adding to the count, and the chain still goes
                // on to the next index.
                recursionSync(context, arrayFiles, nIndex + 1, isAutoSync, nOkCount);
            }
        }
    }

    /**
     * Copies the download to galleryFilePath. If Utility.copyFile reports failure, the row points
     * at the original download path instead. The collection is chosen by the MEDIA_TYPE_MP4
     * suffix, and for a video the duration is read from the source file. The method logs the
     * matching ok or failed event and returns whether the insert produced a row.
     */
    public static boolean syncOneFile(final String filePath, final String galleryFilePath, final Context context, final boolean isAutoSync) {
        boolean bAdd2Gallery = false;
        File fileDownloaded = new File(filePath);
        File fileGalleryName = new File(galleryFilePath);
        if (Utility.copyFile(fileDownloaded, fileGalleryName, true) == false) {
            fileGalleryName = new File(fileDownloaded.getAbsolutePath());
        }

        if (filePath.endsWith(VideoHistoryModel.MEDIA_TYPE_MP4)) {
            // A duration of 0 from an unreadable file is simply not stored, and the insert still
            // goes ahead.
            long duration = MediaStoreUtils.getVideoTime(filePath);
            bAdd2Gallery = MediaStoreUtils.insertVideoToMediaStore(context, fileGalleryName.getAbsolutePath(), new Date().getTime(), 0, 0, duration);
        } else {
            bAdd2Gallery = MediaStoreUtils.insertImageToMediaStore(context, fileGalleryName.getAbsolutePath(), new Date().getTime(), 0, 0);
        }

        if (!bAdd2Gallery) {
            if (isAutoSync) {
                FirebaseUtils.logEvent(context, "SYNC_FILE_FAILED");
            } else {
                FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_FAILED");
            }
        } else {
            if (isAutoSync) {
                FirebaseUtils.logEvent(context, "SYNC_FILE_OK");
            } else {
                FirebaseUtils.logEvent(context, "LIST_MORE_SYNC2GALLERY_OK");
            }
        }
        return bAdd2Gallery;
    }
}
