/* Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): only the members this project calls. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

/** Where a tab is, and its content (text) within it, in the navigator's coordinates. */
public class PositionData {
    public int mLeft;
    public int mTop;
    public int mRight;
    public int mBottom;
    public int mContentLeft;
    public int mContentTop;
    public int mContentRight;
    public int mContentBottom;

    public int width() {
        return mRight - mLeft;
    }

    public int height() {
        return mBottom - mTop;
    }

    public int horizontalCenter() {
        return mLeft + width() / 2;
    }
}
