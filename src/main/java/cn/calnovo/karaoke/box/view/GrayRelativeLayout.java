package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Home root that can draw everything in it in black and white (the configured gray mode).
 */
public class GrayRelativeLayout extends RelativeLayout {
    public GrayRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour saturation: 0 draws the whole screen gray, 1 (or more) in full colour. */
    public void setBlackWhite(int saturation) {
        if (saturation >= 1) {
            setLayerType(LAYER_TYPE_NONE, null);
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        setLayerType(LAYER_TYPE_HARDWARE, paint);
    }
}
