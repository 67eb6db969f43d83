/*
 * Full-screen player for one video URL. navThis passes the URL in the "url" extra, and
 * onBaseCreate reads it back. initControl finds the PlayerView, and initData builds an ExoPlayer
 * on that view that starts playing once it is prepared. initData uses both mszUrl and player_view,
 * so it must run after onBaseCreate and initControl.
 */
package com.belraria.videodownloader.activity.simpleplayer;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays a remote video URL full screen; the player is released when the screen closes.
 */
public class SimpleVideoPlayerActivity extends BaseFragmentActivity {
    public PlayerView player_view;
    public SimpleExoPlayer player;
    public String mszUrl;

    public static void navThis(Context ctx, String szUrl) {
        Intent it = new Intent(ctx, SimpleVideoPlayerActivity.class);
        it.putExtra("url", szUrl);
        ctx.startActivity(it);
    }

    @Override
    public void onCreateBefore() {
        // Hides the status bar for the whole window, so the video gets the full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBaseCreate() {
        setContentView(R.layout.activity_simple_video_player);
        // The key must match the one navThis writes.
        mszUrl = mIntent.getStringExtra("url");
    }

    @Override
    public void initControl() {
        player_view = findViewById(R.id.player_view);
    }

    @Override
    public void initData() {
        player = new SimpleExoPlayer.Builder(mCtx).build();
        player_view.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(mszUrl));
        // With play-when-ready set, playback begins as soon as preparation ends, with no tap
        // needed.
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release frees the player's decoders and network resources; clearing the field makes a
        // repeated call skip the release.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
