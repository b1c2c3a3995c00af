/*
 * Acts as the single host screen of the karaoke box. Page fragments go into one container, while a
 * MediaViewFragment sits in a separate player container whose size, margins and z-order
 * onPlayerSizeChanged switches between a small window and fullscreen. Most behaviour arrives as
 * EventBus events on main, main-ordered, background or posting threads, and becomes page
 * navigation, calls on PlayerManager and the play queues, DBFlow writes and server reports. Song
 * orders can be held in a queue of pending actions while ambience mode is entered and run about a
 * second later; score and heart-rate results for the current song are tracked in fields keyed by
 * its serial number and a sequence count until a result dialog can show. onCreate attaches the
 * media fragment and registers broadcast receivers, and releaseResources, called from both
 * onDestroy and exitApp, unregisters them.
 */
package cn.calnovo.karaoke.box.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.common.util.digest.Md5Util;
import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.base.CubeActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.base.KeyInterceptor;
import cn.calnovo.karaoke.box.base.LifecycleManager;
import cn.calnovo.karaoke.box.busy.BusyState;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.ActivityMainBinding;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.dialog.CampaignDialog;
import cn.calnovo.karaoke.box.dialog.ScreenSaverDialog;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.dialog.recorder.RecorderDialogController;
import cn.calnovo.karaoke.box.downloader.MusicDownloadManager;
import cn.calnovo.karaoke.box.fragment.CampaignFragment;
import cn.calnovo.karaoke.box.fragment.CommonEpgFragment;
import cn.calnovo.karaoke.box.fragment.DeviceDisableFragment;
import cn.calnovo.karaoke.box.fragment.FreeGetVipFragment;
import cn.calnovo.karaoke.box.fragment.HomeFragment;
import cn.calnovo.karaoke.box.fragment.MediaViewFragment;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.fragment.PlayerFragment;
import cn.calnovo.karaoke.box.fragment.ProductDetailFragment;
import cn.calnovo.karaoke.box.fragment.SplashFragment;
import cn.calnovo.karaoke.box.fragment.VipTransferFragment;
import cn.calnovo.karaoke.box.fragment.base.BackPressListener;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.fragment.base.MediaViewFragmentBase;
import cn.calnovo.karaoke.box.miniprogram.LocalPushHandler;
import cn.calnovo.karaoke.box.model.ScreenSaverBean;
import cn.calnovo.karaoke.box.model.dao.DbCalnovo;
import cn.calnovo.karaoke.box.model.dao.TableLoopInfo;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.dao.TablePlayList_Table;
import cn.calnovo.karaoke.box.model.event.EventActorSearch;
import cn.calnovo.karaoke.box.model.event.EventAddPlayList;
import cn.calnovo.karaoke.box.model.event.EventAmbienceClosed;
import cn.calnovo.karaoke.box.model.event.EventAmbienceConfirm;
import cn.calnovo.karaoke.box.model.event.EventAppChange;
import cn.calnovo.karaoke.box.model.event.EventAutoDecode;
import cn.calnovo.karaoke.box.model.event.EventCacheComplete;
import cn.calnovo.karaoke.box.model.event.EventCleanPlayList;
import cn.calnovo.karaoke.box.model.event.EventConfig;
import cn.calnovo.karaoke.box.model.event.EventDealInvalidFile;
import cn.calnovo.karaoke.box.model.event.EventDialog;
import cn.calnovo.karaoke.box.model.event.EventFitnessResult;
import cn.calnovo.karaoke.box.model.event.EventHdmiChange;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventLogin;
import cn.calnovo.karaoke.box.model.event.EventLooPlay;
import cn.calnovo.karaoke.box.model.event.EventMarquee;
import cn.calnovo.karaoke.box.model.event.EventMediaStatus;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventOpenApp;
import cn.calnovo.karaoke.box.model.event.EventOpenSongListPage;
import cn.calnovo.karaoke.box.model.event.EventOrderListSong;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPage;
import cn.calnovo.karaoke.box.model.event.EventPageOpen;
import cn.calnovo.karaoke.box.model.event.EventPayment;
import cn.calnovo.karaoke.box.model.event.EventPlayCompletion;
import cn.calnovo.karaoke.box.model.event.EventPlayHistoryUpdate;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.event.EventPlayNotice;
import cn.calnovo.karaoke.box.model.event.EventScore;
import cn.calnovo.karaoke.box.model.event.EventScoreResult;
import cn.calnovo.karaoke.box.model.event.EventScreenSaver;
import cn.calnovo.karaoke.box.model.event.EventToast;
import cn.calnovo.karaoke.box.model.event.EventToggleStar;
import cn.calnovo.karaoke.box.model.event.EventUdpData;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.event.EventUserLogin;
import cn.calnovo.karaoke.box.model.event.EventUserOffline;
import cn.calnovo.karaoke.box.model.event.EventVoiceSearch;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.lang.PageInitState;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.FitnessSubmitResult;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.KaraokeError;
import cn.calnovo.karaoke.box.model.net.MusicUploadBean;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.outsideopen.OpenBrowser;
import cn.calnovo.karaoke.box.model.outsideopen.OpenPage;
import cn.calnovo.karaoke.box.model.outsideopen.OpenVideo;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.model.response.ScoreRankResponse;
import cn.calnovo.karaoke.box.monitor.AppMonitor;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.payment.PaymentPopupManager;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayHistoryLoader;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue;
import cn.calnovo.karaoke.box.player.notice.NoticeManager;
import cn.calnovo.karaoke.box.presentation.DanmuDisplay;
import cn.calnovo.karaoke.box.presentation.PresentationManager;
import cn.calnovo.karaoke.box.receiver.ConnectivityReceiver;
import cn.calnovo.karaoke.box.receiver.HeadsetButtonReceiver;
import cn.calnovo.karaoke.box.receiver.MountReceiver;
import cn.calnovo.karaoke.box.score.view.ScoreResultDialog;
import cn.calnovo.karaoke.box.service.DbDealService;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.singdancerap.HeartRateTracker;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.track.SpeedTrackUtil;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.utils.device.ForbiddenFuncRules;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;
import cn.calnovo.karaoke.box.utils.NumberLimitManager;
import cn.calnovo.karaoke.box.utils.OssTokenManager;
import cn.calnovo.karaoke.box.utils.ReportObjTool;
import cn.calnovo.karaoke.box.utils.RetryTask;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.karaoke.box.voice.model.TurnPageBean;
import cn.calnovo.karaoke.box.voice.model.VoiceResultBean;
import cn.calnovo.karaoke.box.voice.sk.SkVoiceManager;
import cn.calnovo.karaoke.box.voice.speech.DskSkillHelper;
import cn.calnovo.karaoke.box.voice.view.VoiceSearchMusicView;
import cn.calnovo.karaoke.box.voice.xiajie.XiajieUtil;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.epg.model.target.TargetGoodsOpen;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.model.target.TargetWebOpen;
import com.calnovo.fragment.CubeBaseFragment;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.SystemUtil;
import com.calnovo.sdk.view.danmu.DanmuBean;
import com.calnovo.ui.dialog.DialogManager;
import com.calnovo.ui.dialog.UniversalDialog;
import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.FastStoreModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.AutoSizeConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.render.opengl.GLSurfaceTextureTool;

/**
 * Besides hosting pages, it is the media fragment's prepared listener (set in onCreate), receives
 * its pause changes through onPauseChanged, and answers onBackPressed2 for BackPressListener with
 * the fullscreen flag.
 */
