package com.naver.glink.android.sdk.ui.viewer.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The SDK's video player: videos hosted elsewhere open in another app, the SDK's own play inline in
 * playerView.
 */
public class VideoPlayerView {

    public interface VideoPlayerListener {
        /**
         * Called when playback starts (true) or pauses (false).
         */
        void onStateChanged(boolean started);
    }

    /**
     * The inline player: the video with a close control over it.
     */
    public static class PlayerView extends FrameLayout {
        final VideoView video;
        final Button closeButton;

        public PlayerView(Context context) {
            super(context);
            video = new VideoView(context);
            addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            closeButton = new Button(context);
            closeButton.setText("Close");
            addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        public void setOnVideoCloseClickListener(View.OnClickListener listener) {
            closeButton.setOnClickListener(listener);
        }

        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            video.setOnCompletionListener(listener);
        }

        public void stop() {
            video.stopPlayback();
        }
    }

    public final PlayerView playerView;
    private final View view;
    private Uri uri;
    private VideoPlayerListener listener = new VideoPlayerListener() {
        @Override
        public void onStateChanged(boolean started) {
            playerView.setKeepScreenOn(started);
        }
    };

    /**
     * An inline player is added to view, which must then be a ViewGroup.
     */
    public VideoPlayerView(View view, boolean inline) {
        this.view = view;
        playerView = new PlayerView(view.getContext());
        if (inline) {
            ((ViewGroup) view).addView(playerView);
        }
    }

    public void playExternal(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }

    /**
     * Opens the video at the address vid, ready to play.
     */
    public void prepare(Context context, String vid, String logoImage) {
        uri = Uri.parse(vid);
        playerView.video.setVideoURI(uri);
    }

    /**
     * Opens the prepared video again, from its start.
     */
    public void reset() {
        if (uri != null) {
            playerView.video.setVideoURI(uri);
        }
    }

    public void play(boolean fromStart) {
        if (fromStart) {
            playerView.video.seekTo(0);
        }
        playerView.video.start();
        listener.onStateChanged(true);
    }

    public void pause() {
        playerView.video.pause();
        listener.onStateChanged(false);
    }

    public VideoPlayerListener getListener() {
        return listener;
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }
}
