/*
 * A leanback vertical grid that hands focus and touch scrolling to its surroundings at the ends of
 * the list. Rows mark themselves focused with the "focus" tag, and the first-row and last-row
 * checks read that tag. When no other key intercept listener is supplied, D-pad up on the focused
 * first row or down on the focused last row is consumed and passed to the FocusForbidListener. A
 * touch drag keeps the parent from intercepting until the end row in the drag's direction is fully
 * on screen.
 */
package com.calnovo.epg.view.recyclerview;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.calnovo.epg.view.listener.FocusForbidListener;

public class EpgMusicListView extends VerticalGridView {
    private FocusForbidListener focusForbidListener;
    private OnItemFocusChangeListener itemFocusListener;
    private int lastKeyCode;
    private float touchY;
    /**
     * Told when a row gains focus while the last row carries the focus tag; the view passed in is
     * this grid.
     */
    public interface OnItemFocusChangeListener{
        void onFocusChange(View itemView,boolean isFocus);
    }

    /**
     * Having no adapter counts as focused, so handleFocusKey consumes the key. A last row that is
     * not laid out has no holder and counts as not focused.
     */
    private boolean isLastItemFocused(){
        if(getAdapter()==null)return true;
        RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(getAdapter().getItemCount()-1);
        if (viewHolder==null) return false;
        else {
            return "focus".equals(viewHolder.itemView.getTag());
        }
    }

    private boolean isLastItemVisible() {
        return isItemVisible(getAdapter().getItemCount()-1);
    }

    private boolean isFirstItemVisible(){
        return isItemVisible(0);
    }

    private boolean isFirstItemFocused(){
        if(getAdapter()==null)return true;
        RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(0);
        if (viewHolder == null)return false;
        else {
            return "focus".equals(viewHolder.itemView.getTag());
        }
    }

    /**
     * Returns true to consume the key. The move happens only on ACTION_DOWN, but ACTION_UP is
     * consumed too, so the grid never acts on the release.
     */
    private boolean handleFocusKey(KeyEvent event){
        if(this.focusForbidListener==null)return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP&&isFirstItemFocused()){
            if (event.getAction() == KeyEvent.ACTION_DOWN)focusForbidListener.moveFocus(this, View.FOCUS_UP);
            return true;
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN&&isLastItemFocused()){
            if (event.getAction() == KeyEvent.ACTION_DOWN)focusForbidListener.moveFocus(this, View.FOCUS_DOWN);
            return true;
        }else {
            return false;
        }
    }
    /**
     * Visible means fully inside the view, with 5px of slack at the bottom: at height 500 a bottom
     * of 504 passes as 499<=500, while 506 fails. A row with no holder counts as hidden.
     */
    boolean isItemVisible(int index) {
        RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(index);
        if (viewHolder == null) return false;
        return viewHolder.itemView.getLeft() >= 0 && viewHolder.itemView.getRight() <= getWidth() && viewHolder.itemView.getTop() >= 0 && viewHolder.itemView.getBottom()-5<=getHeight();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastKeyCode = event.getKeyCode();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called by the adapter's rows when they gain focus; it forwards only when the last row is the
     * tagged one.
     */
    public void notifyFocusChange(boolean hasFocus) {
        if (itemFocusListener!=null){
            if (isLastItemFocused())itemFocusListener.onFocusChange(this,hasFocus);
        }
    }

    protected EpgMusicListView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("onTouchEvent", "y:" + ev.getY());
        // The parent is barred from intercepting on touch down, so the grid gets the drag first.
        if (ev.getAction()==MotionEvent.ACTION_DOWN){
            touchY = ev.getY();
            requestDisallowInterceptTouchEvent(true);
        }else if (ev.getAction()==MotionEvent.ACTION_MOVE){
            float currentY = ev.getY();
            // A finger moving up by more than 5px scrolls toward later rows, and once the last row
            // is fully visible the parent may take the gesture; a downward drag checks the first
            // row instead.
            if (touchY > currentY + 5) {
                if (!isLastItemVisible()) requestDisallowInterceptTouchEvent(true);
                else requestDisallowInterceptTouchEvent(false);
            } else if (touchY + 5 < currentY) {
                if (!isFirstItemVisible())requestDisallowInterceptTouchEvent(true);
                else requestDisallowInterceptTouchEvent(false);
            }
        }else if (ev.getAction()==MotionEvent.ACTION_UP){
            touchY = 0;
            requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(ev);
    }

    public void setMusicAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter){
        this.setAdapter(adapter);
    }

    public void setOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        this.itemFocusListener = listener;
    }

    @Override
    public void setOnKeyInterceptListener(BaseGridView.OnKeyInterceptListener listener) {
        // A null listener installs handleFocusKey in its place, so clearing the listener still
        // keeps end-of-list key handling.
        super.setOnKeyInterceptListener(listener==null?this::handleFocusKey:listener);
    }

    public void setViewForbidFocusListener(FocusForbidListener listener) {
        this.focusForbidListener = listener;
    }
}
