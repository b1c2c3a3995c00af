package tv.danmaku.ijk.media.player.render.opengl

import android.graphics.SurfaceTexture

/**
 * Stand-in for ijkplayer's GL mirror of the player picture (the renderer is not rebuilt): there is
 * no decoded picture, so it has no surface texture and mirrors into no view.
 */
object GLSurfaceTextureTool {
    fun getSurfaceTexture(): SurfaceTexture? = null

    fun addGlSurfaceView(view: GLPlayerSurfaceView) {}

    fun removeGLSurfaceView(view: GLPlayerSurfaceView) {}

    fun cleanGLSurfaceView() {}

    fun stop() {}
}
