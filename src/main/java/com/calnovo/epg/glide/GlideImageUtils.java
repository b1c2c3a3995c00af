package com.calnovo.epg.glide;

import android.content.Context;

import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Glide request options for EPG pictures.
 */
public class GlideImageUtils {

    /** Options that round the given corners of the picture by radius pixels. */
    public static RequestOptions withRoundedCorners(Context context, int radius, RoundedCornersTransformation.CornerType cornerType) {
        return RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, 0, cornerType));
    }
}
