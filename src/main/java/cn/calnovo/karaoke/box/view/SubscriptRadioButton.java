/*
 * A radio button that, while checked, draws a check icon in its top-right corner over the normal
 * button. The bitmap is decoded and sized lazily on the first checked draw, using the measured
 * size. It is recycled and nulled when the view leaves the window, so it is rebuilt on the next
 * checked draw.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.BitmapUtils;

public class SubscriptRadioButton extends AppCompatRadioButton {
    private Paint  paint;//画笔
    private Bitmap icon;
    private float  iconX, iconY;

    public SubscriptRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void prepareIcon() {
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.set_music_choose);
            // If icon width over view height falls outside 0.45–0.55, the icon is scaled to half
            // the view height. Example: a 60-px-tall view and a 40×40 icon give 0.67 and a scale
            // of 60 / 2 / 40 = 0.75, so a 30×30 icon is drawn at x = width − 30, y = 0.
            float ratio = icon.getWidth() / (float) getMeasuredHeight();
            if (ratio < 0.45f || ratio > 0.55f) {
                icon = BitmapUtils.scaleBitmapUniform(icon, (getMeasuredHeight() / 2.0f / icon.getHeight()));
            }
            iconX = (getMeasuredWidth() - icon.getWidth());
            iconY = 0;
        }
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
            icon = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            prepareIcon();
            if (icon != null && !icon.isRecycled()) {
                canvas.drawBitmap(icon, iconX, iconY, paint);
            }
        }
    }
}
