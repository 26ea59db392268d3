/*
 * Pairs each overlay view with the window parameters used to show it.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.mobovee.ads.MvOfferInfo;

/** Builds the overlay view of an offer and its window parameters. */
public class OverlayViewFactory {

    private OverlayListener overlayListener = null;

    public void setOverlayListener(OverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    /**
     * Returns a new object on each call: content-sized, system-alert type, not focusable so key
     * input goes to the windows behind, with top gravity.
     */
    public WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP;
        return params;
    }

    public OverlayAdView createView(Context context, MvOfferInfo offer, boolean showIcon) {
        // Captures the listener as it is set now; a later setOverlayListener does not reach views
        // already made.
        return new OverlayAdView(context, offer, showIcon, overlayListener);
    }
}
