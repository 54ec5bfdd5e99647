package com.gallerix.dc.androidplugin.notifications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the picture at a URL off the main thread and hands it to the listener on the main thread.
 * A picture that cannot be loaded or decoded is dropped, and the listener is not called.
 */
public class PictureLoadingTask extends AsyncTask<String, Void, Bitmap> {
    private final PictureLoadingTaskListener _listener;

    public PictureLoadingTask(PictureLoadingTaskListener listener) {
        this._listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream stream = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.w("DC_NOTIFICATION", String.format("PictureLoadingTask load fail url:%s %s", urls[0], e.toString()));
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap picture) {
        if (picture != null) {
            _listener.onPictureLoaded(picture);
        }
    }
}
