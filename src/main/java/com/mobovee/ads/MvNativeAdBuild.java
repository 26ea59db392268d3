/*
 * Carries the settings for one offer request. Each chained setter assigns one field and returns
 * the same object, and the getters read the fields back. Nothing is validated, so unset ints read
 * 0, the cache flag reads false and the listeners read null.
 */
package com.mobovee.ads;

public class MvNativeAdBuild {
    private int offerType;
    private int offerSize;
    private int adsPosition;
    private MvAdListener mvAdListener;
    /**
     * May be the same object as the MvAdListener; one class can implement both interfaces.
     */
    private MvInternalAdListener mvInternalAdListener;
    private boolean isCache;

    /**
     * Each call makes an independent builder; no state is shared between builds.
     */
    public static MvNativeAdBuild createMvNativeAdBuild() {
        return new MvNativeAdBuild();
    }

    public MvNativeAdBuild setOfferType(int offerType) {
        this.offerType = offerType;
        return this;
    }

    public MvNativeAdBuild setOfferSize(int offerSize) {
        this.offerSize = offerSize;
        return this;
    }

    /**
     * Position 1999 is the value that AdsManagerInterface.checkIsGetSpecialOffer treats as
     * special; any other int is stored as given.
     */
    public MvNativeAdBuild setAdsPosition(int adsPosition) {
        this.adsPosition = adsPosition;
        return this;
    }

    public MvNativeAdBuild setMvAdListener(MvAdListener listener) {
        this.mvAdListener = listener;
        return this;
    }

    public MvNativeAdBuild setMvInternalAdListener(MvInternalAdListener listener) {
        this.mvInternalAdListener = listener;
        return this;
    }

    public MvNativeAdBuild setIsCache(boolean isCache) {
        this.isCache = isCache;
        return this;
    }

    public int getOfferType() {
        return offerType;
    }

    public int getOfferSize() {
        return offerSize;
    }

    public int getAdsPosition() {
        return adsPosition;
    }

    public MvAdListener getMvAdListener() {
        return mvAdListener;
    }

    public MvInternalAdListener getMvInternalAdListener() {
        return mvInternalAdListener;
    }

    public boolean getIsCache() {
        return isCache;
    }
}
