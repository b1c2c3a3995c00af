/*
 * Draws the scrolling comments on its own transparent surface placed above the window. run() is
 * the frame loop: it clears the surface, advances the lanes through DanmuLanes and reposts itself
 * every 16 ms while any comment waits or runs, so it stops on its own once both lists are empty.
 * surfaceCreated starts the loop and surfaceDestroyed stops it.
 */
package com.calnovo.sdk.view.danmu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;

/**
 * The same scrolling comments as {@link DanmuViewText}, drawn on a transparent SurfaceView
 * over the video, one frame per display frame while comments run.
 */
public class DanmuSurfaceViewText extends SurfaceView implements DanmuViewAction, SurfaceHolder.Callback, Runnable {
    private final LinkedList<DanmuItemText> waiting = new LinkedList<>();
    private final LinkedList<DanmuItemText> running = new LinkedList<>();
    private float customScale = 1f;
    private boolean surfaceReady;

    public DanmuSurfaceViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    public void setCustomScale(float scale) {
        customScale = scale;
    }

    @Override
    public void addItemToHead(DanmuItemText item) {
        waiting.addFirst(item);
        // Removing first leaves at most one queued run, so quick additions do not start parallel
        // loops that would move comments faster.
        removeCallbacks(this);
        post(this);
    }

    @Override
    public void run() {
        // No repost happens here; surfaceCreated starts the loop again when a surface exists.
        if (!surfaceReady) {
            return;
        }
        // lockCanvas can return null when the surface cannot be drawn; that frame is then skipped
        // without a repost.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // CLEAR mode wipes the last frame to full transparency, whereas the default blend mode
            // would leave the old pixels.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            DanmuLanes.step(canvas, getWidth(), getHeight(), customScale, waiting, running);
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
        if (!waiting.isEmpty() || !running.isEmpty()) {
            postDelayed(this, 16);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        post(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        removeCallbacks(this);
    }
}
