/*
 * Plays product videos in an IjkVideoView and remembers a resume position for each path in a map.
 * While the player buffers, a delayed overlay shows the network speed. playVideo loads a path and
 * sets loading; the prepared listener then starts or pauses playback, clears loading and seeks to
 * the saved position. On completion the position resets to 0 and the same path is reloaded. On
 * buffering start a 1500 DelayedTask shows the overlay and starts a one-second RxJava poll of
 * NetSpeedUtil; buffering end, preparation and errors hide it and dispose the poll. onCreateView
 * must run first, since it assigns the lateinit views and the timer.
 */
package cn.calnovo.karaoke.box.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.databinding.FragmentProductDetailMediaPlayerLayoutBinding
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.utils.APPUtils
import cn.calnovo.karaoke.box.utils.kotlin.NetSpeedUtil
import com.calnovo.sdk.util.DelayedTask
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.subsciber.BaseSubscriber
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.core.IjkVideoView

class ProductDetailMediaPlayerFragment : BaseFragment<FragmentProductDetailMediaPlayerLayoutBinding>() {

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentProductDetailMediaPlayerLayoutBinding {
        return FragmentProductDetailMediaPlayerLayoutBinding.inflate(inflater, container, false)
    }

    private val tag = "zl-ProductDetailMediaPlayer--"



    /**
     * Stays empty until playVideo gets a non-empty path. Positions are saved and looked up under
     * this key.
     */
    private var currentVideoPath = ""
    /**
     * Maps a video path to the position saved by pauseVideo. Completion resets it to 0, and
     * onPrepared reads it back to seek.
     */
    private val playPositions = HashMap<String, Int>()

    private var currentPosition = 0
    private var loading = false

    fun getVideoPath(): String {
        return currentVideoPath
    }

    fun getSavedPosition(videoPath: String): Int {
        // A path with no entry resumes from 0, so onPrepared skips the seek.
        return if (playPositions[videoPath] == null) 0 else playPositions[videoPath]!!

    }

    /**
     * Reads a lateinit view, so calling this before onCreateView throws.
     */
    fun isVideoPlaying(): Boolean = videoView.isPlaying

    fun isLoading(): Boolean = loading


    private lateinit var imageView: ImageView
    private lateinit var videoView: IjkVideoView
    private lateinit var progressLayout: LinearLayout
    private lateinit var progressTv: TextView

    /**
     * Set on completion. When autoPlay is false, the next preparation pauses instead of starting,
     * so the replay stays paused with the preview image shown.
     */
    private var pauseOnPrepare: Boolean = false

    private var autoPlay = true


    private var speedDisposable: Disposable? = null

    private lateinit var progressTimer: DelayedTask

    /**
     * 停止网速更新
     */
    private fun stopSpeedUpdates() {
        // Does nothing when there is no subscription or it is already disposed. The field keeps
        // the disposed reference.
        if (null != speedDisposable) {
            if (!speedDisposable!!.isDisposed) {
                speedDisposable?.dispose()
            }
        }
    }

    override fun trackPageOpen(): Long {
        return System.currentTimeMillis()
    }

    override fun trackPageClose() {
    }

    /**
     * 取消延迟显示进度条
     */
    private fun cancelProgressTimer() {
        // progressTimer is lateinit and assigned in onCreateView. Calling this earlier, including
        // from onDestroy, throws.
        progressTimer.cancel()
    }

    /**
     * 初始化进度条显示
     */
    private fun initProgressTimer() {
        // Shows the overlay only if nothing hides it within the delay, so short stalls never flash
        // the progress view.
        progressTimer = object : DelayedTask(1500) {
            override fun run() {
                updateProgressVisibility(true)
            }
        }
    }

