/*
 * Keeps one LayoutParams for a floating window and animates its x offset to slide a view on and
 * off the left edge. attached records whether the view is in the window manager, and every layout
 * update checks it. A new slide cancels the running one and starts from the current x, so show and
 * hide can interrupt each other without a jump.
 */
package com.du.appsadlib.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * The floating window of the sliding drawer: at the left of the screen, centred vertically. show
 * adds it and slides it in; hide slides it out and removes it.
 */
final class SlideAnimator {

    private static final long SLIDE_MILLIS = 300;
    private final WindowManager windowManager;
    private final LayoutParams params;
    private final int panelWidth;
    private final int panelHeight;
    private boolean attached = false;
    private ValueAnimator animator = null;

    SlideAnimator(SlidingAdView view, Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer division on pixels: a 1080 x 1920 display gives 864 x 1152.
        panelWidth = metrics.widthPixels * 4 / 5;
        panelHeight = metrics.heightPixels * 3 / 5;
        params = new LayoutParams(panelWidth, panelHeight, LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    int getPanelWidth() {
        return panelWidth;
    }

    int getPanelHeight() {
        return panelHeight;
    }

    /** Sizes the window; -1 means the panel size. */
    void updateBounds(View view, int width, int height) {
        // -1 picks the stored panel size; any other value is used as pixels. While the view is
        // unattached only the params change, and they take effect at the next show.
        params.width = width == -1 ? panelWidth : width;
        params.height = height == -1 ? panelHeight : height;
        if (attached) {
            windowManager.updateViewLayout(view, params);
        }
    }

    void show(View view) {
        if (!attached) {
            // With left gravity, a negative x one width wide puts the window fully off screen
            // before it slides to 0. A show while already attached skips the add and just slides
            // back to 0.
            params.x = -params.width;
            windowManager.addView(view, params);
            attached = true;
        }
        slide(view, 0, false);
    }

    void hide(View view) {
        if (attached) {
            slide(view, -params.width, true);
        }
    }

    private void slide(final View view, int toX, final boolean removeAtEnd) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(params.x, toX);
        animator.setDuration(SLIDE_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.x = (Integer) animation.getAnimatedValue();
                if (attached) {
                    windowManager.updateViewLayout(view, params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator still gets onAnimationEnd; this flag keeps an interrupted hide
            // from removing the view.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (removeAtEnd && !cancelled && attached) {
                    windowManager.removeView(view);
                    attached = false;
                }
            }
        });
        animator.start();
    }
}
