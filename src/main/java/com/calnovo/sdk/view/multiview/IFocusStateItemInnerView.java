package com.calnovo.sdk.view.multiview;

/**
 * A button inside a row of {@link FocusStateMultiColumnView} (add, star, sing now, delete...).
 * The row keeps D-pad focus; LEFT/RIGHT move an inner focus mark between these buttons.
 * Checked is the button's own state (song ordered, song starred).
 */
public interface IFocusStateItemInnerView {
    void setChecked(boolean checked);

    /** Id of the inner view RIGHT goes to; -1: RIGHT leaves the buttons, 0: the next one in the row. */
    void setRightViewId(int id);

    /** Id of the inner view LEFT goes to; -1: LEFT leaves the buttons, 0: the previous one in the row. */
    void setLeftViewId(int id);

    int getRightViewId();

    int getLeftViewId();
}
