/*
 * Custom view that draws nothing until update passes a page count above one. The colour setters
 * and update each invalidate the view, so the next draw uses the new values.
 */
package com.calnovo.epg.view.banner.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Row of dots under a banner, the current page's dot in the selected colour.
 */
public class BannerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GRAY;
    private int selectedColor = Color.WHITE;
    private int count;
    private int current;

    public BannerIndicator(Context context) {
        super(context);
    }

    public BannerIndicator setIndicatorColor(int color) {
        this.color = color;
        invalidate();
        return this;
    }

    public BannerIndicator setIndicatorSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
        return this;
    }

    /** Called by the banner when its page count or current page changes. */
    public void update(int count, int current) {
        this.count = count;
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 1) {
            return;
        }
        // Each dot's diameter is the view height, dot centres are two diameters apart, and the row
        // is centred. With height 12, width 200 and 3 dots: radius 6, step 24, start (200 - 48) /
        // 2 = 76, giving centres at 76, 100 and 124.
        float radius = getHeight() / 2F;
        float step = radius * 4;
        float start = (getWidth() - step * (count - 1)) / 2F;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : color);
            canvas.drawCircle(start + i * step, radius, radius, paint);
        }
    }
}
