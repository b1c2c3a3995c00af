/*
 * Wraps a ViewPager in a FrameLayout and drives it from a main-looper Handler. schedule cancels
 * any pending turn and posts a new one only while auto play is on and the view is attached. The
 * turn runnable moves one page forward and then calls schedule again, which keeps the loop going.
 * Every setter that can change timing or pages calls schedule, and each page selection redraws the
 * indicator.
 */
package com.calnovo.epg.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnovo.epg.view.banner.indicator.BannerIndicator;

/**
 * Banner of a tile: a pager whose neighbouring pages peek in at the sides, turning to the next
 * page every autoTurningTime ms while auto play is on (wrapping at the end), with an optional
 * dot indicator at the bottom.
 */
public class BannerView extends FrameLayout {
    private static final int INDICATOR_HEIGHT = 12;
    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerIndicator indicator;
    private boolean autoPlay;
    private long autoTurningTime = 2500L;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // The modulo wraps around: with 3 pages the item goes 0, 1, 2, then back to 0. A
                // banner of 0 or 1 page is not moved, but the runnable still reschedules itself.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            schedule();
        }
    };

    public BannerView(Context context) {
        super(context);
        pager = new ViewPager(context);
        // Clipping is turned off so that neighbour pages drawn in the side padding from
        // setPageMargin, and pages resized by a transformer, are not cut off.
        pager.setClipToPadding(false);
        pager.setClipChildren(false);
        setClipChildren(false);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        schedule();
    }

    public void setAutoTurningTime(long autoTurningTime) {
        this.autoTurningTime = autoTurningTime;
        schedule();
    }

    /** Shows indicator at the bottom of the banner; overlap keeps it over the pages' lower edge. */
    public void setIndicator(BannerIndicator indicator, boolean overlap) {
        if (this.indicator != null) {
            removeView(this.indicator);
        }
        this.indicator = indicator;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, INDICATOR_HEIGHT, Gravity.BOTTOM);
        // With overlap, the dots sit INDICATOR_HEIGHT above the bottom and the pager fills the
        // full height. Without it, the pager stops INDICATOR_HEIGHT short and the dots fill the
        // freed strip.
        params.bottomMargin = overlap ? INDICATOR_HEIGHT : 0;
        LayoutParams pagerParams = (LayoutParams) pager.getLayoutParams();
        pagerParams.bottomMargin = overlap ? 0 : INDICATOR_HEIGHT;
        pager.setLayoutParams(pagerParams);
        addView(indicator, params);
        updateIndicator();
    }

    /** sideMargin: how much of each neighbour shows; itemSpace: gap between pages. */
    public void setPageMargin(int sideMargin, int itemSpace) {
        pager.setPadding(Math.max(0, sideMargin), 0, Math.max(0, sideMargin), 0);
        pager.setPageMargin(itemSpace);
    }

    public void addPageTransformer(ViewPager.PageTransformer transformer) {
        pager.setPageTransformer(false, transformer);
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        // Keeps two pages on each side alive so the peeking neighbours stay drawn.
        pager.setOffscreenPageLimit(2);
        updateIndicator();
        schedule();
    }

    private void updateIndicator() {
        if (indicator != null && pager.getAdapter() != null) {
            indicator.update(pager.getAdapter().getCount(), pager.getCurrentItem());
        }
    }

    private void schedule() {
        // Removing first means repeated calls never stack up several turns, and the pending turn
        // restarts its full delay.
        handler.removeCallbacks(turn);
        if (autoPlay && isAttachedToWindow()) {
            handler.postDelayed(turn, autoTurningTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop while the view is off screen; onAttachedToWindow starts it again.
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
