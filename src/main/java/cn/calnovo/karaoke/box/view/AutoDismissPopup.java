/*
 * A popup window that closes itself once 30 seconds pass without input. Its layout is inflated
 * into an EventDispatchLayout, which passes key and touch events to this class. Each key-down or
 * touch calls start(true) on the same DelayedTask that the show methods start, so user activity
 * pushes the deadline back. The task dismisses only while autoDismiss is true, and dismiss()
 * cancels it so it cannot fire on a closed window. focusedView is cleared on each show and set by
 * onFocusChange for views that use this popup as their focus listener.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import cn.calnovo.karaoke.box.player.advise.EventDispatchLayout;
import cn.calnovo.karaoke.box.player.advise.EventDispatchLayout.DispatchEventListener;
import cn.calnovo.karaoke.box.player.advise.EventDispatchLayout.DispatchTouchListener;

import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.ui.dialog.DialogManager;

/**
 * 30秒没点击界面自动消失,点击后重新计时
 * 会监听分发的按键和触摸事件
 */
public class AutoDismissPopup extends PopupWindow implements DispatchEventListener, DispatchTouchListener, View.OnFocusChangeListener {

    protected Context context;
    /**
     * Last view that gained focus among those listening. It stays null after a show until such a
     * view gains focus.
     */
    protected View    focusedView = null;

    private DelayedTask dismissTimer; // 自动消失定时器
    private boolean     autoDismiss;  // 是否要自动消失

    public AutoDismissPopup(Context context, @LayoutRes int layoutId) {
        this(context, layoutId, true);
    }

    public AutoDismissPopup(Context context, @LayoutRes int layoutId, boolean autoDismiss) {
        super(context);
        this.context = context;
        this.autoDismiss = autoDismiss;
        // 30 * 1000 ms is 30 seconds. The autoDismiss flag is read when the task runs, not when
        // the task is created.
        dismissTimer = new DelayedTask(30 * 1000) {
            @Override
            public void run() {
                if (AutoDismissPopup.this.autoDismiss) {
                    AutoDismissPopup.this.dismiss();
                }
            }
        };

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // This wrapper routes input to dispatchKeyEvent and dispatchTouchEvent below. Inflating
        // with a root returns that root, so the wrapper itself becomes the content view.
        EventDispatchLayout rootView = new EventDispatchLayout(context);
        rootView.setDispatchEventListener(this);
        rootView.setDispatchTouchListener(this);
        View _view = LayoutInflater.from(context).inflate(layoutId, rootView);
        setContentView(_view);

        // Focusable lets the popup receive key input. With a background set, outside touches can
        // close it.
        setFocusable(true);
        setOutsideTouchable(true);

        // 保持全屏
        getContentView().setSystemUiVisibility(DialogManager.INSTANCE.getUiVisibility());
    }

    @Override
    public void dismiss() {
        dismissTimer.cancel();
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN restarts the countdown, so a press and its release count once.
        // Returning false does not report the event as consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dismissTimer.start(true);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismissTimer.start(true);
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            focusedView = v;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        // The timer starts only after the window is shown. Each new show clears the focus left
        // over from the previous one.
        dismissTimer.start(true);
        focusedView = null;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        dismissTimer.start(true);
        focusedView = null;
    }
}
