package com.du.appsadlib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.mobovee.ads.MvOfferInfo;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;

import adcore.OfferSession;

/**
 * The overlay view, window manager, layout params and handler are static, so all controllers
 * share one on-screen overlay and its pending refresh.
 */
public final class OverlayAdController implements OverlayListener {

    static OverlayAdView overlayView = null;
    static WindowManager windowManager = null;
    static LayoutParams layoutParams = null;
    Context context = null;
    /**
     * Delay between refreshes when autoRefresh is on. Example: 180 s gives a 180000 ms delay.
     */
    long timeoutSeconds = 3 * 60; // seconds
    boolean dismissed = true;
    OverlayViewFactory viewFactory = null;
    String offerPackage = "";
    MvOfferInfo offer = null;
    int offerId = 0;
    boolean showAppIcon = true;
    boolean autoRefresh = true;
    private OfferSession session = null;
    /**
     * The refresh task runs on the main thread, where the window manager calls are made.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    Runnable refreshTask = new OverlayRefreshTask(this);

    public OverlayAdController() {
    }

    /**
     * viewFactory must not be null, and it takes this controller as its listener.
     */
    public OverlayAdController(Context context, OverlayViewFactory viewFactory) {
        this.context = context;
        this.viewFactory = viewFactory;
        viewFactory.setOverlayListener(this);
    }

    @Override
    public final void onLayoutChanged() {
        // windowManager is always set when overlayView is not null, because the refresh task
        // assigns it before adding the view.
        if (overlayView != null) {
            windowManager.updateViewLayout(overlayView, layoutParams);
        }
    }

    public final void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public final void show(MvOfferInfo mvOfferInfo, boolean refresh, boolean showIcon) {
        // Removes any current overlay first, and drops a refresh still pending from an earlier
        // show, so it can't dismiss the new overlay. The new offer is shown by the refresh task,
        // which is posted and not run inline.
        dismiss();
        handler.removeCallbacksAndMessages(null);

        session = null;

        offer = mvOfferInfo;
        offerId = mvOfferInfo.getOfferId();
        showAppIcon = showIcon;
        autoRefresh = refresh;
        offerPackage = mvOfferInfo.getPackageName();

        handler.postDelayed(refreshTask, 0);
    }

    public final boolean setViewHidden(boolean hide) {
        if (overlayView != null) {
            overlayView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        // Returns the dismissed flag, not the visibility just set.
        return dismissed;
    }

    @Override
    public final void onOverlayClicked() {
        AdsManagerInterface.getAdsManagerInterface(context).adsClickNotification(offerId, offerPackage);

        dismiss();
    }

    @Override
    public final void onOverlayClosed() {
        dismiss();
    }

    public final void dismiss() {
        if (windowManager != null && overlayView != null) {
            // A failed removal is only logged, so the state below is still cleared.
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        dismissed = true;
        overlayView = null;
    }
}
