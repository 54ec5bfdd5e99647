package com.naver.glink.android.sdk.ui.viewer.video;

import android.content.Context;
import android.view.View;

import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;

/**
 * A video shown inside a list or a banner.
 */
public interface InlineVideoContract {
    View getView();

    /**
     * Plays the media when play is true, else pauses it.
     */
    void playMedia(Context context, MediaViewerDialog.From from, ArticleMedia media, boolean play);

    void release();

    boolean isFinished();
}
