/*
 * Reports an ad closing, an ad click, and state changes of an offered package under a request id.
 */
package com.mobovee.ads;

public interface MvInternalAdListener {
    void onAdClose();

    void onAdClick();

    void onStateChanged(String pkg, int state, int requestId);
}
