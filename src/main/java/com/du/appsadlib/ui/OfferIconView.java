/*
 * Each loadIcon call starts a new thread, and the decoded bitmap reaches the view through post,
 * which runs it on the view's UI thread.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mobovee.utils.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An offer icon: a plain grey square until the icon at the URL has been loaded on a worker thread.
 */
public class OfferIconView extends ImageView {

    public OfferIconView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void loadIcon(final String iconUrl) {
        // A null or empty URL leaves the grey placeholder and starts no thread.
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(iconUrl).openConnection();
                    final Bitmap bitmap;
                    // try-with-resources closes the stream before the finally block disconnects.
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                    // A response that does not decode to a bitmap leaves the placeholder
                    // unchanged.
                    if (bitmap != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, network or decode, is only logged, and the view keeps what it
                    // already showed.
                    LogUtils.error("OfferIconView", "icon load failed: " + iconUrl + " " + e);
                }
            }
        }).start();
    }
}
