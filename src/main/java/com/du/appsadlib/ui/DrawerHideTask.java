package com.du.appsadlib.ui;

/**
 * The scheduled hide of the sliding drawer. Removing the view marks it hidden, which ends the poll.
 */
final class DrawerHideTask implements Runnable {

    final DrawerAdDisplay controller;

    DrawerHideTask(DrawerAdDisplay controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.slidingView.removeFromParent();
    }
}
