/*
 * Draws a vertical progress bar as a rounded translucent track with a gradient fill that rises
 * from the bottom. setMax and setProgress clamp their input and invalidate the view; onDraw turns
 * progress divided by max into the fill height inside the padding. The fill is the full rounded
 * track painted with the gradient and clipped to the filled rectangle. Each colour therefore stays
 * at a fixed height, and the bottom corners stay round while the top edge of the fill is cut flat.
 */
package cn.calnovo.karaoke.box.score.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class VerticalGradientBar extends View {

    private final Paint trackPaint;
    private final Paint progressPaint;
    private final RectF trackRect;
    private final RectF progressRect;

    private ObjectAnimator animator;
    private LinearGradient gradient;
    private float cornerRadius;
    private int max = 100;
    private int progress;
    private int startColor;
    private int endColor;
    /**
     * View height used for the cached gradient; -1 forces a build on the first draw that has
     * progress.
     */
    private int lastHeight = -1;

    public VerticalGradientBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackRect = new RectF();
        progressRect = new RectF();
        initPaints(context);
    }

    private void initPaints(Context context) {
        startColor = 0xFFFED084;//渐变起始色
        endColor = 0xFFFD8F24;//渐变结束色
        cornerRadius = 28.0f;
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.FILL);
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final float left = paddingLeft;
        final float top = paddingTop;
        final float right = viewWidth - paddingRight;
        final float bottom = viewHeight - paddingBottom;
        final float trackHeight = bottom - top;

        trackRect.set(left, top, right, bottom);
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);

        // With zero progress only the empty track is drawn.
        if (progress <= 0 || max <= 0) {
            return;
        }

        // 高度变化时重建自下而上的渐变
        if (lastHeight != viewHeight) {
            gradient = new LinearGradient(
                    0, bottom,
                    0, top,
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP
            );
            progressPaint.setShader(gradient);
            lastHeight = viewHeight;
        }
        // Example: with a height of 200, no padding, progress 40 and max 100, pct is 0.4, the fill
        // height is 80 and the fill starts at y = 120.
        float pct = (float) progress / (float) max;
        float fillHeight = trackHeight * pct;
        float fillTop = bottom - fillHeight;
        progressRect.set(left, fillTop, right, bottom);

        canvas.save();
        // Clipping to the filled rectangle, then drawing the whole rounded track, keeps the bottom
        // corners rounded at any fill level.
        canvas.clipRect(progressRect);
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, progressPaint);
        canvas.restore();
    }

    public void setMax(int max) {
        // A max below 1 becomes 1, so onDraw never divides by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int value) {
        // Clamps into 0..max using the current max, so call setMax first; for example, with max
        // 100 a value of 150 becomes 100 and -5 becomes 0.
        progress = Math.min(max, Math.max(0, value));
        invalidate();
    }
}