public class MainActivity extends CubeActivity<ActivityMainBinding>
        implements MediaViewFragmentBase.PauseListener, BackPressListener, MediaViewFragmentBase.PreparedListener {
    /**
     * Interval value that disables the screen saver: checkScreenSaver returns early when
     * screenSaverInterval equals it, so a server config of -2 turns the feature off while the
     * timer keeps running.
     */
    private static final int NO_INTERVAL_VALUE = -2;
    /**
     * Period of the self-rescheduling idle check, 60 000 ms; since idle time is only sampled this
     * often, a saver can appear up to a minute after the configured interval has passed.
     */
    private static final long SCREEN_SAVER_CHECK_MS = 60000L;
    /**
     * Static so that startWithSkVoice, which has no activity instance, can leave a voice payload
     * behind; onResume hands it to SkVoiceManager once and then sets it back to null.
     */
    private static String pendingSkVoice;
    private String logTag = "MainActivity";
    /**
     * Set when a type-1 loop event stops playback after the free loop count is used up; a later
     * type-0 event clears it, resetting the loop count and closing loopPlayDialog.
     */
    private boolean loopFinished = false;
    /**
     * Built on the first showLoopEndDialog call and reused afterwards; a non-null instance is
     * never rebuilt, so its text stays the one passed the first time.
     */
    private UniversalDialog loopPlayDialog;
    /**
     * Fragment in the player container; it stays null when the launch bundle asked for openVideo,
     * which is why every use in this class checks it first.
     */
    private MediaViewFragment mediaFragment;
    /**
     * Background of the page container saved by saveBackground and put back by restoreBackground.
     */
    private Drawable savedBackground = null;
    private Map<String, Integer> pendingParams = new HashMap<>();
    private Long[] pendingTimes = new Long[2];
    /**
     * Component handed to AudioManager in registerMediaButton; kept so unregisterMediaButton can
     * pass the same component back.
     */
    private ComponentName mediaButtonComponent;
    private ConnectivityReceiver headsetReceiver;
    private MountReceiver mountReceiver;
    private AppStatusReceiver appChangeReceiver;
    /**
     * Created once on the first EventHdmiChange and reused for later changes; releaseResources
     * cancels it.
     */
    DelayedTask hdmiTask;
    UniversalDialog activationDialog;
    /**
     * Created lazily by the two voice search handlers and kept for later searches.
     */
    public VoiceSearchMusicView voiceSearchView;
    /**
     * Time of the last accepted key function; eventKeyFuction refuses any other code that arrives
     * within 1000 ms of it.
     */
    private long lastKeyTime;
    /**
     * Guards eventCleanPlayList: while true, further clean requests are ignored, and a delayed
     * task resets it 2000 ms after the clean started.
     */
    private boolean cleaning = false;
    /**
     * Screen size read once in onCreate; onPlayerStart uses it as the fullscreen width and height
     * of the player container.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Pending delayed playlist report; scheduleListReport disposes it before creating a new one,
     * so only the latest request in a burst reaches reportPlayList.
     */
    private Disposable refreshDisposable;

    /**
     * Same debounce for history reports, through scheduleHistoryReport.
     */
    private Disposable historyDisposable;

    /**
     * Request for the songs of a music list or program set; a new request disposes the one still
     * in flight, so only the latest can post an order.
     */
    private Disposable orderDisposable;

    /**
     * Song lookup started by queryPendingMusic; disposed before a new lookup and in onDestroy.
     */
    private Disposable userInfoDisposable;

    /**
     * Background write of the loop playlist from saveLoopPlaylist; each new write replaces it.
     */
    private Disposable loopSaveDisposable;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Main-thread handler that runs the 8 s score-check timeout; cancelScoreCheck removes the task
     * from it.
     */
    private final Handler scoreHandler = new Handler(Looper.getMainLooper());

    private boolean resumed;

    /**
     * The fields from here to scoreDialogOpen describe score and heart-rate results for the song
     * whose serial is in currentSerialNo; resetSongState clears them when that serial changes,
     * except hasRecord, recordId and recordSerialNo, which only resetPlayback clears. The ready
     * flags mean a result has arrived, the retried flags that waiting for it is over.
     */
    private boolean scoreReady;
    private boolean fitnessReady;
    private EventScoreResult scoreResult;
    private ScoreRankResponse scoreRank;
    private FitnessSubmitResult fitnessResult;
    /**
     * Serial number the scoring state belongs to; null when no song is being tracked.
     */
    private String currentSerialNo;
    /**
     * Incremented on every change of currentSerialNo, so a timeout captured for an earlier play is
     * told apart from the current one even when the same serial comes back.
     */
    private long songSequence;
    /**
     * Record of the first accepted fitness event for the song; isFitnessResultValid requires later
     * final events to match both recordId and recordSerialNo.
     */
    private String recordId;
    private String recordSerialNo;
    /**
     * At most one pending timeout; scheduleScoreCheck does nothing while it is set.
     */
    private Runnable scoreCheckTask;
    private boolean scoreRequested;
    private boolean fitnessRequested;
    private boolean scoreRetried;
    private boolean fitnessRetried;
    /**
     * True once a fitness event has been accepted; with it set, onPlayCompletion and a fullscreen
     * exit treat the song as scored even when the request flags were cleared.
     */
    private boolean hasRecord;
    /**
     * Set once the dialog has been shown for this song, after which showScoreResult and the
     * timeout do nothing more.
     */
    private boolean resultShown;
    /**
     * Set when tryResumeCurrentSong has released the player for this song, so that happens only
     * once.
     */
    private boolean backHomePending;
    /**
     * Set when the result dialog must not appear for this song: a result came while the fullscreen
     * player was not showing, or the dialog was dismissed with showPlayer true.
     */
    private boolean dialogSuppressed;
    private ScoreResultDialog scoreDialog;
    private boolean scoreRankReady;
    private boolean fitnessSuccess;
    /**
     * True between showing a score result and dismissing the dialog.
     */
    private boolean scoreDialogOpen;
    /**
     * Last screen-saver config that passed isScreenSaverConfigValid; an invalid response leaves
     * the previous one in place.
     */
    private ScreenSaverBean screenSaverConfig;

    /**
     * True while song orders are being deferred for ambience mode; the order handlers read it to
     * decide whether to pass their follow-up through runAfterDelay, and drainPendingActions and
     * clearAmbiencePending reset it.
     */
    private volatile boolean ambienceActive = false;
    /**
     * Main-looper handler that runs the delayed drain and postOrderResult's follow-up.
     */
    private final Handler ambienceHandler = new Handler(Looper.getMainLooper());
    /**
     * Actions deferred by runAfterDelay, run in insertion order by drainPendingActions; onDestroy
     * clears them without running them.
     */
    private final Queue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the drain that
     * runAfterDelay posted.
     */
    private final Runnable ambienceExitTask = () -> drainAmbienceQueue();
    /**
     * In-flight model saves; each observer removes itself when it finishes, and onDestroy disposes
     * the rest.
     */
    private final CompositeDisposable saveDisposables = new CompositeDisposable();

    private final Handler screenSaverHandler = new Handler(Looper.getMainLooper());
    /**
     * Last user activity for the idle check; set by every onKeyDown, when the timer starts and
     * when an idle check passes.
     */
    private Long lastActivityTime = System.currentTimeMillis();
    private Boolean screenSaverEnabled = Boolean.FALSE;
    /**
     * Idle seconds before the screen saver; 300 means five minutes until the server config
     * supplies another value.
     */
    private int screenSaverInterval = 300;
    /**
     * Index of the last shown saver item; -1 makes the first sequential pick index 0.
     */
    private int screenSaverIndex = -1;
    /**
     * Self-rescheduling idle check; because checkScreenSaver calls stopScreenSaverTimer before it
     * shows a saver, the screenSaverEnabled test after it sees false and the chain ends until
     * startScreenSaverTimer runs again.
     */
    private final Runnable screenSaverTask = new Runnable() {
        @Override
        public void run() {
            checkScreenSaver();
            if (screenSaverEnabled) {
                screenSaverHandler.postDelayed(this, SCREEN_SAVER_CHECK_MS);
            }
        }
    };

    /**
     * Whether the player container currently fills the screen, as last set by onPlayerSizeChanged.
     */
    private boolean fullscreen = false;

    /**
     * Single campaign dialog instance; dismissDialogByTag nulls it so the next show builds a new
     * one with fresh listeners.
     */
    private CampaignDialog campaignDialog;

    /**
     * Debounced playlist report: each call replaces the pending one, and the surviving one runs
     * reportPlayList about 1000 ms later on an io thread. For example, three list updates 200 ms
     * apart end up as a single report about one second after the third.
     */
    private void scheduleListReport() {
        disposeRefreshTask();
        refreshDisposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(Boolean.TRUE);
                emitter.onComplete();
            }
        }).delay(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribeWith(new ActionObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        super.onNext(aBoolean);
                        // Report failures are logged here, so they never reach the observer's
                        // error path.
                        try {
                            MainActivity.this.reportPlayList();
                        } catch (Exception e) {
                            Logger.d(e.toString());
                        }
                    }
                });
    }

    /**
     * Non-VIP users are sent to the free-VIP page while that offer is active, otherwise shown the
     * VIP toast and sent to payment.
     */
    private void openVipOrPayment() {
        if (AppSettings.getInstance().isFreeVipActive(this)) {
            openPageWithBundle(FreeGetVipFragment.class, null);
        } else {
            showToast(R.string.videoplay_vip_function_toast);
            openPage(PaymentFragment.class);
        }
    }

    /**
     * Only when the fullscreen player page is not showing: a visible dialog, scoring in progress
     * or an accepted record is dismissed with showPlayer true, which also suppresses further
     * result dialogs for this song. Runs on window focus gain and on every player size change.
     */
    private void restoreDialogIfNeeded() {
        if (isPlayerShowing()) {
            return;
        }
        if (isDialogShowing() || isScoringActive() || hasRecord) {
            dismissScoreDialog(true);
        }
    }

    /**
     * Confirm button of the activation dialog.
     */
    private void openPaymentOnClick(UniversalDialog dialog, View v) {
        openPage(PaymentFragment.class);
    }

    /**
     * Closes the dialog without suppressing, then clears the record ids and all song state, so the
     * next song starts with no scoring history. releasePlayer and setPlayModel reach this through
     * resetMediaView.
     */
    private void resetPlayback() {
        // Passing false closes the dialog without setting the suppression flag or dropping
        // results; resetSongState below then clears them.
        dismissScoreDialog(false);
        hasRecord = false;
        recordId = null;
        recordSerialNo = null;
        resetSongState();
        if (mediaFragment != null) {
            // The media fragment keeps its own playback state, cleared here in step.
            mediaFragment.clearPlaybackState();
        }
    }

    /**
     * Opens the player page now, or through the ambience queue when deferredAction is true.
     */
    private void openPlayerDeferred(boolean deferredAction) {
        runAfterDelay(deferredAction, () -> {
            openPlayerFragment();
        });
    }

    /**
     * With showPlayer true the song's results are dropped, the timeout cancelled and later dialogs
     * suppressed, and tryResumeCurrentSong may then release the player; with false only the dialog
     * is closed. scoreDialogOpen is cleared in both cases.
     */
    private void dismissScoreDialog(boolean showPlayer) {
        scoreDialogOpen = false;
        if (showPlayer) {
            dialogSuppressed = true;
            cancelScoreCheck();
            clearScoreResults();
        }
        // Without a dialog object, showPlayer still runs the resume check before returning.
        if (scoreDialog == null) {
            if (showPlayer) {
                tryResumeCurrentSong();
            }
            return;
        }
        // Any exception from dismissing is logged, and the reference is still dropped below.
        try {
            if (scoreDialog.isShowing()) {
                scoreDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        // Dropping the reference makes getScoreDialog build a new dialog next time.
        scoreDialog = null;
        if (showPlayer) {
            tryResumeCurrentSong();
        }
    }

    /**
     * Cancel button of the loop-end dialog: leaves fullscreen only when the player currently fills
     * the screen.
     */
    private void onDialogContinue(UniversalDialog dialog, View v) {
        if (isFullscreenPlayerLayout() && fullscreen) {
            onPlayerStop();
        }
    }

    /**
     * Checks run in this order, each failure with its own message: fullscreen layout, an ongoing
     * recording, VIP status, a current song whose mediaSrc is 4, and finally that the player is
     * playing.
     */
    private void startRecordDialog() {
        if (!isFullscreenAllowed()) {
            ToastHelper.getInstance().showBottomText(this,
                    R.string.videoplay_notallowrecorder_without_fullscreen);
            return;
        }
        if (isRecording()) {
            showToast(R.string.score_close_score_first);
            return;
        }
        if (!UserInfoManager.getInstance().isVip()) {
            openVipOrPayment();
            return;
        }
        MusicListInfoBean.MusicInfo current = PlayerManager.getInstance().getCurrentMusicInfo();
        if (current != null && current.mediaSrc == 4) {
            ToastHelper.getInstance().showBottomText(this, R.string.videoplay_notallowrecorder_ads);
            return;
        }
        if (isPlaying()) {
            if (RecorderManager.getInstance().checkPermission(this) && !RecorderManager.getInstance().isRecording()) {
                // When switchDispatcher to the normal queue returns true, the current song is
                // saved, added to that queue as a row stamped with addTime and topTime, and the
                // queue is told it changed.
                if (PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, true)) {
                    MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
                    info.save();
                    TablePlayList playList = toTablePlayList(info);
                    playList.addTime();
                    playList.topTime();
                    playList.save();
                    NormalPlayQueue.getInstance().onPlayListAdd(playList);
                    NormalPlayQueue.getInstance().onPlayListChanged();
                }
                // The recording starts whether or not the queue was switched, as long as
                // permission is held and nothing is recording.
                RecorderDialogController.getInstance().startRecording(getSupportFragmentManager(),
                        PlayerManager.getInstance().getCurrentMusicInfo());
            }
        } else {
            ToastHelper.getInstance().showBottomText(this, R.string.videoplay_notallowrecorder_onpause);
        }
    }

    /**
     * Null and already-disposed tasks are skipped, so any of the nullable disposable fields can be
     * passed.
     */
    private void disposeQuietly(Disposable task) {
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
    }

    private boolean isDialogShowing() {
        return scoreDialog != null && scoreDialog.isShowing();
    }

    /**
     * Returns null while the dialog may not be shown, reuses a dialog already on screen, and
     * otherwise builds a new one. Replay posts key function 10 and close posts key function 1,
     * which eventKeyFuction handles as replay and skip, each after resetPlayback clears this
     * song's state.
     */
    private ScoreResultDialog getScoreDialog() {
        if (!canShowScoreDialog()) {
            return null;
        }
        if (scoreDialog != null && scoreDialog.isShowing()) {
            return scoreDialog;
        }
        scoreDialog = new ScoreResultDialog(this);
        scoreDialog.setListener(new ScoreResultDialog.ScoreResultListener() {
            @Override
            public void onReplay() {
                resetPlayback();
                EventBus.getDefault().post(new EventKeyFunction(10));
            }

            @Override
            public void onClose() {
                resetPlayback();
                EventBus.getDefault().post(new EventKeyFunction(1));
            }
        });
        return scoreDialog;
    }

    /**
     * Confirm button of the loop-end dialog: opens payment tagged with JUMP_FROM
     * payment_dialog_loop_play.
     */
    private void onLoopPaymentClick(UniversalDialog dialog, View v) {
        Bundle bd = new Bundle();
        bd.putString("JUMP_FROM", "payment_dialog_loop_play");
        openPageWithBundle(PaymentFragment.class, bd);
    }

    /**
     * A fitness result that arrives while the fullscreen player page is not showing turns off the
     * result dialog for the song.
     */
    private void markDialogSuppressed() {
        if (!isPlayerShowing()) {
            dialogSuppressed = true;
        }
    }

    private boolean isRecording() {
        return false;
    }

    /**
     * Resources are released before APPUtils.exitApp; the unregister helpers null their fields, so
     * a later onDestroy does not unregister the receivers a second time.
     */
    private void exitApp() {
        releaseResources();
        APPUtils.exitApp(this);
    }

    /**
     * The field is not nulled; disposing an already disposed task has no further effect.
     */
    private void disposeRefreshTask() {
        if (refreshDisposable != null) {
            refreshDisposable.dispose();
        }
    }

    /**
     * View binding for the layout that holds both the page container and the player container.
     */
    @Override
    protected ActivityMainBinding inflateBinding(@NonNull LayoutInflater inflater) {
        return ActivityMainBinding.inflate(inflater);
    }

    /**
     * Pages opened by openPage and replaceFragment go into this container, separate from the
     * player container.
     */
    @Override
    protected int getContainerId() {
        return R.id.activity_main_fragment_container;
    }

    @Override
    public boolean isFullScreenPage() {
        return true;
    }

    /**
     * Recording requires the player to fill the screen.
     */
    public boolean isFullscreenAllowed() {
        return isFullscreenPlayerLayout();
    }

    /**
     * Finishes a song jump saved earlier in preferences, once the limited user-info fetch reports
     * the user. The saved jump is cleared every time it is read here, and it is used only when
     * under five minutes old and the user is logged in and is VIP or still has order quota. For
     * example, data saved at time T and read at T plus four minutes is 240 000 ms old, under 300
     * 000, so it is used; read at T plus six minutes it is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventUserInfo(EventUserInfo event) {
        if (event == null) {
            return;
        }

        String actionFrom = event.mActionFrom;
        // Only the fetched user (20) counts, not the fetch's start (16) before the user is known.
        if (!"USER_GET_USER_INFO_BY_LIMITE".equals(actionFrom) || event.mEventType != 20) {
            return;
        }

        String jumpData = PreferenceStore.getInstance().getString("pending_music_jump_data", "");
        if (TextUtils.isEmpty(jumpData)) {
            return;
        }

        long timestamp;
        try {
            // A missing or unparsable timestamp becomes 0, so the age is huge and the data is
            // dropped.
            timestamp = Long.parseLong(PreferenceStore.getInstance().getString("pending_music_timestamp", "0"));
        } catch (NumberFormatException e) {
            timestamp = 0;
        }
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - timestamp;
        final long FIVE_MINUTES = 5 * 60 * 1000;
        boolean isTimeValid = timeDiff < FIVE_MINUTES;
        // Cleared before use, so the jump runs at most once even when the lookup fails.
        PreferenceStore.getInstance().putString("pending_music_jump_data", "");
        PreferenceStore.getInstance().putString("pending_music_timestamp", "0");
        if (isTimeValid) {
            boolean isLogin = UserInfoManager.getInstance().isLoggedIn();
            if (isLogin) {
                boolean hasOpenNumberLimitation = NumberLimitManager.getInstance().isOpen();
                int numberOfTimesLeft = NumberLimitManager.getInstance().getRemaining();
                // Quota counts only when the limit is on and at least one order is left.
                boolean hasValidLimitation = hasOpenNumberLimitation && numberOfTimesLeft > 0;
                boolean isVip = UserInfoManager.getInstance().isVip();
                if (isVip || hasValidLimitation) {
                    queryPendingMusic(jumpData);
                }
            }
        }
    }

    /**
     * A login event stops this activity through AppSettings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventLogin(EventLogin login) {
        AppSettings.getInstance().stopActivity(this);
    }

    /**
     * Status 0 stores the restore state through getRestorePlay and tells the media fragment its
     * check failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventMediaStatus(EventMediaStatus mediaStatus) {
        if (mediaStatus.getMediaStatus() == 0) {
            getRestorePlay();
            if (mediaFragment != null) {
                mediaFragment.onExamineCheckFailed();
            }
        }
    }

    /**
     * Runs on a background thread and only schedules the debounced history report.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void eventPlayHistoryUpdate(EventPlayHistoryUpdate event) {
        scheduleHistoryReport();
    }

    /**
     * Synchronized and main-ordered, so list updates are handled one at a time in posting order.
     * It notifies the loop queue, may move the player from the loop queue to the normal one,
     * tracks the mode of the first song, starts playback when nothing is playing and conditions
     * allow, and finally schedules a list report for normal updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public synchronized void eventListUpdate(EventPlayListUpdate event) {
        if (!event.isLoop()) {
            // Any non-loop change also reaches the loop queue's onPlayListChanged.
            LoopPlayQueue.getInstance().onPlayListChanged();
        }

        PlayerManager playerManager = PlayerManager.getInstance();
        // On the two channel strings tested here, a non-loop change while the loop queue drives
        // the player moves playback to the normal queue and restarts the current model.
        boolean isZhengyun = "zhengyun_rk_common".equals(DeviceInfo.getInstance().getChannel());
        if ((isZhengyun || "online_jy_cache".equals(DeviceInfo.getInstance().getChannel()))
                && !event.isLoop()
                && playerManager.getDispatcherType() == PlayDispatcherType.LOOP) {
            playerManager.switchDispatcher(NormalPlayQueue.getInstance(), true, false);
            PlayerManager.getInstance().restartCurrentModel();
        }

        // A queue that fills while the current one is empty (the carousel at Home) is taken up.
        boolean hasPlayTrack = playerManager.hasMusic() || playerManager.hasAvailableDispatcher();
        if (hasPlayTrack) {
            // A type-0 loop event clears any finished-loop state before playback is considered.
            eventLooPlay(new EventLooPlay(0));

            PlayDispatcherType loopType = PlayDispatcherType.LOOP;
            boolean shouldTrack;
            if (loopType.equals(playerManager.getDispatcherType())) {
                shouldTrack = true;
            } else if (PlayDispatcherType.NORMAL.equals(playerManager.getDispatcherType())) {
                // A normal queue with music discards any saved restore state, so it cannot later
                // bring back an older song over the new list.
                restorePlay = null;
                shouldTrack = true;
            } else {
                shouldTrack = false;
            }

            if (shouldTrack) {
                // The first song of the active dispatcher is tracked as random for the loop queue
                // and as ordered for the normal queue; a missing song or an empty serial tracks
                // nothing.
                MusicListInfoBean.MusicInfo musicInfo = playerManager.getFirstMusic();
                if (musicInfo != null && !TextUtils.isEmpty(musicInfo.getSerialNo())) {
                    TrackType trackType = null;
                    if (loopType.equals(playerManager.getDispatcherType())) {
                        trackType = TrackType.song_mode_random;
                    } else if (PlayDispatcherType.NORMAL.equals(playerManager.getDispatcherType())) {
                        trackType = TrackType.song_mode_order;
                    }

                    if (trackType != null) {
                        TrackManager.getInstance().trackEvent(trackType, musicInfo.getSerialNo());
                    }
                }
            }
        }

        boolean isNetworkConnected = NetworkUtil.isConnected(this);

        // Playback starts only when the activity is not stopped, the player is idle with a track
        // and not operating, the network is up, and the product detail page is not showing.
        if (!stopped
                && playerManager.isIdle()
                && hasPlayTrack
                && !PlayerManager.getInstance().requesting
                && isNetworkConnected
                && !(getCurrentFragment() instanceof ProductDetailFragment)) {
            // Calls this class's setPlayModel, which resets the media view before the player
            // starts with the current model.
            setPlayModel(playerManager.getPlayModel());
        }

        NoticeManager.getInstance().refresh();

        // Only normal-list updates are reported to the server.
        if (event.isNormal()) {
            scheduleListReport();
        }
    }

    /**
     * Second subscriber to the same event: lets the current page refresh its now-playing display.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdateMainThread(EventPlayListUpdate event) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateNowPlaying();
        }
    }

    /**
     * Type 1 stops playback and opens the payment prompt once loopCount is 2 or more, unless loop
     * play is free. Type 0 only acts after such a stop: a non-zero count is reset and the player
     * released, the dialog dismissed and the flag cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventLooPlay(EventLooPlay event) {
        if (event.type == 1 && !AppSettings.getInstance().isLoopFree()
                && LoopPlayQueue.getInstance().loopCount >= 2) {
            loopFinished = true;
            PlayerManager.getInstance().stopPlay();
            showLoopEndDialog("\u8f6e\u64ad\u6b4c\u66f2\u5df2\u64ad\u653e\u5b8c\u6bd5\uff0c\u5f00\u901a\u4f1a\u5458\uff0c\u7ee7\u7eed\u6f14\u5531\uff01");
        } else if (event.type == 0 && loopFinished) {
            if (LoopPlayQueue.getInstance().loopCount != 0) {
                LoopPlayQueue.getInstance().loopCount = 0;
                releasePlayer();
            }
            BaseDialogFragment dialog = loopPlayDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            loopFinished = false;
        }
    }

    /**
     * Runs on a background thread when posted, but eventKaraokeError calls it directly with null
     * on the main thread. It empties the normal queue in memory and the whole TablePlayList table,
     * then notifies both queues. The 2000 ms task releases the player only for those direct null
     * calls, since EventBus cannot post null, and then lets the next clean through.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void eventCleanPlayList(EventCleanPlayList event) {
        if (cleaning) {
            return;
        }
        cleaning = true;
        NormalPlayQueue.getInstance().clear();
        Delete.table(TablePlayList.class);
        if (mediaFragment != null) {
            mediaFragment.markResumed();
        }
        NormalPlayQueue.getInstance().onPlayListChanged();
        LoopPlayQueue.getInstance().onPlayListChanged();
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event == null) {
                    MainActivity.this.releasePlayer();
                }
                MainActivity.this.cleaning = false;
            }
        }, 2000L);
    }

    /**
     * Deletes a cached file whose etag was recorded as invalid, and forgets the record, unless the
     * file is the song now playing; that record stays, and dealInvalidFiles posts it again later.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void eventDealInvalidFile(EventDealInvalidFile event) {
        if (event.isValid()) {
            MusicListInfoBean.MusicInfo currentlyPlayingMusic = PlayerManager.getInstance().getCurrentMusicInfo();
            boolean notCurrentFile = currentlyPlayingMusic == null
                    || !currentlyPlayingMusic.getSerialNo().equals(event.fileName);

            if (notCurrentFile) {
                MusicFileManager.getInstance().deleteMusic(event.fileName);
                removeEtag(event.fileName);
            }
        }
    }

    /**
     * Verifies a finished download by comparing the file's MD5 with its etag. On mismatch, files
     * whose names contain no dot and are larger than 5120 bytes are reported to the server, and
     * the expected etag is stored in the invalid_etag preferences for later deletion. On a match,
     * dot-less names are recorded as cached and the storage list refreshed. Any failure, including
     * the report call, is only logged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void eventCacheComplete(EventCacheComplete event) {
        if (event.isValid()) {
            try {
                String md5 = Md5Util.getFileMd5(event.file);
                if (!event.eTag.equals(md5)) {
                    if (!event.file.getName().contains(".") && event.file.length() > 5120L) {
                        // execute() blocks until the report returns, which this background-thread
                        // subscriber allows.
                        BoxApi.getInstance().getApiService().reportEtag(event.file.getName()).execute();
                    }
                    saveEtag(event.file.getName(), event.eTag);
                } else if (!event.file.getName().contains(".")) {
                    CollectionCache.addCachedFile(event.file.getName());
                    MusicFileManager.getInstance().updateStorageInfoListData();
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
        }
    }

    /**
     * Shows the web campaign dialog, or dismisses the one carrying the event's tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventCampaignDialogShow(EventWebDialog event) {
        if (event.getShow()) {
            showCampaignDialog(event.getPriority(), event.getUrl(), event.getTag(), event.getShowTime());
        } else {
            dismissDialogByTag(event.getTag());
        }
    }

    /**
     * Posts key function 27, which resumes playback in eventKeyFuction, and restarts the idle
     * timer; triggerScreenSaverAction does the same for the saver dialog's callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventScreenSaver(EventScreenSaver event) {
        EventBus.getDefault().post(new EventKeyFunction(27));
        startScreenSaverTimer();
    }

    /**
     * Maps server error statuses to actions: -100 stores restore state and shows the message in
     * the player; -1 and 4006 clear the play list and may lead to payment or the login flow; 4000
     * asks MainService to register the device; 503 and 405 to 407 show the device-disabled page.
     * Other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventKaraokeError(KaraokeError error) {
        int status = error.getStatus();
        if (status == -100) {
            getRestorePlay();
            if (mediaFragment != null) {
                mediaFragment.showError(error.getErrorMsg());
            }
            return;
        }

        if (status == -1) {
            PreferenceStore.getInstance().putString("pending_music_jump_data", "");
            PreferenceStore.getInstance().putString("pending_music_timestamp", "0");
            if (!AppSettings.getInstance().isLoginCheckEnabled() || UserInfoManager.getInstance().isLoggedIn()) {
                // && binds tighter than ||: toast_vip_notopen shows when the user's vipStatus is
                // -1, or when code activation is on with no activation code; any other case shows
                // toast_vip_expire. 17 is Gravity.CENTER.
                showMessageAt(UserInfoManager.getInstance().getUser() != null
                        && UserInfoManager.getInstance().getUser().vipStatus == -1
                        || AppSettings.getInstance().isCodeActivation()
                        && StringUtils.isEmpty(AppSettings.getInstance().getActivationCode())
                        ? Integer.valueOf(R.string.toast_vip_notopen)
                        : Integer.valueOf(R.string.toast_vip_expire), 17);
                Intent userIntent = new Intent(this, MainService.class);
                userIntent.setAction("ACTION_GETUSER");
                startService(userIntent);
                // Direct call on this thread with null, so the player is also released 2 s later.
                eventCleanPlayList(null);
                openPage(PaymentFragment.class);
                return;
            }
            // With login check on and no login, the list is cleared and the method falls through
            // to applyActivityState at the end.
            eventCleanPlayList(null);
        } else if (status == 4000) {
            Intent regIntent = new Intent(this, MainService.class);
            regIntent.setAction("ACTION_REGISTER_DEVICE");
            startService(regIntent);
            return;
        } else if (status == 4006) {
            eventCleanPlayList(null);
            // Only a required but missing login goes on: the jump timestamp is restamped with now,
            // so any saved jump data stays valid for another five minutes once the user logs in.
            if (!(AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn())) {
                return;
            }
            PreferenceStore.getInstance().putString("pending_music_timestamp",
                    String.valueOf(System.currentTimeMillis()));
        } else if (status == 503 || status == 405 || status == 406 || status == 407) {
            Bundle bd = new Bundle();
            bd.putSerializable("errorMessage", error.getShowMsg());
            // When the disabled page is already current its arguments are updated, so the page is
            // not stacked twice.
            if (!(getCurrentFragment() instanceof DeviceDisableFragment)) {
                openPageWithBundle(DeviceDisableFragment.class, bd);
                return;
            }
            ((DeviceDisableFragment) getCurrentFragment()).updateArguments(bd);
            return;
        } else {
            return;
        }
        // Reached only from the -1 branch without login and the 4006 branch with login missing.
        AppSettings.getInstance().applyActivityState(this, true, false);
    }

    /**
     * Central handler for numeric key functions. Codes 58 and 59 bypass the checks below; every
     * other code is refused while the player is requesting, and when it comes within 1000 ms of
     * the last accepted code. For example, codes at 0 ms and 600 ms: the second is refused and
     * does not move lastKeyTime, so a third at 1100 ms is accepted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventKeyFuction(EventKeyFunction keyFunction) {
        int keyFunctionCode = keyFunction.keyFunctionCode;
        if (keyFunctionCode == 58) {
            if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
                AppSettings.getInstance().applyActivityState(this, true, false);
            }
            return;
        }
        if (keyFunctionCode == 59) {
            if (UserInfoManager.getInstance().isLoggedIn()) {
                openPage(PaymentFragment.class);
            } else {
                AppSettings.getInstance().applyActivityState(this, true, true);
            }
            return;
        }
        if (PlayerManager.getInstance().requesting) {
            showToast(R.string.msg_operation_error);
            return;
        }
        if (System.currentTimeMillis() - lastKeyTime < 1000L) {
            EventPoster.showToastText(getString(R.string.toast_click_fast));
            return;
        }

        // Only accepted codes move the debounce window.
        lastKeyTime = System.currentTimeMillis();
        int code = keyFunction.keyFunctionCode;
        // Play-mode and replay codes (8, 10, 39, 33, 34) need VIP; non-VIP users get the free-VIP
        // or payment page.
        if ((code == 8 || code == 10 || code == 39 || code == 33 || code == 34)
                && !UserInfoManager.getInstance().isVip()) {
            openVipOrPayment();
            return;
        }
        if (code == 8 || code == 33 || code == 34) {
            NoticeManager.getInstance().refresh();
        }

        switch (code) {
            // Skip to the next song. With no current song, ORDER mode starts; otherwise the end of
            // this song is tracked and setPlayModel gets the current model, except that SINGLE and
            // a null model become ORDER.
            case 1: {
                if (showRecordingBusyNotice()) {
                    return;
                }
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                TrackManager.getInstance().trackMusic(TrackType.song_skip, musicInfo);
                if (musicInfo == null) {
                    setPlayModel(PlayModel.ORDER);
                    return;
                }
                trackPlayEnd(musicInfo, 1);
                PlayModel model = PlayerManager.getInstance().getPlayModel();
                PlayModel nextModel = model == null ? PlayModel.ORDER : model;
                setPlayModel(PlayerManager.getInstance().getPlayModel() == PlayModel.SINGLE ? PlayModel.ORDER : nextModel);
                return;
            }
            case 2: {
                // Toggles original and accompaniment tracks. Songs without accompaniment only get
                // a toast; non-VIP users may switch only free songs (charge -1024) or songs
                // already counted in the order limit.
                if (LifecycleManager.getInstance().hasNoAccompaniment(PlayerManager.getInstance().getCurrentMusicInfo())) {
                    runOnUiThread(() -> showNoAccompanimentToast());
                    return;
                }
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (!UserInfoManager.getInstance().isVip() && musicInfo != null && musicInfo.getCharge() != -1024
                        && !NumberLimitManager.getInstance().containsSerialNo(musicInfo.getSerialNo())) {
                    openVipOrPayment();
                    return;
                }
                PlayTrack track = PlayerManager.getInstance().switchTrack();
                if (track != null) {
                    switch (track) {
                        case ORIGINAL:
                            showMessageAt(R.string.videoplay_controllay_yc, 17);
                            TrackManager.getInstance().trackMusic(TrackType.song_vocal_ori, musicInfo);
                            break;
                        case ACCOMPANY:
                            showMessageAt(R.string.videoplay_controllay_bc, 17);
                            TrackManager.getInstance().trackMusic(TrackType.song_vocal_acc, musicInfo);
                            break;
                        default:
                            break;
                    }
                }
                // The status view mirrors the resulting track.
                if (getBinding().statusView != null) {
                    getBinding().statusView.refreshTrack(PlayerManager.getInstance().getCurrentTrack());
                }
                return;
            }
            // Force original: switches only from ACCOMPANY, but the toast and tracking happen in
            // every case.
            case 3: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (!UserInfoManager.getInstance().isVip() && musicInfo != null && musicInfo.getCharge() != -1024
                        && !NumberLimitManager.getInstance().containsSerialNo(musicInfo.getSerialNo())) {
                    openVipOrPayment();
                    return;
                }
                PlayTrack before = PlayerManager.getInstance().getCurrentTrack();
                if (PlayTrack.ACCOMPANY == before) {
                    PlayerManager.getInstance().switchTrack();
                }
                showMessageAt(R.string.videoplay_controllay_yc, 17);
                TrackManager.getInstance().trackMusic(TrackType.song_vocal_ori, musicInfo);
                return;
            }
            // Force accompaniment: switches and shows the toast only from ORIGINAL; tracking
            // happens in every case.
            case 4: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (!UserInfoManager.getInstance().isVip() && musicInfo != null && musicInfo.getCharge() != -1024
                        && !NumberLimitManager.getInstance().containsSerialNo(musicInfo.getSerialNo())) {
                    openVipOrPayment();
                    return;
                }
                PlayTrack before = PlayerManager.getInstance().getCurrentTrack();
                if (PlayTrack.ORIGINAL == before) {
                    PlayerManager.getInstance().switchTrack();
                    showMessageAt(R.string.videoplay_controllay_bc, 17);
                }
                TrackManager.getInstance().trackMusic(TrackType.song_vocal_acc, musicInfo);
                return;
            }
            // Shows the player's readiness in the status view.
            case 5: {
                if (showRecordingBusyNotice()) {
                    return;
                }
                boolean playing = isPlayerReady();
                if (getBinding().statusView != null) {
                    getBinding().statusView.setPlayerStauts(playing);
                }
                return;
            }
            // Cycles the play model and shows the message for the new one; a null result shows
            // nothing.
            case 8: {
                PlayModel mode = PlayerManager.getInstance().switchPlayModel();
                if (mediaFragment != null) {
                    mediaFragment.resetPlayerView();
                }
                if (getBinding().statusView != null) {
                    getBinding().statusView.refreshPlayMode();
                }
                if (mode != null) {
                    switch (mode) {
                        case ORDER:
                            showMessageAt(R.string.videoplay_controllay_playcicle, 17);
                            TrackManager.getInstance().trackMusic(TrackType.song_playmode_normal,
                                    PlayerManager.getInstance().getCurrentMusicInfo());
                            break;
                        case SINGLE:
                            showMessageAt(R.string.videoplay_controllay_playonlyone, 17);
                            TrackManager.getInstance().trackMusic(TrackType.song_playmode_single,
                                    PlayerManager.getInstance().getCurrentMusicInfo());
                            break;
                        case RECYCLE:
                            showMessageAt(R.string.videoplay_controllay_play_recycle, 17);
                            TrackManager.getInstance().trackMusic(TrackType.song_playmode_recycle,
                                    PlayerManager.getInstance().getCurrentMusicInfo());
                            break;
                        default:
                            break;
                    }
                }
                NoticeManager.getInstance().refresh();
                return;
            }
            // Opens the current page's menu.
            case 9: {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).showMenu();
                }
                return;
            }
            // Replay: clears this song's scoring state, then plays again through playNext.
            case 10:
                if (showRecordingBusyNotice()) {
                    return;
                }
                resetPlayback();
                playNext();
                TrackManager.getInstance().trackMusic(TrackType.song_replay, PlayerManager.getInstance().getCurrentMusicInfo());
                return;
            // Resume hook of the current page.
            case 16: {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).resumeActivity();
                }
                return;
            }
            case 17:
                startRecordDialog();
                return;
            // Resume playback.
            case 27:
                if (showRecordingBusyNotice()) {
                    return;
                }
                resumePlayer();
                TrackManager.getInstance().trackMusic(TrackType.song_start, PlayerManager.getInstance().getCurrentMusicInfo());
                return;
            // Pause playback; the screen saver posts this code before it shows.
            case 28:
                if (showRecordingBusyNotice()) {
                    return;
                }
                pausePlayer();
                TrackManager.getInstance().trackMusic(TrackType.song_pause, PlayerManager.getInstance().getCurrentMusicInfo());
                return;
            // Back to the first page, optionally to its first tab.
            case 29:
                backToFirstPage(keyFunction.back2FirstPage);
                return;
            // Codes 33, 34 and 39 set SINGLE, ORDER and RECYCLE directly instead of cycling.
            case 33:
                PlayerManager.getInstance().setPlayModel(PlayModel.SINGLE);
                showMessageAt(R.string.videoplay_controllay_playonlyone, 17);
                TrackManager.getInstance().trackMusic(TrackType.song_playmode_single,
                        PlayerManager.getInstance().getCurrentMusicInfo());
                if (mediaFragment != null) {
                    mediaFragment.resetPlayerView();
                }
                return;
            case 34:
                PlayerManager.getInstance().setPlayModel(PlayModel.ORDER);
                showMessageAt(R.string.videoplay_controllay_playcicle, 17);
                TrackManager.getInstance().trackMusic(TrackType.song_playmode_normal,
                        PlayerManager.getInstance().getCurrentMusicInfo());
                if (mediaFragment != null) {
                    mediaFragment.resetPlayerView();
                }
                return;
            // Activation prompt, posted by onNoticePopupClosed for free-activation users.
            case 38:
                showActivationDialog();
                return;
            case 39:
                PlayerManager.getInstance().setPlayModel(PlayModel.RECYCLE);
                showMessageAt(R.string.videoplay_controllay_play_recycle, 17);
                TrackManager.getInstance().trackMusic(TrackType.song_playmode_recycle,
                        PlayerManager.getInstance().getCurrentMusicInfo());
                if (mediaFragment != null) {
                    mediaFragment.resetPlayerView();
                }
                return;
            // Codes 40 and 41 both call starSong; each first checks the collected state, so 40
            // acts only on an uncollected song and 41 only on a collected one.
            case 40: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null) {
                    if (musicInfo.isCollected()) {
                        return;
                    }
                    MusicOperationUtils.starSong(this, musicInfo);
                    if (mediaFragment != null) {
                        mediaFragment.releasePlayer();
                    }
                    if (getBinding().statusView != null) {
                        getBinding().statusView.refreshCollect();
                    }
                }
                return;
            }
            case 41: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null) {
                    if (!musicInfo.isCollected()) {
                        return;
                    }
                    MusicOperationUtils.starSong(this, musicInfo);
                    if (mediaFragment != null) {
                        mediaFragment.releasePlayer();
                    }
                    if (getBinding().statusView != null) {
                        getBinding().statusView.refreshCollect();
                    }
                }
                return;
            }
            // Flips the h265 setting: on becomes off and off becomes on; without a config nothing
            // happens.
            case 48: {
                ConfigBean conf = ConfigInfoUtil.Companion.getInstance().getConfig(this);
                if (conf != null) {
                    if (conf.h265) {
                        setUhdMode(false);
                        return;
                    }
                    setUhdMode(true);
                }
                return;
            }
            // Leaves fullscreen if the player fills the screen.
            case 49:
                if (isFullscreenPlayerLayout()) {
                    onPlayerStop();
                }
                return;
            // Skips the intro: seeks to the prelude time only when it lies strictly between the
            // two values from getPlaybackPosition. For example, prelude 15 000 with {3 000, 240
            // 000} seeks to 15 000; with {20 000, 240 000} the toast shows instead. A song with no
            // prelude time does nothing.
            case 55: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null && musicInfo.getPreludeTime() > 0) {
                    MediaViewFragmentBase fragment = mediaFragment;
                    if (fragment != null) {
                        long[] position = fragment.getPlaybackPosition();
                        if (position != null && position.length == 2) {
                            if (musicInfo.getPreludeTime() > position[0] && musicInfo.getPreludeTime() < position[1]) {
                                PlayerManager.getInstance().seekTo(musicInfo.getPreludeTime());
                                TrackManager.getInstance().trackEvent(TrackType.skip_prelude, musicInfo.getSerialNo());
                                return;
                            }
                            showToast("\u5df2\u7ecf\u8df3\u8fc7\u524d\u594f");
                        }
                    }
                }
                return;
            }
            // Codes 56 and 57 call toggleDislike with 1 and true or with 2 and false, only with
            // network and login.
            case 56: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null && MusicOperationUtils.isNetworkAndLoggedIn(this)) {
                    MusicOperationUtils.toggleDislike(this, musicInfo, 1, true);
                }
                return;
            }
            case 57: {
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null && MusicOperationUtils.isNetworkAndLoggedIn(this)) {
                    MusicOperationUtils.toggleDislike(this, musicInfo, 2, false);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Opens the voice search view for an actor search on ordinary pages; an empty result list does
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventActorSearch(EventActorSearch event) {
        List<VoiceResultBean> results = JSON.parseArray(event.keyWords, VoiceResultBean.class);
        if (results != null && results.size() != 0) {
            Logger.e("mainActivity---actor-voiceResult:" + results.get(0).toString());
            if (getCurrentFragment() instanceof BaseFragment) {
                if (voiceSearchView == null) {
                    voiceSearchView = new VoiceSearchMusicView(this);
                }
                voiceSearchView.search(event.keyWords);
            }
        }
    }

    /**
     * Same for song searches, but only when the current page's isPermitted returns false for the
     * first result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventVoiceSearch(EventVoiceSearch event) {
        List<VoiceResultBean> list = JSON.parseArray(event.words, VoiceResultBean.class);
        if (list != null && list.size() != 0) {
            VoiceResultBean result = list.get(0);
            Logger.e("mainActivity---song-voiceResult:" + result.toString());
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment && !((BaseFragment) fragment).isPermitted(result.getParams(), event.words)) {
                if (voiceSearchView == null) {
                    voiceSearchView = new VoiceSearchMusicView(this);
                }
                voiceSearchView.search(event.words);
            }
        }
    }

    /**
     * Type 1 starts recording; type 4 stops a recording in progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventDialog(EventDialog event) {
        int eventType = event.mEventType;
        if (eventType == 1) {
            startRecordDialog();
        } else if (eventType == 4 && RecorderManager.getInstance().isRecording()) {
            RecorderDialogController.getInstance().stopRecording(true);
        }
    }

    /**
     * Keeps a secondary display's presentation in step. With more than one display and the
     * activity not stopped, the presentation is updated, a pending marquee is replayed into the
     * media fragment, and cancel ends the retries. When stopped, or with one display, cancel is
     * not called; with one display the presentation is updated with false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventHdmiChange(EventHdmiChange event) {
        if (hdmiTask == null) {
            hdmiTask = new RetryTask() {
                @Override
                public void run() {
                    super.run();
                    try {
                        PresentationManager manager = PresentationManager.INSTANCE;
                        if (manager.getDisplayCount(MainActivity.this) > 1) {
                            if (!MainActivity.this.stopped) {
                                manager.updatePresentation(MainActivity.this, true);
                                EventMarquee marquee = manager.getPendingMarquee();
                                if (marquee != null && MainActivity.this.mediaFragment != null
                                        && MainActivity.this.mediaFragment.isAdded()) {
                                    MainActivity.this.mediaFragment.showMarquee(marquee);
                                }
                                cancel();
                            }
                        } else {
                            manager.updatePresentation(MainActivity.this, false);
                        }
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                }
            };
        }

        // The task starts only when dual screen is enabled in settings.
        if (AppSettings.getInstance().isDualScreenEnabled()) {
            hdmiTask.start(true);
        }
    }

    /**
     * Handled on the main thread, since it opens pages and shows toasts; the rows are written in an
     * async transaction. The order is rejected for a non-VIP user, an empty list, a required login
     * with login type 1, any charged song for a non-VIP user, or a full queue. Every rejection
     * clears the pending ambience flag. The songs are queued for download here, once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOrderListSong(EventOrderListSong event) {
        // Captured before the async write, so postOrderResult acts on the dispatcher that was
        // active when the order came in.
        boolean isNormalMode = PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL;
        boolean wasActive = ambienceActive;
        // Ambience is entered when it is already active, or when it is enabled while a song list
        // drives the player.
        boolean ambienceTemporary = wasActive
                || (AmbienceManager.isEnabled()
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.SongList);

        if (ambienceTemporary) {
            ambienceActive = true;
        }

        // The ambience play is recorded only on entering it, not again while it is active.
        if (!wasActive) {
            AmbienceManager.recordPlay();
        }

        if (!UserInfoManager.getInstance().isVip()) {
            openVipOrPayment();
            clearAmbiencePending();
            return;
        }

        List<MusicListInfoBean.MusicInfo> musicInfos = event.mMusicInfoList;
        if (musicInfos == null || musicInfos.size() == 0) {
            clearAmbiencePending();
            return;
        }

        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()
                && BootConfigUtil.Companion.getInstance().getBootConfig(getActivityContext()).getLoginType() == 1) {
            AppSettings.getInstance().applyActivityState(this, true, false);
            clearAmbiencePending();
            return;
        }

        if (!UserInfoManager.getInstance().isVip()) {
            for (MusicListInfoBean.MusicInfo musicInfo : event.mMusicInfoList) {
                if (musicInfo.getCharge() != -1024) {
                    showToast(getString(R.string.notice_bynotvip_pointmusic));
                    openPage(PaymentFragment.class);
                    clearAmbiencePending();
                    return;
                }
            }
        }

        // The normal queue holds at most 100 songs; orders beyond the free slots are cut off. For
        // example, 95 songs queued and 8 ordered leaves 5 slots, so only the first 5 are added.
        int currentTotalSongs = NormalPlayQueue.getInstance().getPlayList().size();
        if (currentTotalSongs >= 100) {
            showToast(R.string.order_song_max_num);
            clearAmbiencePending();
            return;
        }

        int remainingSlots = 100 - currentTotalSongs;
        int orderSize = event.mMusicInfoList.size();
        int actualOrderSize = Math.min(orderSize, remainingSlots);
        if (actualOrderSize <= 0) {
            showToast(R.string.order_song_max_num);
            clearAmbiencePending();
            return;
        }

        List<TablePlayList> playlistEntries = new ArrayList<>();
        for (int idx = 0; idx < actualOrderSize; ++idx) {
            MusicListInfoBean.MusicInfo musicInfo = event.mMusicInfoList.get(idx);
            // Each song's info is saved synchronously here, before the rows are written in the
            // background.
            musicInfo.save();
            playlistEntries.add(toTablePlayList(musicInfo));
        }

        // Only the songs that are queued are downloaded.
        MusicDownloadManager.getInstance().enqueueAll(event.mMusicInfoList.subList(0, actualOrderSize));

        final boolean normalMode = isNormalMode;
        final boolean ambienceMode = ambienceTemporary;
        // All rows are saved in one async transaction; each is stamped with addTime, saved, and
        // tracked as a media_vod event.
        FlowManager.getDatabase(DbCalnovo.class)
                .beginTransactionAsync(
                        new ProcessModelTransaction.Builder<>(
                                new ProcessModelTransaction.ProcessModel<TablePlayList>() {
                                    @Override
                                    public void processModel(TablePlayList model, DatabaseWrapper wrapper) {
                                        model.addTime();
                                        model.save();
                                        TrackManager.getInstance().trackEvent(TrackType.media_vod, model.serialNo);
                                    }
                                })
                                .addAll(playlistEntries)
                                .build())
                .success(new Transaction.Success() {
                    @Override
                    public void onSuccess(@NonNull Transaction transaction) {
                        // The count is the number of rows actually added after the cut.
                        MainActivity.this.showToast(MainActivity.this.getString(R.string.toast_add_succeed,
                                String.valueOf(playlistEntries.size())));
                        PlayHistoryLoader.getInstance().reload();
                        NormalPlayQueue.getInstance().onPlayListChanged();
                        // Only once the rows exist is the queue told and the follow-up run.
                        MainActivity.this.postOrderResult(playlistEntries, normalMode, ambienceMode);
                    }
                })
                .execute();
    }

    /**
     * Adds a whole list: login is checked first, then VIP. addType 0 fetches a music list page;
     * any other value fetches a program set, using the current user's uuid when the event carries
     * no operator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void addPlaylist(EventAddPlayList event) {
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
            AppSettings.getInstance().applyActivityState(this, true, true);
            return;
        }

        if (!UserInfoManager.getInstance().isVip()) {
            openPage(PaymentFragment.class);
            return;
        }

        if (event.addType == 0) {
            addMusicListSongs(event.ns, event.type, event.groupType, event.id, event.size, event.programSetID,
                    event.programSetName);
        } else {
            String operatorUuid = event.operatorUuid;
            if (TextUtils.isEmpty(operatorUuid) && UserInfoManager.getInstance().getUser() != null) {
                operatorUuid = UserInfoManager.getInstance().getUser().uuid;
            }
            addProgramSetSongs(event.ns, event.id, operatorUuid, event.programSetID, event.programSetName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventOrderSong(EventOrderSong event) {
        // A top-play flagged by isWechat is dropped while the recording-busy notice shows.
        if (event.isTopPlay() && event.isWechat() && showRecordingBusyNotice()) {
            return;
        }

        // Snapshot of the queue before any change, used later to decide whether playback must
        // start and which song a top-play replaces.
        MusicListInfoBean.MusicInfo currentPlaying = NormalPlayQueue.getInstance().getCurrentMusicInfo();
        List<MusicListInfoBean.MusicInfo> playlistTop = NormalPlayQueue.getInstance().getPlayList();
        MusicListInfoBean.MusicInfo firstInQueue = (playlistTop == null || playlistTop.isEmpty()) ? null : playlistTop.get(0);
        boolean wasPlaylistEmpty = currentPlaying == null && (playlistTop == null || playlistTop.isEmpty());
        // A top-play from a song-list preview delays its ambience handling to the top-play branch
        // below, after the limit checks.
        boolean shouldDeferCurrentPlayer = event.isTopPlay() && event.isMusicListPreviewTopPlay();
        boolean wasActive = ambienceActive;
        boolean actualEnterAmbience = wasActive
                || (!shouldDeferCurrentPlayer && AmbienceManager.isEnabled()
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.SongList);

        if (!shouldDeferCurrentPlayer) {
            if (actualEnterAmbience) {
                ambienceActive = true;
            }
            if (!wasActive) {
                AmbienceManager.recordPlay();
            }
        }

        // Ordering by default a song already queued cancels it: with isWechat only the
        // pointed_already toast shows; otherwise the current song releases the player, while a
        // queued one is removed and passed to MusicDownloadManager.play, followed by the cancel
        // toast and song_delete tracking.
        if (event.isDefault() && NormalPlayQueue.getInstance().containsSerialNo(event.mMusicInfo.getSerialNo())) {
            if (event.isWechat()) {
                showToast(getString(R.string.pointed_already));
                clearAmbiencePending();
                return;
            }
            if (currentPlaying != null && currentPlaying.getSerialNo().equals(event.mMusicInfo.getSerialNo())) {
                releasePlayer();
            } else {
                NormalPlayQueue.getInstance().remove(event.mMusicInfo.getSerialNo());
                MusicDownloadManager.getInstance().play(event.mMusicInfo);
            }
            EventPoster.showToastText(String.format(Locale.getDefault(),
                    getString(R.string.pointed_cancel), event.mMusicInfo.getNameNorm()));
            TrackManager.getInstance().trackEvent(TrackType.song_delete, event.mMusicInfo.getSerialNo());
            clearAmbiencePending();
            return;
        }

        // A full queue of 100 refuses the order.
        if (NormalPlayQueue.getInstance().getPlayList().size() >= 100) {
            showToast(R.string.order_song_max_num);
            clearAmbiencePending();
            return;
        }

        // A downloaded song with local music switched on skips the free-VIP, login and quota
        // checks below.
        boolean isLocalMusic = isLocalMusicEnabled(event.mMusicInfo.getSerialNo());

        if (!UserInfoManager.getInstance().isVip() && AppSettings.getInstance().isFreeVipActive(this) && !isLocalMusic) {
            openPageWithBundle(FreeGetVipFragment.class, null);
            clearAmbiencePending();
            return;
        }

        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn() && !isLocalMusic) {
            AppSettings.getInstance().applyActivityState(this, true, false);
            clearAmbiencePending();
            return;
        }

        // Set when the preview top-play spends a limit slot; the slot is recorded only after the
        // order succeeds.
        boolean orderedWithLimit = false;
        if (!isLocalMusic) {
            boolean shouldUseLimitQuota;
            // Free songs (charge -1024) spend no quota.
            if (shouldDeferCurrentPlayer && NumberLimitManager.getInstance().isOpen()
                    && !UserInfoManager.getInstance().isVip() && event.mMusicInfo.getCharge() != -1024) {
                shouldUseLimitQuota = true;
            } else {
                shouldUseLimitQuota = false;
            }
            // Other non-local orders go through tryOrderWithVipQuota, which handles them entirely
            // when the limit applies; true means stop here.
            if (shouldUseLimitQuota) {
                if (!NumberLimitManager.getInstance().canAddSerialNo(event.mMusicInfo.getSerialNo())) {
                    if (!(getCurrentFragment() instanceof PaymentFragment)) {
                        showToast(getString(R.string.notice_bynotvip_pointmusic_numlimit,
                                String.valueOf(NumberLimitManager.getInstance().getTotal())));
                        openPage(PaymentFragment.class);
                    }
                    clearAmbiencePending();
                    return;
                }
                orderedWithLimit = true;
            } else if (tryOrderWithVipQuota(event)) {
                clearAmbiencePending();
                return;
            }
        }

        MusicListInfoBean.MusicInfo target = event.mMusicInfo;
        if (target == null) {
            clearAmbiencePending();
            return;
        }

        // Tracked as source 2 for isWechat orders and 1 otherwise, and as play type 2 for
        // top-plays.
        saveModelAsync(target);
        TrackManager.getInstance().trackOrder(event.isWechat() ? 2 : 1, target, event.isTopPlay() ? 2 : 1,
                event.getPlace());

        TablePlayList playList = toTablePlayList(target);
        // A default order appends to the queue. On the normal dispatcher playback is only kicked
        // when the queue was empty before; on another dispatcher the player moves to the normal
        // queue and ORDER mode starts, after the ambience delay when entering it.
        if (event.isDefault()) {
            if (!UserInfoManager.getInstance().isVip() && target.getCharge() != -1024 && !isLocalMusic) {
                showToast(getString(R.string.notice_bynotvip_pointmusic));
                openPage(PaymentFragment.class);
                clearAmbiencePending();
                return;
            }
            NormalPlayQueue.getInstance().onPlayListAdd(playList);
            if (PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL) {
                if (wasPlaylistEmpty) {
                    PlayerManager.getInstance().replayCurrentModel();
                }
            } else {
                PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, false);
                runAfterDelay(actualEnterAmbience, () -> switchToOrderMode());
            }
        } else if (event.isTopPlay()) {
            // A slot spent on the limit lets a charged song through for a non-VIP user.
            if (!UserInfoManager.getInstance().isVip() && target.getCharge() != -1024 && !isLocalMusic
                    && !orderedWithLimit) {
                showToast(getString(R.string.notice_bynotvip_pointmusic));
                openPage(PaymentFragment.class);
                clearAmbiencePending();
                return;
            }

            // Ambience handling for preview top-plays happens here, and the song-list queue is
            // emptied.
            if (shouldDeferCurrentPlayer) {
                if (actualEnterAmbience) {
                    ambienceActive = true;
                }
                if (!wasActive) {
                    AmbienceManager.recordPlay();
                }
                SongListPlayQueue.getInstance().clear();
            }

            if (PlayerManager.getInstance().getDispatcherType() != PlayDispatcherType.NORMAL) {
                PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, false);
            }

            String replacedSerialNo;
            boolean openPlayerNow;
            // Still not normal only if the switch above failed; the player page then opens without
            // the queue being changed.
            if (PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.NORMAL) {
                // Top-playing the song that is already current restarts it and returns early,
                // skipping the limit record and the download below.
                if (!shouldDeferCurrentPlayer && currentPlaying != null
                        && currentPlaying.serialNoEquals(target.getSerialNo())) {
                    runAfterDelay(actualEnterAmbience, () -> restartPlayer());
                    EventPoster.showToastText(String.format(Locale.getDefault(),
                            getString(R.string.pointsucced), target.getNameNorm()));
                    return;
                }
                trackPlayEnd(currentPlaying, 1);
                // The replaced song is the current one, or the queue head when nothing plays. For
                // example, with A playing, a top-play of B removes A from the queue, inserts B,
                // and saveTopPlay deletes A's row and saves B's in one background step; with
                // nothing to replace, only B's row is saved.
                MusicListInfoBean.MusicInfo currentMusic = currentPlaying != null ? currentPlaying : firstInQueue;
                if (currentMusic != null && !currentMusic.serialNoEquals(target.getSerialNo())) {
                    replacedSerialNo = currentMusic.getSerialNo();
                    NormalPlayQueue.getInstance().remove(replacedSerialNo);
                } else {
                    replacedSerialNo = null;
                }
                NormalPlayQueue.getInstance().onInfoInserted(target);
                openPlayerNow = true;
            } else {
                replacedSerialNo = null;
                openPlayerNow = false;
            }

            playList.addTime();
            playList.topTime();
            if (!TextUtils.isEmpty(replacedSerialNo)) {
                saveTopPlay(playList, replacedSerialNo);
            } else {
                saveModelThen(playList, () -> NormalPlayQueue.getInstance().onPlayListChanged());
            }
            if (!openPlayerNow) {
                openPlayerDeferred(actualEnterAmbience);
            } else {
                final boolean previewTopPlay = shouldDeferCurrentPlayer;
                // Preview top-plays reset the media view and restart in ORDER; others set ORDER
                // mode; both then open the player.
                runAfterDelay(actualEnterAmbience, () -> playOrderedSong(previewTopPlay));
            }
        }

        if (orderedWithLimit) {
            NumberLimitManager.getInstance().recordSerialNo(target.getSerialNo());
        }
        EventPoster.showToastText(String.format(Locale.getDefault(),
                getString(R.string.pointsucced), target.getNameNorm()));
        // The ordered song is queued for download once the order went through.
        MusicDownloadManager.getInstance().enqueue(target);
    }

    /**
     * With needDelay the action joins pendingActions, and only the first one queued posts the
     * drain 1000 ms later; later ones run in that same drain. For example, actions queued at 0 ms
     * and 300 ms both run at about 1000 ms. Without delay the action runs at once; null is
     * ignored.
     */
    private void runAfterDelay(boolean needDelay, Runnable action) {
        if (action == null) {
            return;
        }
        if (needDelay) {
            boolean wasEmpty = pendingActions.isEmpty();
            pendingActions.add(action);
            if (wasEmpty) {
                ambienceHandler.postDelayed(ambienceExitTask, 1000L);
            }
        } else {
            action.run();
        }
    }

    private void drainAmbienceQueue() {
        drainPendingActions();
    }

    /**
     * Leaves the flag set while actions are queued, so a rejected order does not cancel an earlier
     * deferred one.
     */
    private void clearAmbiencePending() {
        if (pendingActions.isEmpty()) {
            ambienceActive = false;
            ambienceHandler.removeCallbacks(ambienceExitTask);
        }
    }

    /**
     * Clears the flag and the posted drain first, then runs queued actions in order; one that
     * throws is logged and the rest still run. eventAmbienceClosed calls this to run them at once.
     */
    private void drainPendingActions() {
        ambienceActive = false;
        ambienceHandler.removeCallbacks(ambienceExitTask);
        Runnable action;
        while ((action = pendingActions.poll()) != null) {
            try {
                action.run();
            } catch (Exception e) {
                Log.e(logTag, "run pending ambience exit action error", e);
            }
        }
    }

    private void saveModelAsync(BaseModel model) {
        saveModelThen(model, null);
    }

    /**
     * Saves on an io thread; onComplete runs inside finish on that thread, and only when onNext
     * saw save() return true. A null model is ignored.
     */
    private void saveModelThen(BaseModel model, Runnable onComplete) {
        if (model == null) {
            return;
        }
        Disposable disposable = Observable.fromCallable(() -> model.save())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(new ActionObserver<Boolean>() {
                    private boolean saved;

                    @Override
                    public void finish() {
                        super.finish();
                        // Each observer removes itself, so saveDisposables does not keep finished
                        // saves.
                        saveDisposables.delete(this);
                        if (saved && onComplete != null) {
                            onComplete.run();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(logTag, "save model on io error", e);
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        saved = Boolean.TRUE.equals(result);
                    }
                });
        saveDisposables.add(disposable);
    }

    /**
     * Deletes the replaced song's row and saves the new row within one background callable, then
     * notifies the queue only when the save returned true.
     */
    private void saveTopPlay(TablePlayList playList, String serialNoToRemove) {
        if (playList == null) {
            return;
        }
        Disposable disposable = Observable.fromCallable(() -> {
                    if (!TextUtils.isEmpty(serialNoToRemove)) {
                        SQLite.delete(TablePlayList.class)
                                .where(TablePlayList_Table.serialNo.is(serialNoToRemove)).execute();
                    }
                    return playList.save();
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(new ActionObserver<Boolean>() {
                    private boolean saved;

                    @Override
                    public void finish() {
                        super.finish();
                        saveDisposables.delete(this);
                        if (saved) {
                            NormalPlayQueue.getInstance().onPlayListChanged();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(logTag, "save top play on io error", e);
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        saved = Boolean.TRUE.equals(result);
                    }
                });
        saveDisposables.add(disposable);
    }

    /**
     * An order made on the normal dispatcher needs nothing beyond the transaction's queue notice;
     * otherwise the follow-up is posted to the main thread.
     */
    private void postOrderResult(List<TablePlayList> playList, boolean isNormalMode, boolean ambienceMode) {
        if (isNormalMode) {
            clearAmbiencePending();
            return;
        }
        ambienceHandler.post(() -> playAfterOrder(playList, ambienceMode));
    }

    /**
     * Makes sure every new row is in the normal queue, moves the player to that queue, then starts
     * ORDER mode, deferred while entering ambience.
     */
    private void playAfterOrder(List<TablePlayList> playList, boolean ambienceMode) {
        removeInvalidTracks(playList);

        if (PlayerManager.getInstance().getDispatcherType() != PlayDispatcherType.NORMAL) {
            PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, false);
        }

        runAfterDelay(ambienceMode, () -> playNextOrderFlow());
    }

    /**
     * Adds each row that has music info and whose serial the normal queue lacks; null rows and
     * rows without info are skipped.
     */
    private void removeInvalidTracks(List<TablePlayList> playList) {
        if (playList == null || playList.isEmpty()) {
            return;
        }

        for (TablePlayList item : playList) {
            if (item != null && item.musicInfo != null && !NormalPlayQueue.getInstance().containsSerialNo(item.serialNo)) {
                NormalPlayQueue.getInstance().onPlayListAdd(item);
            }
        }
    }

    private void switchToOrderMode() {
        setPlayModel(PlayModel.ORDER);
    }

    /**
     * Plays again and brings the player page to the front.
     */
    private void restartPlayer() {
        playNext();
        openPage(PlayerFragment.class);
    }

    private void playOrderedSong(boolean isPreviewTopPlay) {
        if (isPreviewTopPlay) {
            resetMediaView();
            PlayerManager.getInstance().restartPlay(PlayModel.ORDER);
        } else {
            setPlayModel(PlayModel.ORDER);
        }

        openPage(PlayerFragment.class);
    }

    private void playNextOrderFlow() {
        setPlayModel(PlayModel.ORDER);
    }

    private void showPlayerFragment() {
        openPage(PlayerFragment.class);
    }

    /**
     * Pause changes go to the current page and toggle its sidebar; each one also deletes at most
     * one invalid cached file and schedules a list report.
     */
    @Override
    public void onPauseChanged(boolean isVisible) {
        if (getCurrentFragment() != null) {
            if (getCurrentFragment() instanceof MediaViewFragmentBase.PauseListener) {
                ((MediaViewFragmentBase.PauseListener) getCurrentFragment()).onPauseChanged(isVisible);
            }
            if (getCurrentFragment() instanceof BaseFragment) {
                ((BaseFragment) getCurrentFragment()).setSidebarVisible(isVisible);
            }
        }
        dealInvalidFiles();
        scheduleListReport();
    }

    /**
     * True only when the fullscreen flag is set and the container's layout params cover the
     * AutoSize screen size at zero margins. For example, on a 1920 by 1080 screen, params of 1920
     * by 1080 at margins 0 give true, while 960 by 540 gives false.
     */
    public boolean isFullscreenPlayerLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getBinding().activityMainPlayerContainer.getLayoutParams();
        return fullscreen && lp.width >= AutoSizeConfig.getInstance().getScreenWidth()
                && lp.height >= AutoSizeConfig.getInstance().getScreenHeight() && lp.leftMargin == 0
                && lp.topMargin == 0;
    }

    /**
     * Forwards notice visibility to the media fragment.
     */
    public void setMediaViewVisible(boolean visible) {
        if (mediaFragment != null) {
            mediaFragment.setNoticeVisible(visible);
        }
    }

    /**
     * Priority 100 makes this run before lower-priority main-thread subscribers. A class in the
     * event wins over the page code; codes 0001, 0002, 0004 and 0011 are handled directly, others
     * are resolved through ConstPage, and unknown codes do nothing.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void eventPage(EventPage event) {
        String code = event.pageCode;
        Class clazz = event.clazz;
        if (clazz != null) {
            openPage(clazz);
            return;
        }
        if (TextUtils.isEmpty(code)) {
            return;
        }

        Bundle bd = new Bundle();
        // A voice-triggered event passes its page code to the page.
        if (!TextUtils.isEmpty(event.extra) && event.extra.equals("VOICE_FLAG")) {
            bd.putString("code", code);
        }

        Class targetClass;
        switch (code) {
            case "0001":
                popToRoot(null);
                return;
            case "0002":
                openPage(PlayerFragment.class);
                return;
            case "0004": {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).resumeActivity();
                }
                return;
            }
            case "0011":
                bd.putString("BROWSER_PARAM", "aboutUs");
                targetClass = CampaignFragment.class;
                break;
            default: {
                ConstPage pageTarget = ConstPage.convert(code);
                if (pageTarget == null || pageTarget.getClazz() == null) {
                    return;
                }
                String ns;
                switch (code) {
                    // Four codes open album lists with a fixed namespace and the "home" id; for
                    // example, 0019 opens the "cat" namespace.
                    case "0017":
                        ns = "singer_catagory";
                        break;
                    case "0019":
                        ns = "cat";
                        break;
                    case "0023":
                        ns = "rank";
                        break;
                    case "0024":
                        ns = "recommend";
                        break;
                    default:
                        ns = null;
                        break;
                }
                if (ns != null) {
                    bd.putString("MESSAGE_NS", ns);
                    bd.putString("MESSAGE_TYPE", "album");
                    bd.putString("MESSAGE_ID", "home");
                } else {
                    // Other pages get no arguments, which also drops a voice page code.
                    bd = null;
                }
                targetClass = pageTarget.getClazz();
                break;
            }
        }

        openPageWithBundle(targetClass, bd);
    }

    /**
     * Notice changes refresh the media fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventPlayNotice(EventPlayNotice notice) {
        if (mediaFragment != null) {
            mediaFragment.refresh();
        }
    }

    /**
     * POSTING runs on the poster's thread, so this page callback may run off the main thread.
     */
    @Subscribe(priority = 0, threadMode = ThreadMode.POSTING)
    public void eventMediaSeasons(MediaSeasonsBean data) {
        if (getCurrentFragment() instanceof BaseFragment) {
            ((BaseFragment) getCurrentFragment()).onSeasonsLoaded(data);
        }
    }

    @Subscribe(priority = 0, threadMode = ThreadMode.POSTING)
    public void eventTurnPage(TurnPageBean data) {
        if (getCurrentFragment() instanceof BaseFragment) {
            ((BaseFragment) getCurrentFragment()).handleTurnPage(data);
        }
    }

    /**
     * Builds the text from the event's string, resource or both: with id -1 the string is used as
     * is; with an empty string only the resource; with both, the resource text followed by the
     * string. For example, a resource reading "Added" and a string " 3" give "Added 3".
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventToast(EventToast event) {
        String msg = event.getMsg();
        if (TextUtils.isEmpty(msg) && event.getMsgId() != -1) {
            msg = getString(event.getMsgId());
        } else if (!TextUtils.isEmpty(msg) && event.getMsgId() != -1) {
            msg = getString(event.getMsgId()) + msg;
        }

        showMessageAt(msg, event.getGravity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventToggleStar(EventToggleStar star) {
        MusicListInfoBean.MusicInfo musicInfo = star.mMusicInfo;
        if (musicInfo != null) {
            MusicOperationUtils.starSong(this, musicInfo);
            if (mediaFragment != null) {
                mediaFragment.releasePlayer();
            }
        }
    }

    /**
     * Danmu go to the secondary display while its presentation shows, otherwise to the media
     * fragment; with neither they are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventPlayDanmu(DanmuBean danmu) {
        PresentationManager presentationManager = PresentationManager.INSTANCE;
        DanmuDisplay display = presentationManager.isShowing() ? presentationManager.getPresentation() : null;
        if (display == null) {
            display = mediaFragment;
        }

        if (display != null) {
            display.addDanmu(danmu);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventPayerError(EventAutoDecode event) {
    }

    /**
     * With login check on and no login where the boot config needs login to pay, this activity is
     * stopped instead of opening payment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventPayment(EventPayment payment) {
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()
                && BootConfigUtil.Companion.getInstance().getBootConfig(this).getNeedLogin2Pay()) {
            AppSettings.getInstance().stopActivity(this);
        } else {
            openPage(PaymentFragment.class);
        }
    }

    /**
     * Closing ambience runs all deferred actions at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventAmbienceClosed(EventAmbienceClosed closed) {
        drainPendingActions();
    }

    /**
     * Asks for confirmation before entering ambience mode; non-VIP users only get the confirm
     * state reset. The dismiss and cancel listeners reset it on any close; the cancel button also
     * stops ambience, and the confirm button checks VIP again before opening the current rank.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventAmbienceConfirm(EventAmbienceConfirm confirm) {
        if (!AmbienceManager.isEnabled()) {
            return;
        }
        if (!UserInfoManager.getInstance().isVip()) {
            AmbienceManager.resetConfirm();
            return;
        }
        new UniversalDialog.Builder(getSupportFragmentManager())
                .setTitleRes(R.string.notitce)
                .setContentText("\u786e\u5b9a\u8fdb\u5165\u6c1b\u56f4\u6a21\u5f0f\uff1f")
                .setFocusIndex(0)
                .setListener(new UniversalDialog.LifecycleListener() {
                    @Override
                    public void onStateChange(boolean value) {
                    }

                    @Override
                    public void onReady(UniversalDialog dialog) {
                        if (dialog != null && dialog.getDialog() != null) {
                            dialog.getDialog().setOnDismissListener(di -> AmbienceManager.resetConfirm());
                            dialog.getDialog().setOnCancelListener(di -> AmbienceManager.resetConfirm());
                        }
                    }
                })
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.cancle)
                        .setListener(new UniversalDialog.ButtonClickListener() {
                            @Override
                            public void onClick(UniversalDialog dialog, View view) {
                                AmbienceManager.resetConfirm();
                                AmbienceManager.stopAmbience();
                                dialog.dismiss();
                            }
                        }))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.ensure)
                        .setListener(new UniversalDialog.ButtonClickListener() {
                            @Override
                            public void onClick(UniversalDialog dialog, View view) {
                                AmbienceManager.resetConfirm();
                                dialog.dismiss();
                                if (!UserInfoManager.getInstance().isVip()) {
                                    if (UserInfoManager.getInstance().isLoggedIn()) {
                                        MainActivity.this.openPage(PaymentFragment.class);
                                    } else {
                                        AppSettings.getInstance().applyActivityState(MainActivity.this, true, true);
                                    }
                                    return;
                                }
                                AmbienceManager.openCurrentRank();
                            }
                        }))
                .build().showDialog();
    }

    /**
     * Launches another installed app and stores the restore state; an unknown package does
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOpenApp(EventOpenApp app) {
        String packageName = app.packageName;
        PackageManager packageManager = getPackageManager();
        if (!TextUtils.isEmpty(packageName) && packageManager != null) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
                getRestorePlay();
            }
        }
    }

    /**
     * A forced logout stops ambience, clears the user, asks MainService to fetch the user again
     * and shows a toast; with login required and login type 1 the login state is applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventUserOffline(EventUserOffline event) {
        AmbienceManager.stopAmbience();
        UserInfoManager.getInstance().updateUser(null);
        Intent userIntent = new Intent(this, MainService.class);
        userIntent.setAction("ACTION_GETUSER");
        startService(userIntent);
        showToast(getString(R.string.user_offline));

        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()
                && BootConfigUtil.Companion.getInstance().getBootConfig(getActivityContext()).getLoginType() == 1) {
            AppSettings.getInstance().applyActivityState(this, false, false);
        }
    }

    /**
     * Setup order matters: the launch bundle may open a page, otherwise Home is added; the media
     * fragment is committed synchronously so the prepared listener below can be set on it and
     * checkPendingJump can find it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        resumed = true;
        checkPresentation();
        LifecycleManager.getInstance().onCreate(this);
        PageInitState state = parseLaunchBundle(getIntent().getExtras());
        // isAttach is true when parseLaunchBundle already opened a page.
        if (!state.isAttach) {
            replaceFragment(HomeFragment.class, getIntent().getExtras());
        }
        if (!"openVideo".equals(state.function)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_main_player_container, mediaFragment = new MediaViewFragment());
            transaction.commitNow();
            // Posted to the container, so the check runs after onCreate has returned.
            getBinding().activityMainPlayerContainer.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.checkPendingJump();
                }
            });
        }
        registerAppChangeReceiver();
        registerHeadsetReceiver();
        registerMountReceiver();
        registerMediaButton();
        // The token action is requested only when record sharing is allowed, and OssTokenManager
        // started only when recording is also enabled.
        if (ForbiddenFuncRules.getInstance().isRecordShareAllowed()) {
            Intent intent = new Intent(this, MainService.class);
            intent.setAction("ACTION_GETALIOSS_TOKEN");
            startService(intent);
            if (RecorderManager.getInstance().isEnabled()) {
                OssTokenManager.getInstance().start(this);
            }
        }
        // Leaving touch mode calls the current page's isActivityReady.
        getBinding().activityMainFragmentContainer.getViewTreeObserver()
                .addOnTouchModeChangeListener(isInTouchMode -> updateFragmentOnTouch(isInTouchMode));
        screenHeight = APPUtils.getScreenHeight(this);
        screenWidth = APPUtils.getScreenWidth(this);
        if (mediaFragment != null) {
            mediaFragment.setPreparedListener(this);
        }
        DbDealService.start(this);
    }

    /**
     * Pending ambience actions are dropped without running, downloads cleared and resources
     * released before the disposables; resetPlayback clears the scoring state.
     */
    @Override
    protected void onDestroy() {
        stopScreenSaverTimer();
        ambienceActive = false;
        pendingActions.clear();
        ambienceHandler.removeCallbacksAndMessages(null);
        MusicDownloadManager.getInstance().clearQueue();
        releaseResources();
        LifecycleManager.getInstance().onDestroy(this);
        PlayerManager.getInstance().release();
        if (ForbiddenFuncRules.getInstance().isRecordShareAllowed() && RecorderManager.getInstance().isEnabled()) {
            OssTokenManager.getInstance().stop(this);
        }
        DskSkillHelper.Companion.getInstance().release();
        MusicFileManager.getInstance().cancelClear();
        compositeDisposable.clear();
        resetPlayback();
        saveDisposables.dispose();
        disposeQuietly(refreshDisposable);
        disposeQuietly(historyDisposable);
        disposeQuietly(orderDisposable);
        disposeQuietly(userInfoDisposable);
        disposeQuietly(loopSaveDisposable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        LifecycleManager.getInstance().onPause(this);
        AppMonitor.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleManager.getInstance().onStart(this);
    }

    /**
     * On the two channel strings, the secondary display is dismissed before stopping. The restore
     * state is stored and the screen-saver timer stopped; onRestart and onResume pick them up
     * again.
     */
    @Override
    protected void onStop() {
        if ("zhengyun_rk_common".equals(DeviceInfo.getInstance().getChannel())
                || "online_jy_cache".equals(DeviceInfo.getInstance().getChannel())) {
            PresentationManager.INSTANCE.dismissPresentation();
        }
        super.onStop();
        LifecycleManager.getInstance().onStop(this);
        DeviceInfo.getInstance().setForeground(false);
        getRestorePlay();
        hideStatusView();
        stopScreenSaverTimer();
    }

    /**
     * A page that intercepts back with code 2 consumes the press; exceptions from the default
     * handling are printed and swallowed.
     */
    @Override
    public void onBackPressed() {
        CubeBaseFragment fragment = currentFragment;
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).interceptBack(2)) {
            return;
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key press resets the idle time. Action 0 is ACTION_DOWN; key 42 (KEYCODE_N) checks the
     * overlay permission, and back (4) or escape (111) closes a visible status view and is
     * consumed. Everything else goes to LifecycleManager, then to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastActivityTime = System.currentTimeMillis();
        if (event != null && event.getAction() == 0) {
            int eventKeyCode = event.getKeyCode();
            if (eventKeyCode == 42) {
                checkPermissionState();
            } else if (eventKeyCode == 4 || eventKeyCode == 111) {
                if (getBinding() != null && getBinding().statusView != null
                        && getBinding().statusView.getVisibility() == 0) {
                    hideStatusView();
                    return true;
                }
            }
        }
        KeyInterceptor interceptor = LifecycleManager.getInstance();
        if (interceptor != null) {
            return interceptor.onKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marquee text goes both to the secondary display, when it shows, and to the media fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventShowMarquee(EventMarquee event) {
        PresentationManager presentationManager = PresentationManager.INSTANCE;
        if (presentationManager.isShowing()) {
            presentationManager.updateMarquee(event);
        }

        if (mediaFragment != null) {
            mediaFragment.showMarquee(event);
        }
    }

    /**
     * A song list opens only when the event carries a target.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void openSongListPage(EventOpenSongListPage event) {
        if (event != null) {
            TargetUrlOpen target = event.target;
            if (target != null) {
                AppContext.openSongList(this, target, event.title, event.ambienceMode);
            }
        }
    }

    /**
     * Wraps the page code in a TargetPageOpen for AppContext.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void openPage(EventPageOpen event) {
        TargetPageOpen targetPageOpen = new TargetPageOpen();
        targetPageOpen.setPageCode(event.pageCode);

        AppContext.openPage(this, targetPageOpen, event.pageName);
    }

    /**
     * Handles heart-rate results for the current song. State 1 is intermediate and only arms the
     * timeout; any other valid state is final and is used once, unless the dialog was already
     * shown or suppressed. State 2 with a result counts as success, and the first accepted event
     * sets the record ids.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFitnessResult(EventFitnessResult fitnessEvent) {
        if (!isFitnessResultValid(fitnessEvent)) {
            return;
        }

        MusicListInfoBean.MusicInfo currentMusic = PlayerManager.getInstance().getCurrentMusicInfo();
        boolean currentCanScore = canScoreSong(currentMusic);
        updateCurrentSong(currentMusic, currentCanScore, true);
        // Called after updateCurrentSong, so a song change that resets the flags cannot undo the
        // suppression.
        markDialogSuppressed();
        if (!hasRecord) {
            hasRecord = true;
            recordId = fitnessEvent.recordId;
            recordSerialNo = fitnessEvent.serialNo;
        }

        fitnessReady = true;
        if (fitnessEvent.state == 1) {
            scheduleScoreCheck();
        } else {
            if (resultShown || dialogSuppressed || fitnessRetried) {
                tryResumeCurrentSong();
                return;
            }

            fitnessRetried = true;
            fitnessSuccess = fitnessEvent.state == 2 && fitnessEvent.result != null;
            fitnessResult = fitnessSuccess ? fitnessEvent.result : null;
            scheduleScoreCheck();
            showScoreResult();
        }

        tryResumeCurrentSong();
    }

    /**
     * Rejects events with missing ids, a session other than the media fragment's, a state outside
     * 1 to 3, or a serial other than the current song's. State 1 also passes before any record id,
     * or for the same record; states 2 and 3 need either no record at all or the same record. For
     * example, with record r1 accepted for song S, a state-2 event for r2 and S is rejected.
     */
    private boolean isFitnessResultValid(EventFitnessResult event) {
        if (event == null
                || TextUtils.isEmpty(event.recordId)
                || TextUtils.isEmpty(event.serialNo)
                || TextUtils.isEmpty(event.sessionToken)) {
            return false;
        }

        MediaViewFragmentBase fragment = mediaFragment;
        if (fragment == null || !TextUtils.equals(event.sessionToken, fragment.getSessionId())) {
            return false;
        }

        if (event.state != 1 && event.state != 2 && event.state != 3) {
            return false;
        }

        MusicListInfoBean.MusicInfo currentMusic = PlayerManager.getInstance().getCurrentMusicInfo();
        if (currentMusic == null || !TextUtils.equals(event.serialNo, currentMusic.getSerialNo())) {
            return false;
        }

        if (event.state == 1) {
            return TextUtils.isEmpty(recordId)
                    || (TextUtils.equals(event.recordId, recordId)
                    && TextUtils.equals(event.serialNo, recordSerialNo));
        }

        return (!hasRecord && TextUtils.isEmpty(recordId))
                || (hasRecord && TextUtils.equals(event.recordId, recordId)
                && TextUtils.equals(event.serialNo, recordSerialNo));
    }

    /**
     * Callback of the saver dialog; posts key function 27 to resume and restarts the timer.
     */
    private void triggerScreenSaverAction() {
        EventBus.getDefault().post(new EventKeyFunction(27));
        startScreenSaverTimer();
    }

    /**
     * A restart re-checks the displays through EventHdmiChange and restores the playback state
     * saved on stop, then drops it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        EventPoster.postEvent(new EventHdmiChange());
        LifecycleManager.getInstance().onRestart(this);
        restorePlayState(restorePlay);
        restorePlay = null;
    }

    /**
     * The pending voice payload runs once and is cleared. The payment and saver configs are
     * reloaded and the timer started; startScreenSaverTimer resets the idle time when it starts,
     * so the immediate check shows a saver only if the timer was already running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DeviceInfo.getInstance().setForeground(true);
        DeviceInfo.getInstance().setActive(true);
        LifecycleManager.getInstance().onResume(this);
        if (StringUtils.isNotEmpty(pendingSkVoice)) {
            SkVoiceManager.getInstance().handle(pendingSkVoice);
        }
        pendingSkVoice = null;

        if (ForbiddenFuncRules.getInstance().isRecordShareAllowed() && RecorderManager.getInstance().isEnabled()) {
            OssTokenManager.getInstance().setActive(true);
        }

        DskSkillHelper.Companion helper = DskSkillHelper.Companion;
        helper.getInstance().resume();
        helper.getInstance().setAppName("Demo Karaoke");
        XiajieUtil.Companion.getInstance().init(this);
        AppSettings.getInstance().onAppResume(this);
        AppMonitor.onResume();
        loadPaymentPopupConfig();
        loadScreenSaverConfig();
        startScreenSaverTimer();
        checkScreenSaver();
    }

    /**
     * On focus gain the page's isActivityReady runs and leftover score dialogs are handled;
     * exceptions are swallowed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            try {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).isActivityReady();
                }
                restoreDialogIfNeeded();
            } catch (Exception e) {
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    void updateFragmentOnTouch(boolean isInTouchMode) {
        if (!isInTouchMode && getCurrentFragment() instanceof BaseFragment) {
            ((BaseFragment) getCurrentFragment()).isActivityReady();
        }
    }

    /**
     * Asks the server to switch the video codec, "2" to enable and "1" to disable. On success the
     * cached config follows, the media fragment gets the flag, the song plays again, and
     * EventConfig 21 or 22 is posted with a toast. Error 1009 shows the connection error; others
     * show the server message.
     */
    private void setUhdMode(boolean enable) {
        String value = enable ? "2" : "1";
        BoxApi.getInstance().updateVideoCodec(value, new ErrorReportingCallBack<KaraokeData>() {
            @Override
            public void onSuccess(KaraokeData data) {
                ConfigBean config = ConfigInfoUtil.Companion.getInstance().getConfig(MainActivity.this);
                if (config != null) {
                    config.h265 = enable;
                }

                if (MainActivity.this.mediaFragment != null) {
                    MainActivity.this.mediaFragment.setPlaybackPaused(enable);
                }

                MainActivity.this.playNext();
                int msgCode = 21;
                int showStringRes = R.string.definition_open_tips;
                if (!enable) {
                    msgCode = 22;
                    showStringRes = R.string.definition_close_tips;
                }

                EventBus.getDefault().post(new EventConfig("ACTION_UHD_SET", msgCode));
                MainActivity.this.showToast(showStringRes);
            }

            @Override
            public void onError(ApiException exception) {
                super.onError(exception);
                if (exception.getCode() == 1009) {
                    MainActivity.this.showToast(R.string.empty_connecterror);
                } else {
                    MainActivity.this.showToast(exception.getMessage());
                }
            }
        });
    }

    /**
     * Posts at most one invalid file per call, the first String entry found. For example, three
     * stored entries need three pause changes to be cleared, since each event removes at most its
     * own entry.
     */
    private void dealInvalidFiles() {
        Map<String, ?> all = getInvalidEtagPrefs().getAll();
        if (all != null) {
            Iterator<String> iterator = all.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                Object value = all.get(fileName);
                if (value instanceof String) {
                    EventPoster.postEvent(new EventDealInvalidFile(fileName, (String) value));
                    return;
                }
            }
        }
    }

    private void disposeHistoryTask() {
        if (historyDisposable != null) {
            historyDisposable.dispose();
        }
    }

    /**
     * Debounced history report, built like scheduleListReport.
     */
    private void scheduleHistoryReport() {
        disposeHistoryTask();
        historyDisposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(Boolean.TRUE);
                emitter.onComplete();
            }
        }).delay(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).subscribeWith(new ActionObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        super.onNext(aBoolean);
                        try {
                            MainActivity.this.reportPlayHistory();
                        } catch (Exception e) {
                            Logger.d(e.toString());
                        }
                    }
                });
    }

    /**
     * Reports the upcoming list and the playing song. A loop dispatcher sends an empty list;
     * otherwise nothing is sent without a queue or a media player. For example, queue [A, B, C]
     * with A current sends [B, C] and A marked playing 1 or 0.
     */
    private void reportPlayList() {
        MusicUploadBean uploadBean = new MusicUploadBean();
        if (PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP) {
            uploadBean.list = new ArrayList<>();
        } else {
            List<MusicListInfoBean.MusicInfo> queue = NormalPlayQueue.getInstance().getPlayList();
            if (queue == null || getMediaPlayer() == null) {
                return;
            }
            // Collections.copy needs a target at least as long as the source, hence the list of
            // nulls of the same size; the copy lets the head be removed without touching the
            // queue.
            List<MusicListInfoBean.MusicInfo> copy =
                    new ArrayList<>(Arrays.asList(new MusicListInfoBean.MusicInfo[queue.size()]));
            Collections.copy(copy, queue);
            MusicListInfoBean.MusicInfo current = PlayerManager.getInstance().getCurrentMusicInfo();
            if (current != null && copy.size() > 0 && copy.get(0).getSerialNo().equals(current.getSerialNo())) {
                copy.remove(0);
            }

            uploadBean.list = copy;
            if (current != null) {
                current.playing = isPlaying() ? 1 : 0;
                uploadBean.playing = current;
            }
        }

        BoxApi.getInstance().reportPlayInfo(ReportObjTool.Type.LIST, uploadBean);
    }

    private void reportPlayHistory() {
        try {
            List<MusicListInfoBean.MusicInfo> history = PlayHistoryLoader.getInstance().getHistory();
            MusicUploadBean uploadBean = new MusicUploadBean();
            uploadBean.list = history;
            BoxApi.getInstance().reportPlayInfo(ReportObjTool.Type.HISTORY, uploadBean);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Expects JSON shaped {"data":{"id":...}}; a missing object or id, or any parse failure, ends
     * silently. A non-empty song result is written as the loop playlist.
     */
    private void queryPendingMusic(String jumpDataJson) {
        try {
            JSONObject dataObj = JSON.parseObject(jumpDataJson).getJSONObject("data");
            if (dataObj == null) {
                return;
            }

            String id = dataObj.getString("id");
            if (TextUtils.isEmpty(id)) {
                return;
            }

            disposeQuietly(userInfoDisposable);
            userInfoDisposable = BoxApi.getInstance().getSongItem(id,
                    new ErrorReportingCallBack<MusicListInfoBean>() {
                        @Override
                        public void onSuccess(MusicListInfoBean bean) {
                            if (bean != null && bean.getResult() != null && !bean.getResult().isEmpty()) {
                                MainActivity.this.saveLoopPlaylist(bean.getResult());
                            }
                        }

                        @Override
                        public void onError(ApiException e) {
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Non-VIP users without a saved jump get the play list cleared; otherwise the media fragment
     * is marked resumed. The posted event is non-null, so the player is not released.
     */
    private void checkPendingJump() {
        boolean hasPendingJump = !TextUtils.isEmpty(
                PreferenceStore.getInstance().getString("pending_music_jump_data", ""));
        if (!UserInfoManager.getInstance().isVip() && !hasPendingJump) {
            EventPoster.postEvent(new EventCleanPlayList());
        } else if (mediaFragment != null) {
            mediaFragment.markResumed();
        }
    }

    /**
     * Writes the songs as the new loop playlist on an io thread, then opens the player on the main
     * thread. The loop table is emptied first; then music info, loop rows, and playlist rows
     * stamped with addTime and topTime are stored in that order. Failures are dropped without a
     * message.
     */
    private void saveLoopPlaylist(List<MusicListInfoBean.MusicInfo> list) {
        disposeQuietly(loopSaveDisposable);
        loopSaveDisposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                try {
                    Delete.tables(TableLoopInfo.class);

                    List<TableLoopInfo> loopInfoList = new ArrayList<>();
                    List<TablePlayList> playList = new ArrayList<>();
                    for (MusicListInfoBean.MusicInfo song : list) {
                        loopInfoList.add(new TableLoopInfo(song.getSerialNo()));

                        TablePlayList entry = MainActivity.this.toTablePlayList(song);
                        entry.addTime();
                        entry.topTime();
                        playList.add(entry);
                    }
                    FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(MusicListInfoBean.MusicInfo.class))
                            .addAll(list)
                            .build().execute(FlowManager.getWritableDatabase(DbCalnovo.class));

                    FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(TableLoopInfo.class))
                            .addAll(loopInfoList)
                            .build().execute(FlowManager.getWritableDatabase(DbCalnovo.class));

                    FastStoreModelTransaction.saveBuilder(FlowManager.getModelAdapter(TablePlayList.class))
                            .addAll(playList)
                            .build().execute(FlowManager.getWritableDatabase(DbCalnovo.class));

                    // Emits only while the subscription is live, since a newer write may have
                    // disposed it.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(Boolean.TRUE);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean success) {
                        MainActivity.this.openPage(PlayerFragment.class);
                    }
                });
    }

    /**
     * Fetches page 1 with the given size, shuffles it, and orders the songs not already queued,
     * tagged with the program set. The toast here shows only while queue plus new songs stay under
     * 100; for example, 90 queued and 15 new gives 105, so no toast here, and the order handler
     * keeps 10.
     */
    private void addMusicListSongs(String ns, String type, String groupType, String id, int size, String programSetID,
                                   String programSetName) {
        Disposable disposable = orderDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
        orderDisposable = BoxApi.getInstance().getMusicListPage(ns, type, groupType, id, 1, size)
                .map(new Function<MusicListInfoBean, MusicListInfoBean>() {
                    @Override
                    public MusicListInfoBean apply(MusicListInfoBean musicListInfoBean) throws Exception {
                        if (musicListInfoBean != null && musicListInfoBean.getResult() != null) {
                            Collections.shuffle(musicListInfoBean.getResult());
                        }
                        return musicListInfoBean;
                    }
                }).subscribeWith(new ActionObserver<MusicListInfoBean>() {
                    @Override
                    public void onNext(MusicListInfoBean musicListInfoBean) {
                        List<MusicListInfoBean.MusicInfo> list = new CopyOnWriteArrayList<>();
                        for (MusicListInfoBean.MusicInfo info : musicListInfoBean.getResult()) {
                            if (!NormalPlayQueue.getInstance().containsSerialNo(info.getSerialNo())) {
                                info.setProgramSetID(programSetID);
                                info.setProgramSetName(programSetName);
                                list.add(info);
                            }
                        }

                        if (list.size() == 0) {
                            ToastHelper.getInstance().showBottomText(MainActivity.this,
                                    MainActivity.this.getString(R.string.toast_all_added));
                        } else {
                            EventBus.getDefault().post(new EventOrderListSong(list));
                            if (NormalPlayQueue.getInstance().getPlayList().size() + list.size() < 100) {
                                ToastHelper.getInstance().showBottomText(MainActivity.this,
                                        MainActivity.this.getString(R.string.toast_add_succeed, String.valueOf(list.size())));
                            }
                        }
                    }
                });
    }

    /**
     * Same flow for a program set: the request is tracked as add_top_n, the data field is parsed
     * as a JSON song list, and an empty list ends the call.
     */
    private void addProgramSetSongs(String ns, String programSetId, String operatorUuid, String programSetID,
                                    String programSetName) {
        Disposable disposable = orderDisposable;
        if (disposable != null) {
            disposable.dispose();
        }

        TrackManager.getInstance().trackEvent(TrackType.add_top_n, ns, programSetId, operatorUuid);
        orderDisposable = BoxApi.getInstance().submitKaraokeData(ns, programSetId, operatorUuid)
                .map(new Function<KaraokeData, List<MusicListInfoBean.MusicInfo>>() {
                    @Override
                    public List<MusicListInfoBean.MusicInfo> apply(KaraokeData karaokeData) throws Exception {
                        if (karaokeData != null && karaokeData.getData() != null) {
                            return JSON.parseArray(karaokeData.getData(), MusicListInfoBean.MusicInfo.class);
                        }
                        return null;
                    }
                }).subscribeWith(new ActionObserver<List<MusicListInfoBean.MusicInfo>>() {
                    @Override
                    public void onNext(List<MusicListInfoBean.MusicInfo> musicInfos) {
                        if (musicInfos == null || musicInfos.isEmpty()) {
                            return;
                        }
                        List<MusicListInfoBean.MusicInfo> list = new CopyOnWriteArrayList<>();
                        for (MusicListInfoBean.MusicInfo info : musicInfos) {
                            if (!NormalPlayQueue.getInstance().containsSerialNo(info.getSerialNo())) {
                                info.setProgramSetID(programSetID);
                                info.setProgramSetName(programSetName);
                                list.add(info);
                            }
                        }

                        if (list.size() == 0) {
                            ToastHelper.getInstance().showBottomText(MainActivity.this,
                                    MainActivity.this.getString(R.string.toast_all_added));
                        } else {
                            EventBus.getDefault().post(new EventOrderListSong(list));
                            if (NormalPlayQueue.getInstance().getPlayList().size() + list.size() < 100) {
                                ToastHelper.getInstance().showBottomText(MainActivity.this,
                                        MainActivity.this.getString(R.string.toast_add_succeed, String.valueOf(list.size())));
                            }
                        }
                    }
                });
    }

    /**
     * Builds a row keyed by serial that carries the info and the program set; it is not saved
     * here.
     */
    private TablePlayList toTablePlayList(MusicListInfoBean.MusicInfo info) {
        TablePlayList list = new TablePlayList(info.getSerialNo());
        list.musicInfo = info;
        list.programSetID = info.getProgramSetID();
        list.programSetName = info.getProgramSetName();
        return list;
    }

    /**
     * Package broadcasts carry a package: URI, so the filter needs that scheme to match.
     */
    private void registerAppChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addDataScheme("package");
        registerReceiver(appChangeReceiver = new AppStatusReceiver(), intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only logged; the field is nulled either way.
     */
    private void unregisterAppChangeReceiver() {
        AppStatusReceiver receiver = appChangeReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.d("AppStatusChangeReceiver already unregistered");
            }
            appChangeReceiver = null;
        }
    }

    /**
     * Mount broadcasts carry a file: URI, hence the scheme.
     */
    private void registerMountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addDataScheme("file");
        registerReceiver(mountReceiver = new MountReceiver(), intentFilter);
    }

    private void unregisterMountReceiver() {
        MountReceiver receiver = mountReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.d("AppStatusChangeReceiver already unregistered");
            }
            mountReceiver = null;
        }
    }

    private void registerHeadsetReceiver() {
        registerReceiver(headsetReceiver = ConnectivityReceiver.create(), ConnectivityReceiver.createIntentFilter());
    }

    /**
     * The field is nulled in finally, whatever the outcome.
     */
    private void unregisterHeadsetReceiver() {
        try {
            ConnectivityReceiver receiver = headsetReceiver;
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            headsetReceiver = null;
        }
    }

    /**
     * "audio" is Context.AUDIO_SERVICE; failures are only logged.
     */
    private void registerMediaButton() {
        try {
            mediaButtonComponent = new ComponentName(getPackageName(), HeadsetButtonReceiver.class.getName());
            ((AudioManager) getSystemService("audio")).registerMediaButtonEventReceiver(mediaButtonComponent);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    private void unregisterMediaButton() {
        try {
            if (mediaButtonComponent != null) {
                ((AudioManager) getSystemService("audio")).unregisterMediaButtonEventReceiver(mediaButtonComponent);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Tracks the end of the current song and the app close, flushes tracking, then unregisters
     * every receiver, releases the player, cancels the HDMI task and stops the GL surface tool.
     * Called by both exitApp and onDestroy.
     */
    private void releaseResources() {
        trackPlayEnd(PlayerManager.getInstance().getCurrentMusicInfo(), 1);
        TrackManager.getInstance().trackDot(TrackDot.action_app_close, new LinkedHashMap<TrackConst, Object>() {
            {
                put(TrackConst.seriesID, "");
                put(TrackConst.location, MainActivity.this.getLocation());
            }
        });
        TrackManager.getInstance().onExit();
        TrackManager.getInstance().flush();
        SpeedTrackUtil.Companion.getInstance().stop();
        unregisterAppChangeReceiver();
        unregisterHeadsetReceiver();
        unregisterMountReceiver();
        unregisterMediaButton();
        PlayerManager.getInstance().release();
        AppSettings.getInstance().onAppExit(this);
        DelayedTask task = hdmiTask;
        if (task != null) {
            task.cancel();
        }
        GLSurfaceTextureTool tool = GLSurfaceTextureTool.INSTANCE;
        tool.cleanGLSurfaceView();
        tool.stop();
        MusicFileManager.getInstance().cancelClear();
    }

    private void showNoAccompanimentToast() {
        showToast(getString(R.string.no_accompaniment));
    }

    /**
     * Starting playback enlarges the player to the screen size captured in onCreate, at the
     * origin.
     */
    @Override
    public void onPlayerStart() {
        super.onPlayerStart();
        onPlayerSizeChanged(screenWidth, screenHeight, 0, 0, true);
    }

    /**
     * Re-applies whatever layout params the container has after super.onPlayerStop, now with
     * fullscreen false, so the page container comes to the front.
     */
    @Override
    public void onPlayerStop() {
        super.onPlayerStop();
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) getBinding().activityMainPlayerContainer.getLayoutParams();
        onPlayerSizeChanged(layoutParams.width, layoutParams.height, layoutParams.topMargin, layoutParams.leftMargin, false);
    }

    /**
     * Applies the size and margins to the player container and sets the z-order: fullscreen brings
     * the player forward, otherwise the pages. A width smaller than before, for example 1920 to
     * 640, notifies AppSettings. onFullscreenChanged runs only when the flag actually changes; the
     * score dialog check runs every time.
     */
    @Override
    public void onPlayerSizeChanged(int widthpx, int heightpx, int topMargin, int leftMargin, boolean isFullscreen) {
        super.onPlayerSizeChanged(widthpx, heightpx, topMargin, leftMargin, isFullscreen);
        Logger.e("fixPlayerViewSize-->width:%d--height:%d--topMargin:%d--leftMargin:%d" + isFullscreen,
                widthpx, heightpx, topMargin, leftMargin);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) getBinding().activityMainPlayerContainer.getLayoutParams();
        if (layoutParams.width > widthpx) {
            AppSettings.getInstance().onPlayerShrunk();
        }
        layoutParams.width = widthpx;
        layoutParams.height = heightpx;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        getBinding().activityMainPlayerContainer.setLayoutParams(layoutParams);
        ActivityMainBinding binding = getBinding();
        boolean changed = fullscreen != isFullscreen;
        if (isFullscreen) {
            binding.activityMainPlayerContainer.bringToFront();
            fullscreen = true;
        } else {
            binding.activityMainFragmentContainer.bringToFront();
            fullscreen = false;
        }
        restoreDialogIfNeeded();
        if (changed) {
            onFullscreenChanged(isFullscreen);
        }
    }

    public boolean isLayoutFullscreen() {
        return fullscreen;
    }

    /**
     * The media fragment shows its heart-rate overlay only over the fullscreen player.
     */
    @Override
    public boolean onBackPressed2() {
        return isLayoutFullscreen();
    }

    @Override
    public void onPlayerPrepared() {
    }

    public boolean isStatusViewShowing() {
        if (getBinding() != null && getBinding().statusView != null) {
            return getBinding().statusView.getShowStatus();
        }
        return false;
    }

    /**
     * Releases the media fragment's player and refreshes the collect state in the status view.
     */
    @Override
    public void refresh() {
        if (mediaFragment != null) {
            mediaFragment.releasePlayer();
        }

        if (getBinding().statusView != null) {
            getBinding().statusView.refreshCollect();
        }
    }

    public void refreshMediaView() {
        if (mediaFragment != null) {
            mediaFragment.releasePlayer();
        }
    }

    /**
     * The media fragment gets the first chance at custom key events.
     */
    @Override
    public boolean onCustomKeyEvent(KeyEvent event) {
        MediaViewFragmentBase fragment = mediaFragment;
        return fragment != null && fragment.dispatchKeyEvent(event);
    }

    /**
     * The media view and scoring state are reset before the base class releases; resetMediaView
     * also clears restorePlay.
     */
    @Override
    public void releasePlayer() {
        resetMediaView();
        super.releasePlayer();
    }

    /**
     * The same reset happens before every play-model change.
     */
    @Override
    public void setPlayModel(PlayModel model) {
        resetMediaView();
        super.setPlayModel(model);
    }

    /**
     * At the root, with one or no back-stack entry, back never pops: a system launcher app only
     * shows a toast, Home asks to exit, and otherwise settings choose between returning Home, the
     * back-home dialog and exiting. Deeper stacks use the base behaviour.
     */
    @Override
    protected boolean shouldInterceptBackPress() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (APPUtils.isLauncherMode(this) && SystemUtil.isSystemApp(this)) {
                showToast(R.string.toast_exit_sys_tip);
            } else if (getCurrentFragment() instanceof HomeFragment) {
                showExitDialog();
            } else if (AppSettings.getInstance().isBackHomeOnExit()) {
                replaceFragment(HomeFragment.class, null);
            } else if (AppSettings.getInstance().isExitDialogEnabled()) {
                showBackHomeDialog();
            } else {
                exitApp();
            }
            return true;
        }
        return super.shouldInterceptBackPress();
    }

    private void showBackHomeDialog() {
        new UniversalDialog.Builder(getSupportFragmentManager())
                .setTitleRes(R.string.notitce)
                .setContentRes(R.string.ensure_exit_back_calnovo_home)
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.back_home)
                        .setListener((dialog, view) -> onBackHomeClick(dialog, view)))
                .addButton(new UniversalDialog.ButtonConfig()
                        .setTextRes(R.string.exit_direct)
                        .setListener((dialog, view) -> onExitClick(dialog, view)))
                .build().showDialog();
    }

    private void onBackHomeClick(UniversalDialog dialog, View v) {
        replaceFragment(HomeFragment.class, null);
    }

    private void onExitClick(UniversalDialog dialog, View v) {
        exitApp();
    }

    /**
     * Maps file name to expected etag for downloads whose MD5 did not match.
     */
    private SharedPreferences getInvalidEtagPrefs() {
        return getSharedPreferences("invalid_etag", MODE_PRIVATE);
    }

    private void saveEtag(String fileName, String eTag) {
        getInvalidEtagPrefs().edit().putString(fileName, eTag).apply();
    }

    private void removeEtag(String fileName) {
        getInvalidEtagPrefs().edit().remove(fileName).apply();
    }

    /**
     * The player goes fullscreen first, then the page container loses its background and is
     * brought in front of it.
     */
    public void saveBackground() {
        savedBackground = getBinding().activityMainFragmentContainer.getBackground();
        onPlayerStart();
        getBinding().activityMainFragmentContainer.setBackground(null);
        getBinding().activityMainFragmentContainer.bringToFront();
    }

    /**
     * Nothing happens when no background was saved; the saved one is kept.
     */
    public void restoreBackground() {
        if (savedBackground != null) {
            getBinding().activityMainFragmentContainer.setBackground(savedBackground);
        }
    }

    /**
     * With null info the event is sent with an empty map. Free songs (-1024) are reported as
     * charge 0.
     */
    private void trackPlayEnd(MusicListInfoBean.MusicInfo musicInfo, int endType) {
        TrackManager.getInstance().trackDot(TrackDot.play_end, new LinkedHashMap<TrackConst, Object>() {
            {
                if (musicInfo != null) {
                    put(TrackConst.seriesID, "");
                    put(TrackConst.programID, musicInfo.getSerialNo());
                    put(TrackConst.chargeType, musicInfo.getCharge() == -1024 ? 0 : musicInfo.getCharge());
                    put(TrackConst.resolution, musicInfo.getHd());
                    put(TrackConst.movieLength, PlayerManager.getInstance().getDuration());
                    put(TrackConst.location, PlayerManager.getInstance().getPlayProgress());
                    put(TrackConst.endType, endType);
                    put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                }
            }
        });
    }

    /**
     * The dialog cannot be closed by back or by the mask; exposure is tracked only when it is
     * actually shown.
     */
    private void showLoopEndDialog(String title) {
        if (loopPlayDialog == null) {
            loopPlayDialog = new UniversalDialog.Builder(getSupportFragmentManager())
                    .setTitleRes(R.string.notitce)
                    .setContentText(title)
                    .setDismissEnabled(false)
                    .setBackDismiss(false)
                    .setMaskDismissable(false)
                    .addButton(new UniversalDialog.ButtonConfig()
                            .setDismissOnClick(true)
                            .setTextRes(R.string.cancle)
                            .setListener((dialog, v) -> onDialogContinue(dialog, v)))
                    .addButton(new UniversalDialog.ButtonConfig()
                            .setDismissOnClick(true)
                            .setTextRes(R.string.ensure)
                            .setRequestFocus(true)
                            .setListener((dialog, v) -> onLoopPaymentClick(dialog, v)))
                    .build();
        }

        if (!loopPlayDialog.isShowing()) {
            loopPlayDialog.showDialog();
            TrackManager.getInstance().trackEvent(TrackType.view_exposure, "payment_dialog", "loop_play");
        }
    }

    /**
     * Always forwards to the current fragment; the rest runs when the app reports the network
     * available, and a lost network goes to handleNetworkState(false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventNetworkChanged(EventNetwork evt) {
        Logger.i(evt.toString());
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onNetworkEvent(evt);
        }

        if (App.getInstance().isNetworkAvailable()) {
            if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()
                    && BootConfigUtil.Companion.getInstance().getBootConfig(getActivityContext()).getLoginType() == 1) {
                AppSettings.getInstance().applyActivityState(this, false, false);
            }

            // dynamicUrl lets startBackgroundServices reload the home pages.
            startBackgroundServices(evt.dynamicUrl);
            handleNetworkState(true);
            LoopPlayQueue.getInstance().onPlayListChanged();
            NormalPlayQueue.getInstance().onPlayListChanged();
            AppSettings.getInstance().onNetworkAvailable(this);
        } else {
            handleNetworkState(false);
        }
    }

    /**
     * On connect, playback is restored when a restore state exists and the player is neither
     * stopped nor requesting, or when nothing is requesting, stopped or preparing (&& binds
     * tighter than ||); the state is then dropped. On loss, the current state is saved and a toast
     * shown.
     */
    private void handleNetworkState(boolean connected) {
        if (mediaFragment != null) {
            mediaFragment.showNetworkLost(connected);
        }

        RestorePlay play;
        if (connected) {
            if (restorePlay != null && !stopped && !PlayerManager.getInstance().requesting
                    || !PlayerManager.getInstance().requesting && !stopped
                    && !PlayerManager.getInstance().isPreparing()) {
                restorePlayState(restorePlay);
            }
            play = null;
        } else {
            play = getRestorePlay();
        }

        restorePlay = play;
        if (!connected) {
            showToast(R.string.network_lose_play_notify);
        }
    }

    /**
     * Asks MainService to register the device and fetch the token; a Home page reloads its pages
     * when reloadHome is true.
     */
    private void startBackgroundServices(boolean reloadHome) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_REGISTER_DEVICE");
        startService(intent);
        Intent tokenIntent = new Intent(this, MainService.class);
        tokenIntent.setAction("ACTION_GETALIOSS_TOKEN");
        startService(tokenIntent);
        CubeBaseFragment current = currentFragment;
        if (current instanceof HomeFragment && reloadHome) {
            ((HomeFragment) current).reloadPages(true);
        }
    }

    /**
     * Starts the activity with the raw data, and keeps the inner data as pendingSkVoice when
     * version is 0 and function is skVoice; onResume hands it over. Parse errors are logged after
     * the activity has already been started.
     */
    public static void startWithSkVoice(Context context, String data) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bd = new Bundle();
        bd.putString("data", data);
        intent.putExtras(bd);
        context.startActivity(intent);

        try {
            JSONObject json = JSON.parseObject(data);
            if (json != null) {
                int version = json.getIntValue("version");
                String function = json.getString("function");
                if (version == 0 && "skVoice".equals(function)) {
                    pendingSkVoice = json.getString("data");
                }
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * parseLaunchBundle reads this data under action_target_data.
     */
    public static void startWithActionTarget(Context context, String data) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bd = new Bundle();
        bd.putString("action_target_data", data);
        intent.putExtras(bd);
        context.startActivity(intent);
    }

    /**
     * Opens a page from launch extras. Version-0 JSON with function openPage, openBrowser,
     * openCampaign, openVideo or openEpg picks the page and its arguments, and isAttach is set
     * once a page opens. Any exception is logged and leaves isAttach false, so onCreate shows
     * Home. A non-empty action_target_data goes to AppSettings and counts as attached.
     */
    private PageInitState parseLaunchBundle(Bundle args) {
        PageInitState state = new PageInitState();
        if (args != null) {
            if (args.containsKey("data")) {
                String data = args.getString("data", "");
                try {
                    JSONObject json = JSON.parseObject(data);
                    if (json != null) {
                        int version = json.getIntValue("version");
                        String function = json.getString("function");
                        if (version == 0) {
                            Bundle target = new Bundle();
                            Class targetClass = null;
                            if ("openPage".equals(function)) {
                                OpenPage page = JSON.parseObject(json.getString("data"), OpenPage.class);
                                targetClass = ConstPage.convert(page.getPageCode()).getClazz();
                                target.putString("TITLE", page.getTitle());
                                state.function = function;
                                target.putString("MESSAGE_NS", page.getNs());
                                target.putString("MESSAGE_TYPE", page.getType());
                                target.putString("MESSAGE_ID", page.getId());
                            } else if ("openBrowser".equals(function) || "openCampaign".equals(function)) {
                                OpenBrowser openBrowser = JSON.parseObject(json.getString("data"), OpenBrowser.class);
                                targetClass = ConstPage.convert(openBrowser.getPageCode()).getClazz();
                                state.function = function;
                                target.putString("TITLE", openBrowser.getTitle());
                                target.putString("BROWSER_URL", openBrowser.getUrl());
                                target.putString("BROWSER_PARAM", openBrowser.getUrlParam());
                            } else if ("openVideo".equals(function)) {
                                OpenVideo openVideo = JSON.parseObject(json.getString("data"), OpenVideo.class);
                                targetClass = ConstPage.convert(openVideo.getPageCode()).getClazz();
                                state.function = function;
                                target.putString("TITLE", openVideo.getTitle());
                                target.putString("PARAM_URL", openVideo.getUrl());
                            } else if ("openEpg".equals(function)) {
                                // org.json reads the EPG data; optString gives "" for missing
                                // keys.
                                org.json.JSONObject params = new org.json.JSONObject(json.getString("data"));
                                state.function = function;
                                target.putString("screenId", params.optString("screenId"));
                                target.putString("title", params.optString("title"));
                                targetClass = CommonEpgFragment.class;
                            }

                            if (targetClass != null) {
                                openPageWithBundle(targetClass, target);
                                state.isAttach = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            } else if (args.containsKey("action_target_data")) {
                String json = args.getString("action_target_data", "");
                if (!TextUtils.isEmpty(json)) {
                    state.function = "";
                    state.isAttach = true;
                    AppSettings.getInstance().handleEpgTarget(null, json, this);
                }
            }
        }

        return state;
    }

    /**
     * A new intent only opens its page; isAttach is ignored and Home is not added.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseLaunchBundle(intent.getExtras());
    }

    /**
     * At song end the result dialog gets a last chance; if tryResumeCurrentSong released the
     * player nothing more happens, and with no scoring in progress and no record the player is
     * released.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayCompletion(EventPlayCompletion completion) {
        TrackManager.getInstance().trackEvent(TrackType.song_end, TrackManager.getInstance().getCurrentSerialNo(),
                String.valueOf(PlayerManager.getInstance().getPlayProgress()));
        refreshScoreState();
        if (tryResumeCurrentSong()) {
            return;
        }
        if (!isScoringActive() && !hasRecord) {
            releasePlayer();
        }
    }

    /**
     * Only for the current scored song: a request whose result never arrived is dropped once its
     * producer is idle, then the check and dialog run.
     */
    private void refreshScoreState() {
        MusicListInfoBean.MusicInfo current = PlayerManager.getInstance().getCurrentMusicInfo();
        if (current == null || !TextUtils.equals(current.getSerialNo(), currentSerialNo)) {
            return;
        }
        if (scoreRequested && !scoreReady && !BusyState.getInstance().isBusy()) {
            scoreRequested = false;
        }
        if (fitnessRequested && !fitnessReady && !isMediaViewBusy()) {
            fitnessRequested = false;
        }
        scheduleScoreCheck();
        showScoreResult();
    }

    private boolean isMediaViewBusy() {
        MediaViewFragmentBase fragment = mediaFragment;
        return fragment != null && fragment.hasActiveSession();
    }

    /**
     * Scoring is active for a tracked song with at least one requested part.
     */
    private boolean isScoringActive() {
        return !TextUtils.isEmpty(currentSerialNo) && (scoreRequested || fitnessRequested);
    }

    /**
     * Every requested part has a result; with only score requested this follows scoreReady.
     */
    private boolean isResultReady() {
        return isScoringActive() && (!scoreRequested || scoreReady) && (!fitnessRequested || fitnessReady);
    }

    /**
     * Every requested part has stopped waiting; with both requested, scoreRetried and
     * fitnessRetried must both be set.
     */
    private boolean isResultComplete() {
        return isScoringActive() && (!scoreRequested || scoreRetried) && (!fitnessRequested || fitnessRetried);
    }

    /**
     * The player page is current and fills the screen.
     */
    private boolean isPlayerShowing() {
        return getCurrentFragment() instanceof PlayerFragment && isFullscreenPlayerLayout();
    }

    private boolean canShowScoreDialog() {
        return !dialogSuppressed && isPlayerShowing();
    }

    private boolean canScoreSong(MusicListInfoBean.MusicInfo info) {
        return false;
    }

    /**
     * A new serial resets the song state and bumps songSequence; the request flags are OR-ed, so a
     * later false never clears them. Null info or an empty serial is ignored.
     */
    private void updateCurrentSong(MusicListInfoBean.MusicInfo info, boolean withScore, boolean withFitness) {
        if (info != null && !TextUtils.isEmpty(info.getSerialNo())) {
            String serialNo = info.getSerialNo();
            if (!TextUtils.equals(serialNo, currentSerialNo)) {
                resetSongState();
                currentSerialNo = serialNo;
                songSequence += 1L;
            }
            scoreRequested |= withScore;
            fitnessRequested |= withFitness;
        }
    }

    /**
     * When all requested results are in but the dialog may not show, releases the player once for
     * the current song and returns true; it returns false while any requested result is still
     * missing.
     */
    private boolean tryResumeCurrentSong() {
        if (isScoringActive() && !canShowScoreDialog() && !backHomePending) {
            if (scoreRequested && !scoreReady || fitnessRequested && !fitnessReady) {
                return false;
            }
            MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
            if (info != null && TextUtils.equals(info.getSerialNo(), currentSerialNo)) {
                backHomePending = true;
                releasePlayer();
                return true;
            }
        }
        return false;
    }

    /**
     * Arms a single 8000 ms timeout once every requested result is ready, unless the result was
     * shown or suppressed; when waiting is already complete the dialog shows at once. The serial
     * and sequence are captured for the timeout.
     */
    private void scheduleScoreCheck() {
        if (scoreCheckTask == null && !resultShown && !dialogSuppressed && isResultReady()) {
            if (isResultComplete()) {
                showScoreResult();
                return;
            }
            String serialNo = currentSerialNo;
            long sequence = songSequence;
            Runnable runnable = scoreCheckTask = () -> onScoreCheckTimeout(serialNo, sequence);
            scoreHandler.postDelayed(runnable, 8000L);
        }
    }

    /**
     * Ignored when the song or its sequence has changed. Otherwise any part still waiting is
     * closed with no result; for example, after a state-1 fitness event and no final one within 8
     * s, the dialog shows the heart-rate failure.
     */
    private void onScoreCheckTimeout(String serialNo, long sequence) {
        scoreCheckTask = null;
        if (TextUtils.equals(serialNo, currentSerialNo) && sequence == songSequence && !resultShown
                && !dialogSuppressed) {
            boolean scorePending = scoreRequested && !scoreRetried;
            boolean fitnessPending = fitnessRequested && !fitnessRetried;
            if (scorePending) {
                scoreRetried = true;
                scoreRankReady = false;
                scoreRank = null;
            }
            if (fitnessPending) {
                fitnessRetried = true;
                fitnessSuccess = false;
                fitnessResult = null;
            }
            showScoreResult();
        }
    }

    private void cancelScoreCheck() {
        Runnable runnable = scoreCheckTask;
        if (runnable != null) {
            scoreHandler.removeCallbacks(runnable);
            scoreCheckTask = null;
        }
    }

    private void clearScoreResults() {
        scoreResult = null;
        scoreRank = null;
        fitnessResult = null;
    }

    /**
     * Clears every per-song flag and result; hasRecord and the record ids are left for
     * resetPlayback.
     */
    private void resetSongState() {
        cancelScoreCheck();
        clearScoreResults();
        currentSerialNo = null;
        scoreRequested = false;
        fitnessRequested = false;
        scoreReady = false;
        fitnessReady = false;
        scoreRetried = false;
        fitnessRetried = false;
        scoreRankReady = false;
        fitnessSuccess = false;
        resultShown = false;
        backHomePending = false;
        dialogSuppressed = false;
    }

    /**
     * Shows the result dialog once per song, when results are ready and complete. Without
     * permission to show, it may release the player; a requested score with no result waits for a
     * later call. The score part forces BusyState and shows rankings once loaded; the fitness part
     * shows the heart-rate result or a failure, and the popup is tracked with the average bpm and
     * the total score cast to int.
     */
    private void showScoreResult() {
        boolean ready = isResultReady();
        boolean complete = isResultComplete();
        if (!resultShown && ready && complete) {
            cancelScoreCheck();
            if (!canShowScoreDialog()) {
                tryResumeCurrentSong();
                return;
            }
            if (scoreRequested && scoreResult == null) {
                return;
            }
            ScoreResultDialog dialog = getScoreDialog();
            if (dialog == null) {
                return;
            }
            resultShown = true;
            if (scoreRequested) {
                scoreDialogOpen = true;
                BusyState.getInstance().setForced(true);
                dialog.showResult(scoreResult);
                if (scoreRankReady) {
                    ScoreRankResponse response = scoreRank;
                    if (response != null) {
                        dialog.updateRankings(response);
                    }
                }
            }
            if (fitnessRequested) {
                if (fitnessSuccess) {
                    FitnessSubmitResult result = fitnessResult;
                    if (result != null) {
                        dialog.showHeartRateResult(result);
                    } else {
                        dialog.showHeartRateFailed();
                    }
                } else {
                    dialog.showHeartRateFailed();
                }
            }
            Integer avgBpm;
            FitnessSubmitResult submitResult;
            if (fitnessRequested && fitnessSuccess && (submitResult = fitnessResult) != null) {
                avgBpm = submitResult.getAvgBpm();
            } else {
                avgBpm = null;
            }
            Integer totalScore = null;
            if (scoreRequested && scoreRankReady) {
                EventScoreResult scoreEvent = scoreResult;
                if (scoreEvent != null) {
                    totalScore = (int) scoreEvent.totalScore;
                }
            }
            HeartRateTracker.trackSettlementPopup(fitnessRequested, avgBpm, scoreRequested, totalScore);
        }
    }

    /**
     * Brings the pages forward, hides the status view, calls the page's isActivityReady and shows
     * the media notices again.
     */
    private void hideStatusView() {
        if (getBinding() != null && getBinding().activityMainFragmentContainer != null) {
            getBinding().activityMainFragmentContainer.bringToFront();
            getBinding().statusView.setShowStatus(false);
        }
        if (getCurrentFragment() instanceof BaseFragment) {
            ((BaseFragment) getCurrentFragment()).isActivityReady();
        }
        setMediaViewVisible(true);
    }

    private void checkPresentation() {
        AppSettings.getInstance().isDualScreenEnabled();
    }

    /**
     * Clears activity-side playback and scoring state and restorePlay at once; the media
     * fragment's views are reset on the UI thread.
     */
    private void resetMediaView() {
        resetPlayback();
        restorePlay = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.mediaFragment != null) {
                    MainActivity.this.mediaFragment.resetPlayback();
                    MainActivity.this.mediaFragment.refresh();
                    MainActivity.this.mediaFragment.resetPlayerView();
                }
            }
        });
    }

    /**
     * Local music needs the config switch set to 1 and the song already downloaded.
     */
    private boolean isLocalMusicEnabled(String serialNo) {
        ConfigBean bean = ConfigInfoUtil.Companion.getInstance().getConfig(this);
        return bean != null && bean.localMusicEnabled == 1 && CollectionCache.isDownloaded(serialNo);
    }

    /**
     * Does nothing while the recording-busy notice shows. With one back-stack entry that is not
     * Home, Home replaces it; with Home alone, its first tab gets focus; otherwise the stack pops
     * to the root, carrying GO_FIRST_WHEN_BACK_HOME when asked.
     */
    private void backToFirstPage(boolean goFirst) {
        if (!showRecordingBusyNotice()) {
            Bundle bundle;
            if (goFirst) {
                bundle = new Bundle();
                bundle.putBoolean("GO_FIRST_WHEN_BACK_HOME", true);
            } else {
                bundle = null;
            }
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            if (supportFragmentManager.getBackStackEntryCount() == 1 && !(currentFragment instanceof HomeFragment)) {
                replaceFragment(HomeFragment.class, null);
            } else {
                if (supportFragmentManager.getBackStackEntryCount() == 1) {
                    CubeBaseFragment fragment = currentFragment;
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).focusTab(0);
                        return;
                    }
                }
                popToRoot(bundle);
            }
        }
    }

    /**
     * Forwards the back layout visibility to the media fragment.
     */
    @Override
    public void onBackLayoutChanged(boolean visible) {
        if (mediaFragment != null) {
            mediaFragment.setInnerViewVisible(visible);
        }
    }

    /**
     * The overlay follows fullscreen; leaving fullscreen notifies settings and ends any score
     * dialog or pending scoring for the song, with suppression.
     */
    @Override
    public void onFullscreenChanged(boolean isFullscreen) {
        super.onFullscreenChanged(isFullscreen);
        MediaViewFragmentBase fragment = mediaFragment;
        if (fragment != null) {
            fragment.setOverlayVisible(isFullscreen);
            if (!isFullscreen) {
                AppSettings.getInstance().onFullscreenExit();
                if (isDialogShowing() || isScoringActive() || hasRecord) {
                    dismissScoreDialog(true);
                }
            }
        }
    }

    /**
     * A visible status view (0 is View.VISIBLE) is hidden before any page is shown.
     */
    @Override
    public void showFragment(Class<?> clazz, Object args) {
        try {
            if (getBinding().statusView.getVisibility() == 0) {
                hideStatusView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.showFragment(clazz, args);
    }

    private void openPlayerFragment() {
        openPage(PlayerFragment.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScoreEvent(EventScore event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScoreResult(EventScoreResult event) {
    }

    /**
     * Permission states 2 and 3 request the overlay permission on API 23 and later.
     */
    private void checkPermissionState() {
        int state = APPUtils.getPermissionState(this);
        if ((state == 2 || state == 3) && Build.VERSION.SDK_INT >= 23) {
            AppSettings.getInstance().requestOverlayPermission(this);
        }
    }

    /**
     * Only a successful response with data replaces the payment popup config; errors are logged.
     */
    private void loadPaymentPopupConfig() {
        BoxApi.getInstance().getPaymentPopupConfig().subscribeWith(new ActionObserver<PaymentPopupConfigBean>() {
            @Override
            public void onNext(@NonNull PaymentPopupConfigBean paymentPopupConfigBean) {
                PaymentPopupConfigBean.Data popup = paymentPopupConfigBean == null ? null : paymentPopupConfigBean.getData();
                if (paymentPopupConfigBean != null && paymentPopupConfigBean.isSuccess() && popup != null) {
                    PaymentPopupManager.getInstance().setConfig(popup);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                super.onError(e);
                Logger.d(MainActivity.this.logTag, "requestPaymentPopupConfig()-> " + e.toString());
            }
        });
    }

    /**
     * A valid config replaces the old one and restarts rotation at the first item; the interval
     * changes only when the response carries one.
     */
    private void loadScreenSaverConfig() {
        BoxApi.getInstance().getScreenSaver().subscribeWith(new ActionObserver<ScreenSaverBean>() {
            @Override
            public void onNext(@NonNull ScreenSaverBean bean) {
                super.onNext(bean);
                if (MainActivity.this.isScreenSaverConfigValid(bean)) {
                    MainActivity.this.screenSaverConfig = bean;
                    MainActivity.this.screenSaverIndex = -1;
                    ScreenSaverBean.ScreenSaverConfigDTO data = bean.getData();
                    if (data != null && data.getScreenSaverInterval() != null) {
                        MainActivity.this.screenSaverInterval = data.getScreenSaverInterval();
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                super.onError(e);
                Logger.d(MainActivity.this.logTag, "requestScreenSaverConfig()-> " + e.toString());
            }
        });
    }

    /**
     * Valid means a success response with at least one item.
     */
    private boolean isScreenSaverConfigValid(ScreenSaverBean bean) {
        return bean != null && bean.isSuccess() && bean.getData() != null && bean.getData().getItemList() != null
                && !bean.getData().getItemList().isEmpty();
    }

    /**
     * Loop mode 2 picks at random, any other mode rotates in order. For example, with three items
     * the ordered picks go 0, 1, 2, 0; in random mode with four items, drawing the last index 2
     * again gives 3.
     */
    private ScreenSaverBean.DataDTO pickScreenSaverItem() {
        if (!isScreenSaverConfigValid(screenSaverConfig)) {
            return null;
        }
        List<ScreenSaverBean.DataDTO> itemList = screenSaverConfig.getData().getItemList();
        Integer loopMode = screenSaverConfig.getData().getLoopMode();
        int index;
        if (loopMode != null && loopMode.intValue() == 2) {
            if (itemList.size() == 1) {
                index = 0;
            } else {
                index = (int) (Math.random() * itemList.size());
                // avoid showing the same item twice in a row
                if (index == screenSaverIndex) {
                    index++;
                    index %= itemList.size();
                }
            }
        } else {
            index = screenSaverIndex + 1;
            index %= itemList.size();
        }
        screenSaverIndex = index;
        return itemList.get(index);
    }

    /**
     * Non-empty UDP payloads go to LocalPushHandler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void udpDataReceive(EventUdpData event) {
        if (StringUtils.isNotEmpty(event.data)) {
            LocalPushHandler.getInstance().handle(this, event.data);
        }
    }

    /**
     * Applies only when the order limit is on, the user is not VIP and the song is not free; in that case it returns
     * true whether the order went through or was refused, so the caller must stop. A refusal opens
     * the payment page unless that page is already current. A top-play goes to the queue top,
     * forces ORDER mode and opens the player, 250 ms later when ambience is enabled.
     */
    public boolean tryOrderWithVipQuota(EventOrderSong event) {
        // Free songs (charge -1024) spend no quota and go the ordinary way.
        if (NumberLimitManager.getInstance().isOpen() && event != null && !UserInfoManager.getInstance().isVip()
                && event.mMusicInfo.getCharge() != -1024) {
            MusicListInfoBean.MusicInfo music = event.mMusicInfo;
            if (NumberLimitManager.getInstance().canAddSerialNo(music.getSerialNo())) {
                saveModelAsync(music);
                TrackManager.getInstance().trackOrder(event.isWechat() ? 2 : 1, music,
                        !event.isTopPlay() ? 1 : 2, event.getPlace());
                TablePlayList playList = toTablePlayList(music);
                if (event.isTopPlay()) {
                    playList.musicInfo = music;
                    NormalPlayQueue.getInstance().onInfoInserted(music);
                    if (PlayerManager.getInstance().getDispatcherType() != PlayDispatcherType.NORMAL) {
                        PlayerManager.getInstance().switchDispatcher(NormalPlayQueue.getInstance(), true, false);
                    }
                    // ORDER is set before the row is saved; the queue is notified once the save
                    // succeeds.
                    setPlayModel(PlayModel.ORDER);
                    playList.addTime();
                    playList.topTime();
                    saveModelThen(playList, () -> NormalPlayQueue.getInstance().onPlayListChanged());
                    if (AmbienceManager.isEnabled()) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> showPlayerFragment(), 250L);
                    } else {
                        openPage(PlayerFragment.class);
                    }
                } else {
                    NormalPlayQueue.getInstance().onPlayListAdd(playList);
                }

                NumberLimitManager.getInstance().recordSerialNo(music.getSerialNo());
                EventPoster.showToastText(String.format(Locale.getDefault(),
                        getString(R.string.pointsucced), music.getNameNorm()));
            } else if (!(getCurrentFragment() instanceof PaymentFragment)) {
                showToast(getString(R.string.notice_bynotvip_pointmusic_numlimit,
                        String.valueOf(NumberLimitManager.getInstance().getTotal())));
                openPage(PaymentFragment.class);
            }
            return true;
        }
        return false;
    }

    /**
     * A login asks MainService to fetch the user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventUserLogin(EventUserLogin event) {
        Intent userIntent = new Intent(this, MainService.class);
        userIntent.setAction("ACTION_GETUSER");
        startService(userIntent);
    }

    /**
     * Shown only when no notice popup is pending, the player page is not current, and the page is
     * not splash, payment, free VIP or VIP transfer. An existing dialog that is not showing is
     * dismissed with state loss allowed before a new one is built.
     */
    private void showActivationDialog() {
        if (BootConfigUtil.Companion.getInstance().getBootConfig(this).getNoticePopup() != null) {
            return;
        }
        if (currentFragment instanceof PlayerFragment) {
            return;
        }
        Fragment fragment = getCurrentFragment();
        if (!(fragment instanceof SplashFragment) && !(fragment instanceof PaymentFragment)
                && !(fragment instanceof FreeGetVipFragment) && !(fragment instanceof VipTransferFragment)) {
            BaseDialogFragment shownDialog = activationDialog;
            if (shownDialog == null || !shownDialog.isShowing()) {
                UniversalDialog dialog = activationDialog;
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
                (activationDialog = new UniversalDialog.Builder(getSupportFragmentManager())
                        .setTitleRes(R.string.notitce)
                        .setContentRes(R.string.dialog_activation_tip)
                        .setFocusIndex(2)
                        .addButton(new UniversalDialog.ButtonConfig()
                                .setTextRes(R.string.activation_encure_opennow)
                                .setRequestFocus(true)
                                .setListener((clickedDialog, view) -> openPaymentOnClick(clickedDialog, view)))
                        .addButton(new UniversalDialog.ButtonConfig()
                                .setTextRes(R.string.activation_encure_opennext))
                        .build()).showDialog();
            }
        }
    }

    /**
     * The dialog and its listeners are created only when none exists, so the priority and the tag
     * seen by the dismiss listener come from the first call until dismissDialogByTag clears it.
     * The URL loads when the dialog shows, and a non-null showTime dismisses it after that many
     * milliseconds.
     */
    private void showCampaignDialog(int priority, String url, String tag, Long showTime) {
        if (campaignDialog == null) {
            (campaignDialog = new CampaignDialog()).setPriority(priority);
            campaignDialog.setDismissListener(new BaseDialogFragment.DismissListener() {
                @Override
                public void onDismiss(boolean isNextDynamicDialog) {
                    DialogManager.INSTANCE.removeDialog(tag);
                    if ("noticePopup".equals(tag)) {
                        MainActivity.this.onNoticePopupClosed();
                    }
                }
            });
            campaignDialog.setActionListener(new CampaignDialog.ActionListener() {
                @Override
                public void onLoadFinished() {
                }

                @Override
                public void onPausePlay() {
                    MainActivity.this.getRestorePlay();
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onOpenTarget(String type, String targetJson, String title) {
                    // Maps the target type names to 0 page, 1 URL, 2 goods and 3 web; unknown
                    // types do nothing and parse errors are logged.
                    int targetType = -1;
                    try {
                        switch (type) {
                            case "urlOpen":
                                targetType = 1;
                                break;
                            case "pageOpen":
                                targetType = 0;
                                break;
                            case "webOpen":
                                targetType = 3;
                                break;
                            case "goodsOpen":
                                targetType = 2;
                                break;
                            default:
                                break;
                        }
                        if (targetType == 0) {
                            TargetPageOpen open = JSON.parseObject(targetJson, TargetPageOpen.class);
                            AppContext.openPage(MainActivity.this, open, title);
                        } else if (targetType == 1) {
                            TargetUrlOpen open = JSON.parseObject(targetJson, TargetUrlOpen.class);
                            AppContext.openUrl(MainActivity.this, open, title);
                        } else if (targetType == 2) {
                            TargetGoodsOpen open = JSON.parseObject(targetJson, TargetGoodsOpen.class);
                            AppContext.openGoods(MainActivity.this, open, title);
                        } else if (targetType == 3) {
                            TargetWebOpen open = JSON.parseObject(targetJson, TargetWebOpen.class);
                            AppContext.openWeb(MainActivity.this, open, title);
                        }
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                }

                @Override
                public void onResumePlay() {
                    MainActivity.this.restorePlayState(null);
                }
            });
        }

        CampaignDialog dialog = campaignDialog;
        if (dialog != null) {
            dialog.setOnShowAction(() -> updateCampaignDialog(url));
            campaignDialog.show(getSupportFragmentManager(), tag);
        }

        if (showTime != null) {
            getBinding().getRoot().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.dismissDialogByTag(tag);
                }
            }, showTime);
        }
    }

    private void updateCampaignDialog(String url) {
        CampaignDialog dialog = campaignDialog;
        if (dialog != null) {
            dialog.loadUrl(url);
        }
    }

    /**
     * Reports the notice popup as browsed and clears it from the boot config so the activation
     * dialog may show; then shows the preset VIP dialog on Home while free VIP is active, or posts
     * key function 38 for free-activation users.
     */
    private void onNoticePopupClosed() {
        BootConfigBean bootConfig = BootConfigUtil.Companion.getInstance().getBootConfig(getActivityContext());
        if (bootConfig.getNoticePopup() != null) {
            BoxApi.getInstance().browsePopup(bootConfig.getNoticePopup().getUuid(), null);
        }

        bootConfig.setNoticePopup(null);
        if (AppSettings.getInstance().isFreeVipActive(getActivityContext())) {
            CubeBaseFragment fragment = currentFragment;
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).showPresetVipDialog();
            }
        } else {
            UserBean userInfo = UserInfoManager.getInstance().getUser();
            if (userInfo != null && userInfo.isFreeActivation == 1) {
                EventBus.getDefault().post(new EventKeyFunction(38));
            }
        }
    }

    /**
     * Only the dialog carrying the given tag is dismissed and forgotten.
     */
    private void dismissDialogByTag(String tag) {
        if (tag != null) {
            Fragment fragment = campaignDialog;
            if (fragment != null && tag.equals(fragment.getTag())) {
                campaignDialog.dismiss();
                DialogManager.INSTANCE.removeDialog(tag);
                campaignDialog = null;
            }
        }
    }

    /**
     * No-op while running; otherwise resets the idle time and schedules the first check 60 s
     * later.
     */
    public void startScreenSaverTimer() {
        if (screenSaverEnabled) {
            return;
        }
        screenSaverEnabled = Boolean.TRUE;
        lastActivityTime = System.currentTimeMillis();
        screenSaverHandler.removeCallbacks(screenSaverTask);
        screenSaverHandler.postDelayed(screenSaverTask, SCREEN_SAVER_CHECK_MS);
    }

    public void stopScreenSaverTimer() {
        screenSaverEnabled = Boolean.FALSE;
        screenSaverHandler.removeCallbacks(screenSaverTask);
    }

    /**
     * Shows a screen saver once the user has been idle for screenSaverInterval seconds while the
     * loop queue plays and the player is not fullscreen; interval -2 disables it. For example,
     * interval 300 with 310 s idle passes. The idle time is reset before the item is picked, so a
     * skipped item waits a whole interval again.
     */
    public void checkScreenSaver() {
        if (!screenSaverEnabled) {
            return;
        }

        long idleSeconds = (System.currentTimeMillis() - lastActivityTime) / 1000L;
        int interval = screenSaverInterval;
        if (!(interval != NO_INTERVAL_VALUE && idleSeconds >= interval
                && PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP
                && !isFullscreenPlayerLayout())) {
            return;
        }
        lastActivityTime = System.currentTimeMillis();

        ScreenSaverBean.DataDTO item = pickScreenSaverItem();
        if (item == null) {
            return;
        }

        // vipType 1: everyone, 2: VIP only, 3: non-VIP only
        int vipType = item.getVipType();
        boolean skip;
        if (vipType == 1) {
            skip = false;
        } else if (vipType == 2) {
            skip = !UserInfoManager.getInstance().isVip();
        } else if (vipType == 3) {
            skip = UserInfoManager.getInstance().isVip();
        } else {
            skip = true;
        }
        if (skip) {
            return;
        }

        // The timer stops while the saver is up, and playback pauses through key function 28; the
        // dialog's action resumes both.
        stopScreenSaverTimer();
        EventBus.getDefault().post(new EventKeyFunction(28));

        ScreenSaverDialog dialog = new ScreenSaverDialog(item, () -> triggerScreenSaverAction());
        dialog.setActivity(this);
        dialog.show(getSupportFragmentManager(), "screen_saver_app_dialog");
        TrackManager.getInstance().trackEvent(TrackType.view_exposure, "screen_saver_dialog", "screen_saver");
    }

    /**
     * Turns every package add, replace or removal broadcast into an EventAppChange on the bus.
     */
    private class AppStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new EventAppChange());
        }
    }
}
