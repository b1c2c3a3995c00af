package tv.danmaku.ijk.media.player.render.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ijkplayer's GL mirror view on the second screen (the renderer is not rebuilt): a
 * plain view that draws nothing; resume and pause change nothing.
 */
public class GLPlayerSurfaceView extends View {
    public GLPlayerSurfaceView(Context context) {
        super(context);
    }

    public GLPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
