/*
 * Holds one scrolling comment: its text, a scale factor and an avatar bitmap that Glide fills in
 * asynchronously. DanmuLanes sets x and lane, then calls drawAndMove once per frame, and each call
 * draws at the current x before shifting it left. All sizes follow the scale; at scale 1 a row is
 * 60 pixels tall, the text is 40 pixels and the step is 4 pixels per frame.
 */
package com.calnovo.sdk.view.danmu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * One scrolling text comment: the sender's round avatar then the text, moving right to left.
 */
public class DanmuItemText {
    private static final int BASE_TEXT_SIZE = 40;
    private static final int BASE_SPEED = 4;

    private final String content;
    private final float scale;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap avatar;
    /**
     * NaN and -1 mean not placed yet; DanmuLanes writes both when it moves the item into a lane.
     */
    float x = Float.NaN;
    int lane = -1;

    public DanmuItemText(Context context, String avatarUrl, String content, float scale) {
        this.content = content == null ? "" : content;
        // A zero or negative scale falls back to 1, so sizes never collapse to nothing.
        this.scale = scale <= 0 ? 1f : scale;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(BASE_TEXT_SIZE * this.scale);
        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        circlePaint.setColor(Color.GRAY);
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The avatar is requested at the row height so it fills the square before the text;
            // until it arrives, or after Glide clears it, a grey circle is drawn there.
            int size = getHeight();
            Glide.with(context.getApplicationContext()).asBitmap().load(avatarUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .into(new CustomTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            avatar = resource;
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            avatar = null;
                        }
                    });
        }
    }

    int getHeight() {
        return (int) (BASE_TEXT_SIZE * scale * 1.5f);
    }

    int getWidth() {
        // Avatar square plus text width plus a gap of 10 times the scale; at scale 1 with text 200
        // pixels wide this gives 60 + 200 + 10 = 270.
        return getHeight() + (int) textPaint.measureText(content) + (int) (10 * scale);
    }

    /** Draws at (x, top) and moves left; false once it has left the screen. */
    boolean drawAndMove(Canvas canvas, int top) {
        int h = getHeight();
        if (avatar != null) {
            canvas.drawBitmap(avatar, x, top, null);
        } else {
            canvas.drawCircle(x + h / 2f, top + h / 2f, h / 2f, circlePaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // fm.top is negative and fm.bottom positive, so this baseline puts the middle of the glyph
        // box at the middle of the row.
        float baseline = top + (h - fm.bottom - fm.top) / 2f;
        canvas.drawText(content, x + h + 10 * scale, baseline, textPaint);
        x -= BASE_SPEED * scale;
        // The item stays while its right edge is right of 0; a 270-pixel item is dropped once x
        // falls to -270 or below.
        return x + getWidth() > 0;
    }
}
