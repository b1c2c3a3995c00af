/*
 * Turns text into a QR (or other ZXing format) Bitmap. Both encode methods fill in a character set
 * hint, encode to a BitMatrix with MultiFormatWriter and pass it to matrixToBitmap. That method
 * paints black and white pixels and trims most of the white border. The logo variant also shrinks
 * the logo to at most a quarter of the requested size, raises error correction to H, forces a
 * margin of 1 and draws the rounded logo in the centre. Failures are logged and give null.
 */
package cn.calnovo.karaoke.box.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import cn.calnovo.karaoke.box.app.App;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class QrCodeEncoder {

    private static volatile QrCodeEncoder instance;

    private static String TAG = "y";

    public static QrCodeEncoder getInstance() {
        if (instance == null) {
            synchronized (QrCodeEncoder.class) {
                if (instance == null) {
                    instance = new QrCodeEncoder();
                }
            }
        }
        return instance;
    }


    /**
     * 生成二维码Bitmap
     *
     * @param content                字符串内容
     * @param format                 编码类型
     * @param charset                字符集
     * @param desiredWidth           位图宽
     * @param desiredHeight          位图高
     * @param encodeHints            设置参数
     */
    public Bitmap encodeQrCode(String content, BarcodeFormat format, String charset, int desiredWidth, int desiredHeight, Map<EncodeHintType, Object> encodeHints) {
        Bitmap bmp = null;
        try {
            // A hints map passed in by the caller is modified in place when the character set is
            // added.
            if (encodeHints == null) {
                encodeHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            }
            // A CHARACTER_SET hint already in the map wins over the charset argument, and a null
            // or blank charset falls back to UTF-8.
            if (!encodeHints.containsKey(EncodeHintType.CHARACTER_SET)) {
                //设置字符集编码类型
                if (charset == null || "".equals(charset.trim())) charset = "UTF-8";
                encodeHints.put(EncodeHintType.CHARACTER_SET, charset);
            }

            MultiFormatWriter writer = new MultiFormatWriter();
            // Any exception thrown while encoding is caught below and makes the method return
            // null.
            BitMatrix result = writer.encode(content, format, desiredWidth, desiredHeight, encodeHints);
            /**
             * 图片裁剪,去掉白边
             */
            bmp = matrixToBitmap(result);

        } catch (Exception e) {
            Log.e(TAG, "encode() Exception e = " + e.toString());
        }
        return bmp;
    }

    private Bitmap matrixToBitmap(BitMatrix matrix) {
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] rawData = new int[w * h];
        // Records the first set module in row-major order. For an all-white matrix it stays at 0,
        // 0 and no cropping happens.
        boolean isFirstBlack = false;
        int firstBlackX = 0;
        int firstBlackY = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = Color.WHITE;
                if (matrix.get(x, y)) {
                    color = Color.BLACK;
                    if (!isFirstBlack) {
                        isFirstBlack = true;
                        firstBlackX = x;
                        firstBlackY = y;
                    }
                }
                // Pixels are stored row by row at index x + y * w, which matches the stride w
                // given to setPixels.
                rawData[x + (y * w)] = color;
            }
        }
        // createBitmap with a size and config returns a mutable bitmap, which the logo drawing
        // needs.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
        // Crops only when the first dark module is more than 10 px from the left, leaving a 10 px
        // white band. The crop is symmetric, so it assumes equal borders on opposite sides: w 300
        // and firstBlackX 30 give leftX 20 and newWidth 260.
        if (firstBlackX > 10) {
            int paddingPx = 10;
            int leftX = firstBlackX - paddingPx;
            int topY = firstBlackY - paddingPx;
            // The topY check skips cropping when the first dark module is less than 10 px from the
            // top.
            if (leftX >= 0 && topY >= 0) {
                int newWidth = w - leftX * 2;
                int newHeight = h - topY * 2;
                // leftX is at least 1 here, so the copy is smaller and the full bitmap can be
                // recycled. The copy is drawn into a new bitmap so it stays mutable for the logo.
                Bitmap preBmp = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
                new Canvas(preBmp).drawBitmap(bitmap, -leftX, -topY, null);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = preBmp;
            }
        }
        return bitmap;
    }

    /**
     * 生成二维码
     *
     * @param content                字符串内容
     * @param desiredWidth           位图宽
     * @param desiredHeight          位图高
     * @param logoBmp                二维码中心的Logo图标
     */
    public Bitmap encodeQrCodeWithLogo(String content, BarcodeFormat format, String charset, int desiredWidth, int desiredHeight, Map<EncodeHintType, Object> encodeHints, Bitmap logoBmp) {
        Bitmap bmp = null;
        try {
            if (encodeHints == null) encodeHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);

            /**------------------添加logo图标---------------------*/
            if (logoBmp != null) {
                int srcLogoWidth = logoBmp.getWidth();
                int srcLogoHeight = logoBmp.getHeight();
                // The logo limits are a quarter of the requested size, not of the cropped bitmap.
                float fixedLogoWidth = desiredWidth / 4.0f;
                float fixedLogoHeight = desiredHeight / 4.0f;
                float logoScaleRateForWidth = 1.0f;
                float logoScaleRateForHeight = 1.0f;

                // Each axis is scaled on its own, so the aspect ratio can change. For 400 x 400
                // and a 200 x 150 logo the rates are 0.5 and about 0.67, giving 100 x 100. A logo
                // already within the limits keeps rate 1.
                if (srcLogoWidth > fixedLogoWidth) {
                    logoScaleRateForWidth = fixedLogoWidth / srcLogoWidth;
                }
                if (srcLogoHeight > fixedLogoHeight) {
                    logoScaleRateForHeight = fixedLogoHeight / srcLogoHeight;
                }
                //缩放logo图标到合适的尺寸
                logoBmp = BitmapUtils.scaleBitmapXY(logoBmp, logoScaleRateForWidth, logoScaleRateForHeight);
                //二维码有纠错功能，即使损坏一部分也可以被正确识别出来，这里的设置就是将二维码的纠错级别设置为H
                //所以中间的logo不会影响二维码的识别（在二维码允许的纠错范围内即可）
                encodeHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            }
            /**------------------------------------------------*/

            if (!encodeHints.containsKey(EncodeHintType.CHARACTER_SET)) {
                //设置字符集编码类型
                if (charset == null || "".equals(charset.trim())) charset = "UTF-8";
                encodeHints.put(EncodeHintType.CHARACTER_SET, charset);
            }
            // Set on every call, overriding any MARGIN hint the caller passed.
            encodeHints.put(EncodeHintType.MARGIN, "1");// MARGIN 二维码边框大小，这里设为1

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result = writer.encode(content, format, desiredWidth, desiredHeight, encodeHints);
            /**
             * 图片裁剪,去掉白边
             */
            bmp = matrixToBitmap(result);

            if (logoBmp != null) {
                //添加圆角
                logoBmp = BitmapUtils.roundCorners(logoBmp, AutoSizeUtils.mm2px(App.getAppContext(), 12), AutoSizeUtils.mm2px(App.getAppContext(), 4), Color.WHITE);
                Paint paint = new Paint();
                Canvas canvas = new Canvas(bmp);
                //设置logo图标放置位置
                int left = (bmp.getWidth() - logoBmp.getWidth()) / 2;
                int top = (bmp.getHeight() - logoBmp.getHeight()) / 2;
                canvas.drawBitmap(logoBmp, left, top, paint);
                // Recycles the bitmap returned by roundCorners once it has been drawn.
                logoBmp.recycle();
            }

        } catch (Exception e) {
            Log.e(TAG, "encode() Exception e = " + e.toString());
            // On failure a partly built bitmap is recycled and null is returned.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                bmp = null;
            }
        } finally {
            // Recycles whatever logoBmp refers to at this point. If an exception came before
            // scaling, that is the caller's own bitmap.
            if (logoBmp != null && !logoBmp.isRecycled()) {
                logoBmp.recycle();
            }
        }
        return bmp;
    }
}
