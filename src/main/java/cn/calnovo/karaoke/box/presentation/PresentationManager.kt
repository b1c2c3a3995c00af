/*
 * Keeps at most one SecondScreenPresentation on the second entry of the display list and forwards
 * marquee, danmu, QR and refresh calls to it. Showing it needs three things: a stored preference
 * string, the app-wide dual-screen setting and at least two displays. Dismissal clears the shared
 * reference and flag. The last non-empty marquee is held so that a presentation created later can
 * replay it.
 */
package cn.calnovo.karaoke.box.presentation

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

import com.orhanobut.logger.Logger

import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.model.event.EventMarquee
import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean

import cn.calnovo.karaoke.box.storage.PreferenceStore
import com.calnovo.sdk.view.danmu.DanmuBean

object PresentationManager : DanmuDisplay {
    private var presentation: SecondScreenPresentation? = null

    private var presenting = false
    private var pendingMarquee: EventMarquee? = null
    val isShowing
        get() = presenting

    /**
     * Does nothing while a presentation is up, so repeated calls never stack dialogs. A new
     * presentation replays the pending marquee right after show.
     */
    private fun showPresentation(context: Context, display: Display) {
        if (!presenting) {
            presentation = SecondScreenPresentation(context, display)
            presentation!!.show()
            presenting = true
            pendingMarquee?.let {
                presentation!!.updateMarquee(it)
            }
        }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Stored as the text of the boolean. isEnabledInPrefs reads it back with "true" as the
        // default, so an unset value counts as enabled.
        PreferenceStore.getInstance().putString("PRESENTATION_MANAGER_DIFF__MODEL_TAG", enabled.toString())
        if (enabled) {
            updatePresentation(context, enabled)
        } else {
            dismissPresentation()
        }
    }

    fun isEnabledInPrefs(context: Context): Boolean =
        PreferenceStore.getInstance().getString("PRESENTATION_MANAGER_DIFF__MODEL_TAG", "true").toBoolean()

    fun updatePresentation(context: Context, showing: Boolean) {
        try {
            // With fewer than two displays nothing happens, not even a dismissal. getDisplayCount
            // returns 0 on error, which also lands here.
            if (showing && getDisplayCount(context) < 2) {
                return
            }
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE)
                    as DisplayManager
            if (showing && AppSettings.getInstance().isDualScreenEnabled() && isEnabledInPrefs(context)) {
                val displays = displayManager.displays
                showPresentation(context, displays[1])
            } else {
                dismissPresentation()
            }
        } catch (e: Exception) {
            Logger.d(e.toString())
        }
    }

    fun getDisplayCount(context: Context): Int {
        return try {
            (context.getSystemService(Context.DISPLAY_SERVICE)
                    as DisplayManager).displays.size
        } catch (e: java.lang.Exception) {
            Logger.d(e.toString())
            0
        }
    }

    /**
     * State is reset even when nothing was presenting, so calling this twice leaves the same
     * result.
     */
    fun dismissPresentation() {
        if (presenting) {
            presentation?.dismiss()
        }
        presentation = null
        presenting = false

    }

    fun updateMarquee(eventMarquee: EventMarquee) {
        // Empty content clears the replay copy but is still forwarded, so a live presentation
        // resets its text.
        pendingMarquee = if (eventMarquee.content.isEmpty()) null else eventMarquee
        presentation?.updateMarquee(eventMarquee)
    }

    fun getPendingMarquee(): EventMarquee? = pendingMarquee

    fun getPresentation(): SecondScreenPresentation? = presentation

    override fun refresh() {
        presentation?.refresh()
    }

    override fun addDanmu(danmuBean: DanmuBean) {
        presentation?.addDanmu(danmuBean)
    }

    override fun showQrCode(fullScreenQrBgBean: FullScreenQrBgBean) {
        presentation?.showQrCode(fullScreenQrBgBean)
    }
}
