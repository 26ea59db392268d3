/*
 * Builds a full-size frame holding a SlidePanelLayout that lists app offers, which it requests
 * asynchronously as soon as the view is constructed. Offer results fill a vertical list without
 * repeating packages and set STATE_SHOWING. An error or a close click removes or hides the view
 * and sets STATE_HIDDEN, which DrawerPollTask reads. When sliding is enabled, setTitle creates a
 * SlideAnimator, and the panel callbacks resize the view's bounds through it. showSlider and
 * hideSlider toggle sliderShown, so each acts at most once per show cycle.
 */
package com.du.appsadlib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobovee.ads.AdError;
import com.mobovee.ads.MvAdListener;
import com.mobovee.ads.MvNativeAdBuild;
import com.mobovee.ads.MvOfferInfo;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.DensityUtil;
import com.mobovee.utils.LogUtils;

import ads.core.AdConfig;
import ads.core.PanelListener;
import ads.core.SlidePanelLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SlidingAdView extends FrameLayout implements MvAdListener, PanelListener {
    
    /**
     * These are the values DrawerPollTask checks. The state starts at 0, matching neither, until
     * an offer result or a hide sets it.
     */
    public static final int STATE_HIDDEN = 1;
    public static final int STATE_SHOWING = 2;
    private SlidePanelLayout slidePanel = null;
    private int backgroundColor = 0xFF2098F1;
    /**
     * Counts item views added across all results; only while it is 0 can a result attach the list
     * to the panel.
     */
    private int offerCount = 0;
    private int sendTimes = 0;
    private int itemMarginDp = 6;
    int state = 0;
    boolean enabled = false;
    private boolean sliderShown = false;
    private OnClickListener clickListener = new SlidingAdClickListener(this);
    private LinearLayout listLayout = null;
    /**
     * Holds the package names already listed, so a later result skips an offer whose package is
     * already on screen.
     */
    private Set<String> shownPackages = null;
    private SlideAnimator slideAnimator = null;
    
    public SlidingAdView(Context context) {
        super(context);
        // Field initializers have already run, so slidePanel is null here and this block always
        // builds the panel.
        if (slidePanel == null) {
            slidePanel = new SlidePanelLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            addView(slidePanel, params);
            slidePanel.setPanelListener(this);
            TextView view = new TextView(context);
            view.setBackgroundColor(backgroundColor);
            view.setText("HOT APPS");
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            slidePanel.setupViews(view);
            slidePanel.getCloseLabel().setOnClickListener(this.clickListener);
        }
        
        offerCount = 0;
        sendTimes = 0;
        shownPackages = new HashSet<>(5);
        slidePanel.clearContent();
        // Clamps the requested count into 1..20: for example, 0 becomes 1 and 35 becomes 20.
        int showCount = AdConfig.getSdcCount();
        ++sendTimes;
        
        if (showCount <= 0) {
            showCount = 1;
        } else if (showCount > 20) {
            showCount = 20;
        }
        
        LogUtils.debug("ApsAdSlidingView", "sendOfferRequest:2001 SendTimes:" + sendTimes + " ShowCount:" + showCount);
        MvNativeAdBuild mvNativeAdBuilder = MvNativeAdBuild.createMvNativeAdBuild().setOfferType(102).setOfferSize(showCount).setAdsPosition(2001).setMvAdListener(this).setMvInternalAdListener(null);
        // The builder names this view as listener, so the reply arrives in getOfferResult or
        // onError. The panel shows loading until then.
        AdsManagerInterface.getAdsManagerInterface(this.getContext()).asyncGetOffer(mvNativeAdBuilder);
        slidePanel.showLoading();
    }
    
    private LinearLayout getListLayout() {
        if (listLayout == null) {
            listLayout = new LinearLayout(getContext());
            listLayout.setOrientation(LinearLayout.VERTICAL);
        }
        return listLayout;
    }
    
    public final int getState() {
        return state;
    }
    
    /**
     * Acts only when sliding is enabled. It creates the animator on the first call, shows the
     * slider, sizes the panel from the animator and then applies the collapsed bounds.
     */
    public final void setTitle(String title) {
        if (enabled) {
            if (slideAnimator == null) {
                slideAnimator = new SlideAnimator(this, getContext());
            }
            
            showSlider();
            slidePanel.setTitle(title);
            slidePanel.setPanelSize(slideAnimator.getPanelWidth(), slideAnimator.getPanelHeight());
            onPanelCollapsed();
        }
    }
    
    public final void setSlidingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public final void onPanelExpanding() {
        if (enabled && slideAnimator != null) {
            // Expanding, expanded and moving all pass -1, -1; only a collapse passes the handle
            // size.
            slideAnimator.updateBounds(this, -1, -1);
        }
    }
    
    @Override
    public final void onPanelCollapsed() {
        if (enabled && slideAnimator != null) {
            int handleShowWidth = DensityUtil.dpToPx(this.getContext(), slidePanel.getHandleWidth());
            // The handle height is doubled. For example, if dpToPx turns the handle height into 40
            // px, the bounds get 80 px.
            int handleShowHeight = DensityUtil.dpToPx(this.getContext(), slidePanel.getHandleHeight()) * 2;
            slideAnimator.updateBounds(this, handleShowWidth, handleShowHeight);
        }
    }
    
    @Override
    public final void onPanelExpanded() {
        if (enabled && slideAnimator != null) {
            slideAnimator.updateBounds(this, -1, -1);
        }
    }
    
    @Override
    public final void onPanelMoving() {
        if (enabled && slideAnimator != null) {
            slideAnimator.updateBounds(this, -1, -1);
        }
    }
    
    public final void dismissSlider() {
        hideSlider();
    }
    
    public final void hideSlider() {
        // Acts only while a show is in progress. It clears sliderShown so that showSlider can run
        // again.
        if (enabled && sliderShown && slideAnimator != null) {
            sliderShown = false;
            slideAnimator.hide(this);
        }
    }
    
    @Override
    public final void getOfferResult(int adPosition, List<MvOfferInfo> offers) {
        int rowHeight = DensityUtil.dpToPx(this.getContext(), 80);
        LinearLayout layout = getListLayout();
        
        // The list is attached to the panel only for the first non-empty result, and any rows left
        // in it are cleared; later results append to it.
        if (offerCount == 0 && offers != null && offers.size() > 0) {
            slidePanel.addContent(layout);
            layout.removeAllViews();
        }
        
        int viewsAdded = 0;
        
        if (offers != null && offers.size() > 0) {
            // Takes at most the first 20 offers; a list of 25 yields rows for indexes 0..19 only.
            int limit = 20 > offers.size() ? offers.size() : 20;
            
            for (int offerIndex = 0; offerIndex < limit; offerIndex++) {
                MvOfferInfo offer = offers.get(offerIndex);
                
                if (!shownPackages.contains(offer.getPackageName())) {
                    // Each item gets the request's ad position 2001 plus its index, so the third
                    // offer gets 2003.
                    OfferItemView itemView = new OfferItemView(getContext(), offerIndex + 2001);
                    OfferIconView iconView = new OfferIconView(getContext());
                    itemView.addIcon();
                    itemView.addTitle();
                    itemView.addDescription();
                    itemView.addButton();
                    itemView.setIconView(iconView, rowHeight);
                    itemView.setBackgroundColor(Color.WHITE);
                    itemView.bindOffer(offer);
                    itemView.getButton().applyDefaultStyle();
                    itemView.getTitleView().setTextColor(Color.BLACK);
                    itemView.getDescriptionView().setTextColor(Color.GRAY);
                    LinearLayout linearLayout = getListLayout();
                    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
                    listParams.topMargin = DensityUtil.dpToPx(getContext(), itemMarginDp);
                    linearLayout.addView(itemView, listParams);
                    shownPackages.add(offer.getPackageName());
                    ++viewsAdded;
                    LogUtils.debug("ApsAdSlidingView", "getOfferResult,current pos:" + offerCount + " AdPosition:" + offer.getAdPosition());
                }
            }
        }
        
        slidePanel.requestLayout();
        slidePanel.postInvalidate();
        
        offerCount += viewsAdded;
        // The state becomes STATE_SHOWING even when the result was empty or every package was
        // already listed.
        state = STATE_SHOWING;
    }
    
    public final void showSlider() {
        if (enabled && !sliderShown) {
            // Before setTitle has created the animator, nothing happens and sliderShown stays false.
            if (slideAnimator != null) {
                sliderShown = true;
                slideAnimator.show(this);
            }
        }
    }
    
    /**
     * Detaches the view, hides the slider if it is showing and marks the view hidden, so the poll
     * task stops.
     */
    public final void removeFromParent() {
        ViewParent parent = getParent();
        
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }

        hideSlider();
        state = STATE_HIDDEN;
    }
    
    @Override
    public final void onError(AdError error) {
        LogUtils.debug("ApsAdSlidingView", "onError,current pos:" + offerCount);
        removeFromParent();
    }
}
