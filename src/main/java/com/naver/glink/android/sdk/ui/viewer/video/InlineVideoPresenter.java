/*
 * Drives an inline video player inside a media viewer and keeps it in step with the rest of the
 * viewer through the event bus. When playMedia is called with play set, it either starts an
 * external video by URL or prepares an internal one, wrapping the player's own state listener and
 * hooking close and completion handlers. It then subscribes to drag events. With play cleared, it
 * pauses and unsubscribes. A drag flag, a one-shot auto play flag and a finished flag are shared
 * between these handlers and the bus subscriber.
 */
package com.naver.glink.android.sdk.ui.viewer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.naver.glink.android.sdk.base.event.EventBusHolder;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.widget.dragviewer.DragView;
import com.squareup.otto.Subscribe;

public class InlineVideoPresenter implements InlineVideoContract {

    private final View view;
    private final VideoPlayerView videoPlayer;
    /**
     * The player's own listener, read once so that a repeated play wraps it again and not the
     * last wrapper.
     */
    private final VideoPlayerView.VideoPlayerListener listener;
    /**
     * Guards the bus subscription so registerBus and unregisterBus can be called repeatedly
     * without registering twice or unregistering when not registered.
     */
    private boolean registered;

    private boolean dragged;
    /**
     * One-shot: the next internal-video play consumes it, starting playback at once and clearing
     * the flag.
     */
    private boolean autoPlay;
    private boolean finished;

    public InlineVideoPresenter(View view) {
        this.view = view;
        videoPlayer = new VideoPlayerView(view, true);
        listener = videoPlayer.getListener();
    }

    /**
     * Posts a dismiss event for the media viewer dialog, which is the action taken by
     * banner-sourced close and completion.
     */
    private void openDialog() {
        EventBusHolder.post(new MediaViewerDialog.DismissEvent());
    }

    private void registerBus() {
        if (!registered) {
            registered = true;
            EventBusHolder.register(this);
        }

    }

    private void unregisterBus() {
        if (registered) {
            registered = false;
            EventBusHolder.unregister(this);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void playMedia(Context context, final MediaViewerDialog.From from, ArticleMedia media, boolean play) {
        if (play) {
            if (media.isExternalVideo(true)) {
                videoPlayer.playExternal(media.getExternalVideoUrl(true));
            } else {
                videoPlayer.prepare(context, media.vid, media.logoImage);
                // The wrapper replaces the player's listener, so it forwards to the one captured
                // in the constructor and then posts a GONE player state.
                videoPlayer.setListener(new VideoPlayerView.VideoPlayerListener() {
                    @Override
                    public void onStateChanged(boolean started) {
                        // A drag in progress swallows this one notification
                        if (dragged) {
                            dragged = false;
                            return;
                        }
                        finished = true;
                        listener.onStateChanged(started);
                        EventBusHolder.post(new MediaViewerDialog.PlayerStateEvent(View.GONE));
                    }
                });
                videoPlayer.playerView.setOnVideoCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A banner close only dismisses the dialog. Any other source stops and
                        // resets the player, clears finished and posts VISIBLE so the rest of the
                        // viewer can show again.
                        if (from == MediaViewerDialog.From.BANNER) {
                            openDialog();
                        } else {
                            finished = false;
                            videoPlayer.playerView.stop();
                            videoPlayer.reset();
                            EventBusHolder.post(new MediaViewerDialog.PlayerStateEvent(View.VISIBLE));
                        }
                    }
                });
                videoPlayer.playerView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (from == MediaViewerDialog.From.BANNER) {
                            openDialog();
                        }
                    }
                });
                if (autoPlay) {
                    autoPlay = false;
                    videoPlayer.play(true);
                }
            }
            registerBus();
        } else {
            videoPlayer.pause();
            unregisterBus();
        }
    }

    @Subscribe
    public void onDragStateChanged(DragView.DragEvent event) {
        if (event.state == DragView.DragState.DRAGGING) {
            dragged = true;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void release() {
        unregisterBus();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }
}
