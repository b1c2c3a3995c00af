/*
 * Builds a non-interactive horizontal heart-rate badge entirely in code: a fixed-size frame holds
 * the heart icon, and a weighted column beside it holds a value line and a status line.
 * setSnapshot is the single update path. It maps the snapshot's UiState to an icon and a
 * background drawable, rewrites both text lines, and starts or stops an endlessly repeating scale
 * pulse on the icon. The view reads the facade's current snapshot once at the end of construction,
 * so it shows live state before any caller pushes an update.
 */
package cn.calnovo.karaoke.box.singdancerap.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calnovo.karaoke.box.open.R;

public class HeartRateOverlayView extends LinearLayout {

    private TextView valueText;
    private TextView statusText;
    private ImageView heartIcon;
    /**
     * Holds the running pulse set, or null whenever no pulse is running, so stopPulse can cancel
     * it.
     */
    private AnimatorSet pulseAnimator;
    /**
     * Guards startPulse so that repeated active snapshots don't stack extra animators on the same
     * icon.
     */
    private boolean pulsing;

    public HeartRateOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * All three child views must exist before the final setSnapshot call, because that call
     * dereferences heartIcon, valueText and statusText.
     */
    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        // Clipping is off here and on the icon container so the icon, scaled up to 1.16 by the
        // pulse, can draw past its bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setVisibility(VISIBLE);
        setPadding(getResources().getDimensionPixelSize(R.dimen.sport_heart_overlay_content_margin_left),
                0, 0, 0);
        // UNCONNECTED falls through to the default case, so the badge starts on the normal
        // background.
        setBackgroundResource(backgroundFor(SportPlayerSessionFacade.HeartRateSnapshot.UiState.UNCONNECTED));

