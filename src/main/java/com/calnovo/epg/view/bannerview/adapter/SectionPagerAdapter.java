/*
 * Serves views built elsewhere instead of creating them. instantiateItem adds the stored view for
 * a position and destroyItem removes it, so the same view object is reused on every scroll back.
 * The page count follows pages, not names.
 */
package com.calnovo.epg.view.bannerview.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.calnovo.epg.model.EpgNameGroup;

import java.util.List;

/**
 * Pages of a "tabs" tile: one prepared view per tab, titled by the tab's name.
 */
public class SectionPagerAdapter extends PagerAdapter {
    private final List<EpgNameGroup> names;
    private final List<View> pages;

    public SectionPagerAdapter(List<EpgNameGroup> names, List<View> pages) {
        this.names = names;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        // A stored view may still have a parent when it is handed out again. Adding a view that
        // already has a parent throws, so it is detached first.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position past the end of names gives a null title, so having fewer names than pages is
        // tolerated.
        return names != null && position < names.size() ? names.get(position).getName() : null;
    }
}
