/*
 * Draws a rounded frame inside the view's bounds, inset by the margin plus half the stroke width.
 * Each setter stores its value and invalidates, and onDraw reads all of them on the next frame;
 * nothing is drawn until setWillDrawBorder(true). A gradient of two or more parseable colours
 * replaces the solid border colour, and block mode first fills the same shape at low alpha. The
 * animator field only holds an animation so that animatorClean can cancel it and reset the scale.
 */
package com.calnovo.sdk.view.bomb;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

/**
 * The focus frame that {@link BoundaryLessLayout} lays over the focused tile: a rounded line in
 * the tile's border colour or gradient, inset by the margin; a "block" frame is also filled
 * lightly. Drawn only while a tile has the focus.
 */
public class BorderLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean willDrawBorder;
    private String cornerType;
    private int borderColor = Color.WHITE;
    private String[] gradientColor;
    private int radius;
    private int margin;
    private boolean block;
    /**
     * Default stroke width in pixels; setBorderWidth falls back to it for zero or negative values.
     */
    private int borderWidth = 4;
    private Animator animator;

    public BorderLineView(Context context) {
        super(context);
    }

    public void setWillDrawBorder(boolean willDrawBorder) {
        this.willDrawBorder = willDrawBorder;
        invalidate();
    }

    /** The tile's corner style; "none" (or a zero radius) draws square corners. */
    public void setCornerType(String cornerType) {
        this.cornerType = cornerType;
        invalidate();
    }

    public void setBorderColor(String color) {
        try {
            // A null or empty string, or one that Color.parseColor rejects, gives white instead of
            // an exception.
            borderColor = TextUtils.isEmpty(color) ? Color.WHITE : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            borderColor = Color.WHITE;
        }
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setMargin(int margin) {
        this.margin = margin;
        invalidate();
    }

    public void setBlock(boolean block) {
        this.block = block;
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth > 0 ? borderWidth : 4;
        invalidate();
    }

    public void setGradientColor(String[] gradientColor) {
        this.gradientColor = gradientColor;
        invalidate();
    }

    /** Stops the frame's running animation and puts it back to its own size. */
    public void animatorClean() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        setScaleX(1f);
        setScaleY(1f);
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!willDrawBorder) {
            return;
        }
        float half = borderWidth / 2f;
        // A stroke is centred on its path, so half the width is added to the inset; for example,
        // width 4 and margin 6 give a rect from 8 to size minus 8, and the stroke's outer edge
        // sits exactly at the margin.
        rect.set(margin + half, margin + half, getWidth() - margin - half, getHeight() - margin - half);
        float r = "none".equals(cornerType) ? 0 : radius;
        paint.setShader(gradient());
        if (block) {
            paint.setStyle(Paint.Style.FILL);
            // With a gradient the colour is white so the shader shows unchanged; alpha 0x4D keeps
            // the fill faint, and the setColor before the stroke replaces this alpha with the
            // colour's own.
            paint.setColor(paint.getShader() == null ? borderColor : Color.WHITE);
            paint.setAlpha(0x4D);
            canvas.drawRoundRect(rect, r, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(paint.getShader() == null ? borderColor : Color.WHITE);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    private Shader gradient() {
        if (gradientColor == null || gradientColor.length < 2) {
            return null;
        }
        try {
            int[] colors = new int[gradientColor.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.parseColor(gradientColor[i]);
            }
            // The gradient spans the current view size from corner to corner, so it is rebuilt on
            // each draw; one unparseable colour string drops the gradient and the solid border
            // colour is used.
            return new LinearGradient(0, 0, getWidth(), getHeight(), colors, null, Shader.TileMode.CLAMP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
