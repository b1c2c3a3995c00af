/*
 * Hosts the karaoke player view and its overlay controls, reacts to player callbacks, and drives
 * the loading, pause, notice and error UI, plus an optional heart-rate fitness session for each
 * playback. Setup is spread over onAttach (host listeners), onViewCreated (view lookup and
 * heart-rate start) and onActivityCreated (timers and listener binding). The player is handed to
 * PlayerManager only once both viewReady and resumed are true. Three DelayedTasks share the
 * buffering flow: opening and buffering start arm them, while prepare, buffering end and first
 * render cancel them. A fitness session starts on prepare and ends on completion, approach to end,
 * a new play or destroy; its result is submitted only while the login change count still matches
 * the token captured at start.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.base.MainPageDelegate;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.presentation.DanmuDisplay;
import cn.calnovo.karaoke.box.model.event.EventFitnessResult;
import cn.calnovo.karaoke.box.model.event.EventLooPlay;
import cn.calnovo.karaoke.box.model.event.EventMarquee;
import cn.calnovo.karaoke.box.model.net.FitnessHeartRateSample;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitRequest;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitResponse;
import cn.calnovo.karaoke.box.model.net.FitnessSubmitPayload;
import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.core.KaraokePlayerView;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.view.PlayerActiveView;
import cn.calnovo.karaoke.box.singdancerap.FitnessRecord;
import cn.calnovo.karaoke.box.singdancerap.HeartRateDevice;
import cn.calnovo.karaoke.box.singdancerap.HeartRateFeatures;
import cn.calnovo.karaoke.box.singdancerap.HeartRateManager;
import cn.calnovo.karaoke.box.singdancerap.HeartRateSample;
import cn.calnovo.karaoke.box.singdancerap.ui.HeartRateOverlayView;
import cn.calnovo.karaoke.box.singdancerap.ui.SportPlayerSessionFacade;
import cn.calnovo.karaoke.box.storage.StorageInfo;
import cn.calnovo.karaoke.box.storage.StorageUtil;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.NetSpeedUtil;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.track.TrackType;

import com.orhanobut.logger.Logger;

import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.view.danmu.DanmuBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaViewFragmentBase extends Fragment implements
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener,
        KaraokePlayerView.PlayerViewListener, DanmuDisplay {
    /**
     * Each parsed net-speed reading, in Kb/s, is compared against this value in the monitor's
     * onNext.
     */
    private static final int NET_SPEED_WARNING_THRESHOLD_KBPS = 50;
    /**
     * Cap on slowNetCount: once the count reaches it, further readings are shown but no longer
     * parsed. The timeout task only compares the count against 5.
     */
    private static final int NET_SPEED_WARNING_COUNT = 10;

    /**
     * Holds in-flight fitness submit calls. Each observer removes itself on completion or error,
     * and onDestroy clears whatever is left.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PauseListener pauseCallback;
    private BackPressListener host;
    private DelayedTask timeoutTimer;
    protected TextView netSpeedText;
    private Disposable netSpeedDisposable;
    /**
     * Set at the end of onActivityCreated. It gates notices, danmu and marquees, and together with
     * resumed it decides when attachPlayerView hands the view to PlayerManager.
     */
    boolean viewReady = false;
    boolean resumed = false;

    /**
     * Set by onPlayerReleased just before it forces the false branch of onPauseStateChanged, so
     * that call leaves danmu visibility alone; cleared on the next call with true.
     */
    boolean pendingPause;
    private boolean fitnessActive;
    /**
     * Label of the last summary accepted for submission; endFitnessSession compares against it so
     * the same label is never submitted twice.
     */
    private String lastRecordId;
    private String sessionId;
    /**
     * UserInfoManager change count captured at session start; -1 means no session. isSessionValid
     * compares the live count against it.
     */
    private long sessionToken = -1;
    /**
     * Playback generation for which startFitnessSession last ran, so a repeated onPrepared for the
     * same generation does not restart the session.
     */
    private long lastPlaybackGeneration = -1;
    /**
     * Last position and duration from onProgressUpdate, in milliseconds; both stay 0 until the
     * first update.
     */
    private long currentPosition;
    private long duration;
    /**
     * elapsedRealtime captured in onPrepared; the song_end event reports the milliseconds elapsed
     * since then.
     */
    private long prepareTime;


    KaraokePlayerView karaokePlayerView;
    protected PlayerActiveView playerActiveView;

    protected ProgressBar progressBar;
    protected LinearLayout progressLayout;
    private FrameLayout adLayout;
    protected ImageView pauseImage;
    protected TextView pauseText;

    protected TextView noticeText;
    protected FrameLayout noticeLayout;
    private DelayedTask progressTimer;
    private DelayedTask resumeTimer;
    /**
     * Reset to 0 on open start and on buffering start, updated by the net-speed monitor, and read
     * by the timeout task to pick an error message.
     */
    private int slowNetCount = 0;
    MainPageDelegate channelSet;
    private PreparedListener preparedListener;
    private HeartRateOverlayView heartRateOverlay;
    private Disposable overlayDisposable;
    /**
     * Written by setOverlayVisible; it is one of three conditions that must all hold for the
     * heart-rate overlay to be shown.
     */
    private boolean overlayVisible;

    public void onExamineCheckFailed() {
        showNotice(getString(R.string.media_examine_check_failed));
    }

    /**
     * A null or empty message is replaced with the load-timeout string. The notice is shown only
     * while the fragment is added and still has a context.
     */
    public void showError(String error) {
        if (error == null || "".equals(error)) {
            error = getString(R.string.video_load_time_out);
        }
        if (isAdded() && getContext() != null) {
            showNotice(error);
        }
    }

    @Override
    public void refresh() {
        playerActiveView.refreshNowPlaying();
    }

    public void setPlaybackPaused(boolean paused) {
        playerActiveView.updateDefinitionState(paused);
    }

    @Override
    public void onTrackChanged(PlayTrack track) {
        playerActiveView.updateTrackState(track);
    }

    public void onPreparedUi() {
        playerActiveView.updateSkipPreludeControl();
    }

    public void resetPlayerView() {
        playerActiveView.updatePlayModeControl();
    }

    public void showPlayerControls() {
        // Unlike the neighbouring delegates, this one checks playerActiveView for null before
        // using it.
        if (playerActiveView!=null) playerActiveView.setFullScreenQrVisible(true);
    }

    public void releasePlayer() {
        playerActiveView.updateCollectState();
    }


    @Override
    public void onMediaSourceChanged(int path) {
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return playerActiveView.handleKeyEvent(event);
    }

    /**
     * Leaves fitnessActive and lastPlaybackGeneration unchanged, whereas resetSession also clears
     * fitnessActive.
     */
    public void clearPlaybackState() {
        lastRecordId = null;
        sessionId = null;
        sessionToken = -1;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns a new two-element array {position, duration} in milliseconds, as last delivered by
     * onProgressUpdate.
     */
    public long[] getPlaybackPosition() {
        return new long[]{currentPosition, duration};
    }

    /**
     * True only while the login token still matches and a session id exists, and either a session
     * is still running or a record was accepted after it ended.
     */
    public boolean hasActiveSession() {
        return isSessionValid() && !TextUtils.isEmpty(sessionId) && (fitnessActive || !TextUtils.isEmpty(lastRecordId));
    }

    /**
     * Called on every onPrepared. Example: the player reports generation 7; the first prepare
     * stores 7 and starts a session, and a second prepare with 7 returns early. With no player
     * view the generation is -1 and there is no early return.
     */
    private void startFitnessSession() {
        long generation = karaokePlayerView == null ? -1 : karaokePlayerView.getActualPlaybackGeneration();
        if (karaokePlayerView != null && lastPlaybackGeneration == generation) {
            return;
        }
        lastPlaybackGeneration = generation;
        // Ids are cleared before the enabled check, so a song played with fitness disabled carries
        // no stale session from the previous song.
        fitnessActive = isFitnessEnabled();
        lastRecordId = null;
        sessionId = null;
        sessionToken = -1;
        if (!fitnessActive) {
            return;
        }
        // The token is captured first and then checked; if the user is not logged in,
        // isSessionValid fails and the session is dropped before any id is created.
        sessionToken = UserInfoManager.getInstance().getChangeCount();
        if (!isSessionValid()) {
            fitnessActive = false;
            sessionToken = -1;
            return;
        }
        // A fresh random id for each playback. It is passed to the facade and later tagged onto
        // every result event.
        sessionId = UUID.randomUUID().toString();
        MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
        SportPlayerSessionFacade.getInstance().startSession(info, duration, sessionId);
    }

    /**
     * Closes the facade session and, only when complete is true, submits the result. A new play
     * and destroy pass false, so they close the session without submitting.
     */
    private void endFitnessSession(String reason, boolean complete) {
        if (!fitnessActive) {
            return;
        }
        boolean sessionValid = isSessionValid();
        // Actual playback time comes from the player view, or 0 if it is gone; the last known
        // position is passed along with it.
        long actualDuration = karaokePlayerView == null ? 0L : karaokePlayerView.getActualPlaybackDurationMs();
        SportPlayerSessionFacade.SessionSummary summary = SportPlayerSessionFacade.getInstance().finishSession(reason, actualDuration, currentPosition);
        // Cleared before any submit, so a later call in the same playback (for example
        // onCompletion after handleApproachingEnd) stops at the first check.
        fitnessActive = false;
        // If the login changed during the song, all session state is dropped and nothing is
        // posted.
        if (!sessionValid) {
            resetSession();
            return;
        }
        // An incomplete end, a missing summary or an already accepted label all return here
        // without posting anything.
        if (!complete || summary == null || TextUtils.equals(lastRecordId, summary.label)) {
            return;
        }
        lastRecordId = summary.label;
        // The id is snapshotted before the asynchronous submit, so the result events carry this
        // session's id even if a new play clears the field meanwhile.
        String currentSessionId = sessionId;
        if (!isSessionValid()) {
            resetSession();
            return;
        }
        // A false return means the token went invalid or there is no analysis. If the token is
        // still valid, a failure is posted at once; otherwise the session state is reset.
        boolean submitting = submitFitnessScore(summary, currentSessionId);
        if (submitting) {
            EventBus.getDefault().post(EventFitnessResult.submitting(summary.label, summary.musicId, currentSessionId));
        } else if (isSessionValid()) {
            reportFitnessFailure(summary, currentSessionId);
        } else {
            resetSession();
        }
    }

    /**
     * Builds the request from the summary's FitnessRecord: each heart-rate sample becomes a
     * (timestamp ms, bpm) pair, and the start time is formatted as yyyy-MM-dd HH:mm:ss in the
     * default locale. The third request argument is always null.
     */
    private boolean submitFitnessScore(SportPlayerSessionFacade.SessionSummary summary, String sessionIdSnapshot) {
        if (!isSessionValid() || summary == null || summary.analysis == null) {
            return false;
        }
        FitnessRecord analysis = summary.analysis;
        List<FitnessHeartRateSample> samples = new ArrayList<>();
        for (HeartRateSample sample : analysis.getSamples()) {
            samples.add(new FitnessHeartRateSample(
                    sample.getTimestampMillis(),
                    sample.getBpm()
            ));
        }
        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(analysis.getStartTime()));
        FitnessSubmitPayload payload = new FitnessSubmitPayload(
                analysis.getTraceId(),
                analysis.getDeviceId(),
                startTime,
                analysis.getDuration(),
                analysis.getSource(),
                samples
        );
        FitnessScoreSubmitRequest request = new FitnessScoreSubmitRequest(
                analysis.getRecordId(),
                analysis.getSerialNo(),
                null,
                payload
        );
        ActionObserver<FitnessScoreSubmitResponse> observer =
                new ActionObserver<FitnessScoreSubmitResponse>() {
            @Override
            public void onNext(@NonNull FitnessScoreSubmitResponse scoreBean) {
                super.onNext(scoreBean);
                // Success needs the summary label to equal the record id, the response to echo
                // that same record id, and a non-null fitness value; anything else posts a failure
                // with the snapshot session id.
                boolean matched = TextUtils.equals(summary.label, analysis.getRecordId())
                        && scoreBean != null
                        && TextUtils.equals(analysis.getRecordId(), scoreBean.getRecordId());
                if (!matched || scoreBean.getFitness() == null) {
                    EventBus.getDefault().post(EventFitnessResult.failure(
                            analysis.getRecordId(),
                            analysis.getSerialNo(),
                            sessionIdSnapshot
                    ));
                } else {
                    EventBus.getDefault().post(EventFitnessResult.success(
                            analysis.getRecordId(),
                            analysis.getSerialNo(),
                            sessionIdSnapshot,
                            scoreBean.getFitness()
                    ));
                }
            }

            @Override
            public void onComplete() {
                // Removing the finished observer keeps the composite from accumulating completed
                // calls.
                disposables.remove(this);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                super.onError(e);
                EventBus.getDefault().post(EventFitnessResult.failure(
                        analysis.getRecordId(),
                        analysis.getSerialNo(),
                        sessionIdSnapshot
                ));
                disposables.remove(this);
            }
        };
        // subscribeWith returns the observer itself, so the instance that is added here is the
        // same one the callbacks later remove.
        disposables.add(BoxApi.getInstance().submitFitnessScore(request).subscribeWith(observer));
        return true;
    }

    private void resetSession() {
        fitnessActive = false;
        lastRecordId = null;
        sessionId = null;
        sessionToken = -1;
    }

    /**
     * Valid only when a token was captured (>= 0), the user is logged in, and the change count has
     * not moved. Example: the token is 3; if the count has reached 4 by the time of the check, the
     * session is invalid.
     */
    private boolean isSessionValid() {
        UserInfoManager manager = UserInfoManager.getInstance();
        return sessionToken >= 0 && manager.isLoggedIn() && manager.getChangeCount() == sessionToken;
    }

    private boolean isFitnessEnabled() {
        return HeartRateFeatures.isHeartRateEnabled();
    }

    /**
     * When not playing, a user who is not logged in with a loop count of 2 or more gets
     * EventLooPlay(1) posted instead of a restart; otherwise playback is prepared and the ad
     * hidden. While playing, a click shows the ad.
     */
    private void onPauseImageClick(View view) {
        if (!karaokePlayerView.isPlaying()) {
            if (!channelSet.isLoggedIn() && LoopPlayQueue.getInstance().loopCount >= 2) {
                EventPoster.postEvent(new EventLooPlay(1));
            } else {
                karaokePlayerView.prepare();
                AppSettings.getInstance().hideAd();
            }
        } else {
            AppSettings.getInstance().showAdView(adLayout, 1, null);
        }
    }

    /**
     * Returns early before the view exists. Any pending delayed spinner is cancelled first, so an
     * explicit show or hide overrides the 1.5 s timer.
     */
    private void showProgress(boolean show) {
        if (progressBar == null) return;
        progressTimer.cancel();
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            startNetSpeedMonitor();
        } else {
            stopNetSpeedMonitor();
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void startNetSpeedMonitor() {
        // Any previous monitor is stopped first so that two intervals never update the same text.
        stopNetSpeedMonitor();
        if (getActivity() == null) {
            progressLayout.setVisibility(View.GONE);
            return;
        }
        NetSpeedUtil.Companion.getInstance().start(getActivity());
        // Every second a one-shot observable reads the speed string on the io scheduler; the
        // result is delivered on the main thread, where netSpeedText is updated.
        netSpeedDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
                .flatMap(new Function<Long, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Long aLong) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<String>() {
                            @Override
                            public void subscribe(ObservableEmitter<String> e) throws Exception {
                                // Falls back to "0 Kb/s" if the activity goes away while the
                                // interval is still running.
                                e.onNext(getActivity() == null
                                        ? "0 Kb/s"
                                        : NetSpeedUtil.Companion.getInstance().getNetSpeed(getActivity()));
                                e.onComplete();
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                        new ActionObserver<String>() {
                            @Override
                            public void onNext(String fsc) {
                                super.onNext(fsc);
                                // Parsing expects the form "<integer> Kb/s": "120 Kb/s" becomes
                                // 120, which is then compared with the threshold. Unparsable text
                                // is only printed, and the raw string is still displayed.
                                if (!TextUtils.isEmpty(fsc) && slowNetCount < NET_SPEED_WARNING_COUNT) {
                                    try {
                                        int parsedSpeed = Integer.parseInt(fsc.replace(" Kb/s", ""));
                                        if (parsedSpeed > NET_SPEED_WARNING_THRESHOLD_KBPS) {
                                            slowNetCount++;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                netSpeedText.setText(fsc);
                            }
                        }
                );
    }

    /**
     * Can be called when no monitor is running; disposing an already disposed subscription has no
     * effect.
     */
    private void stopNetSpeedMonitor() {
        NetSpeedUtil.Companion.getInstance().stop();
        if (netSpeedDisposable != null) {
            netSpeedDisposable.dispose();
        }
    }

    private void reportFitnessFailure(SportPlayerSessionFacade.SessionSummary summary, String sessionId) {
        // A null summary posts nothing.
        if (summary == null) {
            return;
        }
        EventBus.getDefault().post(EventFitnessResult.failure(summary.label, summary.musicId, sessionId));
    }

    /**
     * With true, clears any pending pause-UI timer and the notice, hides the ad if the pause image
     * was showing, and hides the pause image and text. With false, hides the spinner and shows the
     * pause image, the text and the ad. The host and the active view are informed in both cases.
     */
    @Override
    public void onPauseStateChanged(boolean paused) {
        if (paused) {
            pendingPause = false;
            resumeTimer.cancel();
            showNotice("");
            if (pauseImage.isShown()) {
                AppSettings.getInstance().hideAd();
            }
            pauseImage.setVisibility(View.GONE);
            pauseText.setVisibility(View.GONE);
        } else {
            showProgress(false);
            pauseImage.setVisibility(View.VISIBLE);
            pauseText.setVisibility(View.VISIBLE);
            AppSettings.getInstance().showAdView(adLayout, 1, null);
        }
        if (pauseCallback != null) {
            pauseCallback.onPauseChanged(paused);
        }
        if (playerActiveView != null) {
            // Danmu visibility follows the flag, except during onPlayerReleased, when pendingPause
            // is set.
            if (!pendingPause) {
                playerActiveView.setPlayerDanmuVisible(paused);
            }
            playerActiveView.updatePlayState(paused);
            playerActiveView.updatePresentationPlayState(paused);
        }
    }

    @Override
    public boolean onBackPressed2() {
        return host != null && host.onBackPressed2();
    }

    public void showNetworkLost(boolean netWorkLost) {
        if (!viewReady) return;
        showNotice(netWorkLost ? "" : getString(R.string.network_lose));
    }

    /**
     * Drives the false branch of onPauseStateChanged with pendingPause set, so danmu is left
     * untouched; pendingPause then stays true until the next call with true.
     */
    @Override
    public void onPlayerReleased() {
        pendingPause = true;
        onPauseStateChanged(false);
        showProgress(false);
    }

    /**
     * Returns true whenever a session id exists, even if fitness is no longer active. When active,
     * the session is finished early through endFitnessSession. The real completion then finds
     * fitnessActive false and does not submit again.
     */
    private boolean handleApproachingEnd() {
        // Without a session id nothing is ended and false is returned.
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        if (fitnessActive) {
            endFitnessSession("completion", true);
        }
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTimers();
        channelSet = AppSettings.getInstance();
        bindActiveView();
        bindPlayerListeners();
        viewReady = true;
        attachPlayerView();
        pauseImage.setOnClickListener(this::onPauseImageClick);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity may implement either listener; both references are dropped in
        // onDetach.
        if (context instanceof PauseListener) {
            pauseCallback = (PauseListener) context;
        }
        if (context instanceof BackPressListener) {
            host = (BackPressListener) context;
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        endFitnessSession("completion", true);
        TrackManager.getInstance().trackEvent(
                TrackType.song_end,
                TrackManager.getInstance().getCurrentSerialNo(),
                String.valueOf(SystemClock.elapsedRealtime() - prepareTime)
        );
        resumeTimer.start(true);
        showProgress(false);
        if (playerActiveView != null) playerActiveView.updateProgress(0, 0);
    }

    @Override
    public void onDestroy() {
        // The session is ended with complete false, so nothing is submitted. Timers, monitors,
        // pending submits and session state are then cleared, and the approach listener is
        // detached.
        endFitnessSession("destroy", false);
        super.onDestroy();
        cancelTimers();
        stopNetSpeedMonitor();
        stopHeartRateRefresh();
        clearDisposables();
        clearPlaybackState();
        if (playerActiveView != null) {
            playerActiveView.setOnCompletionApproachListener(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pauseCallback = null;
        host = null;
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_viewk, container, false);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Buffering start arms the 1.5 s spinner and the 30 s timeout and resets the count.
        // Buffering end or the first rendered frame clears the notice, hides the spinner and
        // cancels the timeout.
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            progressTimer.start(true);
            timeoutTimer.start(true);
            slowNetCount = 0;
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END || what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            showNotice("");
            showProgress(false);
            timeoutTimer.cancel();
        }
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // The timestamp is taken before the session starts, so song_end measures from the point of
        // preparation.
        prepareTime = SystemClock.elapsedRealtime();
        startFitnessSession();
        showProgress(false);
        timeoutTimer.cancel();
        showNotice("");
        onPreparedUi();
        if (preparedListener != null) {
            preparedListener.onPlayerPrepared();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views are looked up here, before onActivityCreated binds listeners to them.
        super.onViewCreated(view, savedInstanceState);
        playerActiveView = view.findViewById(R.id.activity_main_player_active_view);
        karaokePlayerView = view.findViewById(R.id.activity_main_karaoke_player);
        progressBar = view.findViewById(R.id.player_view_progress);
        progressLayout = view.findViewById(R.id.player_view_progress_lay);
        netSpeedText = view.findViewById(R.id.player_view_net_speed);
        pauseImage = view.findViewById(R.id.player_view_image_pause);
        pauseText = view.findViewById(R.id.player_view_image_pause_text);
        noticeText = view.findViewById(R.id.player_view_text_notice);
        noticeLayout = view.findViewById(R.id.player_view_notice_lay);
        adLayout = view.findViewById(R.id.ad_layout);
        heartRateOverlay = view.findViewById(R.id.player_view_heart_rate_overlay);
        // Only when heart rate is supported: register the approach-end hook, start the manager,
        // connect the preferred device and start the one-second overlay refresh. Otherwise the
        // overlay is simply hidden.
        if (HeartRateFeatures.isHeartRateSupported()) {
            playerActiveView.setOnCompletionApproachListener(this::handleApproachingEnd);
            HeartRateManager heartRateManager = HeartRateManager.obtain(view.getContext());
            heartRateManager.start();
            configureHeartRate(heartRateManager);
            startHeartRateRefresh();
        } else if (heartRateOverlay != null) {
            heartRateOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void addDanmu(DanmuBean danmuBean) {
        // Dropped before the view is ready or when the bean is null.
        if (viewReady && danmuBean != null && playerActiveView != null) {
            playerActiveView.addDanmu(danmuBean);
        }
    }

    @Override
    public void onProgressUpdate(int positionMs, int durationMs) {
        // Values are the player's milliseconds as delivered here. They feed getPlaybackPosition and
        // the duration passed to startSession.
        currentPosition = positionMs;
        // Stored before the view update, so getPlaybackPosition reflects the value even if
        // updating the view fails.
        duration = durationMs;
        playerActiveView.updateProgress(positionMs, durationMs);
    }

    @Override
    public void showQrCode(FullScreenQrBgBean background) {
    }

    public void resetPlayback() {
        // Zeroes the progress and clears the notice, but only once the view is ready.
        if (viewReady) {
            if (playerActiveView != null) playerActiveView.updateProgress(0, 0);
            showNotice("");
        }
    }

    public void setInnerViewVisible(boolean show) {
        playerActiveView.setActiveInnerViewVisibility(show);
    }

    public void setNoticeVisible(boolean show) {
        noticeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     * A reset value of false means a new play: the running session is closed without submitting
     * and its ids are cleared. The posted update shows 0 of 100 until real progress arrives, and
     * then the timeout and spinner timers are armed.
     */
    @Override
    public void onOpenStarted(boolean reset) {
        if (!reset) {
            endFitnessSession("new_play", false);
            clearPlaybackState();
        }
        if (getView() != null) getView().post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(0, 100);
            }
        });
        timeoutTimer.start(true);
        progressTimer.start(true);
        resumeTimer.cancel();
        slowNetCount = 0;
    }

    /**
     * Refreshes once immediately, then every second on the main thread until stopped; a previous
     * subscription is disposed first.
     */
    private void startHeartRateRefresh() {
        stopHeartRateRefresh();
        if (heartRateOverlay == null) return;
        refreshHeartRateOverlay();
        overlayDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ActionObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        super.onNext(aLong);
                        refreshHeartRateOverlay();
                    }
                });
    }

    private void stopHeartRateRefresh() {
        if (overlayDisposable != null && !overlayDisposable.isDisposed()) {
            overlayDisposable.dispose();
        }
        overlayDisposable = null;
    }

    private void refreshHeartRateOverlay() {
        if (heartRateOverlay == null) return;
        // Shown only when overlayVisible is set, heart rate is enabled and the host's back-press
        // check returns true. Each refresh brings the overlay to the front and pushes the facade's
        // current snapshot.
        if (overlayVisible && isFitnessEnabled() && onBackPressed2()) {
            heartRateOverlay.setVisibility(View.VISIBLE);
            heartRateOverlay.bringToFront();
            heartRateOverlay.setSnapshot(SportPlayerSessionFacade.getInstance().getSnapshot());
        } else {
            heartRateOverlay.setVisibility(View.GONE);
        }
    }

    private void configureHeartRate(HeartRateManager heartRateManager) {
        HeartRateDevice device = heartRateManager.getPreferredDevice();
        // With no preferred device, nothing is connected.
        if (device == null) {
            return;
        }
        heartRateManager.requestConnect(device.getAddress());
    }

    public void setOverlayVisible(boolean visible) {
        // Exceptions are logged rather than thrown, for example a NullPointerException when this
        // is called before onViewCreated has set playerActiveView.
        try {
            this.overlayVisible = visible;
            if (visible) {
                playerActiveView.setVisibility(View.VISIBLE);
            } else {
                playerActiveView.setVisibility(View.GONE);
            }
            refreshHeartRateOverlay();
        } catch (Exception exception) {
            Logger.e(exception.toString());
        }
    }

    /**
     * Synchronized. markResumed and onActivityCreated can run in either order, and whichever runs
     * last passes the check in attachPlayerView.
     */
    synchronized public void markResumed() {
        resumed = true;
        attachPlayerView();
    }

    private void attachPlayerView() {
        if (viewReady && resumed) {
            PlayerManager.getInstance().init(karaokePlayerView);
        }
    }

    private void initTimers() {
        // 最长 30 秒仍未进入视频输出阶段时，认为视频没加载成功，展示播放错误提示
        timeoutTimer = new DelayedTask(30000) {
            @Override
            public void run() {
                if (!isAdded()) return;
                Context context = getContext();
                if (context == null || getView() == null) return;
                String errMsg = getString(R.string.play_error_cdn);
                if (slowNetCount <= 5) {
                    if (App.getInstance().isNetworkConnected()) {
                        List<StorageInfo> availableStorageInfos =
                                StorageUtil.Companion.getInstance().listAvailableStorage(context);
                        if (availableStorageInfos == null || availableStorageInfos.size() == 0) {
                            errMsg = getString(R.string.play_error_device);
                        } else { // 有存储设备
                            int count = 0;
                            for (StorageInfo info : availableStorageInfos) {
                                if (!StorageUtil.Companion.getInstance().isStorageWritable(info)) count++;
                            }
                            // Example: two storages, one of them unwritable, gives a count of 1,
                            // not 2, so the check moves on to the fallback-error test.
                            if (count == availableStorageInfos.size()) {
                                errMsg = getString(R.string.play_error_device);
                            } else if (karaokePlayerView.hasAndroidFallbackError()) {
                                errMsg = getString(R.string.play_error_low_net);
                            } else {
                                errMsg = getString(R.string.play_error_unknown);
                            }
                        }
                    } else {
                        errMsg = getString(R.string.play_error_net);
                    }
                }

                showError(errMsg);

            }
        };

        // 延迟 1.5 秒后显示加载转圈
        progressTimer = new com.calnovo.sdk.util.DelayedTask(1500) {
            @Override
            public void run() {
                showProgress(true);
            }
        };

        // 3 秒后切换到暂停状态的界面
        resumeTimer = new com.calnovo.sdk.util.DelayedTask(3000) {
            @Override
            public void run() {
                onPauseStateChanged(false);
            }
        };
    }

    private void bindActiveView() {
        // Requires channelSet to be assigned already, which onActivityCreated does just before
        // calling this.
        if (playerActiveView != null) {
            playerActiveView.setChannelSet(channelSet);
            playerActiveView.initControlBar();
        }
    }

    private void bindPlayerListeners() {
        // The fragment registers itself for every player callback; unlike bindActiveView, this
        // does not check karaokePlayerView for null.
        karaokePlayerView.setChannelSet(channelSet);
        karaokePlayerView.setOnCompletionListener(this);
        karaokePlayerView.setOnErrorListener(this);
        karaokePlayerView.setOnInfoListener(this);
        karaokePlayerView.setOnPreparedListener(this);
        karaokePlayerView.setPlayerViewListener(this);
    }

    /**
     * Ignored before the view is ready or when the notice is null; an empty string clears the
     * notice. The text is set through View.post, so it runs on the UI thread.
     */
    public void showNotice(final String notice) {
        if (!viewReady) return;
        if (getView() != null && notice != null) getView().post(new Runnable() {
            @Override
            public void run() {
                noticeText.setText(notice);
            }
        });
    }

    public void showMarquee(EventMarquee eventMarquee) {
        if (viewReady && playerActiveView != null) playerActiveView.onMarqueeEvent(eventMarquee);
    }

    private void cancelTimers() {
        // Expects initTimers to have run, because the timers are only created in
        // onActivityCreated.
        timeoutTimer.cancel();
        progressTimer.cancel();
        resumeTimer.cancel();
    }

    private void clearDisposables() {
        disposables.clear();
    }

    /**
     * Optionally implemented by the host activity; it receives the same flag that
     * onPauseStateChanged received.
     */
    public interface PauseListener {
        void onPauseChanged(boolean pause);
    }

    /**
     * Called at the end of onPrepared, after the loading UI is cleared.
     */
    public interface PreparedListener {
        void onPlayerPrepared();
    }

}
