/*
 * Builds one picture from three images laid out as a stack: the first at full size on the left,
 * and the second and third each shrunk by scaleRatio, shifted right and drawn fainter, all with
 * rounded corners. composeImagesAsync loads the URLs one after another through Glide on an IO
 * thread and uses a drawable resource in place of any load that fails. It gathers the images into
 * a list for composeStack and delivers the result on the Android main thread. Intermediate bitmaps
 * are recycled on the way out; the input bitmaps are not.
 */
package com.calnovo.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * With the defaults 0.8, 0.2 and 0.2, the layers are 100%, 80% and 64% of the first image's size,
 * the canvas is 20% wider than the first image, and the back layers are drawn at alpha 204 and
 * 153.
 */
public class StackedBitmapComposer {
    //后一张图像相对前一张图像的大小比例
    private float scaleRatio = 0.8f;
    //左边图像的遮盖比例
    private float overlapRatio = 0.2f;
    //中间和右侧图像的淡出比例
    private float fadeRatio = 0.2f;
    //是否转换为正方形
    boolean cropToSquare = false;

    private Context context;

    public StackedBitmapComposer(Context context) {
        this.context = context;
    }

    /**
     * Needs at least three bitmaps and uses only the first three. Example with 300x200 and
     * cropToSquare false: left 300x200, center 240x160, right 192x128, overlap 60, canvas 360x200;
     * the right layer lands at (168, 36), the center at (90, 20) and the left at (0, 0).
     */
    private Bitmap composeStack(List<Bitmap> inputBitmaps, float roundSize,int reqWidth, int reqHeight) throws Exception {
        if(inputBitmaps == null || inputBitmaps.size() < 3) {
            throw new IllegalArgumentException("至少需要3张图片");
        }

        //取出三张图片
        Bitmap firstBitmap = inputBitmaps.get(0);
        Bitmap secondBitmap = inputBitmaps.get(1);
        Bitmap thirdBitmap = inputBitmaps.get(2);
        Bitmap leftScaledBitmap = null;
        Bitmap centerScaledBitmap = null;
        Bitmap rightScaledBitmap = null;

        Bitmap roundedLeft = null, roundedCenter = null, roundedRight = null;
        Bitmap result = null;
        int overlap;
        try{
            // 缩放第一张图片（最大的图片）
            leftScaledBitmap = Bitmap.createScaledBitmap(firstBitmap, reqWidth, reqHeight, true);
            int leftWidth = leftScaledBitmap.getWidth();
            int leftHeight = leftScaledBitmap.getHeight();
            //调整图片的大小
            // 调整left尺寸 → 裁剪中心区域
            Bitmap adjustedLeft = leftScaledBitmap;
            // 取较小的维度作为裁剪尺寸
            int cropSizeLeft = Math.min(leftWidth, leftHeight);
            // 计算裁剪位置（居中）
            if (leftWidth  != leftHeight && cropToSquare) {
                // Cropping happens only when cropToSquare is set and the scaled image is not
                // already square, e.g. 300x200 gives a 200x200 square starting at x 50, y 0.
                adjustedLeft = cropCenterSquare(
                        adjustedLeft,
                        cropSizeLeft,
                        (leftWidth - cropSizeLeft) / 2, // x起点
                        (leftHeight - cropSizeLeft) / 2  // y起点
                );
                // The uncropped scale is recycled at once and leftScaledBitmap is pointed at the
                // crop, so the finally block recycles the crop rather than the bitmap already
                // freed.
                recycleIfUnused(inputBitmaps, leftScaledBitmap);
                // From here on, adjustedLeft rather than the original scale sets the size of the
                // center and right layers and of the canvas.
                leftScaledBitmap = adjustedLeft;
            }

            // 处理中间图片(第二张)
            centerScaledBitmap = Bitmap.createScaledBitmap(
                    secondBitmap,
                    (int)(adjustedLeft.getWidth()* scaleRatio),
                    (int)(adjustedLeft.getHeight()* scaleRatio),
                    true);
            // 处理右侧图片(第三张)
            rightScaledBitmap = Bitmap.createScaledBitmap(
                    thirdBitmap,
                    (int)(centerScaledBitmap.getWidth()* scaleRatio),
                    (int)(centerScaledBitmap.getHeight()* scaleRatio),
                    true);
            //计算重叠区域的宽度
            overlap = (int)(adjustedLeft.getWidth()* overlapRatio);
            //总宽度为左侧图片宽度加上重叠区域的宽度
            int totalWidth = adjustedLeft.getWidth() + overlap;
            // The canvas is as tall as the left image, so the left is drawn at y 0 and the smaller
            // layers are centred vertically.
            int totalHeight = adjustedLeft.getHeight();
            //创建一个新的位图用于绘制合并后的图片
            result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            //创建一个画布在新的位图上绘制
            Canvas canvas = new Canvas(result);
            // Full-opacity paint, used only for the front (left) image.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // 在绘制位图之前，先进行圆角处理
            roundedLeft  = roundCorners(adjustedLeft, roundSize);
            // Rounding works on new copies, which the finally block recycles once they have been
            // drawn.
            roundedCenter = roundCorners(centerScaledBitmap, roundSize);
            roundedRight = roundCorners(rightScaledBitmap, roundSize);
            //绘制最小的图（右侧）
            // 创建一个透明度更低的画笔
            Paint rightPaint = new Paint();
            // The right layer uses twice the fade, e.g. (1 - 0.4) * 255 = 153; alpha stays within
            // 0 to 255 only while fadeRatio is between 0 and 0.5.
            rightPaint.setAlpha((int)(( (1.0f - fadeRatio * 2) * 255)));
            // 右边缘与合并图右边缘对齐
            canvas.drawBitmap(roundedRight, (adjustedLeft.getWidth() + overlap - rightScaledBitmap.getWidth()), (totalHeight - rightScaledBitmap.getHeight()) / 2f, rightPaint);
            //绘制中图（中间）
            // 创建一个透明度更低的画笔
            Paint centerPaint = new Paint();
            // Layers are drawn back to front (right, then center, then left), so each larger layer
            // covers part of the smaller one behind it.
            centerPaint.setAlpha((int)(( (1.0f - fadeRatio) * 255)));
            // 右边缘位于左图右边缘外一半重叠宽度处
            canvas.drawBitmap(roundedCenter, (adjustedLeft.getWidth() + overlap/2 - centerScaledBitmap.getWidth()), (totalHeight - centerScaledBitmap.getHeight()) / 2f, centerPaint);
            //绘制大图.在左侧绘制第一张图片（最大的图片）
            canvas.drawBitmap(roundedLeft, 0, (totalHeight - adjustedLeft.getHeight()) / 2f, paint);
            // result goes back to the caller and is never passed to recycleIfUnused.
            return result;
        } finally {
            // 在整个方法的最外层进行最终清理
            recycleIfUnused(inputBitmaps, leftScaledBitmap);
            // Runs on success and on failure; a reference still null because an earlier step threw
            // is skipped by the null check in recycleIfUnused.
            recycleIfUnused(inputBitmaps, centerScaledBitmap);
            recycleIfUnused(inputBitmaps, rightScaledBitmap);
            recycleIfUnused(inputBitmaps, roundedLeft);
            recycleIfUnused(inputBitmaps, roundedCenter);
            recycleIfUnused(inputBitmaps, roundedRight);
        }
    }
    //圆角处理
    private Bitmap roundCorners(Bitmap bitmap, float roundSize) {
        // The rounded-rectangle mask is drawn first and the source second with SRC_IN, so the
        // source keeps its pixels only inside the mask and the corners stay transparent. roundSize
        // is the corner radius in pixels on both axes; 0 gives a plain copy.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        //创建画布
        Canvas canvas = new Canvas(output);
        //创建画笔
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //创建圆角矩形区域
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //创建路径
        Path path = new Path();
        //添加圆角矩形到路径
        path.addRoundRect(rectF, roundSize, roundSize, Path.Direction.CW);

        //绘制圆角矩形
        canvas.drawPath(path, paint);

        //设置画笔模式为重叠模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //绘制位图
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    /**
     * Returns null for a null or recycled source, and throws when the square would leave the
     * source bounds, e.g. size 200 at x 150 on a 300-wide source.
     */
    public Bitmap cropCenterSquare(Bitmap source, int size, int startX, int startY) {
        // 参数校验
        if (source == null || source.isRecycled()) return null;
        if (startX < 0 || startY < 0 || size <= 0
                || startX + size > source.getWidth()
                || startY + size > source.getHeight()) {
            throw new IllegalArgumentException("Invalid crop parameters");
        }

        return Bitmap.createBitmap(source, startX, startY, size, size);
    }

    public float getOverlapRatio() {
        return overlapRatio;
    }
    /**
     * 异步加载并合并三张图片
     */
    public Observable<Bitmap> composeImagesAsync(List<String> urlList,float roundSize, int reqWidth, int reqHeight) {
        // flatMap with maxConcurrency 1 subscribes to one load at a time, so the list keeps the
        // URL order; fewer than three URLs still reach composeStack and end in onError.
        return Observable.fromIterable(urlList)  // 发射URL列表
                .flatMap(url -> loadWithFallback(url), false, 1)  // 逐个异步加载每个URL
                .toList()  // 合并结果为List<Bitmap>
                .toObservable()
                .flatMap(bitmaps -> composeAsync(roundSize,reqWidth,reqHeight,bitmaps))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());  // 主线程返回
    }

