/*
 * A progress bar that draws its own track: a rounded filled bar for the current fraction, the
 * percentage as centred text, and a one-pixel white rounded border. Colours, stroke width, minimum
 * height, text size and text offset come from the SongDownloadProgresBar styleable, read by index
 * in readAttributes. Measuring gives a 200-pixel default width for wrap_content, and a height that
 * fits the text, stroke and minimum height plus padding. onDraw calls super first, so anything
 * ProgressBar itself draws sits beneath these shapes.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.calnovo.karaoke.box.R;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * 歌曲下载进度条，以百分比显示进度
 */

public class SongDownloadProgresBar extends ProgressBar {

    private int     strokeWidth;//进度条宽度
    private int     minHeight;//最小高度
    protected int   backgroundColor;
    protected int   progressColor;
    protected int   textColor;
    protected int   textSize;
    protected int   textOffsetX;//text偏移量
    protected Paint paint = new Paint();
    protected int   cornerRadius;


    public SongDownloadProgresBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SongDownloadProgresBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //read styles
        readAttributes(attrs);
        // Text size is set here, before any measure pass, because measureHeight uses the paint's
        // font metrics.
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        // 10 mm converted to pixels through AutoSizeUtils, used for the corners of both the filled
        // bar and the border.
        cornerRadius = (int) AutoSizeUtils.mm2px(context, 10);
    }

    protected void readAttributes(AttributeSet attrs) {
        // Attributes are read by index. The fallbacks apply when the XML leaves an attribute
        // unset.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SongDownloadProgresBar);
        backgroundColor = attributes.getColor(5, 0xffd3d6da);
        progressColor = attributes.getColor(0, 0xfffc00d1);
        // Dimension fallbacks such as 18 and 10 are raw pixels, not scaled values.
        strokeWidth = (int) attributes.getDimension(1, 18);
        minHeight = (int) attributes.getDimension(6, 10);
        textColor = attributes.getColor(2, 0xffd3d6da);
        textSize = (int) attributes.getDimension(4, 10);
        textOffsetX = (int) attributes.getDimension(3, 0);
        attributes.recycle();
    }

    protected int measureHeight(int measureSpecHeight) {
        int mode = MeasureSpec.getMode(measureSpecHeight);
        int size = MeasureSpec.getSize(measureSpecHeight);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        } else {
            // Example: a text height of 12, strokeWidth 18 and minHeight 10 give 18. Adding 4 top
            // and 4 bottom padding gives 26, and under AT_MOST 20 the result is clamped to 20.
            int result = (int) (paint.descent() - paint.ascent());
            result = Math.max(result, Math.max(strokeWidth, minHeight));
            result = result + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
            return result;
        }
    }

    protected int measureWidth(int measureSpecWidth) {
        int mode = MeasureSpec.getMode(measureSpecWidth);
        int size = MeasureSpec.getSize(measureSpecWidth);
        // EXACTLY keeps the given size. AT_MOST 150 gives 150, AT_MOST 300 gives 200, and
        // UNSPECIFIED gives 200.
        if (mode == MeasureSpec.EXACTLY) {
            //match_parent
        } else {
            //wrap_content
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(200, size);
            } else {
                size = 200;
            }
        }
        return size;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Example: progress 30 of max 100 on a 220-wide view with 10 padding on each side fills
        // 0.3 × 200 = 60 px from the left padding.
        float progress = (getProgress() * 1f / getMax());
        float maxX = progress * (getWidth() - getPaddingLeft() - getPaddingRight());

        //画进度
        paint.setColor(progressColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        RectF bgRect = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + (int) maxX, getHeight() -
                getPaddingBottom());
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint);
        //画文字
        paint.setColor(textColor);
        int textW = (int) paint.measureText(getProgress() + "%");   //text width
        // ascent is negative, so this is half the glyph height above the baseline. Adding it to
        // the vertical centre centres the text.
        int textH = (int) -((paint.descent() + paint.ascent()) / 2);//text height
        canvas.drawText(getProgress() + "%", (getWidth() - textW - getPaddingLeft() -
                getPaddingRight()) / 2 + textOffsetX, (getHeight() / 2) + getPaddingTop() + (textH) + 1,
                paint);
        //画边框
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        // Insetting by half a pixel keeps the 1-pixel stroke inside the padded area instead of
        // clipping it at the edges.
        RectF holeRect = new RectF(getPaddingLeft() + 0.5f, getPaddingTop() + 0.5f, getWidth() -
                getPaddingRight() - 0.5f, getHeight() - getPaddingBottom() - 0.5f);
        canvas.drawRoundRect(holeRect, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }


    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The custom sizes replace what ProgressBar measured in super.onMeasure.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
