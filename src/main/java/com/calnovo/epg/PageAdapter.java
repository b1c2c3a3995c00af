package com.calnovo.epg;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.ui.R;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

import java.util.List;

/**
 * Pager adapter of the EPG pages: one container per position (a progress bar shown until the page
 * is rendered), into which the position's PageBoundWrapper is attached with a fresh
 * BoundaryLessLayout, the item callback, the boundary handler and its page index. Wrappers that
 * the cache filter keeps are not released when their page leaves the pager.
 */
public class PageAdapter extends PagerAdapter {

    /** Decides whether a wrapper keeps its content when its page is destroyed. */
    public interface CacheFilter {
        boolean isCached(PageBoundWrapper wrapper);
    }

    private final Context context;
    private final List<PageBoundWrapper> wrappers;
    private final PageBoundWrapper.EpgItemCallback itemCallback;
    private final BoundaryNullHandler boundaryNullHandler;
    private final SparseArray<FrameLayout> containers = new SparseArray<>();
    private CacheFilter cacheFilter;
    private long loadDelay;

    public PageAdapter(Context context, List<PageBoundWrapper> wrappers, PageBoundWrapper.EpgItemCallback itemCallback,
                       BoundaryNullHandler boundaryNullHandler) {
        this.context = context;
        this.wrappers = wrappers;
        this.itemCallback = itemCallback;
        this.boundaryNullHandler = boundaryNullHandler;
    }

    public void setCacheFilter(CacheFilter cacheFilter) {
        this.cacheFilter = cacheFilter;
    }

    /** Delay before a newly instantiated page attaches its wrapper, so swiping stays smooth. */
    public void setLoadDelay(long loadDelay) {
        this.loadDelay = loadDelay;
    }

    @Override
    public int getCount() {
        return wrappers == null ? 0 : wrappers.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are rebuilt on every notifyDataSetChanged, as the wrapper list is replaced wholesale.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.progressBar);
        page.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containers.put(position, page);
        final PageBoundWrapper wrapper = wrappers.get(position);
        if (loadDelay > 0) {
            page.postDelayed(() -> {
                if (containers.get(position) == page && page.getTag() == null && wrappers.size() > position
                        && wrappers.get(position) == wrapper) {
                    bind(page, position, wrapper);
                }
            }, loadDelay);
        } else {
            bind(page, position, wrapper);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View page = (View) object;
        container.removeView(page);
        if (containers.get(position) == page) {
            containers.remove(position);
        }
        // The wrapper that this page showed, which may no longer be in the list.
        if (page.getTag() instanceof PageBoundWrapper) {
            unbind((PageBoundWrapper) page.getTag());
        }
    }

    /** Puts wrapper at position and, when that page is in the pager, attaches it there. */
    public void updatePage(ViewPager pager, int position, PageBoundWrapper wrapper) {
        if (position < 0 || position >= wrappers.size()) {
            return;
        }
        PageBoundWrapper old = wrappers.get(position);
        wrappers.set(position, wrapper);
        FrameLayout page = containers.get(position);
        if (page != null && (old != wrapper || wrapper.getBoundaryLayout() == null)) {
            if (old != wrapper) {
                unbind(old);
            }
            clear(page);
            bind(page, position, wrapper);
        }
    }

    /**
     * Swaps the wrapper at position from oldWrapper to newWrapper (a sub tab's page), fading the
     * page in when animate is set, then runs done.
     */
    public void changePage(ViewPager pager, int position, PageBoundWrapper oldWrapper, PageBoundWrapper newWrapper,
                           boolean animate, Runnable done) {
        if (position < 0 || position >= wrappers.size() || newWrapper == null) {
            if (done != null) done.run();
            return;
        }
        wrappers.set(position, newWrapper);
        FrameLayout page = containers.get(position);
        if (oldWrapper != null && oldWrapper != newWrapper) {
            unbind(oldWrapper);
        }
        if (page == null) {
            if (done != null) done.run();
            return;
        }
        clear(page);
        bind(page, position, newWrapper);
        if (!animate) {
            if (done != null) done.run();
            return;
        }
        newWrapper.setAnimating(true);
        page.setAlpha(0F);
        page.animate().alpha(1F).setDuration(200L).withEndAction(() -> {
            newWrapper.setAnimating(false);
            if (done != null) done.run();
        }).start();
    }

    /** Releases every wrapper that the cache filter doesn't keep and forgets the pages. */
    public void release() {
        for (int i = 0; i < containers.size(); i++) {
            Object wrapper = containers.valueAt(i).getTag();
            if (wrapper instanceof PageBoundWrapper) {
                unbind((PageBoundWrapper) wrapper);
            }
        }
        containers.clear();
    }

    private void bind(FrameLayout page, int position, PageBoundWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        BoundaryLessLayout layout = new BoundaryLessLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.setItemCallback(itemCallback);
        wrapper.setBoundaryNullHandler(boundaryNullHandler);
        wrapper.setPageIndex(position);
        page.setTag(wrapper);
        wrapper.attach(page, layout);
    }

    private void unbind(PageBoundWrapper wrapper) {
        if (wrapper == null || (cacheFilter != null && cacheFilter.isCached(wrapper))) {
            return;
        }
        wrapper.release();
    }

    /** Takes the old page layout out of the container, keeping only its progress bar. */
    private void clear(FrameLayout page) {
        for (int i = page.getChildCount() - 1; i >= 0; i--) {
            View child = page.getChildAt(i);
            if (child.getId() == R.id.progressBar) {
                child.setVisibility(View.VISIBLE);
            } else {
                page.removeViewAt(i);
            }
        }
    }
}
