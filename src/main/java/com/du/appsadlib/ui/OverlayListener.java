/*
 * Receives an overlay's size changes, body clicks and close clicks.
 */
package com.du.appsadlib.ui;

public interface OverlayListener {

    void onLayoutChanged();

    void onOverlayClicked();

    void onOverlayClosed();
}
