/*
 * Handles a click on the slide panel's close label. With sliding disabled the view removes itself
 * from its parent, otherwise the slider is hidden; either way the state becomes STATE_HIDDEN,
 * which stops DrawerPollTask.
 */
package com.du.appsadlib.ui;

import android.view.View;

final class SlidingAdClickListener implements View.OnClickListener {
    
    final SlidingAdView slidingView;
    
    SlidingAdClickListener(SlidingAdView slidingView) {
        this.slidingView = slidingView;
    }
    
    @Override
    public final void onClick(View view) {
        if (!slidingView.enabled) {
            slidingView.removeFromParent();
        } else {
            slidingView.dismissSlider();
        }
        
        slidingView.state = SlidingAdView.STATE_HIDDEN;
    }
}
