package com.belraria.videodownloader.activity.fragmentmedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import b.b.AppComponents;
import b.c.a.ImageLoader;
import b.c.a.RequestManager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.thirdpackage.photoview.PhotoView;

import i.c.f.ViewInjector;
import i.c.f.e.ContentView;
import i.c.f.e.ViewInject;

import java.io.File;

@ContentView(R.layout.fragment_media_image)
public class MediaImageFragment extends BaseFragment {

    @ViewInject(R.id.photo_view)
    public PhotoView photo_view;

    public String mszFilePath;

    public static BaseFragment newInstance(String path) {
        BaseFragment fragment = new MediaImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePath", path);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View setView(LayoutInflater inflater) {
        return ((ViewInjector) AppComponents.current()).inject(this, inflater,null);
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
        if(mszFilePath.endsWith("gif")){
            ImageLoader.with(mCtx).as(GifDrawable.class).apply(RequestManager.DECODE_TYPE_GIF).load(new File(mszFilePath))
                    .into(photo_view);
        }else{
            ImageLoader.with(mCtx).load(new File(mszFilePath))
                    .into(photo_view);
        }
    }
}
