/*
 * Lets a listener see each key and each touch event before this FrameLayout sends it to its
 * children. There is one listener per kind of event, and each can be set or replaced at any time.
 * When a listener is null, or returns false, the event goes through the normal FrameLayout
 * dispatch.
 */
package cn.calnovo.karaoke.box.player.advise;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root that shows every key and touch event to a listener before its children get it; a
 * listener returning true takes the event.
 */
public class EventDispatchLayout extends FrameLayout {

    public interface DispatchEventListener {
        boolean dispatchKeyEvent(KeyEvent event);
    }

    public interface DispatchTouchListener {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    private DispatchEventListener dispatchEventListener;
    private DispatchTouchListener dispatchTouchListener;

    public EventDispatchLayout(Context context) {
        super(context);
    }

    public void setDispatchEventListener(DispatchEventListener listener) {
        this.dispatchEventListener = listener;
    }

    public void setDispatchTouchListener(DispatchTouchListener listener) {
        this.dispatchTouchListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener runs before any child sees the key. When it returns true, super is skipped,
        // so no child and no focused view receives the event.
        if (dispatchEventListener != null && dispatchEventListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events work the same way: a true result here keeps the whole event away from the
        // children's normal dispatch.
        if (dispatchTouchListener != null && dispatchTouchListener.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