    /**
     * 设置播放器监听器
     */
    private fun setupPlayerListeners() {
        videoView.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
            override fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
                when (what) {
                    IMediaPlayer.MEDIA_ERROR_UNKNOWN -> Logger.e(tag + "," + "MEDIA_ERROR_UNKNOWN")
                    IMediaPlayer.MEDIA_ERROR_SERVER_DIED -> Logger.e(tag + "," + "MEDIA_ERROR_SERVER_DIED")
                    IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> Logger.e(tag + "," + "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
                    IMediaPlayer.MEDIA_ERROR_IO -> Logger.e(tag + "," + "MEDIA_ERROR_IO")
                    IMediaPlayer.MEDIA_ERROR_TIMED_OUT -> Logger.e(tag + "," + "MEDIA_ERROR_TIMED_OUT")
                    IMediaPlayer.MEDIA_ERROR_MALFORMED -> Logger.e(tag + "," + "MEDIA_ERROR_MALFORMED")
                    IMediaPlayer.MEDIA_ERROR_UNSUPPORTED -> Logger.e(tag + "," + "MEDIA_ERROR_UNSUPPORTED")
                }
                // Clears loading and hides the overlay for every error code, logged or not.
                // Returning true reports the error as handled.
                loading = false
                updateProgressVisibility(false)
                return true
            }
        })
        videoView.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: IMediaPlayer) {
                // With autoPlay false, this flag makes onPrepared pause the reloaded video rather
                // than loop it.
                pauseOnPrepare = true
                // Resets the resume point so the reload starts from the beginning, not from the
                // end position.
                putPosition(currentVideoPath, 0)
                playVideo(currentVideoPath, autoPlay)
            }

        })
        videoView.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: IMediaPlayer) {
                updateProgressVisibility(false)
                try {
                    // Starts playback unless autoplay is off and the load came from a completion.
                    // In that case pauseVideo also shows the preview image and saves the current
                    // position.
                    if (!autoPlay && pauseOnPrepare) {
                        pauseVideo()
                    } else {
                        videoView.start()
                    }
                    loading = false

                    // The seek runs after start or pause. For example, a path paused at 42000
                    // reloads and jumps back there.
                    if (getSavedPosition(currentVideoPath) > 0) {
                        videoView.seekTo(getSavedPosition(currentVideoPath))
                    }
                } catch (e: Exception) {
                    Logger.d(e.toString())
                }
            }
        })
        videoView.setOnInfoListener(object : IMediaPlayer.OnInfoListener {
            override fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
                when (what) {
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        // Arms the delayed overlay rather than showing it at once. A matching
                        // BUFFERING_END before the delay cancels it, through
                        // updateProgressVisibility.
                        progressTimer.start(true)
                    }

                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        updateProgressVisibility(false)
                    }
                }
                return false
            }
        })
    }

    /**
     * 更新进度条显示状态
     */
    private fun updateProgressVisibility(visible: Boolean) {
        try {
            // Always cancels a pending delayed show first, so a timer armed earlier cannot bring
            // the overlay back after a hide.
            cancelProgressTimer()
            if (visible) {
                progressLayout.visibility = View.VISIBLE
                startSpeedUpdates()
            } else {
                stopSpeedUpdates()
                progressLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            Logger.d(e.toString())
        }
    }

    /**
     * 每秒更新网速
     */
    private fun startSpeedUpdates() {
        // Disposes any earlier poll so that only one interval updates progressTv at a time.
        stopSpeedUpdates()
        // When detached from an activity, the overlay is hidden and no poll starts, because
        // NetSpeedUtil needs baseActivity.
        if (null == activity) {
            progressLayout.visibility = View.GONE
            return
        }
        NetSpeedUtil.getInstance().start(baseActivity)
        // Ticks first after one second and then every second. Each tick builds a one-shot
        // Observable that reads the speed, or "0 Kb/s" once the fragment has no activity.
        speedDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
                .flatMap(object : Function<Long, ObservableSource<String>> {
                    override fun apply(t: Long): ObservableSource<String> {
                        return Observable.create(object : ObservableOnSubscribe<String> {
                            override fun subscribe(emitter: ObservableEmitter<String>) {
                                var speed: String = "0 Kb/s"
                                if (null == activity) {
                                    speed = "0 Kb/s"
                                } else {
                                    speed = NetSpeedUtil.getInstance().getNetSpeed(baseActivity)
                                }
                                emitter.onNext(speed)
                                emitter.onComplete()
                            }
                        })
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : BaseSubscriber<String>() {

                    override fun onNext(t: String) {
                        super.onNext(t)
                        progressTv.text = t
                    }

                    // Errors are ignored, so the overlay keeps its last speed text.
                    override fun onError(e: ApiException) {
                    }
                })
    }

    private fun putPosition(videoPath: String, position: Int) {
        playPositions[videoPath] = position
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views are taken from viewBinding right after the base call, and the listeners and
        // timer must be set before any playback call reaches them.
        super.onCreateView(inflater, container, savedInstanceState)
        videoView = viewBinding.fragmentProductDetailMediaPlayVv
        imageView = viewBinding.fragmentProductDetailMediaPlayIv
        progressLayout = viewBinding.fragmentProductDetailMediaPlayProgressLayout
        progressTv = viewBinding.fragmentProductDetailMediaPlayProgressTv

        videoView.isFocusable = false
        videoView.isFocusableInTouchMode = false
        videoView.setAspectRatio(3)
        // 设置视频渲染模式
        videoView.setRender(APPUtils.getRenderType(baseActivity))
        // 设置视频播放引擎
        videoView.setPlayer(APPUtils.getPlayerType(baseActivity))
        setupPlayerListeners()
        initProgressTimer()
        // Starts the delay at creation, so the overlay appears unless a preparation or error hides
        // it first.
        progressTimer.start(false)
        return viewBinding.root
    }

    /**
     * 播放视频
     */
    fun playVideo(videoPath: String, autoPlay: Boolean) {
        // Stored even when the path is empty, so the autoplay choice changes without reloading
        // anything.
        this.autoPlay = autoPlay
        val temp = "$tag,-----videoPath:$videoPath"
        Logger.e(temp)
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.GONE)
        }
        // For an empty path the current video keeps playing and only the preview image is hidden.
        // Otherwise the old playback stops before the new path loads, and loading stays true until
        // prepared or error.
        if (videoPath.isNotEmpty()) {
            currentVideoPath = videoPath
            videoView.stopPlayback()
            videoView.setVideoPath(currentVideoPath)
            loading = true
        }
    }

    /**
     * 暂停播放
     */
    fun pauseVideo() {
        if (imageView.getVisibility() == View.GONE) {
            imageView.setVisibility(View.VISIBLE)
        }
        // The saved position lets a later playVideo of the same path resume here through
        // onPrepared's seek.
        currentPosition = videoView.currentPosition
        Logger.e("$tag,pause()---currentPosition:$currentPosition")
        videoView.pause()
        putPosition(currentVideoPath, currentPosition)
    }

    /**
     * 继续播放
     */
    fun resumeVideo() {
        if (imageView.getVisibility() == View.VISIBLE) {
            // 隐藏预览图
            imageView.setVisibility(View.GONE)
        }
        // Continues from the player's own position; the saved map entry is not read here.
        videoView.start()
    }

    override fun getContentView(): View? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops the speed poll and the delayed timer before releasing the player, so neither
        // touches the views after destruction. Errors from stopPlayback are swallowed.
        stopSpeedUpdates()
        cancelProgressTimer()
        try {
            videoView.stopPlayback()// 释放资源
        } catch (e: Exception) {
        }
    }

}
