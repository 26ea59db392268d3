/*
 * Shows a drawer ad, either through the ads manager or as a SlidingAdView, once the configured
 * interval is non-zero and the device is ready. In sliding mode it builds the view once and starts
 * DrawerPollTask on the main looper. It then either sets the title at once or posts a
 * DrawerHideTask after the display time. finishAdDisplay sets the flag that the poll task reads to
 * stop rescheduling itself.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobovee.ads.MvAdDisplay;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.DeviceUtil;

import ads.core.AdConfig;

public final class DrawerAdDisplay implements MvAdDisplay {

    Context context = null;
    String appPackage = "";
    Handler mainHandler = null;
    boolean finished = false;
    SlidingAdView slidingView = null;
    /**
     * Posted to mainHandler, so the poll task runs on the main thread.
     */
    Runnable pollTask = null;
    
    public DrawerAdDisplay() {
        mainHandler = new Handler(Looper.getMainLooper());
        pollTask = new DrawerPollTask(this);
    }
    
    @Override
    public final void finishAdDisplay() {
        finished = true;
    }
    
    @Override
    public final void initAdDisplay(Context context) {
        this.context = context;
        appPackage = context.getPackageName();
    }
    
    @Override
    public final void showDrawer(int sdMaxTime, boolean sliding) {
        int smTime = sdMaxTime;
        
        if (AdConfig.getSdInterval() == 0) {
            return;
        }
        
        if (!DeviceUtil.isReady(context)) {
            return;
        }
        
        // A time of zero or less falls back to the configured value, and a negative configured
        // value becomes 3 seconds. So smTime can only be 0 below when the configured value is
        // exactly 0.
        if (smTime <= 0) {
            smTime = AdConfig.getSddValue();
        }
        
        if (smTime < 0) {
            smTime = 3; // default: 3s
        }
        
        if (!sliding) {
            AdsManagerInterface.showDrawerAd(context, mainHandler, smTime);
        } else {
            // Only the first sliding call builds the view and starts polling; later calls leave
            // the existing view alone.
            if (slidingView == null) {
                slidingView = new SlidingAdView(context);
                slidingView.setSlidingEnabled(true);
                
                mainHandler.postDelayed(pollTask, 1000);
                
                if (smTime <= 0) {
                    slidingView.setTitle(appPackage);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new DrawerHideTask(this), 1000 * smTime);
                }
            }
        }
    }
}
