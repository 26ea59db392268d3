/*
 * Lays out one offer as a dark horizontal strip and forwards its three events to the
 * OverlayListener given at construction. The listener must be non-null, because the click handlers
 * and onSizeChanged call it without a check.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobovee.ads.MvOfferInfo;
import com.mobovee.utils.DensityUtil;

/**
 * The overlay of one offer: its icon (when asked), its name and a close label. A click on it, a
 * click on the close label and a change of its size go to the listener.
 */
public class OverlayAdView extends LinearLayout {

    private final OverlayListener listener;

    public OverlayAdView(Context context, MvOfferInfo offer, boolean showIcon, OverlayListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        int padding = DensityUtil.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        // The icon is 40 dp square and fetched asynchronously, so the strip may first lay out
        // without a bitmap.
        if (showIcon) {
            OfferIconView iconView = new OfferIconView(context);
            int size = DensityUtil.dpToPx(context, 40);
            addView(iconView, new LayoutParams(size, size));
            iconView.loadIcon(offer.getIconUrl());
        }
        TextView nameView = new TextView(context);
        nameView.setText(offer.getAppName());
        nameView.setTextColor(Color.WHITE);
        nameView.setPadding(padding, 0, padding, 0);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView closeLabel = new TextView(context);
        closeLabel.setText("Close");
        closeLabel.setTextColor(Color.YELLOW);
        addView(closeLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                OverlayAdView.this.listener.onOverlayClicked();
            }
        });
        // The label has its own click listener, so a tap on it is consumed there and reaches only
        // onOverlayClosed, not onOverlayClicked.
        closeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                OverlayAdView.this.listener.onOverlayClosed();
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fires on the first layout too, when the old size is 0 x 0, and again whenever the
        // wrapped content changes size.
        listener.onLayoutChanged();
    }
}
