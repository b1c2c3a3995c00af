/* Stand-in for WaveLineView (com.jaygoo.widget.wlv): a plain view that draws a line whose wave follows the volume. */
package com.jaygoo.widget.wlv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View that draws one sine line and redraws every 40 ms. The library's WaveLineView
 * renders several waves on a SurfaceView.
 */
public class WaveLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int volume;
    private boolean running;
    private float phase;

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    /** Volume 0..100: the height of the wave. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public void startAnim() {
        running = true;
        invalidate();
    }

    public void stopAnim() {
        running = false;
        invalidate();
    }

    public void release() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float mid = getHeight() / 2f;
        float amplitude = running ? mid * volume / 100f : 0f;
        float lastY = mid;
        for (int x = 1; x <= width; x += 4) {
            float y = mid + amplitude * (float) Math.sin(x / 40.0 + phase);
            canvas.drawLine(x - 4, lastY, x, y, paint);
            lastY = y;
        }
        if (running) {
            phase += 0.3f;
            postInvalidateDelayed(40);
        }
    }
}
