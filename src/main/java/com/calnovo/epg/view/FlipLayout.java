/*
 * Carousel that lays its children side by side one page wide, draws each with a Camera rotation
 * about the Y axis so neighbouring pages meet like faces of a turning cube, and moves between them
 * by drag, fling or a timed Handler message. The shown page stays at child index 1: currentPage is
 * never reassigned, and scrollToPage and wrapEdge instead move the first or last child to the
 * other end and shift the scroll so the display does not jump. Page size and the first scroll
 * position are set on the first measure, which also starts auto-flipping when there are at least
 * three children.
 */
package com.calnovo.epg.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class FlipLayout extends ViewGroup {
	private int currentPage = 1;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private float lastX;
	private float downX;
	private float downY;
	private int pageWidth;
	private int pageHeight;
	/**
	 * Drag resistance: wrapEdge divides each move by this, so 90 px of finger travel scrolls 50
	 * px.
	 */
	private float  dragFactor = 1.8f;
	private Camera camera;
	private Matrix matrix;
	// Flip相交最大角度
	private final float maxAngle = 90;
	// 是否开启自动轮播
	private boolean autoStart = true;
	// 轮播方向 右滑为上一页
	private boolean moveRight = true;
	private int flipInterval = 3000;
	/**
	 * Set when the view stops being visible, so becoming visible again restarts the timer only if
	 * it was stopped there.
	 */
	boolean paused = false;
	private final Handler autoFlipHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is the only one used. Clearing autoStart makes a pending message do
			// nothing and ends the chain, since this is where it reschedules itself. With
			// moveRight the target is page 0, the previous page; otherwise page 2.
			if(msg.what==1&&autoStart){
				if(moveRight){
					scrollToPage(currentPage-1);
				}else{
					scrollToPage(currentPage+1);
				}
				autoFlipHandler.sendEmptyMessageDelayed(1, flipInterval);
			}
		}
	};
	private void drawFlippedChild(Canvas canvas, int i, long drawingTime) {
		// 第i个child
		int childX = i*pageWidth;
		// Children wholly outside one page width either side of the scroll position are not drawn.
		if(getScrollX()+pageWidth<childX)
		{
			return;
		}
		if(childX<getScrollX()-pageWidth)
		{
			return;
		}
		// Pivot on the edge shared with the neighbouring visible page: the right edge of a page
		// scrolled left of the viewport, else its left edge.
		if(getScrollX()>childX){
            childX += pageWidth;
        }
		// 第i个child中心点
		float cy = pageHeight/2.0f;
		float cx = childX;
		float fromx = cx;
		// 旋转camera的角度
		float toDegree =  (getScrollX()-i*pageWidth)*maxAngle/pageWidth;
		// The angle is the offset in pages times 90. Example, width 400 at scroll 500: child 1
		// gets 22.5 and child 2 gets -67.5, both hinged at x 800.
		if(toDegree>90||toDegree<-90){
			return;
		}
		canvas.save();
		float fromDegree = 0;
		camera.save();
		camera.rotateY(fromDegree+(0-toDegree));
		camera.getMatrix(matrix);
		camera.restore();

		// The pivot is moved to the origin, rotated and moved back, so the turn happens around the
		// hinge at mid height.
		matrix.preTranslate(-fromx,-cy);
		matrix.postTranslate(fromx,cy);
		canvas.concat(matrix);
		this.drawChild(canvas, getChildAt(i), drawingTime);
		canvas.restore();
	}
	private void wrapEdge(int dx) {
		// The move is taken modulo a page, then divided by dragFactor; anything still above a
		// quarter page is dropped as a jump.
		dx = (int) (dx%pageWidth/dragFactor);
		if(Math.abs(dx)> pageWidth /4) {
			return;
		}

		scrollBy(dx, 0);
		// Near either end the last or first child moves to the other side and the scroll shifts by
		// one page, so dragging continues without end or visible jump. With three children of
		// width 400 this fires below 5 or above 795.
		if (getScrollX() < 5&&currentPage!=0) {// 1页往0页移动
			moveLastToFirst();
			scrollBy(pageWidth, 0);
		} else if(getScrollX()>(getChildCount()-1)*pageWidth-5){// 0往1页移动
			moveFirstToLast();
			scrollBy(-pageWidth,0);
		}
	}

	private void ensurePageWidth(){
		if(pageWidth ==0) {
			pageWidth = getWidth();
		}
	}
	private void moveLastToFirst() {
		if (getChildCount() > 0) {
			View lastView = getChildAt(getChildCount() - 1);
			removeViewAt(getChildCount() - 1);
			addView(lastView, 0);
		}
	}
	private void moveFirstToLast() {
		int childCount = getChildCount();
		if (childCount > 0) {
			View firstView = getChildAt(0);
			removeViewAt(0);
			addView(firstView, childCount - 1);
		}
	}

	public FlipLayout(Context context) {
		super(context);
		init(context);
	}
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// 调用该方法返回是否还需要继续滚动,true为需要继续滚动
			int currX = scroller.getCurrX();
			int currY = scroller.getCurrY();
			scrollTo(currX, currY);
			postInvalidate();// 提示UI重绘
		}
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		long drawingTime = getDrawingTime();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			drawFlippedChild(canvas, i, drawingTime);
		}
	}
	/* (non-Javadoc)
	 * @see ViewGroup#dispatchTouchEvent(MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Ancestors may not take over a gesture that started here until it ends.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
	public void init(Context context) {
		scroller = new Scroller(context);
		camera = new Camera();
		matrix = new Matrix();
	}

	public void snapToNearestPage() {
		ensurePageWidth();
		int page = (getScrollX() + pageWidth / 2)/ pageWidth;
		scrollToPage(page);
	}
	public void scrollToPage(int page) {
		// The page is clamped to valid child indexes; the target child is rotated into index 1 and
		// the animation starts from where the old page now sits. Example, width 400 at scroll 400
		// going to page 2: the first child moves last, the old page lands at index 0, and the
		// scroll runs from 0 to 400.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		ensurePageWidth();
		int dx ;
		int newX = 0;
		//滑动的目标位置
		int targetX = page * pageWidth;
		//当前位置
		int currentX = getScrollX();
		//检查位置是否改变
		if (currentX != targetX) {
			if (page > currentPage) {
				moveFirstToLast();
				dx = targetX - currentX;
				newX = currentX + pageWidth - targetX;
			} else if (page < currentPage) {
				moveLastToFirst();
				// Going back, the last child becomes index 0 and pushes the old page to index 2,
				// so the scroll starts one page further on and runs back by currentX.
				dx = -currentX;
				newX = currentX + pageWidth;
			}else{
				dx = targetX - currentX;
				newX = currentX;
			}
			// Duration is 4 ms per pixel, e.g. 1600 ms for a 400 px page.
			scroller.startScroll(newX, 0, dx, 0, 4 * Math.abs(dx));
			invalidate();
		}
	}
	/* (non-Javadoc)
	 * @see ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending flips are dropped so the Handler stops calling into a detached view.
		autoFlipHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every gesture is taken from the children, so they never see touch events and all
		// dragging runs through onTouchEvent.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}
	/* (non-Javadoc)
	 * @see ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs only while pageWidth is 0, so later size changes do not update the page size.
		if(pageWidth==0){
			measureChildren(widthMeasureSpec, heightMeasureSpec);
			pageWidth = getMeasuredWidth();
			pageHeight = getMeasuredHeight();
			scrollTo(currentPage*pageWidth, 0);
			if(getChildCount()>=3){
				autoFlipHandler.sendEmptyMessageDelayed(1, flipInterval);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch pauses auto-flipping and freezes any running animation where it stands.
				if (autoStart) {
					autoFlipHandler.removeMessages(1);
				}
				if (!scroller.isFinished()) {
					scroller.setFinalX(scroller.getCurrX());
					scroller.abortAnimation();
					scrollTo(getScrollX(), 0);
				}
				lastX = x;
                downX = event.getX();
                downY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				// Positive dx means the finger moved left, scrolling the content right.
				int dx = (int) (lastX - x);
				lastX = x;
				//小于0的话 向右滑动
				if (scroller.isFinished()) {
                    wrapEdge(dx);
                } else {
					scrollBy(dx, 0);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				VelocityTracker velocityTracker = this.velocityTracker;
				velocityTracker.computeCurrentVelocity(1000);
				int xVelocity = (int) velocityTracker.getXVelocity();
				// Velocity is in px per second: above 500 (finger moving right) goes back a page,
				// below -500 goes forward, otherwise the nearest page is chosen.
				if (xVelocity > 500&&currentPage>0) { // 手势移动速度大于500
					scrollToPage(currentPage - 1);
				} else if (xVelocity < -500&&currentPage<getChildCount()-1) {
					scrollToPage(currentPage + 1);

				} else {
					snapToNearestPage();
				}

				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
				if (autoStart) {
					autoFlipHandler.sendEmptyMessageDelayed(1, flipInterval);
				}

				// A move over 15 px on either axis consumes the event; a smaller one reaches the
				// default handling, which can still perform a click.
				if (Math.abs(downX - event.getX()) > 15 || Math.abs(downY - event.getY()) > 15) {
					return true;
				}

				break;
		}
		return super.onTouchEvent(event);
	}
	/* (non-Javadoc)
	 * @see android.view.View#onVisibilityChanged(android.view.View, int)
	 */
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (getChildCount() > 1) {
			if (autoFlipHandler != null) {
				if (visibility == View.VISIBLE && paused) {
					paused = false;
					autoFlipHandler.removeCallbacksAndMessages(null);
					autoFlipHandler.sendEmptyMessageDelayed(1, flipInterval);
				} else if (visibility != View.VISIBLE) {
					paused = true;
					autoFlipHandler.removeCallbacksAndMessages(null);
				}
			}
		}
	}
	/**
	 * 设置是否自动轮播
	 * @param autoStart 是否开启自动轮播
	 */
	public void setAutoStart(boolean autoStart) {
		if(this.autoStart == autoStart) {
			return;
		}

		this.autoStart = autoStart;
		if(autoStart) {
			// Turning on flips at once rather than after one interval.
			autoFlipHandler.sendEmptyMessage(1);
		}
	}

	public void setMoveDirectionRight(boolean moveRight) {
		if(this.moveRight == moveRight) {
			return;
		}

		this.moveRight = moveRight;
	}

	public void setFlipInterval(@IntRange(from = 0) int flipInterval) {
		this.flipInterval = flipInterval;
	}
}
