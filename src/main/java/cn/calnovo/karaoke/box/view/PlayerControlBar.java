package cn.calnovo.karaoke.box.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The player's bottom control bar: slides up to show, down to hide. Ready while it is up, also
 * while the recommendations below it stand in its place, until hidden; busy while it slides.
 */
public class PlayerControlBar extends FrameLayout {
    private static final long DURATION = 250;
    private boolean ready;
    private boolean busy;

    public PlayerControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isBusy() {
        return busy;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (ready && !busy) {
            return;
        }
        busy = true;
        setTranslationY(getHeight());
        animate().setListener(null);
        animate().cancel();
        animate().translationY(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                busy = false;
                ready = true;
            }
        }).start();
    }

    public void hide() {
        if (getVisibility() != VISIBLE) {
            reset();
            return;
        }
        busy = true;
        ready = false;
        animate().setListener(null);
        animate().cancel();
        animate().translationY(getHeight()).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reset();
            }
        }).start();
    }

    /** Down at once, no animation. */
    public void reset() {
        animate().setListener(null);
        animate().cancel();
        busy = false;
        ready = false;
        setTranslationY(0);
        setVisibility(INVISIBLE);
    }
}
