package com.mobovee.appsalib.adsinterface;

import android.content.Context;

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
        return adsPosition == 1999;
    }
}
