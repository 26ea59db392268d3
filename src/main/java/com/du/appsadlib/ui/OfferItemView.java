/*
 * Assembles an offer row piece by piece and binds one offer to it. The add methods append children
 * in call order. Title and description share a text column, created on first use, that takes the
 * row's spare width. setIconView needs addIcon first, and bindOffer needs addTitle, addDescription
 * and addButton, since it writes to those views without null checks; the icon is optional. Binding
 * fills the texts, starts the icon load, wires clicks and reports a show through
 * AdsManagerInterface.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobovee.ads.MvOfferInfo;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.DensityUtil;

/**
 * One offer row: icon, title and description, and an install button. Binding an offer reports its
 * show at this row's position; a click on the row or the button reports a click.
 */
public class OfferItemView extends LinearLayout {

    /**
     * The row's place in its list, sent with every show report.
     */
    private final int position;
    private final int padding;
    private FrameLayout iconSlot = null;
    private LinearLayout textColumn = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    private OfferButton button = null;
    private OfferIconView iconView = null;

    public OfferItemView(Context context, int position) {
        super(context);
        this.position = position;
        padding = DensityUtil.dpToPx(context, 6);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, 0, padding, 0);
    }

    public void addIcon() {
        iconSlot = new FrameLayout(getContext());
        addView(iconSlot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void addTitle() {
        titleView = new TextView(getContext());
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        getTextColumn().addView(titleView);
    }

    public void addDescription() {
        descriptionView = new TextView(getContext());
        descriptionView.setMaxLines(2);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        getTextColumn().addView(descriptionView);
    }

    public void addButton() {
        button = new OfferButton(getContext());
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Built lazily, so a row with neither title nor description gets no column. The column sits
     * wherever the first text part was added.
     */
    private LinearLayout getTextColumn() {
        if (textColumn == null) {
            textColumn = new LinearLayout(getContext());
            textColumn.setOrientation(VERTICAL);
            textColumn.setPadding(padding, 0, padding, 0);
            addView(textColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return textColumn;
    }

    /**
     * Replaces any icon already in the slot; the size is in pixels and used for both sides.
     */
    public void setIconView(OfferIconView iconView, int sizePx) {
        this.iconView = iconView;
        iconSlot.removeAllViews();
        iconSlot.addView(iconView, new FrameLayout.LayoutParams(sizePx, sizePx));
    }

    public void bindOffer(final MvOfferInfo offer) {
        titleView.setText(offer.getAppName());
        descriptionView.setText(offer.getDescription());
        if (iconView != null) {
            iconView.loadIcon(offer.getIconUrl());
        }
        // One listener serves both the row and the button, so both report the same click.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsManagerInterface.getAdsManagerInterface(getContext()).adsClickNotification(offer.getOfferId(), offer.getPackageName());
            }
        };
        setOnClickListener(clickListener);
        button.setOnClickListener(clickListener);
        // Runs on every bind, so binding the same offer twice reports two shows.
        AdsManagerInterface.getAdsManagerInterface(getContext()).adsShowNotification(offer.getOfferId(), position, offer.getPackageName());
    }

    public OfferButton getButton() {
        return button;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }
}
