/* Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): only the members this project calls. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/** One tab title. */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
