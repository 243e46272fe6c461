// A stand-in written for this project: Netroid (com.duowan.mobile.netroid) is not served by any
// registry. It holds only what com.obsalin.BabyWatch.Utility.LocalUtil.Netroid and the screens use.
package com.duowan.mobile.netroid.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image over HTTP on a small thread pool and sets it on the ImageView on the main
 * thread, unless the request was cancelled meanwhile.
 */
public class ImageLoader {

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImageContainer get(final String url, final ImageView view) {
        final ImageContainer container = new ImageContainer();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !container.cancelled) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        return container;
    }

    private static Bitmap load(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                return BitmapFactory.decodeStream(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static class ImageContainer {

        private volatile boolean cancelled;

        public void cancelRequest() {
            cancelled = true;
        }
    }
}