        FrameLayout iconContainer = new FrameLayout(context);
        iconContainer.setClipChildren(false);
        iconContainer.setClipToPadding(false);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.sport_heart_overlay_icon_size);
        int containerSize = getResources().getDimensionPixelSize(R.dimen.sport_heart_overlay_icon_container_size);
        // The container is larger than the icon, which leaves visual room around the icon for the
        // pulse.
        addView(iconContainer, new LayoutParams(containerSize, containerSize));

        heartIcon = new ImageView(context);
        heartIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, android.view.Gravity.CENTER);
        iconContainer.addView(heartIcon, iconParams);

        LinearLayout textWrapper = new LinearLayout(context);
        textWrapper.setOrientation(VERTICAL);
        textWrapper.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the text column all the remaining width, so long text
        // ellipsizes instead of widening the badge.
        LayoutParams wrapperParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // The icon container already adds space around the icon, so subtract it from the gap
        int visibleGap = getResources().getDimensionPixelSize(R.dimen.sport_heart_overlay_gap);
        int extraOffset = visibleGap - (containerSize - iconSize);
        // For example, a gap of 12 px with a 40 px container and a 32 px icon gives 12 - 8 = 4. A
        // negative result is clamped to 0 rather than pulling the text over the icon.
        wrapperParams.leftMargin = Math.max(0, extraOffset);
        addView(textWrapper, wrapperParams);

        valueText = new TextView(context);
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sport_heart_overlay_value_text_size));
        valueText.setGravity(android.view.Gravity.LEFT);
        valueText.setIncludeFontPadding(false);
        valueText.setSingleLine(true);
        valueText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textWrapper.addView(valueText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(context);
        statusText.setTextColor(Color.parseColor("#ccffffff"));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sport_heart_overlay_status_text_size));
        statusText.setGravity(android.view.Gravity.LEFT);
        statusText.setIncludeFontPadding(false);
        statusText.setSingleLine(true);
        statusText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = getResources().getDimensionPixelSize(R.dimen.sport_heart_overlay_text_vertical_gap);
        textWrapper.addView(statusText, statusParams);

        setSnapshot(SportPlayerSessionFacade.getInstance().getSnapshot());
    }

    /**
     * MEDIUM maps to the active background and HIGH to the high background. UNCONNECTED, or any
     * other state, gets the normal one.
     */
    private int backgroundFor(SportPlayerSessionFacade.HeartRateSnapshot.UiState state) {
        if (state == SportPlayerSessionFacade.HeartRateSnapshot.UiState.MEDIUM) {
            return R.drawable.heart_rate_overlay_bg_active;
        }
        if (state == SportPlayerSessionFacade.HeartRateSnapshot.UiState.HIGH) {
            return R.drawable.heart_rate_overlay_bg_high;
        }
        return R.drawable.heart_rate_overlay_bg_normal;
    }

    /**
     * Same mapping as backgroundFor, except that the fallback is the unconnected icon.
     */
    private int iconFor(SportPlayerSessionFacade.HeartRateSnapshot.UiState state) {
        if (state == SportPlayerSessionFacade.HeartRateSnapshot.UiState.MEDIUM) {
            return R.drawable.heart_rate_overlay_medium;
        }
        if (state == SportPlayerSessionFacade.HeartRateSnapshot.UiState.HIGH) {
            return R.drawable.heart_rate_overlay_high;
        }
        return R.drawable.heart_rate_overlay_unconnected;
    }

    /**
     * A valid reading shows the number plus the status label. Otherwise only a dimmer value line
     * remains, which may be "-- bpm" or an out-of-range number. The status line becomes GONE so
     * the column collapses to one vertically centered line.
     */
    private void applyText(SportPlayerSessionFacade.HeartRateSnapshot snapshot) {
        if (snapshot.isValid()) {
            valueText.setVisibility(VISIBLE);
            valueText.setText(snapshot.getBpmText());
            valueText.setTextColor(Color.parseColor("#e6ffffff"));
            statusText.setVisibility(VISIBLE);
            statusText.setText(getResources().getString(snapshot.getTextRes()));
            statusText.setTextColor(Color.parseColor("#b3ffffff"));
            return;
        }
        valueText.setVisibility(VISIBLE);
        valueText.setText(snapshot.getBpmText());
        valueText.setTextColor(Color.parseColor("#ccffffff"));
        statusText.setVisibility(GONE);
    }

    private void startPulse() {
        if (pulsing) {
            return;
        }
        pulsing = true;
        // Each 520 ms cycle scales from 1 to 1.16 and back to 1, and it repeats until cancelled.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(heartIcon, View.SCALE_X, 1f, 1.16f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(heartIcon, View.SCALE_Y, 1f, 1.16f, 1f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setDuration(520);
        scaleY.setDuration(520);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        scaleX.setInterpolator(interpolator);
        scaleY.setInterpolator(interpolator);
        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(scaleX, scaleY);
        pulseAnimator.start();
    }

    /**
     * The scale is reset after cancelling because cancel can leave the icon frozen at an
     * intermediate size. This is safe to call when no pulse is running.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulsing = false;
        heartIcon.setScaleX(1f);
        heartIcon.setScaleY(1f);
    }

    /**
     * A null snapshot is shown as unconnected. The non-interactive flags are reapplied on every
     * update.
     */
    public void setSnapshot(SportPlayerSessionFacade.HeartRateSnapshot snapshot) {
        SportPlayerSessionFacade.HeartRateSnapshot safeSnapshot = snapshot == null
                ? SportPlayerSessionFacade.HeartRateSnapshot.unconnected()
                : snapshot;
        heartIcon.setImageResource(iconFor(safeSnapshot.getState()));
        setBackgroundResource(backgroundFor(safeSnapshot.getState()));
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        applyText(safeSnapshot);

        // Pulsing follows isActive, which depends only on state, so an active snapshot whose bpm
        // fails isValid still pulses.
        if (safeSnapshot.isActive()) {
            startPulse();
        } else {
            stopPulse();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinitely repeating animator so it doesn't keep running after the view leaves
        // the window.
        stopPulse();
        super.onDetachedFromWindow();
    }
}
