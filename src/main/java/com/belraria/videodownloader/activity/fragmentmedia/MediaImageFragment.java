/*
 * Shows one local image file in a zoomable view. newInstance stores the path in the arguments and
 * initControl reads it back. initData then hands the file to Glide, choosing GIF decoding by the
 * file's extension.
 */
package com.belraria.videodownloader.activity.fragmentmedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import org.xutils.x;
import com.bumptech.glide.Glide;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.thirdpackage.photoview.PhotoView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.io.File;

@ContentView(R.layout.fragment_media_image)
public class MediaImageFragment extends BaseFragment {

    @ViewInject(R.id.photo_view)
    public PhotoView photo_view;

    public String mszFilePath;

    /**
     * The path is stored with putSerializable but read back with getString under the same key.
     * This works because the String is kept as itself.
     */
    public static BaseFragment newInstance(String path) {
        BaseFragment fragment = new MediaImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePath", path);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View setView(LayoutInflater inflater) {
        return x.view().inject(this, inflater,null);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void initControl(View view) {
        mszFilePath = getArguments().getString("filePath");
    }

    @Override
    public void initData(View view) {
        // The check is case-sensitive and matches only a lowercase suffix, so a path ending in
        // ".GIF" takes the plain load branch.
        if(mszFilePath.endsWith("gif")){
            Glide.with(mCtx).asGif().load(new File(mszFilePath))
                    .into(photo_view);
        }else{
            Glide.with(mCtx).load(new File(mszFilePath))
                    .into(photo_view);
        }
    }
}
