package co.galveren.e2care_foodexchange.utils;

/**
 * The top bar's buttons that open the side panels, implemented by the host activity.
 */
public interface onPanelActionListener {
    void onLeftPanelClicked();

    void onRightPanelClicked();
}
