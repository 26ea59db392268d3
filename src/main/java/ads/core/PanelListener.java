/*
 * Defines callbacks for the states of a panel: expanding, expanded, collapsed and moving.
 */
package ads.core;

public interface PanelListener {

    void onPanelExpanding();

    void onPanelExpanded();

    void onPanelCollapsed();

    void onPanelMoving();
}
