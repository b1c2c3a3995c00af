/*
 * extractColor has Glide decode the image into a 48×48 bitmap and passes it to dominantColor when
 * it is ready. The listener gets nothing when the url is empty, the listener is null, the load
 * never delivers, or every pixel is mostly transparent.
 */
package com.calnovo.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the dominant colour of an image: the image is loaded small and its pixels are counted in
 * coarse colour buckets; the fullest bucket's average colour is handed back.
 */
public final class PaletteUtil {
    private static final int SAMPLE_SIZE = 48;

    /** color: the dominant colour; population: its pixel count; total: pixels counted. */
    public interface ColorListener {
        void onColor(int color, int population, int total);
    }

    private PaletteUtil() {
    }

    public static void extractColor(Context context, String url, ColorListener listener) {
        if (StringUtils.isEmpty(url) || listener == null) {
            return;
        }
        // The target size makes Glide hand back a small bitmap of up to 48×48 pixels, keeping the
        // pixel loop short.
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>(SAMPLE_SIZE, SAMPLE_SIZE) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                dominantColor(resource, listener);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    static void dominantColor(Bitmap bitmap, ColorListener listener) {
        Map<Integer, long[]> buckets = new HashMap<>();
        int total = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Pixels under half opacity are left out of both the buckets and the total.
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                // Each bucket key takes the top 4 bits of each channel: r=200, g=100, b=30 gives
                // 0xC61, out of 4096 buckets. Each bucket holds sums of r, g and b plus a pixel
                // count.
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // 4 bits per channel: colours that look alike share a bucket.
                int key = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                long[] sum = buckets.get(key);
                if (sum == null) {
                    buckets.put(key, sum = new long[4]);
                }
                sum[0] += r;
                sum[1] += g;
                sum[2] += b;
                sum[3]++;
                total++;
            }
        }
        long[] best = null;
        for (long[] sum : buckets.values()) {
            // Strictly greater, so among equally full buckets the one HashMap yields first wins.
            if (best == null || sum[3] > best[3]) {
                best = sum;
            }
        }
        if (best != null) {
            // The averages use integer division of each channel sum by the bucket count.
            listener.onColor(Color.rgb((int) (best[0] / best[3]), (int) (best[1] / best[3]), (int) (best[2] / best[3])), (int) best[3], total);
        }
    }
}
