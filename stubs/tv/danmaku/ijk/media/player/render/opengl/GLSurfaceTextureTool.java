package tv.danmaku.ijk.media.player.render.opengl;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for ijkplayer's GL mirror of the player picture (the renderer is not rebuilt): there is
 * no decoded picture, so it has no surface texture and mirrors into no view. Kotlin callers use it
 * as an object, Java callers through INSTANCE.
 */
public final class GLSurfaceTextureTool {
    public static final GLSurfaceTextureTool INSTANCE = new GLSurfaceTextureTool();

    public static SurfaceTexture getSurfaceTexture() {
        return null;
    }

    public static void addGlSurfaceView(GLPlayerSurfaceView view) {
    }

    public static void removeGLSurfaceView(GLPlayerSurfaceView view) {
    }

    public static void cleanGLSurfaceView() {
    }

    public static void stop() {
    }
}
