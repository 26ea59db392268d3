/*
 * Wraps a single AdsManager for the whole process. The first call with a non-null context builds
 * it from the application context, and each later call returns that instance whatever context is
 * passed. Instance methods forward offer requests and click and show events to the manager.
 * getAdsInfoMap hands out the manager's own map, so clearing that map clears the manager's slots.
 */
package com.mobovee.appsalib.adsinterface;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.du.appsadlib.ui.SlidingAdView;

import com.mobovee.ads.MvNativeAdBuild;

import java.util.Map;

import ads.core.AdSlot;
import ads.core.AdsManager;

public class AdsManagerInterface {
    private static AdsManagerInterface instance;

    private final AdsManager adsManager;

    private AdsManagerInterface(Context context) {
        this.adsManager = new AdsManager(context);
    }

    public static synchronized AdsManagerInterface getAdsManagerInterface(Context context) {
        // Before the first creation a null context yields null; keeping only the application
        // context stops the singleton from holding an activity.
        if (instance == null && context != null) {
            instance = new AdsManagerInterface(context.getApplicationContext());
        }
        return instance;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public Map<Integer, AdSlot> getAdsInfoMap() {
        return adsManager.adsInfoMap;
    }

    public void asyncGetOffer(MvNativeAdBuild build) {
        adsManager.requestOffer(build);
    }

    public void adsClickNotification(int requestId, String pkgName) {
        adsManager.onOfferClicked(requestId, pkgName);
    }

    public void adsShowNotification(int requestId, int adsPosition, String pkgName) {
        adsManager.showNotification(requestId, adsPosition, pkgName);
    }

    public static boolean checkIsGetSpecialOffer(int adsPosition) {
        // 1999 is the one position treated as special.
        return adsPosition == 1999;
    }

    /**
     * The plain drawer: a SlidingAdView (sliding off) added to the activity's content, removed
     * after the given seconds when they are more than zero.
     */
    public static void showDrawerAd(Context context, Handler handler, int seconds) {
        // Only an Activity can host an added content view, so any other context shows nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        final SlidingAdView view = new SlidingAdView(context);
        ((Activity) context).addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero or negative seconds leave the view in place; multiplying by 1000L in long keeps
        // large values from overflowing int.
        if (seconds > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.removeFromParent();
                }
            }, seconds * 1000L);
        }
    }
}
