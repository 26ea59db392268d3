/*
 * Runs the posted step of OverlayAdController. With an offer pending, it builds a new overlay view
 * from the factory, adds it to the shared window manager as a non-focusable system alert window
 * and reports the show. With none pending, it dismisses the current overlay. Because the offer is
 * cleared after a show, the next auto-refresh run takes the dismiss branch.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.mobovee.appsalib.adsinterface.AdsManagerInterface;

final class OverlayRefreshTask implements Runnable {
    
    final OverlayAdController owner;
    
    OverlayRefreshTask(OverlayAdController owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        if (owner.offer == null) {
            owner.dismiss();
        } else {
            // Without a context or factory nothing is added, but the offer is still cleared and
            // the refresh is still rescheduled.
            if (owner.context != null && owner.viewFactory != null) {
                if (OverlayAdController.windowManager == null) {
                    OverlayAdController.windowManager = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                }
                
                OverlayAdController.layoutParams = owner.viewFactory.createLayoutParams();
                // Removes an overlay still on screen before the static reference is replaced, so
                // the old view is not left in the window. dismiss also sets dismissed, which is
                // why it is cleared again after the new view is made.
                if (OverlayAdController.overlayView != null) {
                    owner.dismiss();
                }
                
                OverlayAdController.overlayView = owner.viewFactory.createView(owner.context, owner.offer, owner.showAppIcon);
                owner.dismissed = false;
                OverlayAdController.layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
                OverlayAdController.layoutParams.format = PixelFormat.RGBA_8888;
                OverlayAdController.layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
                OverlayAdController.layoutParams.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                OverlayAdController.layoutParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                OverlayAdController.windowManager.addView(OverlayAdController.overlayView, OverlayAdController.layoutParams);
                AdsManagerInterface.getAdsManagerInterface(owner.context).adsShowNotification(owner.offerId, owner.offer.getAdPosition(), owner.offerPackage);
            }
            
            owner.offer = null;
            
            if (owner.autoRefresh) {
                // The default timeout of 180 seconds gives a 180000 ms delay. The handler is
                // static, so a later show call removes this pending run before posting its own.
                owner.handler.postDelayed(owner.refreshTask, owner.timeoutSeconds * 1000);
            }
        }
    }
}
