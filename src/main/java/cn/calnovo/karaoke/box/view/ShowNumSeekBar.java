/*
 * While measuring, it makes room at the top for one line of text. After the normal slider drawing,
 * it writes the progress number centred over the point on the track where the current value lies.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Effect slider that writes its current value above the thumb.
 */
public class ShowNumSeekBar extends AppCompatSeekBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    public ShowNumSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int textHeight = (int) (textPaint.getFontSpacing() + 0.5f);
        // Top padding smaller than a text line is raised and the bar measured again, so the number
        // is not clipped; larger padding is kept.
        if (getPaddingTop() < textHeight) {
            setPadding(getPaddingLeft(), textHeight, getPaddingRight(), getPaddingBottom());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = String.valueOf(getProgress());
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: a 400 px track with max 100 and progress 25 gives x = left padding + 100. A max
        // of 0 pins the text at the left.
        float x = getPaddingLeft() + (getMax() > 0 ? available * (float) getProgress() / getMax() : 0);
        // The baseline sits one descent above the top padding, so the lowest part of the text ends
        // where the bar's area begins.
        canvas.drawText(text, x, getPaddingTop() - textPaint.getFontMetrics().descent, textPaint);
    }
}
