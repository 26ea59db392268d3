/*
 * Polls the sliding view of a DrawerAdDisplay on the main thread. It keeps the slider shown only
 * while the display is unfinished and the top package equals the app's own package.
 */
package com.du.appsadlib.ui;

import adcore.TopActivityUtil;

final class DrawerPollTask implements Runnable {
    
    final DrawerAdDisplay controller;
    
    DrawerPollTask(DrawerAdDisplay controller) {
        this.controller = controller;
    }
    
    @Override
    public final void run() {
        String topPackageName;
        boolean nextPollNow = false;
        
        if (controller.slidingView != null) {
            int state = controller.slidingView.getState();
            
            if (state == SlidingAdView.STATE_SHOWING) {
                topPackageName = TopActivityUtil.getTopPackageName(controller.context);
                // A null top package also counts as the app having left the foreground.
                if (controller.finished || topPackageName == null || !topPackageName.equals(controller.appPackage)) {
                    controller.slidingView.hideSlider();
                    nextPollNow = false;
                } else {
                    controller.slidingView.showSlider();
                    nextPollNow = true;
                }
            } else if (SlidingAdView.STATE_HIDDEN == state) {
                controller.finished = true;
            }
        }
        
        // Rechecks after 100 ms while the slider is being kept visible, otherwise after 1000 ms.
        // Once the view reports STATE_HIDDEN or finishAdDisplay was called, no further run is
        // posted.
        if (!controller.finished) {
            controller.mainHandler.postDelayed(controller.pollTask, nextPollNow ? 100 : 1000);
        }
    }
}
