/*
 * A text view for an offer's install button. The constructor leaves it unstyled; applyDefaultStyle
 * sets the label, white text on green and 8 dp padding.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.mobovee.utils.DensityUtil;

public class OfferButton extends TextView {

    public OfferButton(Context context) {
        super(context);
    }

    public void applyDefaultStyle() {
        setText("Install");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF2E7D32);
        setGravity(Gravity.CENTER);
        int padding = DensityUtil.dpToPx(getContext(), 8);
        setPadding(padding, padding, padding, padding);
    }
}
