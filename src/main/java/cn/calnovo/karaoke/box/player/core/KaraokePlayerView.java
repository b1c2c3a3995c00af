/*
 * Wraps an IjkVideoView in a FrameLayout and drives karaoke song playback for PlayerManager.
 * createPlay records the song, then prepareSong posts openVideo to the view's thread, which builds
 * request headers and sets the path; onPrepared then starts playback, restores it or seeks it. A
 * repeating progress task polls position and duration, accumulates playing time for a one-time
 * play report, and forwards progress to a PlayerViewListener. Pause, resume, buffering, completion
 * and error callbacks keep the prepare state, the progress task and a synchronized actual-playback
 * clock in step, recording tracking events through TrackManager. saveRestorePlay snapshots
 * position, track and playing flag before releasing the player, and restorePlay feeds such data
 * back into the next prepare.
 */
package cn.calnovo.karaoke.box.player.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.base.LifecycleManager;
import cn.calnovo.karaoke.box.base.MainPageDelegate;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.fragment.base.BackPressListener;
import cn.calnovo.karaoke.box.helper.DisplayHelper;
import cn.calnovo.karaoke.box.model.event.EventPlayCompletion;
import cn.calnovo.karaoke.box.model.net.KaraokeError;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.advise.PlayerFunction;
import cn.calnovo.karaoke.box.player.advise.PlayerPrepare;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.advise.SingleTrack;
import cn.calnovo.karaoke.box.player.notice.NoticeManager;
import cn.calnovo.karaoke.box.playback.PlayerControl;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.track.TrackType;

import com.danikula.videocache.strategy.Strategy;
import com.calnovo.sdk.util.DelayedTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.core.IjkVideoView;
import tv.danmaku.ijk.media.player.core.Settings;
import tv.danmaku.ijk.media.player.exo.IjkExoMediaPlayer;

/**
 * 播放器视图。
 */
public class KaraokePlayerView extends FrameLayout implements PlayerControl, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener {

    /** 播放器视图的上抛事件监听器。 */
    public interface PlayerViewListener extends BackPressListener {
        /**
         * Called from openVideo after the new path is set, with true when the song being opened
         * matches the pending restore data by serial number.
         */
        void onOpenStarted(boolean restore);

        /**
         * Called after saveRestorePlay has released the player.
         */
        void onPlayerReleased();

        /**
         * Receives true after playback starts or resumes, and false after a pause or when restored
         * data was saved in a paused state.
         */
        void onPauseStateChanged(boolean isPlayNow);

        /**
         * Receives position and duration in milliseconds from each updateProgress pass while
         * prepared.
         */
        void onProgressUpdate(int position, int duration);

        /**
         * Called from resume with the current song's mediaSrc, or 1 when there is no current song.
         */
        void onMediaSourceChanged(int mediaSrc);

        /**
         * Called after setProgress has selected an audio track or a channel side.
         */
        void onTrackChanged(PlayTrack t);
    }

    // 播放用状态
    private String programId;
    /**
     * chargeType and resolution are taken from the current MusicInfo in prepareSong and are used
     * only as fields of tracking events.
     */
    private int chargeType;
    private int resolution;
    /**
     * Set by createPlay and passed to setVideoPath in openVideo; an empty value stops
     * saveRestorePlay and getCurrentPlayRestoreData from building restore data.
     */
    private String playPath;
    private IjkVideoView videoView;
    private PlayerEffect playerEffect;
    /**
     * Moves from NO_PREPARE to PREPARING in prepareSong and openVideo, to PREPARED in onPrepared,
     * and back to NO_PREPARE on completion, error or release; pause, resume, seek, progress and
     * volume calls check it first.
     */
    private PlayerPrepare prepareState = PlayerPrepare.NO_PREPARE;
    /**
     * Without a channelSet, track switching, applyTrackIndex and volume changes do nothing.
     */
    private MainPageDelegate channelSet;
    private PlayerViewListener viewListener;
    /**
     * External listeners are called from inside this view's own player callbacks after it has
     * updated its prepare state, so registering them does not replace that handling.
     */
    private IMediaPlayer.OnPreparedListener externalPreparedListener;
    private IMediaPlayer.OnInfoListener externalInfoListener;
    private IMediaPlayer.OnErrorListener externalErrorListener;
    private IMediaPlayer.OnCompletionListener externalCompletionListener;
    /**
     * Created once in the constructor and never null afterwards; started on resume and on
     * buffering end, cancelled on pause, buffering start, completion, error, release, stopPlay and
     * openVideo.
     */
    private DelayedTask progressTimer;
    /**
     * Wall-clock time when prepareSong ran; onPrepared subtracts it to produce the bufferTime
     * tracking field.
     */
    private long prepareStartMs;
    private int bufferTimeoutSec = 30;
    /**
     * Set when an AndroidMediaPlayer reports error code 1 and cleared when buffering ends or
     * rendering starts; read through hasAndroidFallbackError.
     */
    private boolean androidFallbackError = false;
    private long maxPositionMs; // 播放最大进度
    private long maxDurationMs; // 播放最大时长
    private long accumulatedPlayMs; // 累计播放时长,仅计算播放时间
    private long lastTickMs; // 上次定时器时间戳
    private long skipTargetMs; // 前奏跳转的目标位置
    private boolean scoreReported; // 已上报标记
    /**
     * actualPlaybackMs holds only closed timing stretches; getActualPlaybackDurationMs adds the
     * one still open.
     */
    private long actualPlaybackMs; // 实际播放时长
    private long pauseStartMs = -1L; // 本次播放计时的开始时间戳,或-1L表示未在计时
    private long playbackGeneration; // 每次重置播放会话时递增
    private String restoreSerialNo;
    /**
     * pausedByUser marks a pause made through pausePlayback so the next resume records pause-end
     * tracking; playbackPaused instead marks buffering and blocks startPlaybackTimer until it is
     * cleared.
     */
    private boolean pausedByUser = false;
    private boolean playbackPaused;

