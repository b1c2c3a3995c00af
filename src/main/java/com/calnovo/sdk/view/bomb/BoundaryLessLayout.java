/*
 * Scrolls an absolute-position container vertically so the focused child stays in view, and moves
 * one shared border view over that child. Each layout pass records how far the children extend and
 * installs this layout as every child's focus listener. When a child gains focus, onFocusChange
 * styles and places the border from the ColorBorder interface, and autoScrollY works out a scroll
 * distance that magicalViewLocationCheckY adjusts around an optional "magical" view. startScrollY
 * starts the OverScroller, computeScroll applies its position, and once scrolling ends
 * computeScroll reports whether the magical view is visible. Touch drags and flings are handled
 * only when some child extends below the layout's height.
 */
package com.calnovo.sdk.view.bomb;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.OverScroller;

import androidx.annotation.NonNull;

import com.calnovo.epg.view.EpgItemView;
import com.calnovo.sdk.ui.R;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Implements OnFocusChangeListener because onLayout installs this layout on each child, so focus
 * changes of direct children arrive in onFocusChange below.
 */
public class BoundaryLessLayout extends AbsoluteLayout implements View.OnFocusChangeListener {

    /**
     * Recomputed on every onLayout pass: borderRight and borderBottom are the furthest right and
     * bottom child edges, and borderTop is the smaller of boundMarginTop and the highest child y.
     * borderBottom is the lower scroll limit for touch and scrollToBottom.
     */
    private int borderRight, borderBottom, borderTop;
    //上下边界预留的距离
    private int boundMarginTop = 0;
    /**
     * Extra space kept below the focused view when autoScrollY scrolls down, and added past
     * borderBottom by scrollToBottom.
     */
    private int boundMarginBottom = 0;
    /**
     * Duration in milliseconds passed to every OverScroller.startScroll call.
     */
    private int animatorDuration = 350;

    /**
     * Code of the last key seen by dispatchKeyEvent; autoScrollY reads it to allow its third
     * repositioning case only after up, left or right.
     */
    private int keyCode;

    /**
     * maxSpeed is a fling speed threshold in px per second; mediumSpeed and heightSpeed are fixed
     * fling distances in px, used instead of the measured velocity on ACTION_UP.
     */
    private int maxSpeed;
    private int minimumVelocity;
    private int mediumSpeed;
    private int maximumVelocity;
    private int heightSpeed;

    //所有子View是否都在一个屏幕高度内，如果是，则不处理触摸滑动
    private boolean isInAScreenHeight = true;
    //魔法镜头可见状态的监听事件
    private MagicalViewVisibleListener magicalViewVisibleListener;


    /**
     * Movement threshold onInterceptTouchEvent uses before taking a drag from the children.
     */
    private int touchSlop;
    /**
     * Index of the last focused direct child, -1 until a child gains focus or when it is not
     * found; read by getLastFocusView.
     */
    private int focusViewIndex = -1;
    /**
     * Optional view whose visibility is reported; while null, computeScroll skips the check and
     * the magical helpers return dy unchanged or false.
     */
    private View magicalView;
    /**
     * Set by autoScrollY when the planned scroll keeps the magical view fully inside; it makes
     * computeScroll call visible() even if the strict bounds test fails.
     */
    private boolean needVisible = false;
    //魔法镜头的可见状态
    private MagicalViewVisibility Visibility = null;
    private BoundaryNextFocusNullListener boundaryNextFocusNullListener;

    /**
     * When true, the next visible() or invisible() call reports even if the state did not change;
     * both calls clear it.
     */
    private boolean forceCallbackMagicViewVisible = false;

    /**
     * True from ACTION_DOWN or MOVE until UP or CANCEL; while true every visibility check calls
     * the listener.
     */
    boolean touching;
    private OnFocusChangeListener onItemFocusChangeListener;

    /**
     * Obtained once in init; only ACTION_MOVE events are added to it.
     */
    private VelocityTracker velocityTracker;

    private OverScroller scrollerY;

    private BorderLineView borderLineView;

    /**
     * Last move delta in px, lastY minus the new y, so it is positive when the finger moves up and
     * the content scrolls down; its sign sets the fling direction on ACTION_UP.
     */
    float dis;
    float lastY;

    public BoundaryLessLayout(@NonNull Context context) {
        this(context, null);
    }

