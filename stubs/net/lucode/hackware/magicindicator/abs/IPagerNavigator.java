/* Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): only the members this project calls. */
package net.lucode.hackware.magicindicator.abs;

/** What a MagicIndicator shows: told of the pager's scrolling. */
public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
