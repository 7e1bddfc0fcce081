/*
 * Downloads an image from a fixed HTTPS host plus the given path on a new thread and decodes it
 * with BitmapFactory. Only when decoding produced a bitmap is it handed to the handler, on the
 * activity's UI thread. Failures are only logged, so the handler hears nothing about them.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Images from the partner service, fetched on a thread and handed over on the UI thread.
 */
public class XDHTTPService {
    private static final String HOST = "https://api.partner.example";

    public interface bitmapHandler {
        void onSuccess(Bitmap image);
    }

    public static void getImage(final String path, final bitmapHandler handler, final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(HOST + path).openStream();
                    final Bitmap image = BitmapFactory.decodeStream(in);
                    in.close();
                    if (image != null) {
                        // The callback may touch views, which Android allows only on the UI
                        // thread, so it is posted there instead of being called from the download
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(image);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.d("XDHTTPService", path + " failed: " + e);
                }
            }
        }.start();
    }
}
