/*
 * Displays one local image file, named by the "filePath" extra, in a zoomable PhotoView.
 * onBaseCreate reads the path. initControl sets the title, shows an error toast when the file does
 * not exist, and otherwise has Glide load the file into the view.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;

import org.xutils.x;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.thirdpackage.photoview.PhotoView;
import com.belraria.videodownloader.utils.FileUtils;
import com.belraria.videodownloader.utils.Utility;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.io.File;

@ContentView(R.layout.activity_image_preview)
public class ImagePreviewActivity extends BaseFragmentActivity {

    @ViewInject(R.id.photo_view) public PhotoView photo_view;

    public String mszFilePath;

    public static void navThis(Context ctx, String szFilePath) {
        Intent it = new Intent(ctx, ImagePreviewActivity.class);
        it.putExtra("filePath", szFilePath);
        ctx.startActivity(it);
    }

    @Override
    public void initControl() {
        setStatusTitle("图片预览");

        if (!FileUtils.isFileExists(mszFilePath)) {
            Utility.toastMakeError(mCtx, "文件不存在!");
        } else {

            // The suffix test is case-sensitive: "clip.gif" loads as an animated GIF, while
            // "clip.GIF" or "a.jpg" take the drawable branch. Both branches load the same File
            // into photo_view.
            if (mszFilePath.endsWith("gif")) {
                RequestBuilder builder = Glide.with(mCtx).asGif();
                builder = builder.load(new File(mszFilePath));
                builder.into(photo_view);
            } else {
                File file = new File(mszFilePath);
                RequestBuilder builder = Glide.with(mCtx).asDrawable();
                builder = builder.load(file);
                builder.into(photo_view);
            }

        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mszFilePath = mIntent.getStringExtra("filePath");
    }
}
