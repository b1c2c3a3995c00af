/*
 * While scrollable, touches are left to ViewPager. Otherwise the intercept and touch events both
 * go through trackSwipe, which records the down point. On up it reports a swipe that passes the
 * paging slop and is more horizontal than vertical.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * Home pager. While not scrollable (a page with sub tabs), a horizontal swipe does not turn the
 * page but goes to the swipe listener (forward = swipe to the left), which moves between tabs.
 */
public class ScrollableViewPager extends ViewPager {

    public interface OnHorizontalSwipeListener {
        boolean onHorizontalSwipe(boolean forward);
    }

    private boolean scrollable = true;
    private OnHorizontalSwipeListener swipeListener;
    private final int touchSlop;
    private float downX;
    private float downY;

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tab swipe must travel as far as the system asks of a page swipe.
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setOnHorizontalSwipeListener(OnHorizontalSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        trackSwipe(ev);
        // Returning false lets children keep the gesture. The swipe is still tracked, and the
        // listener may fire on up, but its result is dropped here.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onTouchEvent(ev);
        }
        return trackSwipe(ev);
    }

    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claiming the down makes the rest of this gesture, the up included, reach
                // onTouchEvent.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && swipeListener != null) {
                    // Example: down at x=300 and up at x=100 with little vertical travel gives
                    // dx=-200, so forward is true.
                    return swipeListener.onHorizontalSwipe(dx < 0);
                }
                return false;
            default:
                return false;
        }
    }
}