    /**
     * 异步合并三张图片
     * @param bitmaps 图片list
     * @param reqWidth  合并的目标宽度
     * @param reqHeight 合并的目标高度
     */
    private ObservableSource<Bitmap> composeAsync(float roundSize,int reqWidth, int reqHeight,List<Bitmap> bitmaps) throws Exception {
        // fromCallable defers the composition until subscription, so it runs on the IO scheduler
        // set in composeImagesAsync.
        return Observable.fromCallable(() ->
                composeFromList(bitmaps,roundSize,reqWidth,reqHeight)
        );
    }
    private ObservableSource<Bitmap> loadWithFallback(String url) throws Exception {
        // Any exception from loadBitmap is replaced by the fallback image, so one bad URL does not
        // fail the whole stack.
        return Observable.fromCallable(() -> loadBitmap(url))  // 执行加载
                .onErrorResumeNext((io.reactivex.functions.Function<Throwable, ObservableSource<Bitmap>>) throwable ->
                    fallbackBitmap(throwable)
                );
    }
    private Bitmap loadBitmap(String url) throws Exception {
        // get() blocks until Glide finishes, so this must run off the main thread, as it does on
        // the IO scheduler here; memory and disk caching are both off, so every call loads and
        // decodes again.
        return Glide.with(context)
                .asBitmap()
                .load(url)  // 实际耗时操作
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                )
                .error(R.drawable.stack_)  // 设置错误占位
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .submit()
                .get();  // 阻塞获取结果
    }
    /**
     * The throwable is not used; the resource is decoded again on every failure.
     */
    private ObservableSource<Bitmap> fallbackBitmap(Throwable throwable) throws Exception {
        // 加载失败时使用默认图片
        return Observable.just(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.stack_)
        );
    }
    private Bitmap composeFromList(List<Bitmap> bitmaps,float roundSize,int reqWidth, int reqHeight) throws Exception {
        return composeStack(bitmaps, roundSize,reqWidth, reqHeight);
    }
    // 安全回收方法（过滤原始图片）
    private void recycleIfUnused(List<Bitmap> inputBitmaps, Bitmap target) {
        // Skips null bitmaps, recycled ones and any bitmap still in the input list.
        // createScaledBitmap returns its source when the size already matches, so this check keeps
        // an input from being recycled.
        if (target != null && !inputBitmaps.contains(target) && !target.isRecycled()) {
            target.recycle();
        }
    }

}
