/*
 * Shows the player output, danmu, a QR panel and an info text line on a secondary display. The
 * info line shows either a pushed marquee notice, with its own size, color and repeat limit, or,
 * when no notice is active, now-playing and next-song text. Looping notices alternate with that
 * text on a 15-second main-thread handler. The QR panel is laid out from 1920-wide design
 * coordinates scaled to the display width, and its data is fetched each time the dialog is shown.
 */
package cn.calnovo.karaoke.box.presentation

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.model.event.EventMarquee
import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.player.core.PlayerManager
import cn.calnovo.karaoke.box.player.notice.NoticeManager
import cn.calnovo.karaoke.box.utils.QrCodeEncoder

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.zxing.BarcodeFormat
import com.calnovo.sdk.util.StringUtils
import com.calnovo.sdk.view.danmu.DanmuBean
import com.calnovo.sdk.view.danmu.DanmuView
import com.zhouyou.http.cache.model.CacheResult

import io.reactivex.disposables.Disposable

import tv.danmaku.ijk.media.player.render.opengl.GLPlayerSurfaceView
import tv.danmaku.ijk.media.player.render.opengl.GLSurfaceTextureTool

class SecondScreenPresentation(
    outerContext: Context, display: Display
) : Presentation(outerContext, display), DanmuDisplay {

    private var glPlayer: GLPlayerSurfaceView? = null
    private var danmuView: DanmuView? = null
    private var qrImageView: ImageView? = null
    private var qrContainer: LinearLayout? = null
    private var musicInfoView: TextView? = null
    /**
     * Text color read from the layout in onCreate and restored whenever a notice style is dropped.
     */
    private var textColor: Int = 0
    private var statusIcon: ImageView? = null
    private var qrUrl: String? = null
    private var bgUrl: String? = null
    private var rootView: ViewGroup? = null
    private var marquee: EventMarquee? = null
    /**
     * True while a pushed notice owns the text view. While it is set, loadNoticeText leaves the
     * text alone.
     */
    private var marqueeActive = false
    private var looping = false
    /**
     * Tells onLoopTick which half of the cycle just ran: true after the notice was shown, false
     * after the song text.
     */
    private var marqueeStarted = false
    private var requestDisposable: Disposable? = null
    private val handler = Handler(Looper.getMainLooper())
    private val resetRunnable = Runnable { resetMarquee() }
    private val loopRunnable = Runnable { onLoopTick() }
    /**
     * Layout text size in pixels. It stays -1 until onCreate reads it, and applyTextStyle skips
     * resizing while it is not positive.
     */
    private var defaultTextSize: Float = -1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootView = LayoutInflater.from(context)
            .inflate(R.layout.layout_player_presentation, null, false) as ViewGroup?
        glPlayer = rootView?.findViewById(R.id.gl_player)
        //二维码容器
        qrImageView = rootView?.findViewById(R.id.display_iv_qr_music)
        qrContainer = rootView?.findViewById(R.id.ll_qr_content)
        //公告跑马灯
        musicInfoView = rootView?.findViewById(R.id.tv_music_info)
        if (musicInfoView != null) {
            defaultTextSize = musicInfoView!!.textSize
            textColor = musicInfoView!!.currentTextColor
        }
        statusIcon = rootView?.findViewById(R.id.iv_music_status)
        //弹幕
        danmuView = rootView?.findViewById(R.id.danmu_view)
        // Danmu is scaled against a 1920-wide design, so a 1280-wide display gives 1280 / 1920 ≈
        // 0.667.
        danmuView?.let { it.setCustomScale(display.width / 1920f) }
        rootView?.let { setContentView(it) }
        // Runs once the dialog is on screen. The GL view is resumed and registered, then the QR
        // data is requested, all only when the GL view was found in the layout.
        setOnShowListener {
            glPlayer?.let {
                it.onResume()
                GLSurfaceTextureTool.addGlSurfaceView(it)
                loadQrBackground()
            }
        }
    }

    /**
     * 更新公告
     */
    fun updateMarquee(eventMarquee: EventMarquee) {
        // Any pending tick is dropped first, so an older looping notice cannot overwrite this one.
        handler.removeCallbacks(resetRunnable)
        handler.removeCallbacks(loopRunnable)
        if (TextUtils.isEmpty(eventMarquee.content)) {
            resetMarquee()
            return
        }
        marquee = eventMarquee
        if (eventMarquee.isLoop()) {
            showLoopingMarquee(eventMarquee)
        } else {
            looping = false
            showMarquee(eventMarquee)
        }
    }

    private fun applyTextStyle() {
        musicInfoView?.let { view ->
            if (defaultTextSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
            }
            view.setTextColor(textColor)
        }
    }

    private fun applyMarqueeStyle(marquee: EventMarquee) {
        // The size comes from the notice, which is handed the layout default. A fontColor that
        // Color.parseColor rejects falls back to the same fixed color used for the now-playing
        // prefix.
        musicInfoView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, marquee.getTextSize(defaultTextSize))
        try {
            musicInfoView?.setTextColor(Color.parseColor(marquee.fontColor))
        } catch (e: Exception) {
            musicInfoView?.setTextColor(Color.parseColor("#d91440"))
        }
    }

    private fun scheduleLoop() {
        handler.removeCallbacks(loopRunnable)
        handler.postDelayed(loopRunnable, 15000L)
    }

    /**
     * Second half of a loop cycle: the notice steps aside, the default style and unlimited repeat
     * come back, and the song text scrolls. marquee is kept for the next tick.
     */
    private fun restartMarquee() {
        marqueeActive = false
        marqueeStarted = false
        musicInfoView?.setMarqueeRepeatLimit(-1)
        applyTextStyle()
        loadNoticeText()
        startMarqueeScroll()
    }

    private fun showMarquee(marquee: EventMarquee) {
        marqueeActive = true
        marqueeStarted = true
        applyTextStyle()
        // The repeat limit comes from the notice, while the song text uses -1, which TextView
        // treats as repeating forever.
        musicInfoView?.setMarqueeRepeatLimit(marquee.marqueeRepeatLimit)
        applyMarqueeStyle(marquee)
        musicInfoView?.text = marquee.content
        startMarqueeScroll()
    }

    private fun showLoopingMarquee(marquee: EventMarquee) {
        looping = true
        showMarquee(marquee)
        scheduleLoop()
    }

    /**
     * Full clear: stops looping, forgets the notice and returns the line to song text in the
     * default style.
     */
    private fun resetMarquee() {
        handler.removeCallbacks(loopRunnable)
        marquee = null
        marqueeActive = false
        looping = false
        marqueeStarted = false
        musicInfoView?.setMarqueeRepeatLimit(-1)
        applyTextStyle()
        loadNoticeText()
    }

    private fun startMarqueeScroll() {
        musicInfoView?.isSelected = true
    }

    private fun stopMarqueeScroll() {
        musicInfoView?.isSelected = false
    }

    /**
     * Trace for a loop notice: updateMarquee shows it and schedules a tick. 15 s later
     * marqueeStarted is true, so the song text returns. 15 s after that it is false, so the notice
     * shows again, and this repeats until looping is cleared.
     */
    private fun onLoopTick() {
        if (!looping || marquee == null || TextUtils.isEmpty(marquee?.content)) {
            return
        }
        if (marqueeStarted) {
            restartMarquee()
        } else {
            showMarquee(marquee!!)
        }
        scheduleLoop()
    }

    /**
     * 更新公告文本
     */
    private fun loadNoticeText() {
        if (marqueeActive) {
            return
        }
        // Cleared first, so with no current song the line stays empty rather than keeping old
        // text.
        musicInfoView?.text = ""
        var text: String? = NoticeManager.getInstance().getCurrentSongText(context)
        if (StringUtils.isEmpty(text)) {
            return
        }
        // Builds the now-playing label and song in the fixed color, then spaces, then the
        // next-song text for the current play mode. Html.fromHtml turns the font tag into styling.
        text =
            "<font color=#d91440>" + context.getString(R.string.music_nowplay) + text + "</font>        " + NoticeManager.getInstance()
                .getNextSongText(context, PlayerManager.getInstance().playModel)
        musicInfoView?.text = Html.fromHtml(text)
        startMarqueeScroll()
    }

    override fun addDanmu(danmuBean: DanmuBean) {
        danmuView?.addDanmu(danmuBean)
    }

    fun updatePlayIcon(b: Boolean) {
        if (b) {
            statusIcon?.setImageDrawable(null)
        } else {
            statusIcon?.setImageResource(R.drawable.videoplay_screenpause)
        }
    }

    override fun showQrCode(fullScreenQrBgBean: FullScreenQrBgBean) {
        // && short-circuits, so the background is applied only when a QR bitmap exists. The panel
        // becomes visible only when both steps succeed.
        if (applyQrCode(fullScreenQrBgBean) && applyBackground(fullScreenQrBgBean)) {
            qrContainer?.visibility = View.VISIBLE
        } else {
            qrContainer?.visibility = View.INVISIBLE
        }
    }

    /**
     * 加载二维码背景
     */
    private fun loadQrBackground() {
        if (qrImageView == null) return
        // Any earlier fetch is disposed, so only the latest result reaches showQrCode.
        disposeRequest()
        requestDisposable = BoxApi.getInstance()
            .getFullScreenQrBackground(object : ErrorReportingCallBack<CacheResult<FullScreenQrBgBean?>?>() {
                override fun onSuccess(result: CacheResult<FullScreenQrBgBean?>?) {
                    result?.data?.let {
                        showQrCode(it)
                    }
                }
            })
    }

    override fun refresh() {
        loadNoticeText()
    }

    override fun dismiss() {
        try {
            // Callbacks are removed first so that no tick touches the views after they are
            // removed. Exceptions during this teardown are caught and ignored.
            handler.removeCallbacks(resetRunnable)
            handler.removeCallbacks(loopRunnable)
            stopMarqueeScroll()
            super.dismiss()
            rootView?.removeAllViews()
            // Unregistering and disposing happen only when the GL view exists, matching the show
            // listener, which registers and fetches under the same check.
            glPlayer?.let {
                GLSurfaceTextureTool.removeGLSurfaceView(it)
                it.onPause()
                disposeRequest()
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * 设置二维码
     */
    private fun applyQrCode(fullScreenQrBgBean: FullScreenQrBgBean?): Boolean {
        if (fullScreenQrBgBean == null) return false
        val bgParams = fullScreenQrBgBean.qrcodeCoordinate
        // Example: a display width of 1280 gives scaleX ≈ 0.667, so w 300 becomes 200 px and x 60
        // becomes a 40 px left margin. The height also uses this width-based factor.
        val scaleX = display.width / 1920f
        val width = (bgParams.w * scaleX).toInt()
        val height = (bgParams.h * scaleX).toInt()
        val layoutParams = LinearLayout.LayoutParams(width, height)
        layoutParams.leftMargin = (bgParams.x * scaleX).toInt()
        layoutParams.topMargin = (bgParams.y * scaleX).toInt()
        qrImageView?.layoutParams = layoutParams
        // The same non-empty URL is not encoded again; only the layout above is refreshed.
        if (!TextUtils.isEmpty(fullScreenQrBgBean.qrCodeUrl) && TextUtils.equals(
                fullScreenQrBgBean.qrCodeUrl, qrUrl
            )
        ) {
            return true
        }
        var bitmap: Bitmap? = null
        if (!TextUtils.isEmpty(fullScreenQrBgBean.qrCodeUrl)) {
            bitmap = QrCodeEncoder.getInstance().encodeQrCode(
                fullScreenQrBgBean.qrCodeUrl,
                BarcodeFormat.QR_CODE,
                null,
                (bgParams.w * scaleX).toInt(),
                (bgParams.h * scaleX).toInt(),
                null
            )
        }
        // Stored even when empty, so an empty URL always runs this path again and returns false.
        qrUrl = fullScreenQrBgBean.qrCodeUrl
        Glide.with(qrImageView!!.context)
            .load(bitmap)
            .into(qrImageView!!)
        return bitmap != null
    }

    private fun applyBackground(fullScreenQrBgBean: FullScreenQrBgBean?): Boolean {
        if (fullScreenQrBgBean == null) return false
        val bgParams = fullScreenQrBgBean.bgimgCoordinate
        val scaleX = display.width / 1920f
        qrContainer?.let {
            // Params are changed in place. The cast requires the container to carry
            // ConstraintLayout params.
            it.layoutParams?.let { layoutParams ->
                layoutParams.width = (bgParams.w * scaleX).toInt()
                layoutParams.height = (bgParams.h * scaleX).toInt()
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.leftMargin = (bgParams.x * scaleX).toInt()
                params.topMargin = (bgParams.y * scaleX).toInt()
            }
        }
        // An unchanged non-empty URL counts as applied without a new load.
        if (!TextUtils.isEmpty(fullScreenQrBgBean.bgimgUrl) && TextUtils.equals(
                fullScreenQrBgBean.bgimgUrl, bgUrl
            )
        ) {
            return true
        }
        Glide.with(qrImageView!!.context)
            .load(fullScreenQrBgBean.bgimgUrl).into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                qrContainer?.background = resource
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Clears bgUrl only if no newer URL has replaced it, so the next call with the
                // same URL retries the load.
                if (TextUtils.equals(bgUrl, fullScreenQrBgBean.bgimgUrl)) {
                    bgUrl = null
                }
            }
        })
        // The URL is stored before the load finishes, and cleared if the load fails.
        bgUrl = fullScreenQrBgBean.bgimgUrl
        // Returns true as soon as a load was started for a non-empty URL, before Glide reports the
        // outcome.
        return !TextUtils.isEmpty(fullScreenQrBgBean.bgimgUrl)
    }

    private fun disposeRequest() {
        requestDisposable?.dispose()
    }
}
