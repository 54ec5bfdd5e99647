package com.gallerix.dc.androidplugin.notifications;

import android.graphics.Bitmap;

public interface PictureLoadingTaskListener {
    /**
     * Called with the bitmap once a picture has finished loading.
     */
    void onPictureLoaded(Bitmap picture);
}
