/*
 * Fetches the advertising id on a new thread, because the Play services lookup blocks. It then
 * posts the result back through a main-looper Handler. setAdIdListener must run first, since
 * getAdId reads the context and listener it stored.
 */
package com.aldatia.niceplaygb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Reads the advertising id off the main thread and hands it to the listener on the main thread
 * ("" when it cannot be read). */
public class NPAdidHelper {
    public interface OnAdIdListener {
        void onFinish(String id);
    }

    private Context context;
    private OnAdIdListener listener;

    public void setAdIdListener(Context context, OnAdIdListener listener) {
        // The application context is kept, so the helper does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void getAdId() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    // On any failure the id stays "" and the listener is still called.
                    NPGBLog.e("Advertising id: " + e);
                }
                final String adId = id;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread whatever thread called getAdId.
                        listener.onFinish(adId);
                    }
                });
            }
        }).start();
    }
}
