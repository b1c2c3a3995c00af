/*
 * Converts, resizes and rounds bitmaps and drawables, each time drawing into a new Bitmap through
 * a Matrix or Canvas. The methods that take a Bitmap recycle the input when they return a new one,
 * so callers must use only the returned object afterwards. scaleDrawable recycles only the
 * intermediate bitmap it creates itself.
 */
package cn.calnovo.karaoke.box.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Renders the drawable at its intrinsic size into a fresh bitmap. Opaque drawables use
     * RGB_565, which has no alpha and takes two bytes per pixel instead of four.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawable 不是不透明时使用ARGB_8888，否则使用RGB_565
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 圆角矩形
     *
     * @param bitmap      待处理的图片
     * @param roundPx     圆角半径
     * @param strokeWidth 描边粗细
     * @param strokeColor 描边颜色
     */
    public static Bitmap roundCorners(Bitmap bitmap, int roundPx, int strokeWidth, int strokeColor) {
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The output grows by strokeWidth in each dimension and the matrix stretches the source to
        // that size. For example, 100x50 with stroke 4 gives 104x54 and scales by 1.04 and 1.08.
        int outWidth = width + strokeWidth;
        int outHeight = height + strokeWidth;

        //bitmap矩阵，用来放大原图
        Matrix matrix = new Matrix();
        float scaleWidth = 1.0f * outWidth / width;
        float scaleHeight = 1.0f * outHeight / height;
        matrix.setScale(scaleWidth, scaleHeight);

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // CLAMP repeats the edge pixels beyond the shader bounds instead of tiling the image.
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The fill rectangle is inset by strokeWidth on every side; with 104x54 and stroke 4 it
        // spans 4,4 to 100,50.
        RectF rect = new RectF(strokeWidth, strokeWidth, outWidth - strokeWidth, outHeight - strokeWidth);
        canvas.drawRoundRect(rect, roundPx, roundPx, paint);

        if (strokeWidth > 0) {
            //描边处理
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setColor(strokeColor);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeWidth(strokeWidth);
            // The stroke is centred on the same rectangle edge, so half its width overlaps the
            // filled area.
            canvas.drawRoundRect(rect, roundPx, roundPx, drawPaint);
        }
        // The input is recycled even if the caller still holds it; only the returned output stays
        // usable.
        bitmap.recycle();
        return output;
    }


    /**
     * 放大缩小图片,大小变为原来的几倍，等比例
     *
     * @param origin 传入的图片
     * @param ratio  缩放的比例
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmapUniform(Bitmap origin, float ratio) {
        return scaleBitmapXY(origin, ratio, ratio);
    }

    /**
     * 改变XY方向上的图片大小，非等比例
     *
     * @param origin 传入的图片
     * @param xRatio x轴缩放的比例
     * @param yRatio y轴缩放的比例
     * @return 新的bitmap
     */
    public static Bitmap scaleBitmapXY(Bitmap origin, float xRatio, float yRatio) {
        // Null input, or a ratio of 1.0 by 1.0, returns the original object untouched, and nothing
        // is recycled.
        if (origin != null && !(xRatio == 1.0f && yRatio == 1.0f)) {

            int h = origin.getHeight();
            int w = origin.getWidth();

            Matrix matrix = new Matrix();

            matrix.postScale(xRatio, yRatio);

            // The last argument turns on filtering while scaling; ratios of 0.5 and 2 turn a
            // 200x100 bitmap into 100x200.
            Bitmap year = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);

            if (!origin.isRecycled()) {
                origin.recycle();
            }
            return year;
        }
        return origin;
    }

    /**
     * 放大缩小图片,等比例，和本机的屏幕分辨率和本身图片的分辨率有关
     *
     * @param drawable 传入的图片
     * @param res      res
     * @param size     缩放到size
     * @return 新的Drawable
     */
    public static Drawable scaleDrawableUniform(Drawable drawable, Resources res, float size) {
        return scaleDrawable(drawable, res, size, size);
    }

    /**
     * 非等比例缩放
     *
     * @param drawable 传入的图片
     * @param res      res
     * @param xSize    X轴缩放到size大小
     * @param ySize    Y轴缩放到size大小
     * @return 新的Drawable
     */
    public static Drawable scaleDrawable(Drawable drawable, Resources res, float xSize, float ySize) {
        // The intrinsic size is read before conversion and used as the crop bounds below, matching
        // the intermediate bitmap drawn at that size.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap orginBitmap = drawableToBitmap(drawable);

        // getScaledHeight converts the height from the bitmap's density to the display density, so
        // scaleHeight is the density ratio. Dividing the requested factors by that ratio means,
        // for example, that a ratio of 2 with xSize 1.5 gives a matrix scale of 0.75.
        int screenHeight = orginBitmap.getScaledHeight(res.getDisplayMetrics().densityDpi);
        float scaleHeight = (float) screenHeight / height;
        Matrix matrix = new Matrix();

        matrix.postScale(xSize / scaleHeight, ySize / scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(orginBitmap, 0, 0, width, height, matrix, true);

        if (!orginBitmap.isRecycled()) {
            orginBitmap.recycle();
        }
        // The bitmap is wrapped with res so that the drawable takes its display metrics from those
        // resources.
        return new BitmapDrawable(res, bitmap);
    }
}
