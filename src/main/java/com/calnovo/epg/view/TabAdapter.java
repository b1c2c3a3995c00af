/*
 * Supplies the tab row's CommonNavigator with one styled title per page and one gradient
 * indicator. Each title gets key and click listeners that act on the owning tile and pager. Each
 * created title is stored in the owner's tab view list at its index, and that list is what
 * hasTabContent and requestFocusOnCurrent depend on.
 */
package com.calnovo.epg.view;

import android.content.Context;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgTabList;
import com.calnovo.epg.model.EpgTabStyle;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * 标签栏导航适配器
 */
class TabAdapter extends CommonNavigatorAdapter {
    /**
     * Package-private so that the tab key and click listeners can reach the owner and the pager.
     */
    final EpgItemView owner;
    final List pageViews;
    final EpgTabStyle tabStyle;
    final EpgTabList tabList;
    final ViewPager pager;
    final List tabViews;

    TabAdapter(EpgItemView owner, List pageViews, EpgTabStyle tabStyle, EpgTabList tabList,
               ViewPager pager, List tabViews) {
        this.owner = owner;
        this.pageViews = pageViews;
        this.tabStyle = tabStyle;
        this.tabList = tabList;
        this.pager = pager;
        this.tabViews = tabViews;
    }

    @Override
    public int getCount() {
        // The count comes from the pages, so the name groups must be at least as many; buildTabs
        // makes one page per group.
        return this.pageViews.size();
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        GradientIndicatorView indicator = new GradientIndicatorView(context);
        indicator.setGradientColor(this.tabStyle.getGradientColor());
        indicator.setMode(2);
        // Every size from the style is converted with mm2px before use.
        indicator.setPadding(AutoSizeUtils.mm2px(context, this.tabStyle.getIndicatorWidth()));
        indicator.setLineHeight(AutoSizeUtils.mm2px(context, this.tabStyle.getIndicatorHeight()));
        indicator.setYOffset(AutoSizeUtils.mm2px(context, this.tabStyle.getIndicatorSpace()));
        indicator.setRoundRadius(AutoSizeUtils.mm2px(context, this.tabStyle.getIndicatorRadius()));
        return indicator;
    }

    @Override
    public IPagerTitleView getTitleView(Context context, int index) {
        net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView tabView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView(context);
        tabView.setNormalColor(Color.parseColor(this.tabStyle.getTabTextColor()));
        tabView.setSelectedColor(Color.parseColor(this.tabStyle.getTabTextSelectColor()));
        tabView.setText(((EpgNameGroup) this.tabList.getNameGroup().get(index)).getName());
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is given in pixels.
        tabView.setTextSize(0, AutoSizeUtils.mm2px(this.owner.getContext(), this.tabStyle.getTabTextSize()));
        tabView.setFocusable(true);
        tabView.setOnKeyListener(new TabKeyListener(this));
        tabView.setOnClickListener(new TabClickListener(this, index));
        // Titles can be created in any order, and setListItem pads the list so that each title
        // lands at its index.
        this.owner.setListItem(this.tabViews, index, tabView);
        return tabView;
    }
}
