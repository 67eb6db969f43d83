/*
 * Plays a video file, optionally merged with a separate audio track, in an ExoPlayer view, and
 * reports navigation bar visibility to a callback. newInstance puts both paths in the arguments
 * and keeps the callback in a field. initControl reads the paths and wires the play button, then
 * initData builds the player, data sources and listeners. The player field is shared by the play
 * button, the state listener and the pause and destroy hooks. Orientation changes and controller
 * show or hide events are both forwarded to the callback together with the landscape flag.
 */
package com.belraria.videodownloader.activity.fragmentmedia;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import org.xutils.x;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.utils.Utility;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_media_video)
public class MediaVideoFragment extends BaseFragment {

    @ViewInject(R.id.player_view)
    public PlayerView playerView;
    @ViewInject(R.id.img_play)
    public ImageView img_play;
    @ViewInject(R.id.progresbar_video_play)
    public ProgressBar progressBar;

    /**
     * When this is non-null before initData runs, HTTP requests send it as a Cookie header.
     * Nothing in this class assigns it.
     */
    public String cookie = null;
    public SimpleExoPlayer player;
    public String mszFilePath;
    public String mszAudioPath;
    /**
     * Read only once, in initApp, so setAutoPlay takes effect only if called before initData.
     */
    public boolean mIsAutoPlay = false;  //设置自动播放
    public IPlayerViewOnTouchCallback mPlayerViewOnTouchCallback;
    /**
     * Starts false and is changed only by onConfigurationChanged, so the controller callback
     * reports portrait until the first configuration change arrives.
     */
    public boolean mIsLandscape = false;

    /**
     * The audio path may be null or empty for video-only playback. The callback is kept in a field
     * rather than in the arguments Bundle.
     */
    public static BaseFragment newInstance(String filePath,String audioPath,IPlayerViewOnTouchCallback listener) {
        MediaVideoFragment fragment = new MediaVideoFragment();
        fragment.setmPlayerViewOnTouchCallback(listener);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePath", filePath);
        bundle.putString("audioPath", audioPath);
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
        mszAudioPath = getArguments().getString("audioPath");
        if(img_play != null){
            // The click starts playback by setting playWhenReady, so it depends on the player that
            // initApp builds later, during initData.
            img_play.setOnClickListener(v -> {
                 img_play.setVisibility(View.GONE);
                 player.setPlayWhenReady(true);
            });

        }
    }

    @Override
    public void initData(View view) {
        initApp();
    }

    private void initApp(){
        // 1. 创建一个默认的 TrackSelector
        TrackSelector trackSelector = new DefaultTrackSelector();
        // 2. 创建播放器
        player =
                new SimpleExoPlayer.Builder(mCtx).setTrackSelector(trackSelector).build();
        // The player is already built at this point, so even this early return leaves a player for
        // onPause and onDestroy to pause, stop and release.
        if(playerView == null){
            Utility.toastMakeError(mCtx,"error..");
            if(mCtx instanceof Activity){
                ((Activity)mCtx).finish();
            }
            return;
        }
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        // The previous and next buttons are shrunk to 1 by 1 pixel. They stay in the controller
        // layout but are effectively hidden.
        View prev = view.findViewById( R.id.exo_prev);
        prev.getLayoutParams().width = 1;
        prev.getLayoutParams().height = 1;
        View next = view.findViewById(R.id.exo_next);
        next.getLayoutParams().width = 1;
        next.getLayoutParams().height = 1;
        String userAgent = Util.getUserAgent(mCtx, getResources().getString(R.string.app_name));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mCtx,  userAgent);

        // With a cookie, HTTP fetches go through a factory whose default request properties carry
        // the Cookie header. DefaultDataSourceFactory still opens file and content URIs itself and
        // uses this factory only for remote ones.
        if(cookie != null){
            HttpDataSource.BaseFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent,null);
            httpDataSourceFactory.getDefaultRequestProperties().set("Cookie", cookie);
            dataSourceFactory = new DefaultDataSourceFactory(mCtx.getApplicationContext(),
                    null,httpDataSourceFactory);
        }
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(mszFilePath));
        // A non-empty audio path is loaded as a second progressive source and merged with the
        // video, so both tracks play on one timeline. Otherwise only the video source is prepared.
        if(!Utility.isNullOrEmpty(mszAudioPath)){
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(mszAudioPath));
            MergingMediaSource mergedSource =
                    new MergingMediaSource(mediaSource, audioSource);
            player.prepare(mergedSource);
        }else{
            player.prepare(mediaSource);
        }

        //设置准备完成自动播放
        player.setPlayWhenReady(mIsAutoPlay);
        // 设置播放报错监听
        player.addListener(new Player.EventListener() {
          @Override
          public void onPlayerError(ExoPlaybackException error) {

              Toast.makeText(mCtx,"Can't play this video!",Toast.LENGTH_SHORT).show();
          }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only playWhenReady is checked, not playbackState, so the play button shows
                // whenever playback is paused, for example after onPause. The progress bar is
                // hidden once play is requested and is never shown again here.
                if(playWhenReady){
                    //正在播放,隐藏缓冲和播放按钮
                    progressBar.setVisibility(View.GONE);
                    img_play.setVisibility(View.GONE);
                }else {
                    img_play.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts with the controls hidden and tells the callback the navigation bar is gone, to
        // match.
        playerView.hideController();
        onLandscape(View.GONE);
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {

                // The callback runs 100 ms later on a Handler for the current thread. It passes
                // the visibility captured at the change, but mIsLandscape as it stands when the
                // delay ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLandscape(visibility);
                    }
                }, 100);
            }
        });
    }

    private void onLandscape(int visibility){
        if(mPlayerViewOnTouchCallback != null){
            mPlayerViewOnTouchCallback.onNavbarIsVisible(visibility,mIsLandscape);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without releasing the player; the state listener then shows the play button
        // again.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rewinds, stops with reset so the media source is dropped, then releases the player's
        // resources. The player cannot be used after this.
        player.seekToDefaultPosition();
        player.stop(true);
        player.release();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape reports a hidden navigation bar through onLandscape, while portrait calls the
        // callback directly with VISIBLE and false.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandscape = true;
            onLandscape(View.GONE);
        } else {
            mIsLandscape = false;
            if(mPlayerViewOnTouchCallback != null){
                mPlayerViewOnTouchCallback.onNavbarIsVisible(View.VISIBLE,false);
            }
        }
    }

    public void setAutoPlay(boolean isAutoplay){
        mIsAutoPlay = isAutoplay;
    }

    /**
     * Receives a View visibility constant (VISIBLE or GONE in this class) and whether the fragment
     * last saw landscape orientation.
     */
    public interface IPlayerViewOnTouchCallback{
        void onNavbarIsVisible(int visibility,boolean isLandscape);
    }

    public void setmPlayerViewOnTouchCallback(IPlayerViewOnTouchCallback mPlayerViewOnTouchCallback) {
        this.mPlayerViewOnTouchCallback = mPlayerViewOnTouchCallback;
    }
}