    /**
     * Updated only when setMusicVolume actually applies a volume, and copied into PlayAdvise.speed
     * by buildPlayStatus.
     */
    private float musicVolume = 1.0f;

    // 专用属性
    private RestorePlay restorePlay = null; // 待恢复的播放数据
    private volatile boolean restoringPlay = false; // 恢复时重建了播放器

    public KaraokePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the video view and the progress task up front, so every other method can use
     * progressTimer without a null check.
     */
    public KaraokePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPlayer();
        createProgressTimer();
    }

    /** 重置进度统计。 */
    private void resetPlaybackStats() {
        // Clears the inputs of reportScoreIfNeeded so a new song can be reported once again;
        // prepareSong skips this when restoring the same serial, so earlier progress still counts.
        maxPositionMs = 0L;
        maxDurationMs = 0L;
        accumulatedPlayMs = 0L;
        lastTickMs = 0L;
        skipTargetMs = 0L;
        scoreReported = false;
    }

    /** 特定机型上从头定位播放。 */
    private void seekToStartForMode() {
        // Applies only to device type 16; other devices keep whatever start position they already
        // have. Both seeks pass through checkPreludeSkip: if the seek to 8000 passes a prelude not
        // yet reached it records a skip target, and the seek to 0 lands below that target and
        // clears it again.
        if (DeviceInfo.getInstance().getDeviceType() == 16) {
            if (getDuration() > 8000) {
                seekTo(8000);
            }
            seekTo(0);
        }
    }

    /**
     * Restarts playback, the actual-playback clock and progress polling. It returns false without
     * starting when resume interception is enabled and the listener's onBackPressed2 returns
     * false; pausedByUser is cleared before that check, so a later resume does not record
     * pause-end tracking again.
     */
    private boolean resumePlayback() {
        // 用户暂停过时上报继续播放埋点
        if (pausedByUser) {
            TrackManager.getInstance().trackMusic(TrackType.song_resume, PlayerManager.getInstance().getCurrentMusicInfo());
            TrackManager.getInstance().trackDot(TrackDot.play_pause_end, new LinkedHashMap<TrackConst, Object>() {
                {
                    put(TrackConst.programID, programId);
                    put(TrackConst.seriesID, "");
                    put(TrackConst.chargeType, chargeType);
                    put(TrackConst.resolution, resolution);
                    put(TrackConst.movieLength, getDuration());
                    put(TrackConst.location, getPlayProgress());
                    put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                }
            });
        }

        pausedByUser = false;
        if (AppSettings.getInstance().isResumeInterceptEnabled() && viewListener != null && viewListener.onBackPressed2() == false) {
            return false; // 被拦截
        }

        // The clock opens after start is requested, and it stays closed if buffering has set
        // playbackPaused.
        videoView.start();
        startPlaybackTimer();
        // Failures from the lifecycle notification are swallowed so they cannot stop the listener
        // update and polling restart that follow.
        try {
            LifecycleManager.getInstance().notifyResume();
        }catch (Exception e){}
        if (viewListener != null)
            viewListener.onPauseStateChanged(true);
        // 重启更新进度
        progressTimer.start(true);
        return true;
    }


    /** 缓冲时暂停播放计时。 */
    synchronized private void pausePlaybackTimer() {
        // Setting playbackPaused first keeps startPlaybackTimer from reopening the clock until
        // markPlaybackUnpaused runs on buffering end, completion, error, release or a new session.
        playbackPaused = true;

        // 立即暂停
        stopPlaybackTimer();
    }

    /** 开始播放计时,缓冲暂停中或已在计时时不生效。 */
    synchronized private void startPlaybackTimer() {
        // A pauseStartMs of 0 or more means a stretch is already open, so a second start never
        // moves its beginning and never loses time.
        if (playbackPaused || pauseStartMs >= 0L)
            return;

        pauseStartMs = SystemClock.elapsedRealtime();
    }

    /** 停止播放计时并累计时长。 */
    synchronized private void stopPlaybackTimer() {
        // A negative pauseStartMs means no stretch is open, so repeated stops add nothing.
        // Example: a stretch opened at 10000 and stopped at 13500 adds 3500 ms; the max with 0
        // keeps a negative difference from subtracting time.
        if (pauseStartMs < 0L)
            return;

        long stopMs = SystemClock.elapsedRealtime();
        actualPlaybackMs += Math.max(0L, stopMs - pauseStartMs);

        pauseStartMs = -1L;
    }

    /**
     *  在进度定时器中累计播放时长。
    */
    private void accumulatePlayTime() {
        // Called from updateProgress on each timer tick; adds the wall time between consecutive
        // ticks while the view is playing.
        if (videoView == null) {
            return;
        }

        // When not playing, lastTickMs is cleared, so the next playing tick only sets a baseline
        // and the paused gap is never counted.
        if (!videoView.isPlaying()) {
            lastTickMs = 0L;
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        // Example: ticks at 20000 and 20500 add 500 ms; a 4000 ms gap after a stall is dropped,
        // but lastTickMs still moves to now so counting continues from there. A zero lastTickMs
        // only sets the baseline.
        if (lastTickMs > 0) {
            long delta = nowMs - lastTickMs;
            // 远大于定时器间隔的时间差不计入播放时长
            if (delta > 0 && delta <= 1500) {
                accumulatedPlayMs += delta;
            }
        }
        lastTickMs = nowMs;
    }

    /** 拖动越过前奏时记录目标位置,并重新累计播放时长. */
    private void checkPreludeSkip(int ms) {
        // Called from seekTo before the seek happens, so the view's current position still
        // reflects where playback was. Seeks are ignored here once the score is reported or when
        // the song has no positive prelude time.
        if (videoView == null) {
            return;
        }

        MusicInfo current = PlayerManager.getInstance().getCurrentMusicInfo();
        if (current == null || current.getPreludeTime() <= 0 || scoreReported) {
            return;
        }

        // Example: with a prelude of 15000 ms and a furthest position of 3000 ms, a seek to 16000
        // sets skipTargetMs to 15000 and restarts the accumulated time; a later seek to 10000 is
        // below the target and clears it.
        if (skipTargetMs > 0 && ms < skipTargetMs) {
            // 拖回跳转目标之前,清除标记.
            skipTargetMs = 0;
            accumulatedPlayMs = 0;
            lastTickMs = 0;
            return;
        }

        int prelude = current.getPreludeTime();
        // Uses the furthest position reached, so seeking past the prelude after it has already
        // played does not reset the accumulated time.
        long maxPlayable = Math.max(videoView.getCurrentPosition(), maxPositionMs);
        if (ms >= prelude && maxPlayable < prelude) {
            skipTargetMs = prelude;
            accumulatedPlayMs = 0L;
            lastTickMs = 0L;
        }
    }

    /** 正在播放时应用当前音轨. */
    private void applyTrackIndex() {
        // Reapplies the stored track through setProgress only while actually playing; resume calls
        // this after restarting playback.
        if (isPlayerInPlaybackState() && channelSet != null) {
            if (isPlaying()) {
                setProgress(PlayerManager.getInstance().getCurrentTrack().getTrackIndex());
            }
        }
    }

    private void reportPlayError(int what, int extra, boolean serious) {
    }

    /**
     * 改变播放暂停状态。
     * @return 改变后是否正在播放。
     */
    @Override
    public boolean prepare() {
        // 未准备也不在准备中时重播当前歌曲
        if (prepareState.isPrepared() == false && prepareState.isPreparing() == false) {
            // Neither prepared nor preparing means the player is idle, so the current song is
            // requested again through playNext and true is returned.
            playNext();
            return true;
        }
        // 未准备好或播放器不在播放状态
        if (prepareState.isPrepared() == false || isPlayerInPlaybackState() == false) {
            // While preparing, or when the view has left its playback state, nothing changes and
            // false is returned.
            return false;
        }

        // Toggles: pausePlayback always returns true, so a pause yields false (not playing);
        // otherwise resumePlayback's result is returned, which is false when the resume is
        // intercepted.
        return videoView.isPlaying() ? !pausePlayback() : resumePlayback();
    }

    /** 解除暂停状态。仅在准备好并且当前没有播放时生效。 */
    @Override
    public void resume() {
        if (isPlayerInPlaybackState() && prepareState.isPrepared() && videoView.isPlaying() == false) {
            // While the recorder is recording, playback is not restarted, but applyTrackIndex and
            // the media source report still run.
            if(!RecorderManager.getInstance().isRecording()) {
                resumePlayback();
            }
            applyTrackIndex();
            if (viewListener != null) {
                MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if(musicInfo != null){
                    viewListener.onMediaSourceChanged(musicInfo.mediaSrc);
                }else {
                    // 1 is reported when there is no current song.
                    viewListener.onMediaSourceChanged(1);
                }
            }
        }
    }

    /** 暂停。仅在准备好并且当前正在播放时生效。 */
    @Override
    public void pause() {
        if (isPlayerInPlaybackState() && prepareState.isPrepared() && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    /** 暂停播放,返回true */
    private boolean pausePlayback() {
        // Marks the pause as user-initiated so the next resumePlayback records pause-end tracking.
        pausedByUser = true;
        TrackManager.getInstance().trackMusic(TrackType.song_pause,PlayerManager.getInstance().getCurrentMusicInfo());
        TrackManager.getInstance().trackDot(TrackDot.play_pause_start, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.programID, programId);
                put(TrackConst.chargeType, chargeType);
                put(TrackConst.resolution, resolution);
                put(TrackConst.movieLength, getDuration());
                put(TrackConst.location, getPlayProgress());
                put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
            }
        });
        // The clock is closed and progress polling stops after the view pauses, so paused time
        // adds to neither actualPlaybackMs nor accumulatedPlayMs.
        videoView.pause();
        stopPlaybackTimer();
        if (viewListener != null)
            viewListener.onPauseStateChanged(false);

        // 停止更新进度
        progressTimer.cancel();
        return true;
    }

    private void initPlayer() {

        // Builds a new IjkVideoView on every call; it is called from the constructor, and from
        // openVideo and restorePlay only when videoView is null.
        pausedByUser = false;

        videoView = new IjkVideoView(getContext());

        // 播放器内核配置
        Settings viewSettings = new Settings(this.getContext());
        // Render and player type come from Settings; getPlayer is later compared with 1 and 2 in
        // openVideo and setProgress.
        videoView.setRender(viewSettings.getRender());
        videoView.setPlayer(viewSettings.getPlayer());

        addView(videoView);

        // 宽屏使用另一种画面比例
        int asp = IjkVideoView.s_allAspectRatio[3];
        if(DisplayHelper.isWideScreen(getContext())) {
            asp = IjkVideoView.s_allAspectRatio[4];
        }
        DisplayHelper.log("aspectIndex:" + asp);
        videoView.setAspectRatio(asp);

        // Registering this view for all four callbacks is what drives prepare state, timers and
        // tracking; the external listeners are called from inside those callbacks.
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnPreparedListener(this);

        TrackManager.getInstance().trackEvent(TrackType.player_init_state, "1", "1", "mediaPlayer init succeed");

    }

    /** 生成播放器状态。 */
    private PlayAdvise buildPlayStatus(PlayerFunction fn) {
        // Builds a PlayAdvise snapshot; live position, duration, audio track and playing flag are
        // read only when prepared and in playback state, and are zero or false otherwise.
        PlayAdvise s = new PlayAdvise();
        s.restoring = this.videoView == null;
        s.restoring = restoringPlay;
        s.playPath = playPath;
        s.prepareState = prepareState;
        s.serialNo = programId;
        s.speed = musicVolume;

        if (isPlayerInPlaybackState() && prepareState.isPrepared()) {
            s.audioTrackIndex = videoView.getCurrentAudioTrackIndex();
            s.playing = videoView.isPlaying();
            s.position = videoView.getCurrentPosition();
            s.duration = videoView.getDuration();
        } else {
            s.audioTrackIndex = 0;
            s.playing = false;
            s.position = 0;
            s.duration = 0;
        }
        // A null function becomes PlayerFunction.INVALID.
        s.function = fn != null ? fn : PlayerFunction.INVALID;
        return s;
    }

    private boolean isPlayerInPlaybackState() {
        // False once releasePlayer has set the view to null.
        return videoView != null && videoView.isInPlaybackState();
    }

    synchronized private boolean isSameRestoreSerial() {
        // True only while pending restore data exists and its serial equals the serial recorded by
        // the last resetForSerial; prepareSong then keeps the statistics and openVideo skips the
        // session reset.
        return restorePlay != null && !TextUtils.isEmpty(restoreSerialNo) && TextUtils.equals(restoreSerialNo, restorePlay.getSerialNo());
    }

    /** 准备播放。 */
    private void openVideo(CreatePlayInfo info, boolean sameRestore) {
        // Runs through the post in prepareSong. The progress task is cancelled so no progress is
        // polled while the new source loads.
        if (videoView == null)
            initPlayer();

        progressTimer.cancel();
        prepareState = PlayerPrepare.PREPARING;
        if (videoView == null)
            initPlayer();

        if (videoView != null) {
            // Headers sent with the path: CACHE or NOCACHE from the info's strategy, FILE_NAME set
            // to the serial number, an optional disk-usage pair, and SUPPORT_SEEK_START_TAG with
            // the restore position when restore data is pending.
            final Map<String, String> headers = new HashMap<>();
            headers.put("CACHE_STRATEGY", (info.getStrategy() == Strategy.With) ? "CACHE" : "NOCACHE");
            headers.put("FILE_NAME", info.getSerialNo());
            if (!info.invalidDiskUsage()) {
                headers.put(info.getDiskUsage(), info.getDiskUsageData());
            }
            // Read into a local once so the null check and the position read use the same object.
            RestorePlay restorePlay = this.restorePlay;
            if (restorePlay != null) {
                headers.put("SUPPORT_SEEK_START_TAG", String.valueOf(restorePlay.getPosition()));
            }
            com.orhanobut.logger.Logger.e("player--播放--headers>" + headers.toString());
            // The previous source is stopped before the new path is set on the same view.
            videoView.stopPlayback();
            videoView.setVideoPath(playPath, headers);
            try {
                if (viewListener != null)
                    viewListener.onOpenStarted(sameRestore);
            } finally {
                // In finally so a throwing listener still cannot skip starting a new session; for
                // a same-serial restore the clock and generation carry on.
                if (sameRestore == false) {
                    resetForSerial(info.getSerialNo());
                }
            }

            // With player type 1 any existing effect is released; an effect is created only when
            // none exists and effects are supported, bound to the view's audio session id.
            if (videoView.getPlayer() == 1) {
                releaseEffect();
            }
            if (playerEffect == null && AppSettings.getInstance().isEffectSupported()) {
                playerEffect = new PlayerEffect(videoView.getAudioSessionId());
            }
        }
    }

    /**
     * Synchronized with the clock methods; runs the bookkeeping for a new source on the caller's
     * thread and defers the view work through post.
     */
    private synchronized void prepareSong(CreatePlayInfo info) {

        // Read before anything changes, because the stats reset and openVideo both depend on it.
        final boolean sameRestore = isSameRestoreSerial();

        // Closes any open timing stretch of the previous song before the session may be reset.
        stopPlaybackTimer();
        prepareState = PlayerPrepare.PREPARING;
        prepareStartMs = System.currentTimeMillis();
        chargeType = 0;
        resolution = 0;

        if (!sameRestore) {
            resetPlaybackStats();
        }
        MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
        if (musicInfo != null) {
            chargeType = musicInfo.getCharge();
            // A charge value of -1024 is recorded as 0.
            chargeType = chargeType == -1024 ? 0 : chargeType;
            resolution = musicInfo.getHd();
        }

        TrackManager.getInstance().trackDot(TrackDot.play_create, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.programID, programId);
                put(TrackConst.programName,(musicInfo != null) ? musicInfo.getNameNorm() : "" );
                put(TrackConst.programUrl, info.getOriginalPath());
                put(TrackConst.chargeType, chargeType);
                put(TrackConst.resolution, resolution);
                put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
            }
        });

        com.orhanobut.logger.Logger.e("player--播放-->" + info.toString());
        // 在主线程打开视频
        try {
            // post queues openVideo on the view's thread; exceptions from posting are only logged.
            post(() -> {
                openVideo(info, sameRestore);
            });
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e("player---->e:" + e);
        }
    }

    /** 初始化进度定时器。 */
    private void createProgressTimer() {
        // Each run calls start(true) again before updateProgress, so polling repeats until cancel
        // is called.
        progressTimer = new DelayedTask(500L) {
            @Override
            public void run() {
                progressTimer.start(true);
                updateProgress();
            }
        };
    }

    /** 释放播放器。 */
    synchronized private void releasePlayer() {

        // State is reset even when the view is already null, so a repeated release leaves the same
        // idle state.
        this.pausedByUser = false;
        this.stopPlaybackTimer();

        this.markPlaybackUnpaused();
        this.prepareState = PlayerPrepare.NO_PREPARE;
        this.progressTimer.cancel();

        if (videoView == null)
            return;

        // After the view is removed and set to null, isPlayerInPlaybackState is false and most
        // controls do nothing until initPlayer runs again.
        videoView.stopPlayback();
        videoView.release(true);
        removeView(videoView);
        videoView = null;
        releaseEffect();
    }

    private void releaseEffect() {
        // Nulling the field lets openVideo create a fresh effect for the next audio session.
        if (playerEffect != null) {
            playerEffect.release();
            playerEffect = null;
        }
    }

    /**
     * 切换原唱或伴唱音轨。
     *
     * @param channel 0 或 1。
     */
    @Override
    public void setProgress(int channel) {
        // With an org value of 0 nothing is switched. Any exception, including one from a missing
        // current song, is caught and logged.
        try {
            int iChannel;
            int originTrackIndex = PlayerManager.getInstance().getCurrentMusicInfo().getOrg();
            if (originTrackIndex == 0) {
                return;
            }
            if (channel == 0 || channel == 1) {
                if (isPlayerInPlaybackState() && channelSet != null && prepareState.isPrepared()) {
                    // Media with several audio tracks selects a track index through selectAudio;
                    // otherwise a stereo side is chosen through selectTrack.
                    if (videoView.isMultiAudioTrack()) {
                        String tdevice = DeviceInfo.getInstance().getChannelName();
                        // For the five listed channel names, multi-track media needs player type
                        // 1.
                        switch (tdevice) {
                            case "online_fyx_yg":
                                iChannel = 0;
                                break;
                            case "online_fyx_als":
                                iChannel = 1;
                                break;
                            case "online_fyx_hs_rx":
                                iChannel = 2;
                                break;
                            case "online_fyx_hs_cm":
                                iChannel = 3;
                                break;
                            case "online_fyx_hs_crd":
                                iChannel = 4;
                                break;
                            default:
                                iChannel = -1;
                                break;
                        }
                        if (iChannel == 0 || iChannel == 1 || iChannel == 2 || iChannel == 3 || iChannel == 4) {
                            // With another player type, type 1 is stored, PlayerManager's
                            // saveRestorePlay and restorePlay(null) are called, and the method
                            // returns without switching the track.
                            if (videoView.getPlayer() != 1) {
                                APPUtils.setPlayerType(getContext(), 1);
                                PlayerManager.getInstance().saveRestorePlay();
                                PlayerManager.getInstance().restorePlay(null);
                                return;
                            }
                        }
                        // Example: org 1 gives index 0 for channel 0 and 2/1-1 = 1 for channel 1;
                        // org 2 gives index 1 for channel 0 and 2/2-1 = 0 for channel 1. An org
                        // above the track count is logged and ignored.
                        if (originTrackIndex <= videoView.getAudioTracks().length && originTrackIndex >= 0) {
                            if (channel == 0) {
                                channelSet.selectAudio(videoView, originTrackIndex - 1);
                            } else {
                                channelSet.selectAudio(videoView, 2 / originTrackIndex - 1);
                            }
                        } else {
                            com.orhanobut.logger.Logger.d("原伴唱音轨数据异常...");
                            return;
                        }
                    } else {
                        String tdevice = DeviceInfo.getInstance().getChannelName();
                        switch (tdevice) {
                            case "online_fyx_yg":
                                iChannel = 0;
                                break;
                            case "online_fyx_als":
                                iChannel = 1;
                                break;
                            case "online_fyx_hs_rx":
                                iChannel = 2;
                                break;
                            case "online_fyx_hs_cm":
                                iChannel = 3;
                                break;
                            case "online_fyx_hs_crd":
                                iChannel = 4;
                                break;
                            default:
                                iChannel = -1;
                                break;
                        }
                        if (iChannel == 0 || iChannel == 1 || iChannel == 2 || iChannel == 3 || iChannel == 4) {
                            // The same check for single-track media, which needs player type 2.
                            if (videoView.getPlayer() != 2) {
                                APPUtils.setPlayerType(getContext(), 2);
                                PlayerManager.getInstance().saveRestorePlay();
                                PlayerManager.getInstance().restorePlay(null);
                                return;
                            }
                        }
                        SingleTrack s;
                        // Channel 1 takes the RIGHT side when org is 1 and LEFT otherwise; channel
                        // 0 takes the opposite side.
                        if (channel == 1) {
                            if (originTrackIndex == 1) {
                                s = SingleTrack.RIGHT;
                            } else {
                                s = SingleTrack.LEFT;
                            }
                            channelSet.selectTrack(videoView, s);
                        } else {
                            if (originTrackIndex == 1) {
                                s = SingleTrack.LEFT;
                            } else {
                                s = SingleTrack.RIGHT;
                            }
                            channelSet.selectTrack(videoView, s);
                        }
                    }
                    if (viewListener != null)
                        viewListener.onTrackChanged(PlayerManager.getInstance().getCurrentTrack());
                }
            }
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
        }
    }

    /** 清除缓冲暂停标记。 */
    synchronized private void markPlaybackUnpaused() {
        playbackPaused = false;
    }

    /** 重置实际播放计时并开始新的播放会话。 */
    synchronized private void resetForSerial(String serialNo) {
        // Starts a new session: the clock is zeroed, any open stretch is dropped without being
        // added, the generation grows by one, and the serial is kept for isSameRestoreSerial.
        actualPlaybackMs = 0;
        pauseStartMs = -1L;

        this.playbackGeneration++;
        this.restoreSerialNo = serialNo;
        this.markPlaybackUnpaused();
    }

    /**
     * @return 实际播放时长。多线程安全。
     */
    synchronized public long getActualPlaybackDurationMs() {
        // Adds the open stretch, if any, to the closed total without closing it. Example: 60000 ms
        // closed plus a stretch opened 2500 ms ago returns 62500.
        long playMs = actualPlaybackMs;
        if (pauseStartMs >= 0) {
            playMs += Math.max(0L, SystemClock.elapsedRealtime() - pauseStartMs);
        }
        return playMs;
    }

    /**
     * @return 播放会话序号,每次新的播放会话加1。多线程安全。
     */
    synchronized public long getActualPlaybackGeneration() {
        return playbackGeneration;
    }

    /** 生成可供恢复的数据,并释放播放器。 */
    @Override
    synchronized public RestorePlay saveRestorePlay() {
        RestorePlay restoreData = null;

        // Restore data is built only in playback state with a program and path; the player is
        // released and the listener told in every case, so the return may be null.
        if (isPlayerInPlaybackState() && !TextUtils.isEmpty(programId) && !TextUtils.isEmpty(playPath) && videoView != null) {
            // 保存播放器恢复信息
            restoreData = new RestorePlay(videoView.getCurrentPosition(),
                    programId,
                    playPath,
                    videoView.getCurrentAudioTrackIndex(),
                    videoView.isPlaying());
        }

        releasePlayer();

        if (viewListener != null)
            viewListener.onPlayerReleased();

        return restoreData;
    }

    /** 当前播放的恢复数据,不停止播放。 */
    @Override
    public RestorePlay getCurrentPlayRestoreData() {
        // Unlike saveRestorePlay this does not check the playback state; it needs only a program,
        // a path and an existing view.
        return !TextUtils.isEmpty(programId) && !TextUtils.isEmpty(playPath) && videoView != null ?
            new RestorePlay(videoView.getCurrentPosition(),
                    programId,
                    playPath,
                    videoView.getCurrentAudioTrackIndex(),
                    videoView.isPlaying()) :
                null;
    }

    @Override
    public PlayerEffect getPlayerEffect() {
        return playerEffect;
    }

    @Override
    public void setPitch(float pitch) {
        // Pitch goes straight to the view; failures are logged and the view is kept.
        try {
            if (videoView != null) {
                videoView.setPitch(pitch);
            }
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
        }
    }

    @Override
    public void restorePlay(RestorePlay restorePlay) {
        // Stores the data for the next openVideo and onPrepared; when the view was released it is
        // rebuilt and restoringPlay stays set until onPrepared clears it.
        this.restorePlay = restorePlay;
        if (this.videoView == null) {
            this.restoringPlay = true;
            this.initPlayer();
        }
    }

    @Override
    public void stopPlay() {
        // Drops pending restore data and statistics and stops polling; the view itself keeps
        // playing or paused as it was.
        this.restorePlay = null;
        resetPlaybackStats();
        this.progressTimer.cancel();
    }

    @Override
    public void createPlay(CreatePlayInfo info) {

        // Null or invalid info is ignored and leaves the current song untouched.
        if (info == null || info.invalid()) {
            return;
        }

        // Stored before prepareSong so its tracking and openVideo use the new program and path.
        programId = info.getSerialNo();
        playPath = info.getFilePath();

        if (!isSameRestoreSerial()) {
            maxPositionMs = 0L;
            maxDurationMs = 0L;
        }

        prepareSong(info);
    }

    @Override
    public void seekTo(int position) {
        // Ignored unless prepared; checkPreludeSkip runs first so it sees the position from before
        // the seek.
        if (isPlayerInPlaybackState() && prepareState.isPrepared()) {
            checkPreludeSkip(position);
            videoView.seekTo(position);
        }
    }

    @Override
    public int getPlayProgress() {
        // Returns 0 when not prepared or when the view reports a non-positive position.
        int currentPosition = isPlayerInPlaybackState() && prepareState.isPrepared()
                ? videoView.getCurrentPosition()
                : -1;
        return currentPosition <= 0 ? 0 : currentPosition;
    }

    @Override
    public int getDuration() {
        // Uses the same clamping as getPlayProgress.
        int duration = isPlayerInPlaybackState() && prepareState.isPrepared()
                ? videoView.getDuration()
                : -1;
        return duration <= 0 ? 0 : duration;
    }

    @Override
    public void playNext() {
        // 重播当前歌曲
        MusicInfo item = PlayerManager.getInstance().getCurrentMusicInfo();
        com.orhanobut.logger.Logger.e("player---->重播--getCurrentItem:" + item);
        // Requests the current song again by its serial number, or replays the current model when
        // there is no current song.
        if (item != null) {
            PlayerManager.getInstance().playSerialNo(item.getSerialNo());
        } else {
            PlayerManager.getInstance().replayCurrentModel();
        }
    }

    @Override
    public PlayAdvise getPlayerState() {
        return buildPlayStatus(PlayerFunction.INVALID);
    }

    @Override
    public boolean isPlaying() {
        try {
            // Any exception from the view is logged and treated as not playing.
            return prepareState.isPrepared() && isPlayerInPlaybackState() && videoView.isPlaying();
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
        }
        return false;
    }

    // 更新进度
    public void updateProgress() {
        // Called on every timer tick and from onInfo; when not prepared, lastTickMs is cleared so
        // the next delta does not span the gap.
        if (!isPlayerInPlaybackState() || !prepareState.isPrepared()) {
            lastTickMs = 0L;
            return;
        }

        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // The furthest position and longest duration seen are kept for checkPreludeSkip and
        // reportScoreIfNeeded.
        maxPositionMs = Math.max(maxPositionMs, position);
        maxDurationMs = Math.max(maxDurationMs, duration);
        accumulatePlayTime();
        reportScoreIfNeeded(duration);

        if (viewListener != null)
            viewListener.onProgressUpdate(position, duration);
    }

    /** 上报播放时长,累计播放达到可播放时长的九成后仅上报一次。 */
    private void reportScoreIfNeeded(long duration) {
        if (scoreReported) {
            return;
        }

        // A report needs both a non-empty user id and a non-empty program id.
        String userGuid = AppSettings.getInstance().getUserId();
        if (TextUtils.isEmpty(userGuid) || TextUtils.isEmpty(programId)) {
            return;
        }

        // The playable span is the longer of the given and recorded durations minus the skip
        // target, capped at that length. Example: duration 200000 ms and target 15000 give 185000;
        // ninety percent needs accumulatedPlayMs of at least 166500, reported as min(166500,
        // 185000) / 1000 = 166 seconds.
        long playableMs = Math.max(duration, maxDurationMs) - Math.min(skipTargetMs, Math.max(duration, maxDurationMs));
        if (playableMs <= 0 || accumulatedPlayMs * 10 < playableMs * 9) {
            return;
        }

        long reportSeconds = Math.min(accumulatedPlayMs, playableMs) / 1000;
        if (reportSeconds <= 0) {
            return;
        }

        // The flag is set before the request so later ticks and onCompletion do not report again.
        scoreReported = true;
        BoxApi.getInstance().reportMusicPlay(userGuid, programId, reportSeconds);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {

        // Marked prepared first so getDuration, getPlayProgress and resume work inside this
        // callback.
        prepareState = PlayerPrepare.PREPARED;

        // 埋点
        TrackManager.getInstance().trackDot(TrackDot.play_vod_prepare, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.programID, programId);
                put(TrackConst.chargeType, chargeType);
                put(TrackConst.resolution, resolution);
                put(TrackConst.movieLength, mp.getDuration());
                put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
            }
        });

        // Time from prepareSong to this callback, sent as bufferTime.
        final long bufferTime = System.currentTimeMillis() - prepareStartMs;

        if (externalPreparedListener != null)
            externalPreparedListener.onPrepared(mp);

        prepareState = PlayerPrepare.PREPARED;
        NoticeManager.getInstance().onPlayPrepared();

        long play_time = 0;
        // With restore data, playback resumes only if it was playing when saved; otherwise the
        // listener is told it is paused.
        if(restorePlay != null) {
            TrackManager.getInstance().trackMusic(TrackType.song_resume,PlayerManager.getInstance().getCurrentMusicInfo());
            if (restorePlay.isPlaying()) {
                resume();
            } else {
                if (viewListener != null)
                    viewListener.onPauseStateChanged(false);
            }
            if (restorePlay.getPosition() > 0) {
                // 播放器不支持起播定位时手动跳转
                if (!mp.supportSeekStart()) {
                    seekTo(restorePlay.getPosition());
                }
                play_time = restorePlay.getPosition();
            } else {
                seekToStartForMode();
                play_time = 0;
            }
        }else{
            TrackManager.getInstance().trackMusic(TrackType.song_start,PlayerManager.getInstance().getCurrentMusicInfo());
            // A new song starts playing first, then seekToStartForMode runs.
            resume();
            seekToStartForMode();
            play_time = 0;
        }

        if (AppSettings.getInstance().isEffectSupported()) {
            // Stores 1.0 under PITCH when effects are supported.
            PreferenceStore.getInstance().putString("PITCH", "1.0");
        }
        // Copied into an effectively final local so the anonymous map can read it.
        long temp_time = play_time;
        TrackManager.getInstance().trackDot(TrackDot.play_start, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.programID, programId);
                put(TrackConst.chargeType, chargeType);
                put(TrackConst.resolution, resolution);
                put(TrackConst.movieLength, mp.getDuration());
                put(TrackConst.location, temp_time);
                put(TrackConst.bufferTime, bufferTime);
                put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
            }
        });

        // 清除恢复标记
        restorePlay = null;
        restoringPlay = false;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Closes the clock and gives the score report a last chance with the player's duration
        // before the state goes back to NO_PREPARE.
        com.orhanobut.logger.Logger.e("player---->onCompletion");
        stopPlaybackTimer();
        markPlaybackUnpaused();

        if (mp != null) {
            reportScoreIfNeeded(mp.getDuration());
        }

        prepareState = PlayerPrepare.NO_PREPARE;
        progressTimer.cancel();

        // 外部监听
        if (externalCompletionListener != null) {
            externalCompletionListener.onCompletion(mp);
        }

        TrackManager.getInstance().trackDot(TrackDot.play_end, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.programID, programId);
                put(TrackConst.chargeType, chargeType);
                put(TrackConst.resolution, resolution);
                put(TrackConst.movieLength, mp.getDuration());
                put(TrackConst.location, mp.getDuration());
                put(TrackConst.endType, 0);
                put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
            }
        });
        EventBus.getDefault().post(new EventPlayCompletion());
    }

    /**
     * True after an AndroidMediaPlayer error with code 1, until buffering ends or rendering
     * starts.
     */
    public boolean hasAndroidFallbackError() {
        return androidFallbackError;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // 停止播放计时
        stopPlaybackTimer();
        markPlaybackUnpaused();
        // Any error drops the prepare state, so the next prepare() call goes through playNext.
        prepareState = PlayerPrepare.NO_PREPARE;
        if (mp instanceof AndroidMediaPlayer && (what == 1)) {
            androidFallbackError = true;
        }

        // 停止进度更新
        progressTimer.cancel();
        if (externalErrorListener != null) {
            externalErrorListener.onError(mp, what, extra);
        }
        // Errors other than -38 are sent to trackEvent with what and extra.
        if (what != -38) {
            TrackManager.getInstance().trackEvent(TrackType.play_error, TrackManager.getInstance().getCurrentSerialNo(), String.valueOf(what), String.valueOf(extra));
        }
        // An ExoPlayer-based player reporting PLAYER_STATE_IDLE is posted as a KaraokeError with
        // status -100 and the decode-error message.
        if (mp instanceof IjkExoMediaPlayer && (what == IjkExoMediaPlayer.PLAYER_STATE_IDLE)) {
            KaraokeError karaokeError = new KaraokeError();
            karaokeError.setStatus(-100);
            karaokeError.setErrorMsg(getResources().getString(R.string.play_error_decode));
            // 发布解码错误事件
            EventBus.getDefault().post(karaokeError);
            reportPlayError(what, extra, true);
        } else {
            reportPlayError(what, extra, false);

            // Building this tracking map reads the view position; failures are logged.
            try {
                TrackManager.getInstance().trackDot(TrackDot.play_error, new LinkedHashMap<TrackConst, Object>() {
                    {
                        put(TrackConst.seriesID, "");
                        put(TrackConst.playErrorCode, what);
                        put(TrackConst.playErrorMsg, getContext().getString(R.string.player_error_log_msg));
                        put(TrackConst.location, videoView.getCurrentPosition());
                        put(TrackConst.resolution, resolution);
                        put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                    }
                });
            } catch (Exception e) {
                com.orhanobut.logger.Logger.d(e.toString());
            }
        }

        // Returning true marks the error as handled by this view.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        com.orhanobut.logger.Logger.e("player---->onInfo-->what:" + what + "\textra:" + extra);
        boolean ret = false;
        // The first switch drives the clock and polling and the second records tracking, so both
        // run for buffering events.
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Buffering closes the clock and blocks it from reopening until buffering ends.
                pausePlaybackTimer();
                progressTimer.cancel();  // 停止进度更新
                break;

            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // Buffering end and rendering start both clear the fallback and buffering flags,
                // refresh progress once, and restart the clock and polling only if the view is
                // actually playing.
                androidFallbackError = false;
                markPlaybackUnpaused();

                if (isPlaying()) {
                    startPlaybackTimer();
                }
                updateProgress();
                if (isPlaying()) {
                    // 更新进度计时
                    progressTimer.start(true);
                }
                break;
        }

        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                TrackManager.getInstance().trackDot(TrackDot.play_buffering_start, new LinkedHashMap<TrackConst, Object>() {
                    {
                        put(TrackConst.programID, programId);
                        put(TrackConst.seriesID,"");
                        put(TrackConst.chargeType,chargeType);
                        put(TrackConst.resolution,resolution);
                        put(TrackConst.movieLength,mp.getDuration() >= 0L ? mp.getDuration() : 0L);
                        put(TrackConst.location,mp.getCurrentPosition());
                        put(TrackConst.playID,PlayerManager.getInstance().getPlayingId());
                    }
                });
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                TrackManager.getInstance().trackDot(TrackDot.play_buffering_end, new LinkedHashMap<TrackConst, Object>() {
                    {
                        put(TrackConst.seriesID, "");
                        put(TrackConst.programID, programId);
                        put(TrackConst.chargeType, chargeType);
                        put(TrackConst.resolution, resolution);
                        put(TrackConst.movieLength,mp.getDuration());
                        put(TrackConst.location,mp.getCurrentPosition());
                        put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                    }
                });
                break;
        }
        // The result is true only when an external listener exists and returns true.
        if (externalInfoListener != null && externalInfoListener.onInfo(mp, what, extra)) {
            ret = true;
        }
        return ret;
    }

    public void setChannelSet(MainPageDelegate channelSet) {
        this.channelSet = channelSet;
    }

    @Override
    public void setMusicVolume(float volume) {
        // The volume is stored and applied only when prepared and in a playback state; otherwise it
        // is ignored. It is passed to channelSet as both channel values of setVolume.
        if (isPlayerInPlaybackState() && channelSet != null && prepareState.isPrepared()) {
            this.musicVolume = volume;
            channelSet.setVolume(videoView, volume, volume);
        }
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        externalCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        externalErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        externalInfoListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        externalPreparedListener = listener;
    }

    /**
     * The listener receives open, release, pause-state, progress, media-source and track events,
     * and resumePlayback asks it whether a resume may proceed.
     */
    public void setPlayerViewListener(PlayerViewListener listener) {
        viewListener = listener;
    }
}
