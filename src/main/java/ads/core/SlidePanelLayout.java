/*
 * Builds a horizontal row of a hidden body and a tap handle, and reports state changes to a
 * PanelListener so the host can resize whatever holds the panel. setupViews must run before any
 * other method that touches the body, content or handle, because it creates them. Expanding calls
 * onPanelExpanding while the body is still GONE and onPanelExpanded after it shows. Collapsing
 * hides the body and then calls onPanelCollapsed. Touch moves on the handle call onPanelMoving,
 * and the end of a touch calls the settled callback for the current state.
 */
package ads.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mobovee.utils.DensityUtil;

/**
 * A side panel: a body (header row with a close label, then the content area) and a handle at its
 * right. It starts collapsed to the handle; a tap on the handle expands or collapses the body.
 */
public class SlidePanelLayout extends LinearLayout {

    /**
     * Handle size in dp; setupViews, setPanelSize and both dp getters read these same values.
     */
    private static final int HANDLE_WIDTH_DP = 24;
    private static final int HANDLE_HEIGHT_DP = 72;
    /**
     * Optional: every callback site checks it for null, so the panel works without a listener.
     */
    private PanelListener panelListener = null;
    private LinearLayout body = null;
    private TextView closeLabel = null;
    private ScrollView content = null;
    private TextView handle = null;
    /**
     * Flipped only by toggle and read by notifySettled to choose which settled callback to send.
     */
    private boolean expanded = false;

    public SlidePanelLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setupViews(View header) {
        Context context = getContext();
        // Clears any earlier build, so a second call replaces the panel instead of adding a second
        // body and handle.
        removeAllViews();
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setBackgroundColor(Color.LTGRAY);
        LinearLayout headerRow = new LinearLayout(context);
        // Width 0 with weight 1 gives the header all the width the close label leaves.
        headerRow.addView(header, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        closeLabel = new TextView(context);
        closeLabel.setText("Close");
        closeLabel.setTextColor(Color.WHITE);
        closeLabel.setBackgroundColor(Color.DKGRAY);
        closeLabel.setGravity(Gravity.CENTER);
        int padding = dp(8);
        closeLabel.setPadding(padding, padding, padding, padding);
        headerRow.addView(closeLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        body.addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        content = new ScrollView(context);
        content.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll view whatever height remains below the 40 dp
        // header row.
        body.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        body.setVisibility(GONE);
        // The default body size is 240 x 320 dp until setPanelSize replaces these params.
        addView(body, new LayoutParams(dp(240), dp(320)));

        handle = new TextView(context);
        handle.setBackgroundColor(0xFF2098F1);
        handle.setTextColor(Color.WHITE);
        handle.setTextSize(10);
        handle.setGravity(Gravity.CENTER);
        // Until setTitle names it, the handle shows the header's word.
        handle.setText(header instanceof TextView ? ((TextView) header).getText() : "");
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
        // ACTION_MOVE arrives many times per drag, so onPanelMoving is called repeatedly during
        // one drag.
        handle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE && panelListener != null) {
                    panelListener.onPanelMoving();
                } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panelListener != null) {
                    // A drag ends with the window fitting the panel again; a tap then toggles it.
                    notifySettled();
                }
                // Returning false leaves the event to the view's own handling, so the click
                // listener still fires. On a tap, ACTION_UP first reports the settled callback for
                // the old state, and then toggle runs and reports the new one.
                return false;
            }
        });
        addView(handle, new LayoutParams(dp(HANDLE_WIDTH_DP), dp(HANDLE_HEIGHT_DP)));
    }

    /**
     * Flips the state. The expand path warns the listener before the body takes any space, while
     * the collapse path hides the body first and reports only afterwards.
     */
    private void toggle() {
        expanded = !expanded;
        if (expanded) {
            if (panelListener != null) {
                panelListener.onPanelExpanding();
            }
            body.setVisibility(VISIBLE);
        } else {
            body.setVisibility(GONE);
        }
        if (panelListener != null) {
            notifySettled();
        }
    }

    /**
     * Assumes panelListener is set; both callers check it before calling.
     */
    private void notifySettled() {
        if (expanded) {
            panelListener.onPanelExpanded();
        } else {
            panelListener.onPanelCollapsed();
        }
    }

    /**
     * Null until setupViews runs; no click listener is set on the label here.
     */
    public View getCloseLabel() {
        return closeLabel;
    }

    public void clearContent() {
        content.removeAllViews();
    }

    /**
     * Replaces whatever the scroll view held with a centred spinner inside a frame.
     */
    public void showLoading() {
        content.removeAllViews();
        FrameLayout holder = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        holder.addView(new ProgressBar(getContext()), params);
        content.addView(holder);
    }

    /**
     * A ScrollView hosts only one direct child, which is why each content setter removes all views
     * first.
     */
    public void addContent(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    public void setTitle(String title) {
        handle.setText(title);
    }

    /** Sizes the panel, handle included, in pixels. */
    public void setPanelSize(int width, int height) {
        // Takes the handle's pixel width off the total to size the body, floored at 0. Example: if
        // dp(24) is 48 px, a width of 600 px gives a 552 px body, and a width of 30 px gives 0.
        // The handle keeps its own size.
        body.setLayoutParams(new LayoutParams(Math.max(0, width - dp(HANDLE_WIDTH_DP)), height));
    }

    /** In dp. */
    public int getHandleWidth() {
        // Returns dp, not pixels; convert before mixing this with setPanelSize's pixel arguments.
        return HANDLE_WIDTH_DP;
    }

    /** In dp. */
    public int getHandleHeight() {
        return HANDLE_HEIGHT_DP;
    }

    private int dp(int dp) {
        return DensityUtil.dpToPx(getContext(), dp);
    }
}
