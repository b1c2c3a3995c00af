/*
 * Lets touches on a parent view reach child views over a larger area than their bounds.
 * expandTouchArea waits for layout via post, grows each child's hit rect by fixed offsets or out
 * to the parent's edges, and installs an ExpandedTouchDelegate on the parent. On ACTION_DOWN the
 * delegate picks the first rect containing the point and forwards that event and later ones to the
 * chosen child. While the finger stays inside a slop margin the events are moved to the child's
 * centre, and once it leaves they are moved to a point outside the child.
 */
package cn.calnovo.karaoke.box.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>================================================</p>
 * 描述：TouchDelegate用来扩大控件触摸区域
 * 拓展功能：
 * 1.支持控件超出图层部分触摸响应
 * <p>================================================</p>
 */
public class TouchDelegateUtils {


    /**
     * 扩大子控件点击区域
     *
     * @param target 扩大点击事件的控件
     * @param top    上边框偏移，超出图层部分传-1，
     * @param bottom 下边框偏移，超出图层部分传-1
     * @param left   左边框偏移，超出图层部分传-1
     * @param right  右边框便宜，超出图层部分传-1
     * @param views  被扩大上述点击事件的Views
     */
    public static void expandTouchArea(final View target, final int top, final int bottom, final int left, final int right, final View... views) {
        if (target == null) return;
        // Posting defers the work until after layout, so hit rects, positions and sizes are
        // measured. getHitRect gives each child's rect in its parent's coordinates while the
        // delegate tests target's coordinates, so the rects match only for direct children of
        // target.
        target.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The base class gets null bounds. Its own handling is never used because
                    // onTouchEvent is fully overridden.
                    ExpandedTouchDelegate delegate = new ExpandedTouchDelegate(null, target);
                    for (View child : views) {
                        if (child == null) continue;
                        Rect bounds = new Rect();
                        child.getHitRect(bounds);
                        // A negative offset stretches that edge to target's edge. For a child at x
                        // 50, 40 wide, in a 200 wide target, right -1 adds 110, making right 200.
                        if (left < 0) {
                            bounds.left -= child.getX();
                        } else {
                            bounds.left -= left;
                        }
                        if (top < 0) {
                            bounds.top -= child.getY();
                        } else {
                            bounds.top -= top;
                        }
                        if (right < 0) {
                            bounds.right += (target.getWidth() - child.getX() - child.getWidth());
                        } else {
                            bounds.right += right;
                        }
                        if (bottom < 0) {
                            bounds.bottom += (target.getHeight() - child.getY() - child.getHeight());
                        } else {
                            bounds.bottom += bottom;
                        }
                        delegate.addDelegateView(bounds, child);
                    }
                    // Replaces any touch delegate target already had.
                    target.setTouchDelegate(delegate);
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
        });

    }


    /**
     * 支持多个子控件的TouchDelegate：按下时记录命中的区域，
     * 后续事件转发给对应的子控件，超出容差区域时把坐标移到子控件外
     */
    private static class ExpandedTouchDelegate extends TouchDelegate {


        private List<View> views = new ArrayList<>();
        private List<Rect> hitRects = new ArrayList<>();
        private List<Integer> slops = new ArrayList<>();
        private List<Rect> touchRects = new ArrayList<>();
        private int activeIndex = -1;
        private boolean hitting;

        public ExpandedTouchDelegate(Rect bounds, View view) {
            super(bounds, view);
        }

        /**
         * The four lists are kept parallel by index. The touch rect is the hit rect grown by the
         * touch slop on every side; for example, slop 8 turns 10,10,50,50 into 2,2,58,58.
         */
        public void addDelegateView(Rect hitRect, View view) {
            views.add(view);
            hitRects.add(hitRect);
            slops.add(ViewConfiguration.get(view.getContext()).getScaledTouchSlop());
            touchRects.add(new Rect(hitRect));
            touchRects.get(touchRects.size() - 1).inset(-slops.get(slops.size() - 1), -slops.get(slops.size() - 1));
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getActionMasked();

            boolean success = false;
            boolean touchHit = true;
            // Actions not listed leave success false, so they are not forwarded.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    hitting = false;
                    activeIndex = -1;
                    // Rects are tested in insertion order, so the earlier view wins where expanded
                    // areas overlap.
                    for (int i = 0; i < hitRects.size(); i++) {
                        if (hitRects.get(i).contains(x, y)) {
                            hitting = true;
                            activeIndex = i;
                            break;
                        }
                    }
                    success = hitting;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    success = hitting;
                    // Later events stay with the child chosen on DOWN. touchHit turns false once
                    // the pointer leaves that child's slop-enlarged rect.
                    touchHit = success && activeIndex >= 0 && touchRects.get(activeIndex).contains(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    success = hitting;
                    // CANCEL is forwarded with touchHit still true, and then hitting is cleared.
                    hitting = false;
                    break;
            }

            success = success && activeIndex >= 0;


            if (success) {
                View delegateView = views.get(activeIndex);
                if (touchHit) {
                    // The event is rewritten in place. Inside the area the child sees the touch at
                    // its centre; otherwise it sees minus twice the slop on both axes, which is
                    // outside its bounds.
                    event.setLocation(delegateView.getWidth() / 2f, delegateView.getHeight() / 2f);
                } else {
                    float offset = -(slops.get(activeIndex) * 2f);
                    event.setLocation(offset, offset);
                }
                // The child's dispatch result becomes the delegate's return value.
                success = delegateView.dispatchTouchEvent(event);
            }

            return success;
        }
    }


}
