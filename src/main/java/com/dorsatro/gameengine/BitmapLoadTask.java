/*
 * Downloads the image at the URL given as the first execute argument on a background thread and
 * decodes it into a Bitmap. It then hands the Bitmap to the listener on the main thread through
 * onPostExecute; any failure delivers null instead.
 */
package com.dorsatro.gameengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask {
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private final OnBitmapLoadedListener listener;

    public BitmapLoadTask(OnBitmapLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return decodeBitmap((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverBitmap((Bitmap) o);
    }

    /**
     * Exceptions from a malformed URL or a failed read are printed and turn into null;
     * try-with-resources closes the stream either way.
     */
    protected Bitmap decodeBitmap(String... strings) {
        try {
            URL url = new URL(strings[0]);
            try (InputStream in = url.openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        if (listener != null)
            listener.onBitmapLoaded(bitmap);
    }
}
