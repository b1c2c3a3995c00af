/*
 * A frame layout around a ViewPager that builds its pages on demand from a list and a holder
 * factory, and handles the left D-pad key itself. setPages installs a new adapter each time it is
 * called. That adapter records each live page view in pageViews by position, which lets the key
 * handler focus the page it scrolls to. LEFT moves back one page and wraps from the first page to
 * the last. All other keys go through normal dispatch.
 */
package cn.calnovo.karaoke.box.view.mzbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner carousel: one page per item, built by a holder. LEFT on the focused page turns back a
 * page (from the first to the last); the other keys move the focus as usual.
 */
public class MZBannerView<T> extends FrameLayout {

    public interface BannerHolderCreator<VH extends BannerViewHolder<?>> {
        VH createViewHolder();
    }

    private final ViewPager pager;
    private final SparseArray<View> pageViews = new SparseArray<>();
    private List<T> datas = new ArrayList<>();

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout takes focus itself only when none of its descendants wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        pager = new ViewPager(context);
        // A view without an id has no saved instance state, so the pager gets a generated one.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPages(List<T> items, final BannerHolderCreator<? extends BannerViewHolder<T>> creator) {
        // A null list becomes an empty one, so getCount and the key handler both see a size of
        // zero instead of failing.
        datas = items == null ? new ArrayList<T>() : items;
        // Views recorded for the previous adapter are forgotten before the new adapter builds its
        // own.
        pageViews.clear();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return datas.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page gets its own holder, which is not kept after the page is built.
                BannerViewHolder<T> holder = creator.createViewHolder();
                View view = holder.createView(container.getContext());
                holder.onBind(container.getContext(), position, datas.get(position));
                container.addView(view);
                // Only pages the pager has currently built are recorded, so a lookup by position
                // can return null.
                pageViews.put(position, view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
                pageViews.remove(position);
            }
        });
    }

    public List<T> getDatas() {
        return datas;
    }

    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key is taken over only while focus is inside the banner and there are at least two
        // pages; with zero or one page, LEFT moves focus as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && hasFocus() && datas.size() > 1) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // For example, with 5 pages and page 0 shown, (0 - 1 + 5) % 5 = 4, the last page;
                // from page 3 it gives 2.
                int previous = (pager.getCurrentItem() - 1 + datas.size()) % datas.size();
                pager.setCurrentItem(previous, true);
                // Focus is requested after the scroll call has been handled. If the target page
                // has not been built yet, page is null and focus stays where it is.
                pager.post(() -> {
                    View page = pageViews.get(previous);
                    if (page != null) {
                        page.requestFocus();
                    }
                });
            }
            // Both the down and the up event are consumed, so the framework's own focus search
            // never also moves focus on LEFT.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
