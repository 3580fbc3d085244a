/*
 * Downloads an image over HTTP on a new background thread for each call and decodes it into a
 * bitmap. The bitmap is then posted to the main looper and set on the given ImageView there. A
 * failed download or decode posts nothing, so the view keeps whatever it showed before.
 */
package com.aldatia.toollist_three.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads banner images from their URL off the main thread into an ImageView. */
public class NPBitmapUtils {
    /**
     * Views may only be changed on the UI thread, so the worker thread hands the decoded bitmap
     * back through this handler on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public NPBitmapUtils(Context context) {
    }

    public void display(final ImageView imageView, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // load returns null on any exception, and also when BitmapFactory cannot make an
                // image of the bytes; in both cases nothing is posted.
                final Bitmap bitmap = load(url);
                if (bitmap == null) return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap load(String url) {
        try {
            // Connecting and reading each time out after 15000 ms; a timeout throws and ends in
            // the catch below with a null result.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the body in chunks of up to 8192 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            in.close();
            // The whole body is decoded at once from memory; decodeByteArray returns null for
            // bytes that are not a known image format.
            return BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
        } catch (Exception e) {
            // Any failure is logged with its URL and exception, and the caller sees only the null
            // result.
            Log.i("NPBitmapUtils", "image " + url + ": " + e);
            return null;
        }
    }
}