    /**
     * init runs before the attributes are read, so both margins are still 0 during init.
     */
    public BoundaryLessLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BoundaryLessLayout);
        // bound_margin is the shared default; bound_margin_top or bound_margin_bottom override it.
        // With bound_margin 20 and only bound_margin_bottom 40 set, the top margin is 20 and the
        // bottom margin 40.
        float defaultMargin = typedArray.getDimension(R.styleable.BoundaryLessLayout_bound_margin, 0);
        boundMarginTop = (int) typedArray.getDimension(R.styleable.BoundaryLessLayout_bound_margin_top, defaultMargin);
        boundMarginBottom = (int) typedArray.getDimension(R.styleable.BoundaryLessLayout_bound_margin_bottom, defaultMargin);
        typedArray.recycle();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        // The three distances are converted from AutoSize mm units to px for this screen.
        mediumSpeed = AutoSizeUtils.mm2px(getContext(), 550);
        heightSpeed = AutoSizeUtils.mm2px(getContext(), 800);
        maxSpeed = AutoSizeUtils.mm2px(getContext(), 4000);
        addBorderView();
        scrollerY = new OverScroller(getContext());
        velocityTracker = VelocityTracker.obtain();
        // With FOCUS_AFTER_DESCENDANTS the layout takes focus itself only when no child accepts
        // it; arrowScroll switches this briefly to pull focus onto the layout.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    private void addBorderView() {
        borderLineView = new BorderLineView(getContext());
        // Not focusable, and the focus search below skips it, so the border never becomes a
        // navigation target; it starts at 1x1 at 0,0 until a focused child positions it.
        borderLineView.setFocusable(false);
        updateBorderParams(0, 0, 1, 1);
        addView(borderLineView);
    }


    /**
     * @方法功能 底层控制焦点框显示，设置焦点事件监听；
     * @方法名称 onFocusChange
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Clearing all four explicit next-focus ids (-1 is View.NO_ID) makes key navigation from
        // this view go through focusSearch instead of fixed ids.
        if (hasFocus) {
            borderLineView.setWillDrawBorder(true);
            v.setNextFocusDownId(-1);
            v.setNextFocusUpId(-1);
            v.setNextFocusLeftId(-1);
            v.setNextFocusRightId(-1);

            try {
                if (boundaryNextFocusNullListener != null) {
                    // The up check asks FocusFinder only within this layout. Left and right go
                    // through focusSearch, whose fallback can reach views outside this layout.
                    // Exceptions are caught, so a failing listener does not stop the border update
                    // below.
                    View upNextFocus = FocusFinder.getInstance().findNextFocus(this, v, FOCUS_UP);
                    View leftNextFocus = focusSearch(v, FOCUS_LEFT);
                    View rightNextFocus = focusSearch(v, FOCUS_RIGHT);
                    if (upNextFocus == null) {
                        boundaryNextFocusNullListener.boundaryNullUp(v);
                    }
                    if (leftNextFocus == null) {
                        boundaryNextFocusNullListener.boundaryNullLeft(v);
                    }
                    if (rightNextFocus == null) {
                        boundaryNextFocusNullListener.boundaryNullRight(v);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //判断焦点View在viewGroup中的角标
            focusViewIndex = checkFocusViewIndex(v);
            //焦点变化时，自动滚动到焦点View位置
            autoScrollY(v);
            // Only ColorBorder children restyle and move the border; for other views drawing was
            // enabled above, but the border stays where it was.
            if (v instanceof ColorBorder) {
                ColorBorder colorBorder = (ColorBorder) v;
                borderLineView.setCornerType(colorBorder.getCornerType());
                borderLineView.setBorderColor(colorBorder.getBorderColor());
                borderLineView.setRadius(AutoSizeUtils.mm2px(getContext(), colorBorder.getRadius()));
                borderLineView.setMargin(AutoSizeUtils.mm2px(getContext(), colorBorder.getMargin()));
                borderLineView.setBlock(colorBorder.isBlock());
                borderLineView.setBorderWidth(colorBorder.getBorderWidth());
                borderLineView.setGradientColor(colorBorder.getGradientColor());
                //如果焦点框是用户信息框，则焦点框大小显示为设定大小，其余则适配EpgItemView
                if (v instanceof EpgItemView &&
                        ((EpgItemView) v).getEpgChild() != null &&
                        "userInfo".equals(((EpgItemView) v).getEpgChild().getChildType())){
                    //设置聚焦框圆角
                    borderLineView.setRadius(AutoSizeUtils.mm2px(getContext(), 50));
                    // For a userInfo item the border fits its actionBtn. The button's x and y are
                    // relative to the item, so the item's absolute x and y are added: an item at
                    // 100,200 with the button at 20,30 gives a border at 120,230 with the button's
                    // current size.
                    LayoutParams viewGroupLp = (LayoutParams) v.getLayoutParams();
                    View actionBtn = v.findViewById(R.id.actionBtn);
                    LayoutParams focusViewLp = new LayoutParams(actionBtn.getWidth(),actionBtn.getHeight(),
                            (int)actionBtn.getX()+viewGroupLp.x,(int)actionBtn.getY()+viewGroupLp.y);
                    borderLineView.setLayoutParams(focusViewLp);
                } else {
                    //焦点框与焦点View位置大小一致
                    borderLineView.setLayoutParams(v.getLayoutParams());
                }
                // bringToFront makes the border the last child so it draws above the others; this
                // happens after focusViewIndex was taken.
                borderLineView.bringToFront();
                // Any running border animation is cleared first. Without a large animation the
                // scale is reset to 1 so an earlier animation's scale is not left behind.
                borderLineView.animatorClean();

                Animator animator;
                animator = colorBorder.getBorderViewLargeAnim();
                if(animator != null){
                    animator.setTarget(borderLineView);
                    animator.start();
                    borderLineView.setAnimator(animator);
                } else {
                    borderLineView.setScaleX(1f);
                    borderLineView.setScaleY(1f);
                }

            }
        } else {
            // On focus loss only drawing is turned off; the border keeps its position and style
            // until another child gains focus.
            borderLineView.setWillDrawBorder(false);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // AbsoluteLayout places each child at its params x and y; the pass below then reads those
        // same params.
        super.onLayout(changed, l, t, r, b);
        borderTop = boundMarginTop;
        borderRight = 0;
        borderBottom = 0;
        isInAScreenHeight = true;
        int measuredHeight;
        // borderRight and borderBottom restart from 0 and are raised with max, so they hold the
        // largest extent of the current children. borderTop restarts from boundMarginTop on
        // each pass. Children whose params are not AbsoluteLayout params throw inside the try and
        // are skipped. This layout is installed as every child's focus listener on each layout
        // pass.
        for (int i = 0; i < getChildCount(); i++) {
            try {
                View childAt = getChildAt(i);
                childAt.setOnFocusChangeListener(this);

                LayoutParams layoutParams = (LayoutParams) childAt.getLayoutParams();
                int measuredWidth = childAt.getMeasuredWidth();
                measuredHeight = childAt.getMeasuredHeight();
                borderRight = Math.max(layoutParams.x + measuredWidth, borderRight);
                borderBottom = Math.max(layoutParams.y + measuredHeight, borderBottom);
                borderTop = Math.min(layoutParams.y, borderTop);
                //获取AbsoluteLayout中所有View需要的高度
                if (isInAScreenHeight && ((LayoutParams) childAt.getLayoutParams()).y + childAt.getMeasuredHeight() > getMeasuredHeight()) {
                    isInAScreenHeight = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void setChildrenDrawingOrderEnabled(boolean enabled) {
        super.setChildrenDrawingOrderEnabled(enabled);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

    /**
     * 优先在直接子View中查找稳定的下一个焦点
     */
    @Override
    public View focusSearch(View focused, int direction) {
        // Vertical and horizontal moves first try a geometric choice among direct children; when
        // that finds nothing, super.focusSearch is used, which can pass the search to the parent.
        switch (direction) {
            case FOCUS_DOWN:
            case FOCUS_UP:
                View stableVerticalResult = findStableVerticalFocus(focused, direction == FOCUS_DOWN);
                if (stableVerticalResult != null) {
                    // After an internal up move, the target's explicit up id is cleared so its
                    // next up press also goes through focusSearch.
                    clearTargetBoundaryFocusOverrideForInternalUp(focused, stableVerticalResult, direction);
                    return stableVerticalResult;
                }
                break;
            case FOCUS_LEFT:
            case FOCUS_RIGHT:
                View stableResult = findStableHorizontalFocus(focused, direction == FOCUS_RIGHT);
                if (stableResult != null) {
                    return stableResult;
                }
                break;
            default:
        }
        return super.focusSearch(focused, direction);
    }

    /**
     * The source rectangle is put in the list with the candidates so FocusCandidateSelector can
     * compare against it; the chosen rectangle's id is cast back to View because createFocusRect
     * stores the view as the id.
     */
    private View findStableHorizontalFocus(View focused, boolean rightDirection) {
        View currentFocusedChild = findDirectChildFocusView(focused);
        if (currentFocusedChild == null) {
            return null;
        }
        FocusCandidateSelector.FocusRect sourceRect = createFocusRect(currentFocusedChild);
        List<FocusCandidateSelector.FocusRect> candidates = new ArrayList<>();
        candidates.add(sourceRect);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == currentFocusedChild || child == borderLineView || !canBeHorizontalFocusCandidate(child)) {
                continue;
            }
            candidates.add(createFocusRect(child));
        }
        FocusCandidateSelector.FocusRect targetRect = FocusCandidateSelector.selectHorizontal(sourceRect, candidates, rightDirection);
        return targetRect == null ? null : (View) targetRect.id;
    }

    /**
     * Uses the same candidate filter as the horizontal search: visible, shown, focusable, enabled,
     * non-zero size, and neither the current child nor the border.
     */
    private View findStableVerticalFocus(View focused, boolean downDirection) {
        View currentFocusedChild = findDirectChildFocusView(focused);
        if (currentFocusedChild == null) {
            return null;
        }
        FocusCandidateSelector.FocusRect sourceRect = createFocusRect(currentFocusedChild);
        List<FocusCandidateSelector.FocusRect> candidates = new ArrayList<>();
        candidates.add(sourceRect);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == currentFocusedChild || child == borderLineView || !canBeHorizontalFocusCandidate(child)) {
                continue;
            }
            candidates.add(createFocusRect(child));
        }
        FocusCandidateSelector.FocusRect targetRect = FocusCandidateSelector.selectVertical(sourceRect, candidates, downDirection);
        return targetRect == null ? null : (View) targetRect.id;
    }

    private void clearTargetBoundaryFocusOverrideForInternalUp(View focused, View target, int direction) {
        // Only an up move between two different non-null views clears an id, and only when one is
        // set.
        if (direction != FOCUS_UP || focused == null || target == null || focused == target) {
            return;
        }
        if (target.getNextFocusUpId() == View.NO_ID) {
            return;
        }
        target.setNextFocusUpId(View.NO_ID);
    }

    /**
     * Bounds come from getLeft, getTop, getRight and getBottom, i.e. the child's layout position
     * in this layout without translation or scroll. An EpgItemView with a position of 0 or more
     * also passes that position as a stable order.
     */
    private FocusCandidateSelector.FocusRect createFocusRect(View view) {
        int stableOrder = getStableFocusOrder(view);
        if (stableOrder >= 0) {
            return new FocusCandidateSelector.FocusRect(view, view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), stableOrder);
        }
        return new FocusCandidateSelector.FocusRect(view, view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private int getStableFocusOrder(View view) {
        if (view instanceof EpgItemView) {
            int position = ((EpgItemView) view).getEpgItemPosition();
            if (position >= 0) {
                return position;
            }
        }
        return -1;
    }

    private boolean canBeHorizontalFocusCandidate(View view) {
        return view != null
                && view.getVisibility() == View.VISIBLE
                && view.isShown()
                && view.isFocusable()
                && view.isEnabled()
                && view.getWidth() > 0
                && view.getHeight() > 0;
    }

    /**
     * Walks up the parent chain from a focused descendant to the child of this layout that holds
     * it: a button inside an item inside this layout gives the item. It returns null for this
     * layout itself or for a view outside it.
     */
    private View findDirectChildFocusView(View focused) {
        if (focused == null || focused == this) {
            return null;
        }
        View currentFocusedChild = focused;
        ViewParent parent = currentFocusedChild.getParent();
        while (parent instanceof View && parent != this) {
            currentFocusedChild = (View) parent;
            parent = currentFocusedChild.getParent();
        }
        return parent == this ? currentFocusedChild : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when everything fits lets the touch go up to the parent unhandled.
        if (isInAScreenHeight) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dis = 0;
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                float moveY = ev.getY();
                dis = lastY - moveY;
                lastY = moveY;
                touching = true;
                // A new drag stops any running scroll animation so the two don't compete.
                if (!scrollerY.isFinished()) {
                    scrollerY.abortAnimation();
                }
                //上滑
                int sy = (int) Math.abs(dis), orientation = dis > 0 ? 1 : -1;

                int currentYTop = getScrollY();
                //如果当前scrollY在顶部或底部外面，只允许往回滑动
                if (currentYTop < 0 || currentYTop + getHeight() > borderBottom) {
                    if ((currentYTop < 0 && dis > 0) || (currentYTop >= 0 && (currentYTop + getHeight()) > borderBottom && dis < 0)) {
                        scrollBy(getScrollX(), (int) dis);
                    }
                    return true;
                }

                // Clamps the step so the bottom edge stays at or above borderBottom and the top
                // stays at or above 0: at scrollY 100 a move of dis -150 is cut to 100, ending at
                // 0.
                if (orientation == 1) {
                    if (currentYTop + getHeight() + sy > borderBottom) {
                        sy = (int) Math.abs(borderBottom - (currentYTop + getHeight()));
                    }
                } else if (currentYTop - sy < 0) {
                    sy = (int) Math.abs(currentYTop);
                }
                currentYTop = getScrollY();
                int scrollToTop = orientation == 1 ? currentYTop + sy : currentYTop - sy;
                int scrollToBottom = scrollToTop + getMeasuredHeight();
                //根据滚动后的可见区域向子View分发显示提示
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getY() <= scrollToBottom &&
                            getChildAt(i).getY() + getChildAt(i).getMeasuredHeight() >= scrollToTop) {
                        getChildAt(i).dispatchDisplayHint(View.VISIBLE);
                    } else {
                        getChildAt(i).dispatchDisplayHint(View.INVISIBLE);
                    }
                }
                scrollBy(getScrollX(), sy * orientation);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touching = false;
                // Velocity is in px per second. Between minimumVelocity and maxSpeed the fling
                // covers mediumSpeed; above maxSpeed it covers heightSpeed; any other speed,
                // including one exactly equal to maxSpeed, gives no fling.
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                sy = Math.abs((int) velocityTracker.getYVelocity());
                if (sy > minimumVelocity && sy < maxSpeed) {
                    sy = mediumSpeed;
                } else if (sy > maxSpeed) {
                    sy = heightSpeed;
                } else {
                    return true;
                }
                orientation = dis > 0 ? 1 : -1;
                currentYTop = getScrollY();
                // No fling starts while the view is outside the scroll range; the clamps below
                // then keep the fling inside 0..borderBottom as in ACTION_MOVE.
                if (currentYTop < 0 || currentYTop + getHeight() > borderBottom) {
                    return true;
                }
                if (orientation == 1) {
                    if (currentYTop + getHeight() + sy > borderBottom) {
                        sy = (int) Math.abs(borderBottom - (currentYTop + getHeight()));
                    }
                } else {
                    if (currentYTop - sy < 0) {
                        sy = (int) Math.abs(currentYTop);
                    }
                }
                if (!scrollerY.isFinished()) {
                    scrollerY.abortAnimation();
                }
                // Only starts the animation; computeScroll applies each frame after invalidate
                // triggers a redraw.
                scrollerY.startScroll(getScrollX(), getScrollY(), 0,
                        sy * orientation, animatorDuration);
                currentYTop = getScrollY();
                scrollToTop = orientation == 1 ? currentYTop + sy : currentYTop - sy;
                scrollToBottom = scrollToTop + getMeasuredHeight();
                //根据滚动后的可见区域向子View分发显示提示
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getY() <= scrollToBottom &&
                            getChildAt(i).getY() + getChildAt(i).getMeasuredHeight() >= scrollToTop) {
                        getChildAt(i).dispatchDisplayHint(View.VISIBLE);
                    } else {
                        getChildAt(i).dispatchDisplayHint(View.INVISIBLE);
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        keyCode = event.getKeyCode();
        // Keys are consumed without dispatch while a scroll animation runs, so focus cannot move
        // mid-scroll; keyCode is still recorded first for autoScrollY.
        return !scrollerY.isFinished() || super.dispatchKeyEvent(event);
    }

    private boolean executeKeyEvent(KeyEvent event) {
        keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // On an up press while scrolled down, page up unless the next up focus from
                    // the layout itself is a ColorBorder child; anything else returns false.
                    if (getScrollY() > 0 && !(FocusFinder.getInstance().findNextFocus(this, this, View.FOCUS_UP) instanceof ColorBorder)) {
                        return arrowScroll(FOCUS_UP);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    public boolean arrowScroll(int direction) {
        View currentFocused = findFocus();
        if (currentFocused == this) {
            currentFocused = null;
        }
        // The offset passed on is always negative, so the scroll moves toward the top: at most
        // half the height, or the rest of scrollY when less. With a height of 1080 and scrollY 300
        // the distance is 300; at scrollY 0 nothing happens and false is returned.
        int distance = getHeight() / 2;
        if (direction == FOCUS_UP && getScrollY() < distance) {
            distance = getScrollY();
        }
        if (distance == 0) {
            return false;
        }
        startScrollY(getScrollY(), -distance);
        // If a child still holds focus, focus before descendants is switched on briefly so
        // requestFocus lands on the layout itself, then the previous setting is restored.
        if (currentFocused != null && currentFocused.isFocused()) {
            int descendantFocusability = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
            setDescendantFocusability(descendantFocusability);
        }
        return true;
    }


    //判断焦点View在viewGroup中的角标
    public int checkFocusViewIndex(View view) {
        int index = -1;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i) == view) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScroll runs on each draw; the scroller position is applied and another frame
        // posted until the animation ends.
        if (scrollerY.computeScrollOffset()) {
            scrollTo(scrollerY.getCurrX(), scrollerY.getCurrY());
            postInvalidate();
        }

        // Checked only once scrolling has finished. The bounds test is strict, so a magical view
        // touching a viewport edge counts as outside unless needVisible is set; repeated calls
        // report only through visible() and invisible(), which filter unchanged states.
        if (magicalView != null && magicalViewVisibleListener != null && scrollerY.isFinished()) {
            //当前magicalView是否处于scrollView可见范围内
            int mLeft = (int) magicalView.getX();
            int mRight = mLeft + magicalView.getWidth();
            int curLeft = getScrollX();
            int curRight = curLeft + getWidth();

            int mTop = (int) magicalView.getY();
            int mBottom = mTop + magicalView.getHeight();
            int curTop = getScrollY();
            int curBottom = curTop + getHeight();

            if ((mLeft > curLeft && mRight < curRight && mTop > curTop && mBottom < curBottom) || needVisible) {
                visible();
            } else {
                invisible();
            }
        }
    }

    /**
     * 开始Y方向自动滑动逻辑
     *
     * @param startY 起始scrollY
     * @param y      滑动距离
     */
    private void startScrollY(int startY, int y) {
        //滚动后的可见区域，顶部不小于0
        int scrollToTop = startY + y;
        // Hints use the target viewport with its top clamped at 0; the bottom is not clamped here.
        int scrollToBottom = scrollToTop + getMeasuredHeight();
        if (scrollToTop < 0) {
            scrollToTop = 0;
            scrollToBottom = getMeasuredHeight();
        }

        //根据滚动后的可见区域向子View分发显示提示
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getY() <= scrollToBottom &&
                    getChildAt(i).getY() + getChildAt(i).getMeasuredHeight() >= scrollToTop) {
                getChildAt(i).dispatchDisplayHint(View.VISIBLE);
            } else {
                getChildAt(i).dispatchDisplayHint(View.INVISIBLE);
            }
        }

        int currentXTop = getScrollX();
        if (scrollerY.isFinished() == false) {
            scrollerY.abortAnimation();
        }
        // An upward distance past the top is cut to reach exactly 0: from startY 200, y -500
        // becomes -200.
        if (y < 0) {
            if ((startY + y) < 0) {
                y = -startY;
            }
        }
        scrollerY.startScroll(currentXTop, startY, 0,
                y, animatorDuration);
        invalidate();
    }


    private void autoScrollY(View v) {
        //将焦点View滚动到可见区域
        int vTop = (int) v.getY(),
                vBottom = vTop + v.getHeight(),
                scrollTop = getScrollY(),
                scrollBottom = scrollTop + getHeight();

        int dy;
        boolean scroll = false;
        // Case 1: the view starts below the viewport top but its bottom plus boundMarginBottom
        // passes the viewport bottom. With a viewport of 0..1080, a view at 1000..1200 and a
        // margin of 40, overplus is 120 and the scroll requested is 160.
        if (vTop > scrollTop && vBottom + boundMarginBottom > scrollBottom) {
            int overplus = vBottom - scrollBottom;
            dy = magicalViewLocationCheckY(overplus + boundMarginBottom);
            // The magical check can return the plain overshoot; the margin is then added back.
            // With no magical view the result already includes the margin.
            if (dy == overplus) {
                dy += boundMarginBottom;
            }
            scroll = true;
        } else if (vTop - boundMarginTop < scrollTop) {//框顶 在 屏幕顶外
            // Case 2: the view's top minus boundMarginTop is above the viewport top. At scrollTop
            // 500, vTop 450, a margin of 40 and a height of 1080, dy is -90; if the check leaves
            // it, it becomes -360 (another quarter height), targeting 140.
            int overplus = vTop - scrollTop;
            dy = magicalViewLocationCheckY(overplus - boundMarginTop);
            if (dy == (overplus - boundMarginTop) && vTop > boundMarginTop * 2) {
                dy = overplus - boundMarginTop - getHeight() / 4;
            }
            scroll = true;

        } else if (scrollTop + 0 - boundMarginTop > 0) {//没超出，但有剩余时，重新定位
            // Case 3: the view already fits but the layout is scrolled past boundMarginTop. After
            // up, left or right, if the view's window y is in the top third plus margin, scroll up
            // by a fifth of the height.
            int[] locatons = new int[2];
            v.getLocationInWindow(locatons);
            int[] directions = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
            boolean keyDirection = false;
            for (int direct : directions) {
                if (direct == keyCode) {
                    keyDirection = true;
                    break;
                }
            }
            if (keyDirection && locatons[1] < getHeight() / 3 + boundMarginTop) {
                dy = magicalViewLocationCheckY(0 - getHeight() / 5);
                scroll = true;
            } else {
                dy = 0;
            }
        } else {// 已在顶部附近，不滚动
            dy = 0;
        }

        // Visibility is judged for the viewport after dy. A magical view that will be fully shown
        // is left for computeScroll to report; otherwise invisible is reported at once.
        boolean allMagicViewVisible = magicViewIsFullVisible(dy);
        needVisible = false;
        if (allMagicViewVisible) {
            needVisible = true;
        } else {
            invisible();
        }

        if (scroll) {
            // Set after any invisible() call above, which clears it, so the next check after this
            // scroll reports even if the state is unchanged.
            forceCallbackMagicViewVisible = true;
            startScrollY(scrollTop, dy);
        }
    }

    /**
     * 同时监听滚动完成和按键事件，在某个时刻同时调用invisible 和 visible 然后被visible事件覆盖的情况
     *
     * @param dy 计划滑动距离
     * @return 修正后的滑动距离
     */
    private int magicalViewLocationCheckY(int dy) {
        if (magicalView == null) {
            return dy;
        }
        //当前magicalView是否处于scrollView可见范围内
        int mTop = (int) magicalView.getY();
        int mBottom = mTop + magicalView.getHeight();
        int curTop = getScrollY() + dy;
        int curBottom = curTop + getHeight();
        // Top edge cuts the magical view after the move. Moving up aligns its top boundMarginTop
        // below the viewport top: at scrollY 1000, dy -200, margin 40 and a magical view at
        // 700..1100, dy becomes -340. Moving down scrolls it fully out and reports invisible. dy 0
        // is kept.
        if (mTop < curTop && mBottom > curTop) {//magicalView顶在屏幕上 并且无完全显示
            if (dy <= 0) {
                if (dy < 0) {
                    dy = (mTop - getScrollY()) - boundMarginTop;
                }
            } else {
                dy = mBottom - getScrollY();
                invisible();
            }
        } else if (mTop < curBottom && mBottom > curBottom) {//magicalView底在屏幕上 并且无完全显示
            if (dy <= 0 && dy < 0) {
                dy = mTop - (getScrollY() + getHeight());
                invisible();
            }
        }
        return dy;
    }

    private boolean magicViewIsFullVisible(int dy) {
        if (magicalView == null) {
            return false;
        }
        //当前magicalView是否处于scrollView可见范围内
        int mTop = (int) magicalView.getY();
        int mBottom = mTop + magicalView.getHeight();
        int curTop = getScrollY() + dy;
        int curBottom = curTop + getHeight();
        //magicalView完全显示
        if (mTop >= curTop && mBottom <= curBottom) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN is never intercepted, so children still receive taps; the recorded
                // lastY is where onTouchEvent continues from.
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // When the children do not fit in one screen, a move beyond touchSlop is taken from
                // the children. The lastY set on DOWN here is what onTouchEvent continues from.
                if (!isInAScreenHeight && Math.abs(ev.getY() - lastY) > touchSlop) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void updateBorderParams(int x, int y, int width, int height) {
        // The method takes x, y, width, height, but LayoutParams takes width, height, x, y, hence
        // the reordering.
        AbsoluteLayout.LayoutParams borderParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
        borderLineView.setLayoutParams(borderParams);
    }

    /**
     * Called with the newly focused view when no next focus exists up, left or right; there is no
     * down callback.
     */
    public interface BoundaryNextFocusNullListener {
        void boundaryNullLeft(View v);

        void boundaryNullUp(View v);

        void boundaryNullRight(View v);
    }

    public void removeAllViewAddBorder() {
        // removeAllViews also drops the border, so a new one is created and added; callers
        // clearing the layout use this to keep a border.
        removeAllViews();
        addBorderView();
    }

    public void scrollToBottom() {
        int scrollY = getScrollY();
        // Targets a top of borderBottom + boundMarginBottom - height: with 2000, 40 and 1080 that
        // is 960. Shorter content gives a negative step, which startScrollY clamps to reach 0.
        startScrollY(scrollY, borderBottom + boundMarginBottom - getHeight() - scrollY);
    }

    public void scrollToTop() {
        int scrollY = getScrollY();
        startScrollY(scrollY, -scrollY);
    }

    /**
     * @description 聚焦变化监听
     */
    public OnFocusChangeListener getOnItemFocusChangeListener() {
        // Created once and reused. It scrolls and reports missing next focus but does not move the
        // border. Unlike onFocusChange, the searches run before the listener null check and are
        // not wrapped in try.
        if (onItemFocusChangeListener == null) {
            onItemFocusChangeListener = new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        if (view != null) {
                            autoScrollY(view);
                            View upNextFocus = FocusFinder.getInstance().
                                    findNextFocus(BoundaryLessLayout.this, view, View.FOCUS_UP);
                            View leftNextFocus = focusSearch(view, View.FOCUS_LEFT);
                            View rightNextFocus = focusSearch(view, View.FOCUS_RIGHT);
                            if (boundaryNextFocusNullListener == null) {
                                return;
                            }
                            if (upNextFocus == null) {
                                boundaryNextFocusNullListener.boundaryNullUp(view);
                            }
                            if (leftNextFocus == null) {
                                boundaryNextFocusNullListener.boundaryNullLeft(view);
                            }
                            if (rightNextFocus == null) {
                                boundaryNextFocusNullListener.boundaryNullRight(view);
                            }
                        }
                    }
                }
            };
        }
        return onItemFocusChangeListener;
    }

    private void visible() {
        // Reports only on a change of state unless forced or touching, then stores the state and
        // clears the force flag; invisible() below mirrors this.
        if (magicalViewVisibleListener != null
                && (Visibility != MagicalViewVisibility.VISIBLE || forceCallbackMagicViewVisible || touching)) {
            magicalViewVisibleListener.magicalViewVisible(magicalView);
        }
        Visibility = MagicalViewVisibility.VISIBLE;
        forceCallbackMagicViewVisible = false;
    }

    private void invisible() {
        if (magicalViewVisibleListener != null
                && ((Visibility != MagicalViewVisibility.INVISIBLE) || forceCallbackMagicViewVisible || touching)) {
            magicalViewVisibleListener.magicalViewInVisible(magicalView);
        }
        Visibility = MagicalViewVisibility.INVISIBLE;
        forceCallbackMagicViewVisible = false;
    }

    /**
     * Values are from the most recent onLayout pass.
     */
    public int getBorderRight() {
        return borderRight;
    }

    public int getBorderBottom() {
        return borderBottom;
    }


    public int getBoundMarginTop() {
        return boundMarginTop;
    }

    public void setBoundMarginTop(int boundMarginTop) {
        this.boundMarginTop = boundMarginTop;
    }

    public int getBoundMarginBottom() {
        return boundMarginBottom;
    }

    public void setBoundMarginBottom(int boundMarginBottom) {
        this.boundMarginBottom = boundMarginBottom;
    }

    public void setAnimatorDuration(int animatorDuration) {
        this.animatorDuration = animatorDuration;
    }

    public int getAnimatorDuration() {
        return animatorDuration;
    }

    public void setBoundaryNextFocusNullListener(BoundaryNextFocusNullListener boundaryNextFocusNullListener) {
        this.boundaryNextFocusNullListener = boundaryNextFocusNullListener;
    }

    public void setMagicalViewVisibleListener(MagicalViewVisibleListener magicalViewVisibleListener) {
        this.magicalViewVisibleListener = magicalViewVisibleListener;
    }

    public void setMagicalView(View magicalView) {
        this.magicalView = magicalView;
    }

    public View getMagicalView() {
        return magicalView;
    }

    /**
     * Checks with no planned scroll, against the current viewport.
     */
    public boolean magicViewIsFullVisible() {
        return magicViewIsFullVisible(0);
    }

    /**
     * 获取被滑走的View
     */
    public View getLastFocusView() {
        int focusViewIndex = this.focusViewIndex;
        // Returns the child before the last focused index, or child 0 when that index is 0: index
        // 3 gives child 2, and -1 gives null.
        if (focusViewIndex < 0 || focusViewIndex > getChildCount()) {
            return null;
        }

        if (focusViewIndex > 0) {
            focusViewIndex--;
        } else {
            focusViewIndex = 0;
        }

        return getChildAt(focusViewIndex);
    }


    public enum MagicalViewVisibility {
        VISIBLE,
        INVISIBLE
    }

    /**
     * Makes the next visible() or invisible() call report even if the state is unchanged.
     */
    public void setForceCallbackMagicViewVisible(boolean b) {
        forceCallbackMagicViewVisible = b;
    }

    public interface MagicalViewVisibleListener {

        void magicalViewVisible(View magicalView);

        void magicalViewInVisible(View magicalView);
    }

    /**
     * Implemented by children that set the border's look in onFocusChange; getRadius and getMargin
     * are converted with mm2px there, while getBorderWidth is passed on unchanged.
     */
    public interface ColorBorder {


        String getCornerType();


        String getBorderColor();

        String[] getGradientColor();

        Animator getBorderViewLargeAnim();

        Animator getBorderViewSmallAnim();

        int getRadius();

        int getMargin();

        boolean isBlock();

        int getBorderWidth();
    }
}
