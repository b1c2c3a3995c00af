package com.calnovo.sdk.view.danmu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * Comments scrolling over the video, drawn by a plain View in a few lanes from the top; a new
 * comment waits until its lane has room.
 */
public class DanmuViewText extends View implements DanmuViewAction {
    private final LinkedList<DanmuItemText> waiting = new LinkedList<>();
    private final LinkedList<DanmuItemText> running = new LinkedList<>();
    private float customScale = 1f;

    public DanmuViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomScale(float scale) {
        customScale = scale;
    }

    @Override
    public void addItemToHead(DanmuItemText item) {
        waiting.addFirst(item);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DanmuLanes.step(canvas, getWidth(), getHeight(), customScale, waiting, running);
        if (!waiting.isEmpty() || !running.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
