/*
 * Drives the full-screen overlay drawn over karaoke playback. The overlay has a bottom control bar
 * of buttons, a progress bar with time labels, a one-line marquee or now-playing caption, an
 * upcoming-songs panel, a music QR panel, a payment QR panel with product details, and a two-row
 * recommendation strip. Remote keys enter through handleKeyEvent and onKey, touch enters through
 * the gesture detector, and button presses enter through onItemClick; most actions are posted as
 * EventBus events rather than performed here. Periodic calls to updateProgress refresh the caption
 * and QR panels and detect the end of a song. Visibility is coordinated through shared fields
 * (focusArea, the marquee flags, cached URLs) and several DelayedTask timers. setChannelSet must
 * be called before initControlBar or reloadControlBar, and initControlBar must run before the
 * control bar is used, because controlBeans stays null until then.
 */
package cn.calnovo.karaoke.box.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

import cn.calnovo.karaoke.box.adapter.PlayerControlAdapter;
import cn.calnovo.karaoke.box.adapter.RecommendSongAdapter;
import cn.calnovo.karaoke.box.adapter.RecommendSongListAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.base.MainPageDelegate;
import cn.calnovo.karaoke.box.base.LifecycleManager;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.model.event.EventFullPlayerQrHide;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventMarquee;
import cn.calnovo.karaoke.box.model.event.EventOpenSongListPage;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPayment;
import cn.calnovo.karaoke.box.model.event.EventScore;
import cn.calnovo.karaoke.box.model.event.EventSongChange;
import cn.calnovo.karaoke.box.model.lang.PlayerControlBean;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.FullScreenQrBgBean;
import cn.calnovo.karaoke.box.model.net.LoginPayResult;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.net.RecommendMusicBean;
import cn.calnovo.karaoke.box.model.net.SongListInfo;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.player.notice.NoticeManager;
import cn.calnovo.karaoke.box.presentation.DanmuDisplay;
import cn.calnovo.karaoke.box.presentation.PresentationManager;
import cn.calnovo.karaoke.box.presentation.SecondScreenPresentation;
import cn.calnovo.karaoke.box.track.TrackConst;
import cn.calnovo.karaoke.box.track.TrackDot;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.AmbienceManager;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import cn.calnovo.karaoke.box.view.PlayerControlBar;
import cn.calnovo.karaoke.box.view.PlayerControlButton;
import androidx.leanback.widget.HorizontalGridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.view.danmu.DanmuBean;
import com.calnovo.sdk.view.danmu.DanmuView;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import com.orhanobut.logger.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class PlayerActiveViewBase extends FrameLayout implements AdapterView.OnItemClickListener, View.OnKeyListener {

    /**
     * Ten minutes (600 × 1000 ms). It is the repeat period of periodicRunnable and the minimum gap
     * before updatePaymentQr rotates to the next product.
     */
    private static final long QR_TIMER_INTERVAL = 600 * 1000L;

    PlayerControlBar controlBar;
    ScrollView suggestScrollView;
    TextView currentTimeView, durationView;
    SeekBar progressBar;
    FocusStateMultiColumnView controlGrid;
    TextView marqueeText;
    private EventMarquee marquee;
    /**
     * Main-looper handler. The reset, restore and periodic runnables are posted here so they run
     * on the UI thread, and onDetachedFromWindow removes them from here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Clears all marquee state through resetMarquee when run. It is removed together with
     * restoreRunnable whenever a new marquee arrives or the view detaches.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetMarquee();
        }
    };
    /**
     * Posted by scheduleMarqueeRestore 15 s after a looping marquee is shown. restoreMarquee then
     * flips the caption between the marquee content and the now-playing line.
     */
    private final Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            restoreMarquee();
        }
    };

    /**
     * Refreshes the AmbienceManager schedule and then reposts itself, so it repeats every ten
     * minutes until onDetachedFromWindow removes it.
     */
    private final Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            AmbienceManager.refreshSchedule();
            handler.postDelayed(this, QR_TIMER_INTERVAL);
        }
    };
    /**
     * Target of addDanmu; it is bound from the layout in initViews.
     */
    DanmuView danmuView;
    /**
     * updateTimeText consults this listener before handling the end of a song; if isNearCompletion
     * returns true, that handling is skipped for the tick.
     */
    public void setOnCompletionApproachListener(OnCompletionApproachListener listener) {
        this.completionListener = listener;
    }

    /**
     * Shows the now-playing text, with the configured subtitle suppressed, in place of custom
     * marquee content. restoreMarquee uses it for one half of the looping cycle.
     */
    private void showBottomMarquee() {

        if (marqueeText == null) return;

        // marqueeActive must be false before updateNowPlayingText runs, because that method
        // returns early while a custom marquee is active. Clearing marqueeScrolling makes the next
        // restoreMarquee show the marquee content again.
        marqueeActive = false;
        marqueeScrolling = false;
        marqueeText.setMarqueeRepeatLimit(-1);

        // 恢复默认样式
        resetMarqueeStyle();

        // Hidden rather than gone, so the panel keeps its space and position while the caption
        // occupies the area.
        if (nextSongLayout != null) {
            nextSongLayout.setVisibility(View.INVISIBLE);
        }

        updateNowPlayingText(true);
        marqueeText.setVisibility(View.VISIBLE);

        // 取消定时器，避免重复触发
        marqueeTimer.cancel();
    }

    /**
     * The container is shown only when the background, the QR code and the product info all
     * succeed. The && short-circuits, so a failed background leaves the QR and product views
     * untouched. After showing it, the method starts the payment timer, which hides the panel
     * after paymentQrInterval, and it polls the pay status while the 30-minute window allows.
     */
    private void showPaymentQr(String payQrCodeUrl) {

        //刷新支付二维码、背景图片
        if(loadPaymentBackground(paymentBgUrl) && loadPaymentQrCode(payQrCodeUrl) && showProductInfo()) {
            payQrContainer.setVisibility(View.VISIBLE);

            // The timer is created lazily with the current interval; later calls reuse it and only
            // restart the countdown.
            if(paymentQrTimer == null) {
                setPaymentQrCodeTimer(paymentQrInterval);
                paymentQrTimer.start(true);
            }else {
                paymentQrTimer.start(true);
            }

            // Status "1" triggers one fresh pay code request, because payCodeRequested blocks
            // repeats until updatePaymentQr clears it. Status "2" hides the panel and cancels the
            // pending poll. Any other status is ignored.
            ErrorReportingCallBack<String> callBack = new ErrorReportingCallBack<String>() {

                @Override
                public void onSuccess(String payStatus) {
                    if("1".equals(payStatus)) {

                        // The cached URL and uuid are dropped first, so requestPayCode fetches a
                        // new code instead of reshowing the old one.
                        if(!payCodeRequested) {
                            payCodeUrl = null;
                            payUuid = null;
                            payCodeRequested = true;
                            getPayCode();
                        }

                    }else if("2".equals(payStatus)) {
                        updatePaymentQr(false);
                        AppSettings.getInstance().cancelRequest();
                    }
                }
            };

            // isPayPollingAllowed opens a 30-minute window on its first call. Outside that window,
            // any running request is cancelled instead of polling again.
            if(isPayPollingAllowed()) {
                AppSettings.getInstance().pollPayResult(payUuid, callBack);
            }else {
                AppSettings.getInstance().cancelRequest();
            }

        } else {
            payQrContainer.setVisibility(View.INVISIBLE);
        }

        // A null paymentQrBg means the payment config has not been read yet; in that case all
        // three loaders above returned false. The config is read only while this view is visible,
        // and loading it can call updatePaymentQr again through setPaymentQrBgBean.
        if(paymentQrBg == null && this.getVisibility() == View.VISIBLE) {
            loadPaymentQrConfig();
        }

    }

    /** 显示滚动字幕 */
    private void showMarquee(EventMarquee marquee) {

        // Both flags become true. marqueeActive blocks now-playing refreshes, and marqueeScrolling
        // tells restoreMarquee to switch to the now-playing line next.
        if (marqueeText == null || marquee == null) return;

        marqueeActive = true;

        marqueeScrolling = true;

        // 恢复样式 & 重置动画
        resetMarqueeStyle();
        // The repeat limit comes from the event, unlike showBottomMarquee, which always uses -1 so
        // TextView repeats without end.
        marqueeText.setMarqueeRepeatLimit(marquee.getMarqueeRepeatLimit());

        // 应用新样式
        applyMarqueeStyle(marquee);

        // 设置内容
        marqueeText.setText(marquee.getContent());
        marqueeText.setVisibility(View.VISIBLE);

        // 隐藏下一首信息行
        if (nextSongLayout != null && marqueeLoop) {
            nextSongLayout.setVisibility(View.INVISIBLE);
        }

        // Stops the 15 s hide timer so the timer does not clear the custom content.
        marqueeTimer.cancel();
    }


    /**
     * Starts loop mode. marqueeRunning makes updateMarqueeVisibility a no-op and lets
     * restoreMarquee continue the cycle. The restore is scheduled last, after the content is
     * visible.
     */
    private void showLoopMarquee(EventMarquee marquee) {
        marqueeLoop = true;
        marqueeRunning = true;
        showMarquee(marquee);
        updateNextSongArea();
        scheduleMarqueeRestore();
    }

    /**
     * Moves focus between three areas held in focusArea: -1 is the control bar, 1 is the
     * recommended-songs row and 2 is the song-lists row. DOWN from -1 opens the strip, and DOWN
     * from 1 moves to row 2. UP from 2 returns to row 1, and UP from 1 closes the strip. BACK
     * collapses the strip step by step. Any branch that ends by reaching the last statement leaves
     * focusArea at 1.
     */
    private void navigateVertical(boolean downward, int keyCode) {
        if (suggestScrollView == null) {
            return;
        }

        if(!AppSettings.getInstance().isPlayerEnabled()) {
            return;
        }

        MusicListInfoBean.MusicInfo playingSong = PlayerManager.getInstance().getCurrentMusicInfo();
        if (playingSong == null) {
            return;
        }

        // The adapter check means a strip that never loaded is treated like the control bar, so
        // DOWN retries loadRecommendations.
        if ((focusArea == -1 || suggestSongGrid.getAdapter() == null) && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && downward) {
            suggestScrollView.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.INVISIBLE);

            loadRecommendations(playingSong);
        } else if (focusArea == 1 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && suggestScrollView.isShown() && suggestSongListGrid.getAdapter() != null && suggestSongListGrid.getAdapter().getItemCount() > 0) {
            suggestSongListGrid.requestFocus();

            // lastSongListIndex is a single slot that holds the index of the row being left.
            // Example: the song row is at 3 and the lists row was last at 0. DOWN sets
            // selectedSongListIndex to 0 and the slot to 3. A later UP sets selectedSongIndex back
            // to 3 and the slot to 0.
            selectedSongListIndex = lastSongListIndex;
            lastSongListIndex = selectedSongIndex;
            // 取消上次的选中
            selectSongItem(0, true);
            // 选中当前的
            selectSongListItem(selectedSongListIndex, false);
            // Scrolling to the measured height reaches the bottom (ScrollView clamps the offset),
            // which brings the second row into view.
            suggestScrollView.scrollTo(0, suggestScrollView.getMeasuredHeight());
            focusArea = 2;
            return;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focusArea == 2 && suggestScrollView.isShown()) {
            suggestSongGrid.requestFocus();
            // Restores the song-row index saved when moving down. selectSongListItem(0, true) then
            // clears the list-row highlight and resets its index to 0.
            selectedSongIndex = lastSongListIndex;
            lastSongListIndex = selectedSongListIndex;
            // 取消上次的选中
            selectSongItem(selectedSongIndex, false);
            // 选中当前的
            selectSongListItem(0, true);
            suggestScrollView.scrollTo(0, 0);
        } else {
            // && binds tighter than ||, so this reads (UP and focusArea 1) or focusArea -1. Either
            // case closes the strip and shows the control bar again.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focusArea == 1 || focusArea == -1) {
                suggestScrollView.setVisibility(View.INVISIBLE);
                controlBar.setVisibility(View.VISIBLE);
                focusArea = -1;
            } else {
                // Only a non-downward BACK gets past this point; other keys leave the state
                // unchanged and also keep songListPageOpened.
                if (keyCode != KeyEvent.KEYCODE_BACK || downward) {
                    return;
                }
                // Two UP steps are needed from row 2: the first goes 2→1, the second 1→-1 and
                // closes the strip. The control bar is then hidden as well.
                if (focusArea == 2) {
                    navigateVertical(false, KeyEvent.KEYCODE_DPAD_UP);
                    navigateVertical(false, KeyEvent.KEYCODE_DPAD_UP);
                    setControlBarVisible(false);
                } else if (focusArea == 1) {
                    navigateVertical(false, KeyEvent.KEYCODE_DPAD_UP);
                    setControlBarVisible(false);
                }
            }
            // Clearing the flag lets setActiveInnerViewVisibility act again after a song-list page
            // was opened.
            songListPageOpened = false;
            return;
        }
        // Reached after opening the strip or after moving up from row 2; in both cases focus is on
        // the song row.
        focusArea = 1;
    }

    /**
     * Runs every 15 s while a looping marquee is running with non-empty content, and flips the
     * caption on each run. Trace: showMarquee sets marqueeScrolling to true, so the next run shows
     * the now-playing line; showBottomMarquee sets it to false, so the run after shows the content
     * again. Each run reschedules itself.
     */
    private void restoreMarquee() {
        if (marqueeRunning && marquee != null && !TextUtils.isEmpty(marquee.getContent())) {
            if (marqueeScrolling) {
                showBottomMarquee();
            } else {
                showMarquee(marquee);
                updateNextSongArea();
            }
            scheduleMarqueeRestore();
        }
    }

    /**
     * Does nothing while custom content is shown or a loop cycle runs. In non-loop mode it hides
     * the caption and shows the upcoming-songs panel. In loop mode, refresh=true shows the
     * now-playing line and starts marqueeTimer, whose callback calls this method with false 15 s
     * later to hide the line.
     */
    private void updateMarqueeVisibility(boolean refresh) {

        if (marqueeText == null) return;

        if (marqueeActive) {
            return;
        }

        if (marqueeRunning) {
            return;
        }

        if (!marqueeLoop) {

            marqueeText.setVisibility(View.GONE);
            if (nextSongLayout != null) {
                updateNextSongList();
                nextSongLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (refresh) {
                if (nextSongLayout != null) {
                    nextSongLayout.setVisibility(View.INVISIBLE);
                }

                refreshNowPlayingText();

                if (marqueeText != null) {
                    marqueeText.setVisibility(View.VISIBLE);
                }

                // true restarts the countdown, so repeated refreshes push back the moment the
                // caption hides.
                marqueeTimer.start(true);
            } else {
                marqueeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sizes and positions the QR panel from the config's millimetre coordinates, converted with
     * AutoSizeUtils.mm2px, and places the upcoming-songs panel directly below it. The image is not
     * reloaded when the URL matches the last one requested. The return value is true whenever the
     * URL is non-empty, even before the image arrives.
     */
    private boolean loadQrBackground(String bgimgUrl) {
        if (fullScreenQrBg == null) return false;
        FullScreenQrBgBean.BgimgCoordinateBean coordinate = fullScreenQrBg.getBgimgCoordinate();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AutoSizeUtils.mm2px(getContext(), coordinate.getW()),
                AutoSizeUtils.mm2px(getContext(), coordinate.getH())
        );
        params.leftMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getX());
        params.topMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getY());
        qrContentLayout.setLayoutParams(params);

        // Layout runs before the duplicate check, so the position still follows a config change
        // that keeps the same image URL.
        layoutNextSongArea(params.width, params.height, params.leftMargin, params.topMargin);
        // Skips another Glide request for a URL that is already loaded or loading.
        if (!TextUtils.isEmpty(bgimgUrl) && TextUtils.equals(bgimgUrl, loadedBgUrl))
            return true;
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(bgimgUrl)
                .priority(Priority.IMMEDIATE);

        requestBuilder.into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                qrContentLayout.setBackground(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // Clearing the cache on failure lets the next call retry the same URL.
                loadedBgUrl = null;
            }
        });
        // Recorded right after the asynchronous load starts, so calls that arrive during the load
        // are already deduplicated.
        loadedBgUrl = bgimgUrl;

        return !TextUtils.isEmpty(bgimgUrl);
    }

    /**
     * Handles remote keys for the overlay. Only ACTION_DOWN is processed, and true means the key
     * was consumed. The grid is given focus before the action check, so key-up events also move
     * focus there. There are two modes, depending on whether controlBar reports ready.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        controlGrid.requestFocus();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (controlBar.isReady()) {
            // Every key press while the bar is ready restarts the 5 s auto-hide countdown.
            hideControlBarTimer.start(true);
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:

                    if (suggestScrollView.isShown()) {
                        // Checks the size before ordering, so a stale selected index after a list
                        // change does nothing instead of reading past the end.
                        if (focusArea == 1 && recommendMusicList.size() > selectedSongIndex) {
                            orderRecommendSong();
                            return true;
                        } else if (focusArea == 2 && recommendSongList.size() > selectedSongListIndex) {
                            openSongList();
                            return true;
                        }
                    }
                    // With the strip closed, or no valid selection, Enter is left unconsumed here.
                    return false;

                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_BACK:

                    // With the strip open, these keys step back through navigateVertical;
                    // otherwise they hide the bar.
                    if (suggestScrollView.isShown()) {
                        navigateVertical(false, event.getKeyCode());
                    } else {
                        setControlBarVisible(false);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    navigateVertical(true, event.getKeyCode());
                    return true;
                default:
                    return false;
            }

        } else {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:

                    // The tag is set only by loadPaymentQrCode in go-to-pay-page mode. Enter then
                    // clicks the container, whose listener posts EventPayment(1).
                    if (payQrContainer.getVisibility() == VISIBLE && payQrContainer.getTag(R.id.ll_qr_pay) != null) {
                        payQrContainer.performClick();
                        return true;
                    }

                    if (suggestScrollView.isShown()) {
                        if (focusArea == 1 && recommendMusicList.size() > selectedSongIndex) {
                            orderRecommendSong();
                            return true;
                        } else if (focusArea == 2 && recommendSongList.size() > selectedSongListIndex) {
                            openSongList();
                            return true;
                        }
                        return false;
                    } else {
                        // Posts the same key function code (5) that the play/pause button posts in
                        // onItemClick.
                        EventBus.getDefault().post(new EventKeyFunction(5));
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Code 16 is also posted by the pointed-list button and by a leftward fling;
                    // code 9 below matches the choose-song button and a rightward fling.
                    EventBus.getDefault().post(new EventKeyFunction(16));
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    EventBus.getDefault().post(new EventKeyFunction(9));
                    return true;

                case KeyEvent.KEYCODE_MENU:
                    setControlBarVisible(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:

                    // Steps back out of the strip first, then opens the bar.
                    if (suggestScrollView.isShown()) {
                        navigateVertical(false, event.getKeyCode());
                    }
                    setControlBarVisible(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setControlBarVisible(true);
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Applies the event's text size in pixels, passing the saved default to getTextSize as its
     * fallback argument, and then its colour. Color.parseColor throws on a null or malformed
     * string; any such exception falls back to the fixed colour literal.
     */
    private void applyMarqueeStyle(EventMarquee marquee) {
        if (marqueeText == null || marquee == null) return;
        marqueeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, marquee.getTextSize(defaultTextSize));
        try {
            marqueeText.setTextColor(Color.parseColor(marquee.getFontColor()));
        } catch (Exception e) {
            marqueeText.setTextColor(Color.parseColor("#d91440"));
        }
    }

    /**
     * Called with the config's h265 flag when the bar is shown, so the definition button appears
     * selected when that flag is true.
     */
    public void updateDefinitionState(boolean isDefinition) {
        setControlState(R.string.videoplay_controllay_definition, isDefinition);
    }

    /**
     * Moves the highlight left or right in the song-lists grid (focusArea 2). Movement is clamped,
     * not wrapped: LEFT at 0 stays at 0 and RIGHT at the last item stays there.
     */
    private void handleRecommendKey(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int index = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (suggestSongListGrid.getSelectedPosition() == 0) {
                        index = 0;
                    } else {
                        index = suggestSongListGrid.getSelectedPosition() - 1;
                    }

                    // With an empty adapter the count is 0, so index 0 fails this check and
                    // nothing moves.
                    if (index < 0 || index >= suggestSongListGrid.getAdapter().getItemCount()) {
                        return;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (suggestSongListGrid.getSelectedPosition() == suggestSongListGrid.getAdapter().getItemCount() - 1) {
                        index = suggestSongListGrid.getAdapter().getItemCount() - 1;
                    } else {
                        index = suggestSongListGrid.getSelectedPosition() + 1;
                    }

                    if (index < 0 || index >= suggestSongListGrid.getAdapter().getItemCount()) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            suggestSongListGrid.setSelectedPositionSmooth(index);
            selectSongListItem(index, false);
        }
    }

    /**
     * The subtitle is suppressed while a loop cycle is running and not in its scrolling half.
     */
    private void refreshNowPlayingText() { updateNowPlayingText(marqueeRunning && !marqueeScrolling); }

    /**
     * 构建正在播放与候播歌曲文字并设置到 {@link #marqueeText} 中。
     *
     * @param hideSubtitle 为 true 时不显示配置的播放字幕
     */
    private void updateNowPlayingText(boolean hideSubtitle) {
        // Builds the caption as HTML and applies it to marqueeText. It also syncs the track
        // buttons and posts a song-change event, which notifySongChange limits to once per second.
        if (marqueeText == null) {
            return;
        }
        if (marqueeActive) {
            return;
        }
        String playSubtitle = null;
        BootConfigBean.BindQrcodeBgimg bindQrcodeBgimg = BootConfigUtil.Companion.getInstance().getBootConfig(getContext()).getBindQrcodeBgimg();
        if (getContext() != null && bindQrcodeBgimg != null) {
            playSubtitle = bindQrcodeBgimg.getPlaySubtitle();
        }
        String text;
        // The configured subtitle replaces the song text only when it is allowed, non-empty,
        // playback is past 10 s (subtitleEnabled) and the player is enabled.
        if (!hideSubtitle && !TextUtils.isEmpty(playSubtitle) && subtitleEnabled && AppSettings.getInstance().isPlayerEnabled()) {
            text = "<font color=#d91440>" + playSubtitle + "</font>";
        } else {
            String currentSongText = NoticeManager.getInstance().getCurrentSongText(getContext());
            String nextSongText = NoticeManager.getInstance().getNextSongText(getContext(), PlayerManager.getInstance().getPlayModel());
            // The current song is coloured through a font tag, and the next-song text follows
            // after eight spaces in the default colour.
            text = "<font color=#d91440>" + getContext().getString(R.string.music_nowplay) + currentSongText
                    + "</font>        " + nextSongText;
        }
        // Html.fromHtml turns the font tag into a coloured span.
        marqueeText.setText(Html.fromHtml(text));
        // Hides the original/accompaniment buttons when the current song has no accompaniment, and
        // restores them otherwise.
        updateTrackControls(!LifecycleManager.getInstance().hasNoAccompaniment(PlayerManager.getInstance().getCurrentMusicInfo()));
        notifySongChange(false);
    }

    /**
     * Moves the highlight left or right in the recommended-songs grid (focusArea 1), clamped at
     * both ends, the same way handleRecommendKey does for the other row.
     */
    private void handleSongListKey(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int index = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (suggestSongGrid.getSelectedPosition() == 0) {
                        index = 0;
                    } else {
                        index = suggestSongGrid.getSelectedPosition() - 1;
                    }

                    if (index < 0 || index >= suggestSongGrid.getAdapter().getItemCount()) {
                        return;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (suggestSongGrid.getSelectedPosition() == suggestSongGrid.getAdapter().getItemCount() - 1) {
                        index = suggestSongGrid.getAdapter().getItemCount() - 1;
                    } else {
                        index = suggestSongGrid.getSelectedPosition() + 1;
                    }
                    if (index < 0 || index >= suggestSongGrid.getAdapter().getItemCount()) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            suggestSongGrid.setSelectedPositionSmooth(index);
            selectSongItem(index, false);

        }
    }

    /**
     * Maps the play mode onto the button tagged with the playcicle string. SINGLE shows that
     * button in its selected state with its own icon and title. ORDER and RECYCLE show it
     * unselected with their own icon and title. A null or unknown mode changes nothing.
     */
    public void updatePlayModeControl() {
        if (controlBar == null) return;

        PlayModel playModel = PlayerManager.getInstance().getPlayModel();
        if (playModel == null) return;

        String title = null;
        int icon = 0;

        switch (playModel) {
            case ORDER:
                icon = R.drawable.selecter_videoplay_row;
                title = getResources().getString(R.string.videoplay_controllay_playcicle);
                break;
            case RECYCLE:
                icon = R.drawable.selecter_videoplay_recycle;
                title = getResources().getString(R.string.videoplay_controllay_play_recycle);
                break;
            case SINGLE:
                updateControlButton(R.string.videoplay_controllay_playcicle, true, R.drawable.selecter_videoplay_onlyone, getResources().getString(R.string.videoplay_controllay_playonlyone));
                return;
            default:
                return;
        }

        updateControlButton(R.string.videoplay_controllay_playcicle, false, icon, title);
    }

    /**
     * @param contentTag    要更新的控制项的标签（即按钮 ID）。
     * @param currentState  按钮的当前状态（true 表示选中，false 表示未选中）。
     * @param resId         图标资源 ID。如果为 -1，则不更新图标。
     * @param content       按钮标题文本。如果为空或 null，则不更新文本。
     */
    protected void updateControlButton(int contentTag, boolean currentState, int resId, String content) {
        for (int i = 0; i < controlGrid.getChildCount(); i++) {
            View view = controlGrid.getChildAt(i);
            View contentTagView = view.findViewById(R.id.content_tag);
            Object tag = contentTagView.getTag();
            // A null tag stops the whole search rather than skipping this child.
            if (tag == null) {
                return;
            }

            if (contentTag != (int) tag) {
                continue;
            }

            PlayerControlButton button = view.findViewById(R.id.player_layout_item);
            if (button != null) {

                // -1 and an empty title are the sentinels setControlState uses to change only the
                // selected state.
                if (resId != -1) {
                    if (currentState) {
                        button.setIconSelected(resId);
                    } else {
                        button.setIcon(resId);
                    }
                }

                if (!TextUtils.isEmpty(content)) {
                    if (currentState) {
                        button.setTitleSelected(content);
                    } else {
                        button.setTitle(content);
                    }
                }

                button.setCurrentState(currentState);
            }

            // Stops at the first matching child, so duplicate tags update only the first button.
            break;
        }

    }

    /** 根据是否有前奏显示或移除跳过前奏按钮 */
    public void updateSkipPreludeControl() {
        // Inserts the skip-prelude button at position 0 when the current song has a prelude and
        // the button is missing. It removes the button when the prelude time is 0 or less and the
        // button is present. Either way it shifts the selection by one so the same button keeps
        // focus, then recomputes the bar width.
        MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
        if (musicInfo == null) {
            return;
        }

        if (skipPreludeBean == null) {
            // Created once and reused, so the presence check only needs to compare the first
            // item's title.
            skipPreludeBean = new PlayerControlBean(R.drawable.selecter_videoplay_skip, R.drawable.selecter_videoplay_skip, R.string.videoplay_controllay_skip_prelude, R.string.videoplay_controllay_skip_prelude);
        }

        if (controlAdapter == null) {
            return;
        }
        PlayerControlBean playerControlBean = (PlayerControlBean) controlAdapter.getItem(0);

        // The skip-prelude button counts as present only when it is the first item.
        boolean isShow = playerControlBean != null && playerControlBean.getTitle() == R.string.videoplay_controllay_skip_prelude;
        if (musicInfo.getPreludeTime() > 0) {
            if (isShow) {
                return;
            } else {
                controlGrid.setNumColumns(controlBeans.size() + 1);
                controlAdapter.add(0, skipPreludeBean);


                // 计算需要设置的选中索引，确保不会越界
                int selection = controlGrid.getSelectedItemPosition() + 1; // 原本焦点后移动了
                if (selection >= controlBeans.size()) {
                    selection = controlBeans.size() - 1;
                }

                controlGrid.setCurrentSelectItemPosition(selection);
                controlGrid.setSelection(selection);
            }
        } else {
            if (!isShow) {
                return;
            } else {
                controlGrid.setNumColumns(controlBeans.size() - 1);
                controlAdapter.remove(0);

                // 计算需要设置的选中索引，确保不会越界
                int selection = controlGrid.getSelectedItemPosition() - 1; // 原本焦点前移了
                if (selection < 0) {
                    selection = 0;
                }

                // 设置新的项选中
                controlGrid.setCurrentSelectItemPosition(selection);
                controlGrid.setSelection(selection); // 设置选中项

            }
        }

        layoutControlBar();
    }

    /**
     * 根据传入的音频轨道状态更新按钮的UI显示状态。
     *
     * @param playTrack 当前播放的音轨类型，{@link PlayTrack#ACCOMPANY}（伴唱）或 {@link PlayTrack#ORIGINAL}（原唱）。
     */
    public void updateTrackState(PlayTrack playTrack) {
        // Only the button tagged with the yc string is updated; ACCOMPANY selects it and ORIGINAL
        // clears it.
        if (playTrack == null) {
            return;
        }
        switch (playTrack) {
            case ACCOMPANY:
                setControlState(R.string.videoplay_controllay_yc, true);
                break;
            case ORIGINAL:
                setControlState(R.string.videoplay_controllay_yc, false);
                break;
            default:
                break;
        }
    }

    /**
     * 更新当前播放进度和总时长，并控制 UI 的显示状态。
     *
     * @param currentTime 当前播放位置（毫秒）。
     * @param durationTime 歌曲总时长（毫秒）。
     */
    public void updateProgress(int currentTime, int durationTime) {

        // 10 s is the point after which updateNowPlayingText may show the configured subtitle
        // instead of song names.
        if (currentTime > 10 * 1000) {
            subtitleEnabled = true;
        } else {
            subtitleEnabled = false;
        }

        if (progressBar == null) {
            return;
        }

        // Raising a zero or negative duration to 1 keeps the percentage below from dividing by
        // zero.
        if (durationTime < 1) {
            durationTime = 1;
        }

        // Integer percent. Example: with a duration of 200,000 ms, the value is 50 for every tick
        // from 100,000 to 101,999 ms, so the refresh repeats through that window, as it does for
        // the first second. The product currentTime * 100 is int arithmetic and stays exact below
        // about 21,474,836 ms.
        if (currentTime < 1000 || currentTime * 100 / durationTime == 50 || currentTime * 100 / durationTime == 90) {
            updateFullScreenQr(!TextUtils.isEmpty(qrCodeUrl) && !TextUtils.isEmpty(bgImgUrl), false);
            updateMarqueeVisibility(true);
        }

        // The progress value fires onProgressChanged with fromUser false, so it does not trigger a
        // seek.
        progressBar.setProgress(currentTime);
        progressBar.setMax(durationTime);
        updateTimeText(currentTime, durationTime);
    }

    public void updatePresentationPlayState(boolean isPlaying) {
        // Mirrors the play state onto the second-screen presentation when one exists.
        SecondScreenPresentation presentation = PresentationManager.INSTANCE.getPresentation();
        if (presentation != null) {
            presentation.updatePlayIcon(isPlaying);
        }
    }

    /**
     * Hides the bar after 5 s; handleKeyEvent and setControlBarVisible restart it.
     */
    private DelayedTask hideControlBarTimer;

    public interface OnCompletionApproachListener {
        boolean isNearCompletion();
    }

    /**
     * Stays -1 until initViews reads the layout size. resetMarqueeStyle applies the size only when
     * it is positive.
     */
    private float defaultTextSize = -1;
    private int defaultTextColor;

    /**
     * qrCodeTimer hides the music QR after qrCodeInterval. That interval starts at 30 s and is
     * replaced by the server showTime in seconds × 1000.
     */
    private DelayedTask qrCodeTimer;
    private DelayedTask paymentQrTimer;
    private long qrCodeInterval = 30000L;
    private String qrCodeUrl, bgImgUrl, paymentBgUrl;
    /**
     * URLs of the last QR and background requested. They let the loaders skip redundant work, and
     * a failed load clears them.
     */
    private String musicQrUrl;
    private String loadedBgUrl;

    /**
     * fullScreenQrBg comes from the network in requestFullScreenQr; paymentQrBg comes from the
     * boot config in loadPaymentQrConfig.
     */
    private FullScreenQrBgBean fullScreenQrBg, paymentQrBg;
    private MainPageDelegate channelSet;
    protected List<PlayerControlBean> controlBeans;
    protected PlayerControlAdapter controlAdapter;
    /**
     * -1 means no pending target. Otherwise the index is applied and cleared the next time the bar
     * is shown.
     */
    protected int pendingFocusPosition = -1;
    private OnCompletionApproachListener completionListener;
    private PlayerControlBean skipPreludeBean;
    private long paymentQrInterval = 15000L;
    /**
     * Show modes derived from showTime: -1 keeps the panel up (its timer does not hide it), 0
     * keeps it hidden, 1 hides it after the interval.
     */
    private int qrShowMode = 1;
    private int paymentQrShowMode = 1;
    /**
     * 0 until the first payment request; after that it marks the start of the current product's
     * ten-minute turn.
     */
    private long lastPayCodeTime = 0;
    ConstraintLayout nextSongLayout;
    TextView nextSongName1, nextSongName2, nextSongName3, nextSongCount;
    /**
     * Filled in order by initViews, so entries 1 to 3 of the queue map to these three views.
     */
    private List<TextView> nextSongNameViews = new ArrayList<>();
    /**
     * Serial number of the song whose recommendations are loaded. Reopening the strip for that
     * song reuses the list without a network call.
     */
    private String lastRecommendSerialNo = null;
    TextView recommendButton;
    private List<MusicListInfoBean.MusicInfo> recommendMusicList = new ArrayList<>();
    HorizontalGridView suggestSongGrid;
    HorizontalGridView suggestSongListGrid;
    TextView suggestSongListTitle;
    private List<SongListInfo> recommendSongList = new ArrayList<>();
    /**
     * Highlighted index in each strip row; lastSongListIndex is the slot navigateVertical uses to
     * remember the row being left.
     */
    private int selectedSongIndex = 0;
    private int selectedSongListIndex = 0;
    private int lastSongListIndex = 0;
    private int focusArea = -1; //-1 controlBar 1 recommend songs  2 recommend song lists
    /**
     * Set by openSongList; while true, setActiveInnerViewVisibility ignores calls.
     */
    private boolean songListPageOpened = false;
    LinearLayout qrContentLayout;
    LinearLayout payQrContainer, payQrLayout;
    ImageView musicQrImageView;
    ImageView payQrImage;
    TextView saleSignView, priceNowView, priceEverView;
    TextView productNameView, saleDescView, productDescView;
    /**
     * True only once playback is past 10 s; updateProgress updates it on every tick.
     */
    private boolean subtitleEnabled = false;

    private int selectedProductIndex;
    /**
     * Loaded once by getPayCode and then reused. selectedProductIndex rotates through it every ten
     * minutes.
     */
    private List<PaymentBean.ProductsBean> products;
    private String payCodeUrl;
    /**
     * The cached pay code is reused only while both values are non-empty.
     */
    private String payUuid;
    /**
     * True while custom marquee content is on screen; it blocks now-playing updates and visibility
     * changes.
     */
    private boolean marqueeActive = false;

    /**
     * marqueeRunning marks an active loop cycle. marqueeScrolling records which half of the cycle
     * was shown last. marqueeLoop selects loop mode (the default) over the upcoming-songs panel
     * mode.
     */
    private boolean marqueeRunning = false;
    private boolean marqueeScrolling = false;
    private boolean marqueeLoop = true;
    GestureDetectorCompat gestureDetector;
    private final long qrTimerInterval = QR_TIMER_INTERVAL;
    public PlayerActiveViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Builds the touch handling, inflates and binds the views, creates the timers, starts the
        // ten-minute periodic task and registers for events. onAttachedToWindow repeats the last
        // two steps with guards, so they are not doubled.
        gestureDetector = new GestureDetectorCompat(getContext().getApplicationContext(), new GestureDetector.OnGestureListener() {

            // Minimum travel in pixels, along either axis, for a fling to count.
            private final float swipeThreshold = 100f;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes onTouchEvent claim the gesture, so taps
                // and flings are delivered afterwards.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap while the bar is ready and not busy collapses everything at once: the
                // strip closes, both highlights clear, the bar resets without waiting for the
                // timer and the payment QR comes back. Otherwise the tap opens the bar.
                if (controlBar != null) {
                    if (controlBar.isReady() && !controlBar.isBusy()) {
                        suggestScrollView.scrollTo(0, 0);
                        suggestScrollView.setVisibility(INVISIBLE);
                        focusArea = -1;
                        selectSongItem(0, true);
                        selectSongListItem(0, true);
                        hideControlBarTimer.cancel();
                        controlBar.reset();
                        updatePaymentQr(true);
                    } else {
                        setControlBarVisible(true);
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Start minus end, so a positive xDiff means the finger moved left and a positive
                // yDiff means it moved up.
                float xDiff = e1.getX() - e2.getX();
                float yDiff = e1.getY() - e2.getY();

                // 判断左右滑动
                if (xDiff > swipeThreshold) {
                    setControlBarVisible(false);
                    EventBus.getDefault().post(new EventKeyFunction(16));
                    return true;
                } else if (-xDiff > swipeThreshold) {
                    setControlBarVisible(false);
                    EventBus.getDefault().post(new EventKeyFunction(9));
                    return true;
                }

                // 判断上下滑动
                if (yDiff > swipeThreshold) {
                    setControlBarVisible(true);
                    return true;
                } else if (-yDiff > swipeThreshold) {
                    setControlBarVisible(false);
                    return true;
                }

                // 滑动不够明显，不响应任何动作
                return false;
            }
        });
        // initViews must run first because the views it binds (marqueeText, the grids, the QR
        // panels) are what the timers' callbacks and later calls act on.
        initViews();
        initTimers();

        // 每10分钟执行一次定时任务
        handler.postDelayed(periodicRunnable, QR_TIMER_INTERVAL);

        // onAttachedToWindow checks isRegistered, so attaching after construction does not
        // register twice.
        EventBus.getDefault().register(this);
    }

    /**
     * Stops the marquee, auto-hide and music QR timers; the payment timer is not touched here.
     */
    private void cancelTimers() {
        marqueeTimer.cancel();
        hideControlBarTimer.cancel();
        qrCodeTimer.cancel();
    }

    /**
     * Returns the caption to its default: loop mode, all flags cleared, default style and the
     * now-playing text. updateNextSongArea then calls updateMarqueeVisibility(true), which shows
     * that line for 15 s.
     */
    private void resetMarquee() {

        // 取消当前的定时任务
        handler.removeCallbacks(resetRunnable);
        handler.removeCallbacks(restoreRunnable);

        // 停止 marquee 状态管理
        marquee = null;
        marqueeActive = false;
        marqueeRunning = false;
        marqueeScrolling = false;
        marqueeLoop = true;

        if (marqueeText != null) {
            marqueeText.setMarqueeRepeatLimit(-1);
            resetMarqueeStyle();
            refreshNowPlayingText();
        }

        updateNextSongArea();
    }

    /**
     * Formats both times as mm:ss and decides whether the song has reached its end. Every rule
     * requires a duration over 10 s. One device model and channel pair ends 2 s early. Elsewhere
     * the end is current > duration, or, for player type 2, 1.5 s early. Example: type 2 with a
     * duration of 180,000 ends once current exceeds 178,500.
     */
    private void updateTimeText(int currentTime, int durationTime) {
        if (currentTimeView != null) {
            currentTimeView.setText(TimeUtils.getInstance().formatTime(currentTime, "mm:ss"));
        }

        if (durationView != null) {
            durationView.setText(TimeUtils.getInstance().formatTime(durationTime, "mm:ss"));
        }

        // if playing to end
        boolean isCompletionApproaching;
        if ("CHD3000iD".equals(DeviceInfo.getInstance().getDeviceModel()) && "online_alios_cibn".equals(DeviceInfo.getInstance().getChannel())) {
            isCompletionApproaching = durationTime > 10 * 1000 && currentTime > durationTime - 2000;
        } else {
            // && binds tighter than ||, so the two conditions are independent alternatives.
            isCompletionApproaching = durationTime > 10 * 1000 && currentTime > durationTime || (APPUtils.getPlayerType(getContext()) == 2 && durationTime > 10 * 1000 && currentTime > durationTime - 1500);
        }
        if (isCompletionApproaching) {
            OnCompletionApproachListener listener = completionListener;
            // A listener that reports near completion takes over this tick, and nothing below
            // runs.
            if (listener != null && listener.isNearCompletion()) {
                return;
            }

            final MusicListInfoBean.MusicInfo currentItem = PlayerManager.getInstance().getCurrentMusicInfo();

            // Captured before the restart so a change of song can be detected afterwards.
            final String lastSerialNo = currentItem == null ? null : currentItem.getSerialNo();

            if (currentItem != null) {
                // The double-brace block creates an anonymous LinkedHashMap subclass, so the
                // fields keep their insertion order. The duration is reported as both length and
                // position.
                TrackManager.getInstance().trackDot(TrackDot.play_end, new LinkedHashMap<TrackConst, Object>() {{
                    put(TrackConst.seriesID, "");
                    put(TrackConst.programID, currentItem.getSerialNo());
                    put(TrackConst.chargeType, currentItem.getCharge());
                    put(TrackConst.resolution, currentItem.getHd());
                    put(TrackConst.movieLength, durationTime);
                    put(TrackConst.location, durationTime);
                    put(TrackConst.endType, 0);
                    put(TrackConst.playID, PlayerManager.getInstance().getPlayingId());
                }});
            }

            // Resets the shown time to 00:00 before the player moves on.
            if (currentTimeView != null) {
                currentTimeView.setText(TimeUtils.getInstance().formatTime(0, "mm:ss"));
            }

            PlayerManager.getInstance().restartCurrentModel();

            MusicListInfoBean.MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
            // The song-change event is forced only if the restart really changed the serial
            // number, bypassing the one-second limit in notifySongChange.
            if (info != null && !TextUtils.equals(lastSerialNo, info.getSerialNo())) {
                notifySongChange(true);
            }
        }
    }

    /**
     * 控制条状态切换
     */
    private void setControlBarVisible(boolean isStart) {

        if (controlBar == null) {
            return;
        }

        if (isStart) {
            if (marqueeText != null) {
                updateMarqueeVisibility(true);
            }

            updateFullScreenQr(true, true);
            updatePaymentQr(false);
            hideControlBarTimer.start(true);
            controlBar.setVisibility(VISIBLE);
            suggestScrollView.setVisibility(INVISIBLE);
            focusArea = -1;
            controlBar.requestFocus();
            controlGrid.requestFocus();

            // A bar opened with no selection and no pending target defaults to the
            // original/accompaniment button through locateTrackControl.
            if (controlGrid.getSelectedItemPosition() < 0 && pendingFocusPosition == -1) { // pending focus not set
                locateTrackControl();
            }
            if (pendingFocusPosition != -1) {
                controlGrid.setCurrentSelectItemPosition(pendingFocusPosition);
                controlGrid.setSelection(pendingFocusPosition);
                pendingFocusPosition = -1;
            }

            // Posted to the view queue so selection and button refresh happen after focus and
            // visibility changes have been laid out.
            controlBar.post(new Runnable() {
                @Override
                public void run() {
                    controlBar.show();
                    try {
                        if (controlGrid.hasFocus()) {
                            int index = controlGrid.getSelectedItemPosition();
                            // Falls back to pendingFocusPosition, which was normally cleared
                            // above, and then to 0. The result is clamped to the last item.
                            if (index < 0) {
                                index = pendingFocusPosition;
                                if (index != -1) {
                                    pendingFocusPosition = -1;
                                } else {
                                    index = 0;
                                }
                            }
                            if (index >= controlGrid.getCount()) {
                                index = controlGrid.getCount() - 1;
                            }
                            controlGrid.setSelection(index);
                        }
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }

                    ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(null);
                    // A missing config counts as false for the definition button.
                    boolean defaultHevc = configBean != null && configBean.h265;
                    updateTrackState(PlayerManager.getInstance().getCurrentTrack());
                    updatePlayState(PlayerManager.getInstance().isPlaying());
                    updateCollectState();
                    updatePlayModeControl();
                    updateDefinitionState(defaultHevc);
                }
            });
        } else if (!controlBar.isBusy()) {
            hideControlBarTimer.cancel();
            controlBar.hide();
            if (suggestScrollView.getVisibility() != View.VISIBLE) {
                updatePaymentQr(true);
            }
        }
    }

    private void locateTrackControl() {
        // The loop does not break, so the last original/accompaniment button wins. With no such
        // button, pendingFocusPosition keeps its value.
        PlayerControlBean playerControlBean;
        for (int i = 0; i < controlBeans.size(); i++) {
            playerControlBean = controlBeans.get(i);
            if (R.string.videoplay_controllay_yc == playerControlBean.getTitle() || R.string.videoplay_controllay_bc == playerControlBean.getTitle()) {
                pendingFocusPosition = i;
            }
        }
    }

    private void requestPayCode(int selectedProductIndex) {
        // An index past the end wraps to 0. Example: with 3 products, the index 3 produced by
        // rotation in updatePaymentQr selects product 0.
        if (products == null || products.size() == 0) return;
        if (selectedProductIndex >= products.size()) {
            selectedProductIndex = 0;
        }
        this.selectedProductIndex = selectedProductIndex;
        // Both cached values must be present to reshow the code; otherwise a new one is fetched
        // for the selected product and shown once it arrives.
        if (!TextUtils.isEmpty(payCodeUrl) && !TextUtils.isEmpty(payUuid)) {
            showPaymentQr(payCodeUrl);
        } else {
            BoxApi.getInstance().getLoginPayQrcode(products.get(this.selectedProductIndex).getProductid(), new ErrorReportingCallBack<LoginPayResult.LoginPayBean>() {
                @Override
                public void onSuccess(LoginPayResult.LoginPayBean responseBean) {
                    // The player page code is embedded in the pay URL.
                    payCodeUrl = responseBean.getPayCodeUrlWithPageCode(ConstPage.PLAYER.getCode());
                    payUuid = responseBean.getUuid();
                    showPaymentQr(payCodeUrl);
                }
            });
        }
    }

    /**
     * The marquee timer hides the now-playing line after 15 s, and the bar timer hides the control
     * bar after 5 s. The QR timer uses the current qrCodeInterval, 30 s until the server supplies
     * another value.
     */
    private void initTimers() {

        marqueeTimer = new DelayedTask(15 * 1000L) {
            @Override
            public void run() {
                updateMarqueeVisibility(false);
            }
        };

        hideControlBarTimer = new DelayedTask(5 * 1000L) {
            @Override
            public void run() {
                setControlBarVisible(false);
            }
        };

        setQrCodeTimer(qrCodeInterval);
    }

    protected void initViews() {
        // Runs from the superclass constructor, so a subclass override of getLayoutRes or
        // initViews executes before the subclass's own field initializers. The layout must contain
        // every ID bound here; marqueeText, for one, is used without a null check.
        LayoutInflater.from(getContext()).inflate(getLayoutRes(), this);
        controlBar = findViewById(R.id.player_layout_control_bar);
        suggestScrollView = findViewById(R.id.suggestLayout);
        currentTimeView = findViewById(R.id.player_layout_text_current);
        progressBar = findViewById(R.id.player_videoplay_seekbar);
        durationView = findViewById(R.id.player_layout_text_duration);
        controlGrid = findViewById(R.id.player_layout_bottom_control);
        marqueeText = findViewById(R.id.fragment_videotitle_title);

        //用于恢复字幕默认样式
        defaultTextSize = marqueeText.getTextSize();
        defaultTextColor = marqueeText.getCurrentTextColor();

        qrContentLayout = (LinearLayout) findViewById(R.id.ll_qr_content);
        payQrContainer = findViewById(R.id.ll_qr_pay);
        musicQrImageView = findViewById(R.id.iv_qr_music);
        danmuView = findViewById(R.id.player_danmu);
        nextSongCount = findViewById(R.id.nextSongCount);

        nextSongLayout = findViewById(R.id.nextSongLayout);
        nextSongName1 = findViewById(R.id.nextSongName1);
        nextSongName2 = findViewById(R.id.nextSongName2);
        nextSongName3 = findViewById(R.id.nextSongName3);
        payQrImage = findViewById(R.id.iv_qr_pay);
        payQrLayout = findViewById(R.id.payQrLayout);
        saleSignView = findViewById(R.id.sale_sign);
        priceNowView = findViewById(R.id.price_now);
        priceEverView = findViewById(R.id.price_ever);

        productNameView = findViewById(R.id.product_name);
        saleDescView = findViewById(R.id.sale_desc);
        productDescView = findViewById(R.id.product_dec);

        suggestSongGrid = findViewById(R.id.suggestSongView);
        suggestSongListGrid = findViewById(R.id.suggestSongListView);
        suggestSongListTitle = findViewById(R.id.suggestSongListTitleView);
        recommendButton = findViewById(R.id.recommendBtn);
        nextSongNameViews.add(nextSongName1);
        nextSongNameViews.add(nextSongName2);
        nextSongNameViews.add(nextSongName3);

        progressBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the SeekBar's own touch handling in place.
                return false;
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls from updateProgress, so only user
                // changes seek.
                if (fromUser) {
                    PlayerManager.getInstance().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        recommendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button behaves like a DPAD_DOWN and opens the recommendation strip.
                navigateVertical(true, KeyEvent.KEYCODE_DPAD_DOWN);
            }
        });

        payQrContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click acts only in go-to-pay-page mode, when loadPaymentQrCode has set the
                // tag.
                if (v.getTag(R.id.ll_qr_pay) != null) {
                    EventBus.getDefault().post(new EventPayment(1));
                }
            }
        });

        // The button is only ever made visible here; otherwise its visibility comes from the
        // layout.
        if(AppSettings.getInstance().isPlayerEnabled()) {
            recommendButton.setVisibility(VISIBLE);
        }

    }

    private void refreshPresentation() {

        // Refreshes the second-screen presentation, if one exists, so it picks up the new song.
        DanmuDisplay danmuDisplay = PresentationManager.INSTANCE.getPresentation();
        if (danmuDisplay != null) {
            danmuDisplay.refresh();
        }
    }

    private void showPresentationQr(FullScreenQrBgBean fullScreenQrBg) {

        // Mirrors the QR config onto the second screen when it is present.
        DanmuDisplay danmuDisplay = PresentationManager.INSTANCE.getPresentation();
        if (danmuDisplay != null) {
            danmuDisplay.showQrCode(fullScreenQrBg);
        }
    }

    private void showRecommendSongs(List<MusicListInfoBean.MusicInfo> musicInfoList) {
        // Stores the list, marks its first entry selected and installs an adapter whose click
        // selects the item and orders it. Focus then moves to the grid.
        suggestSongGrid.setNumRows(1);
        recommendMusicList = musicInfoList;
        if (musicInfoList.size() > 0) {
            recommendMusicList.get(0).isSelected = true;
        }

        suggestSongGrid.setItemSpacing(AutoSizeUtils.mm2px(getContext(), 25));

        RecommendSongAdapter recommendSongAdapter = new RecommendSongAdapter(musicInfoList, new RecommendSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedSongIndex = position;
                orderRecommendSong();
            }
        });

        suggestSongGrid.setAdapter(recommendSongAdapter);
        suggestSongGrid.requestFocus();
    }

    private boolean loadMusicQrCode(String qrCodeUrl) {
        // Fails while the config is missing or this view is not visible. Otherwise it sizes the
        // image from the config's millimetre box and encodes the QR at that pixel size. The return
        // value tells whether a bitmap was produced, or true for the same URL as last time without
        // re-encoding.
        if (fullScreenQrBg == null || getVisibility() != View.VISIBLE) return false;
        FullScreenQrBgBean.QrcodeCoordinateBean coordinate = fullScreenQrBg.getQrcodeCoordinate();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AutoSizeUtils.mm2px(getContext(), coordinate.getW()), AutoSizeUtils.mm2px(getContext(), coordinate.getH()));
        params.leftMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getX());
        params.topMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getY());
        musicQrImageView.setLayoutParams(params);
        if (!TextUtils.isEmpty(qrCodeUrl) && TextUtils.equals(qrCodeUrl, musicQrUrl))
            return true;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            int qrCodeWidth = AutoSizeUtils.mm2px(getContext(), coordinate.getW());
            int qrCodeHeight = AutoSizeUtils.mm2px(getContext(), coordinate.getH());
            bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrCodeUrl, BarcodeFormat.QR_CODE, null, qrCodeWidth, qrCodeHeight, null);
        }
        // Cached only when encoding succeeded; the Glide failure listener clears it again so the
        // next call retries.
        musicQrUrl = bitmap != null ? qrCodeUrl : null;
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(bitmap)
                .priority(Priority.IMMEDIATE);

        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                musicQrUrl = null;
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(musicQrImageView);

        return bitmap != null;
    }

    private void showRecommendSongLists(List<SongListInfo> songListInfos) {
        // A null or empty list hides both the row and its title, so navigateVertical cannot move
        // down into it.
        if (songListInfos == null || songListInfos.size() == 0) {
            suggestSongListGrid.setVisibility(GONE);
            suggestSongListTitle.setVisibility(GONE);
            return;
        }
        suggestSongListGrid.setVisibility(VISIBLE);
        suggestSongListTitle.setVisibility(VISIBLE);
        suggestSongGrid.setNumRows(1);
        recommendSongList = songListInfos;
        suggestSongListGrid.setItemSpacing(AutoSizeUtils.mm2px(getContext(), 25));
        RecommendSongListAdapter recommendSongListAdapter = new RecommendSongListAdapter(songListInfos, new RecommendSongListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A touch click selects the list and opens it, the same as Enter in focus area 2.
                selectedSongListIndex = position;
                openSongList();
            }
        });

        suggestSongListGrid.setAdapter(recommendSongListAdapter);
    }

    public boolean isQrAlwaysVisible() {
        // -1 is the mode set when the server's showTime is -1; in that mode the QR timer never
        // hides the panel.
        return qrShowMode == -1;
    }

    private void updatePaymentQr(boolean isStart) {
        // VIP users never see the payment panel, whatever the caller asked for.
        if(UserInfoManager.getInstance().isVip()) {
            isStart = false;
        }

        if (isStart && NetworkUtil.isNetworkAvailable(getContext())) {

            // Allows a fresh pay-code request after a paid status while login is required but
            // missing.
            if(AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
                payCodeRequested = false;
            }

            long savedPayCodeTime = lastPayCodeTime;
            long currentTime = System.currentTimeMillis();
            // The first call only stamps the time. Later calls rotate to the next product once ten
            // minutes have passed, if products are loaded, and drop the cached code so a new one
            // is fetched. Example: 3 products at index 2 rotate to 3, which requestPayCode wraps
            // to 0.
            if (savedPayCodeTime == 0L) {
                lastPayCodeTime = currentTime;
            } else if (currentTime - lastPayCodeTime >= QR_TIMER_INTERVAL) {
                if (products != null && products.size() > 0) {
                    selectedProductIndex++;
                    lastPayCodeTime = currentTime;
                    payCodeUrl = null;
                    payUuid = null;
                }
            }

            getPayCode();
        } else {
            payQrContainer.setVisibility(INVISIBLE);
        }
    }

    private void forceSongChange() {
        notifySongChange(true);
    }

    /**
     * 请求支付码并更新二维码显示内容。
     */
    private void getPayCode() {
        // Uses the cached products when present. Otherwise it fetches them and starts with the
        // first product whose isRecommend is 1, or keeps the current index if none is. An empty
        // product list makes requestPayCode return without showing anything.
        if (products != null && products.size() > 0) {

            requestPayCode(selectedProductIndex);
        }else {

            AppSettings.getInstance().requestPayment(null, new ErrorReportingCallBack<PaymentBean>() {


                @Override
                public void onSuccess(PaymentBean responseBean) {

                    products = responseBean.getProducts();
                    for(int i = 0 ; i < products.size(); i ++) {
                        if(products.get(i).getIsRecommend() == 1) {
                            selectedProductIndex = i;
                            break;
                        }
                    }
                    requestPayCode(selectedProductIndex);

                }
            });
        }

    }

    private void notifySongChange(boolean isForce) {
        // Posts at most one EventSongChange per 1000 ms unless forced. Example: calls at 0, 400
        // and 1000 ms post at 0 and 1000 only.
        long currentTime = System.currentTimeMillis();
        if (isForce || currentTime - lastSongChangeTime >= 1000) {
            lastSongChangeTime = currentTime;
            EventBus.getDefault().post(new EventSongChange());
        }
    }

    private void openSongList() {
        // The caller must keep selectedSongListIndex in range; both callers check the list size or
        // use an adapter position.
        SongListInfo songListInfo = recommendSongList.get(selectedSongListIndex);
        TargetUrlOpen targetUrlOpen = new TargetUrlOpen();
        targetUrlOpen.setNs(songListInfo.getNs());
        targetUrlOpen.setType(songListInfo.getType());
        targetUrlOpen.setId(songListInfo.getId());
        targetUrlOpen.setGroupType(songListInfo.getGroupType());
        EventBus.getDefault().post(new EventOpenSongListPage(targetUrlOpen, songListInfo.getName()));
        // While this is set, setActiveInnerViewVisibility ignores calls; navigateVertical clears
        // it.
        songListPageOpened = true;
    }

    /**
     * 15 s timer from initViews that hides the now-playing line in loop mode.
     */
    private DelayedTask marqueeTimer;

    private void postSongChange() {
        // Deferred to the view's message queue and forced, so it always posts once it runs.
        post(this::forceSongChange);
    }

    /**
     * 更新下一首歌曲显示区域的内容和可见性。
     *
     * 当滚动字幕不处于循环模式（marqueeLoop 为 false）时，
     * 显示候播列表，并隐藏滚动字幕视图；
     * 否则隐藏候播列表，并在没有滚动字幕时显示标题。
     */
    private void updateNextSongArea() {
        if (!marqueeLoop) {

            if (marqueeText != null && !marqueeActive) {
                marqueeText.setVisibility(View.GONE);
            }
            if (nextSongLayout != null) {
                updateNextSongList();
                nextSongLayout.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (nextSongLayout != null) {
            nextSongLayout.setVisibility(View.INVISIBLE);
        }

        // In loop mode, with no custom content shown, this starts the 15 s now-playing display.
        if (!marqueeActive) {
            updateMarqueeVisibility(true);
        }
    }

    private void selectSongListItem(int currentPosition, boolean isCancelSelected) {
        // Clears the old highlight and sets the new one, or only clears it when isCancelSelected
        // is true, which also resets the index to 0. A position outside the list changes nothing.
        try {
            if (recommendSongList.size() > currentPosition) {

                // A stale index left from a replaced, shorter list is pulled in range before it is
                // used.
                if (selectedSongListIndex >= recommendSongList.size()) {
                    selectedSongListIndex = currentPosition;
                }
                recommendSongList.get(selectedSongListIndex).setSelected(false);
                recommendSongList.get(currentPosition).setSelected(!isCancelSelected);
                selectedSongListIndex = isCancelSelected ? 0 : currentPosition;
                suggestSongListGrid.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Exceptions are only printed; for example, calling this before the grid has an
            // adapter fails at notifyDataSetChanged.
            e.printStackTrace();
        }
    }

    private void selectSongItem(int currentPosition, boolean isCancelSelected) {
        // Same as selectSongListItem for the song row, but without the stale-index guard: an
        // out-of-range selectedSongIndex throws, the exception is caught, and nothing changes.
        try {
            if (recommendMusicList.size() > currentPosition) {
                recommendMusicList.get(selectedSongIndex).isSelected = false;
                recommendMusicList.get(currentPosition).isSelected = !isCancelSelected;
                selectedSongIndex = isCancelSelected ? 0 : currentPosition;
                suggestSongGrid.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last posted song-change event; notifySongChange uses it.
     */
    private long lastSongChangeTime = 0;

    /**
     * Start of the pay-status polling window; 0 until isPayPollingAllowed first runs.
     */
    private long payAuthTime = 0;

    /**
     * The single original/accompaniment button removed by updateTrackControls, and its position,
     * kept so it can be reinserted in the same place.
     */
    private PlayerControlBean removedControlBean = null;
    private int removedControlIndex = -1;

    /**
     * Limits a paid status to one new pay-code request.
     */
    private boolean payCodeRequested = false;

    private String formatPrice(double price) {
        // Double.toString output such as "30.0" becomes "30", while "29.9" is kept. Values of 10^7
        // and above print in scientific form, such as "1.0E7", and are left unchanged.
        String priceStr = String.valueOf(price);
        if (priceStr.endsWith(".0") || priceStr.endsWith(".00")) {
            priceStr = priceStr.substring(0, priceStr.lastIndexOf("."));
        }
        return priceStr;
    }

    private boolean isPayPollingAllowed() {

        // 30 minutes in ms. The window starts at the first call, and payAuthTime is written only
        // in this method. Example: a first call at T allows polling until just before T + 30 min.
        long timeInterval = 30 * 60 * 1000;
        long now = System.currentTimeMillis();

        if(payAuthTime == 0 || now - payAuthTime < timeInterval) {

            if(payAuthTime <= 0) {
                payAuthTime = now;
            }

            return true;
        }

        return false;
    }

    private boolean loadPaymentQrCode(String qrCodeUrl) {
        // Fails while the payment config is missing or this view is not visible.
        if(paymentQrBg == null || getVisibility() != View.VISIBLE) return false;


        // Go-to-pay-page mode shows no QR. The tag makes both Enter and a click post the payment
        // event, and true is returned without encoding.
        if(paymentQrBg.isGoPayPage()) {
            payQrLayout.setVisibility(GONE);
            payQrContainer.setTag(R.id.ll_qr_pay, "GoPayPage");
            return true;
        }else {
            payQrContainer.setTag(R.id.ll_qr_pay, null);
            payQrLayout.setVisibility(VISIBLE);
        }

        FullScreenQrBgBean.QrcodeCoordinateBean coordinate = paymentQrBg.getQrcodeCoordinate();
        // Reuses the layout's existing params, which must be LinearLayout params; only the margins
        // come from the config.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)payQrLayout.getLayoutParams();
        params.leftMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getX());
        params.topMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getY());
        payQrLayout.setLayoutParams(params);

        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            int qrCodeWidth = AutoSizeUtils.mm2px(getContext(), coordinate.getW());
            int qrCodeHeight = AutoSizeUtils.mm2px(getContext(), coordinate.getH());
            bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrCodeUrl, BarcodeFormat.QR_CODE, null, qrCodeWidth, qrCodeHeight, null);
        }
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(bitmap)
                .priority(Priority.IMMEDIATE);

        requestBuilder.into(payQrImage);
        // true only when a bitmap was encoded from a non-empty URL.
        return bitmap != null;
    }

    private boolean loadPaymentBackground(String bgimgUrl) {
        // Sizes and positions the whole payment container from the config box. Unlike
        // loadQrBackground, it has no URL cache, so it starts a Glide load on every call.
        if(paymentQrBg == null) return false;
        FullScreenQrBgBean.BgimgCoordinateBean coordinate = paymentQrBg.getBgimgCoordinate();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AutoSizeUtils.mm2px(getContext(), coordinate.getW()),
                AutoSizeUtils.mm2px(getContext(), coordinate.getH())
        );
        params.leftMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getX());
        params.topMargin = AutoSizeUtils.mm2px(getContext(), coordinate.getY());
        payQrContainer.setLayoutParams(params);



        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .load(bgimgUrl)
                .priority(Priority.IMMEDIATE);

        requestBuilder.into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                payQrContainer.setBackground(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
            }
        });
        // Reports success as soon as the URL is non-empty, before the image arrives.
        return !TextUtils.isEmpty(bgimgUrl);
    }

    private boolean showProductInfo() {
        // Needs a loaded product list and an index inside it.
        if (products == null || products.size() == 0 || selectedProductIndex < 0 || selectedProductIndex >= products.size()) {
            return false;
        }

        PaymentBean.ProductsBean productsBean = products.get(selectedProductIndex);

        if (TextUtils.isEmpty(productsBean.getActivityIconText())) {
            saleSignView.setVisibility(View.GONE);
        }else {
            saleSignView.setVisibility(View.VISIBLE);
            saleSignView.setText(productsBean.getActivityIconText());
        }
        String priceText = formatPrice(productsBean.getPrice());
        priceNowView.setText(priceText);

        double labelPrice = productsBean.getLabelPrice();
        // The original price is shown struck through only when it is positive.
        if (labelPrice > 0) {
            priceEverView.setText(String.format(getContext().getString(R.string.unit_money_label), formatPrice(productsBean.getLabelPrice())));
            priceEverView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            priceEverView.setVisibility(View.VISIBLE);
        } else {
            priceEverView.setVisibility(View.GONE);
        }

        productNameView.setText(productsBean.getProductName());

        if (TextUtils.isEmpty(productsBean.getDiscountIconText())) {
            saleDescView.setVisibility(View.GONE);
        }else {
            saleDescView.setVisibility(View.VISIBLE);
            saleDescView.setText(productsBean.getDiscountIconText());
        }

        if(StringUtils.isEmpty(productsBean.getRemark())) {
            productDescView.setVisibility(View.GONE);
        }else {
            productDescView.setText(productsBean.getRemark());
            productDescView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void loadRecommendations(MusicListInfoBean.MusicInfo musicInfo) {
        // For the same song, the loaded list is refreshed and focused without a request.
        // lastRecommendSerialNo is set only after a successful load, so the adapter exists on this
        // path.
        if (musicInfo.getSerialNo().equals(lastRecommendSerialNo)) {
            suggestSongGrid.getAdapter().notifyDataSetChanged();
            suggestSongGrid.requestFocus();
            return;
        }

        selectSongItem(0, true);

        // The request runs on the IO scheduler and its result is delivered on the main thread. By
        // then navigateVertical has already set focusArea to 1, so an empty or failed result
        // closes the strip through an UP step from row 1.
        BoxApi.getInstance().getApiService().getRecommendMusic(musicInfo.getSerialNo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<RecommendMusicBean>() {
                    @Override
                    public void onNext(RecommendMusicBean recommendMusicBean) {

                        if (recommendMusicBean == null || recommendMusicBean.getData() == null || recommendMusicBean.getData().getMedias() == null || recommendMusicBean.getData().getMedias().size() == 0) {
                            navigateVertical(false, KeyEvent.KEYCODE_DPAD_UP);
                            return;
                        }

                        lastRecommendSerialNo = musicInfo.getSerialNo();
                        // Both list-row indices start at 0 for the new song.
                        selectedSongListIndex = 0;
                        lastSongListIndex = 0;
                        // 展示推荐的歌曲
                        showRecommendSongs(recommendMusicBean.getData().getMedias());

                        // 展示歌单信息
                        showRecommendSongLists(recommendMusicBean.getData().getSongList());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(e.toString());
                        navigateVertical(false, KeyEvent.KEYCODE_DPAD_UP);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void setFullScreenQrBgBean(FullScreenQrBgBean fullScreenQrBgBean) {
        // Stores the config and redraws only when the QR or background URL changed. A null config
        // clears the URLs but keeps the old fullScreenQrBg and does not redraw. The panel is asked
        // to show only when both URLs are non-empty.
        boolean update = false;
        if (fullScreenQrBgBean != null) {
            fullScreenQrBg = fullScreenQrBgBean;
            update = !TextUtils.equals(qrCodeUrl, fullScreenQrBgBean.getQRCodeUrl()) || !TextUtils.equals(bgImgUrl, fullScreenQrBgBean.getBgimgUrl());
            qrCodeUrl = fullScreenQrBgBean.getQRCodeUrl();
            bgImgUrl = fullScreenQrBgBean.getBgimgUrl();
        } else {
            qrCodeUrl = null;
            bgImgUrl = null;
        }
        if (update)
            updateFullScreenQr(
                    !TextUtils.isEmpty(qrCodeUrl) && !TextUtils.isEmpty(bgImgUrl),
                    false
            );
    }

    private void setPaymentQrBgBean(FullScreenQrBgBean fullScreenQrBgBean) {
        // Same pattern for the payment panel: it redraws only when the background URL changes, and
        // asks to show only when that URL is non-empty.
        boolean update = false;
        if (fullScreenQrBgBean != null) {
            paymentQrBg = fullScreenQrBgBean;
            update = !TextUtils.equals(paymentBgUrl, fullScreenQrBgBean.getBgimgUrl());
            paymentBgUrl = fullScreenQrBgBean.getBgimgUrl();
        } else {
            paymentBgUrl = null;
        }
        if (update)
            updatePaymentQr(
                    !TextUtils.isEmpty(paymentBgUrl)
            );
    }

    private void setPaymentQrCodeTimer(Long interval) {
        // Replaces any existing timer. When it fires, it hides the payment panel unless the
        // always-visible mode (-1) is set.
        if (paymentQrTimer != null) {
            paymentQrTimer.cancel();
            paymentQrTimer = null;
        }
        paymentQrTimer = new DelayedTask(interval) {
            @Override
            public void run() {

                if(paymentQrShowMode == -1) {
                    return;
                }
                updatePaymentQr(false);
            }
        };
    }

    private void setQrCodeTimer(Long interval) {
        // Replaces any existing timer with one that hides the music QR after the interval, except
        // in always-visible mode.
        if (qrCodeTimer != null) {
            qrCodeTimer.cancel();
            qrCodeTimer = null;
        }
        qrCodeTimer = new DelayedTask(interval) {
            @Override
            public void run() {
                if (!isQrAlwaysVisible()) {
                    updateFullScreenQr(false, false);
                }
            }
        };
    }

    private Disposable qrDisposable;

    private void disposeQrRequest() {
        // Cancels any in-flight background request so an older response cannot overwrite a newer
        // one.
        if (qrDisposable != null && !qrDisposable.isDisposed()) {
            qrDisposable.dispose();
        }
    }

    /** 恢复字幕默认字号和颜色 */
    private void resetMarqueeStyle() {

        if (marqueeText == null) return;

        // Skipped until initViews has stored a real size, so the -1 placeholder is never applied.
        if (defaultTextSize > 0) {
            marqueeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        }

        marqueeText.setTextColor(defaultTextColor);
    }

    private void scheduleMarqueeRestore() {
        // Removing first keeps at most one restore pending.
        handler.removeCallbacks(restoreRunnable);
        handler.postDelayed(restoreRunnable, 15 * 1000L);
    }

    private void layoutControlBar() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlBar.getLayoutParams();
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.fragment_videoplay_contorlicon_width);
        int itemSpacing = getResources().getDimensionPixelSize(R.dimen.fragment_videoplay_contorlicon_item_spacing);
        // Width is n buttons plus n - 1 gaps, raised to at least 1400 and capped at the design
        // width. Example: 8 buttons of 150 with gaps of 20 give 1340, which rises to 1400; with a
        // design width of 1920, each side margin becomes mm2px(520) / 2.
        int width = itemWidth * controlBeans.size() + (controlBeans.size() - 1) * itemSpacing;
        if (width < 1400) {
            width = 1400;
        }
        if (width > AutoSizeConfig.getInstance().getDesignWidthInDp()) {
            width = AutoSizeConfig.getInstance().getDesignWidthInDp();
        }
        params.leftMargin = AutoSizeUtils.mm2px(getContext(), (AutoSizeConfig.getInstance().getDesignWidthInDp() - width)) / 2;
        params.rightMargin = AutoSizeUtils.mm2px(getContext(), (AutoSizeConfig.getInstance().getDesignWidthInDp() - width)) / 2;
        controlBar.setLayoutParams(params);
    }

    private void layoutNextSongArea(int width, int height, int leftMargin, int topMargin) {
        // Adds 30 mm, converted to pixels, to the QR panel width and shifts the area left by half
        // of that, so it stays centred under the panel. It sits one padding below the panel's
        // bottom edge.
        int padding = AutoSizeUtils.mm2px(getContext(), 30f);
        leftMargin -= padding / 2;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nextSongLayout.getLayoutParams();
        params.width = width + padding;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin + height + padding;
        nextSongLayout.setLayoutParams(params);
    }

    private void updateNextSongList() {
        // Hides all three rows first, so a short queue leaves the unused rows hidden.
        for (TextView textView : nextSongNameViews) {
            textView.setVisibility(View.GONE);
        }
        List<MusicListInfoBean.MusicInfo> musicInfos = NormalPlayQueue.getInstance().getPlayList();
        int count = musicInfos.size();
        if (count > 0) {
            // Shows play-list entries 1 to 3 (the first entry is skipped), numbered 1 to 3. The
            // label then gives count - 4 when more than four songs are queued and 0 otherwise.
            // Example: 6 queued shows entries 1 to 3 and a remaining count of 2.
            for (int i = 1; i < musicInfos.size() && i < 4; i++) {
                int index = i - 1;
                if (nextSongNameViews.size() > index) {
                    TextView textView = nextSongNameViews.get(index);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(i + "." + musicInfos.get(i).getNameNorm());
                }
            }
            if (count > 4) {
                nextSongCount.setText("- 后面还有" + (count - 4) + "首 -");
                return;
            }
        }

        nextSongCount.setText("- 后面还有0首 -");
    }

    /**
     * 准备播放滚动字幕，根据滚动数据源设置滚动文字内容
     */
    public void onMarqueeEvent(EventMarquee marquee) {
        // Entry point for a new marquee. Pending reset and restore runs are cancelled first so the
        // old cycle cannot interfere. Empty content resets to the default caption. A looping event
        // starts the 15 s cycle. A non-looping event shows the content once with the
        // upcoming-songs panel beside it.
        if (marqueeText == null || marquee == null) {
            return;
        }

        handler.removeCallbacks(resetRunnable);
        handler.removeCallbacks(restoreRunnable);

        if (TextUtils.isEmpty(marquee.getContent())) {
            resetMarquee();
            return;
        }

        marqueeLoop = marquee.isLoop();

        this.marquee = marquee;

        if (marquee.isLoop()) {
            showLoopMarquee(marquee);
        } else {
            // Non-loop content is not part of a cycle, so restoreMarquee will do nothing for it.
            marqueeRunning = false;
            showMarquee(marquee);
            updateNextSongArea();
        }
    }

    /** 更新控制按钮的选中状态 */
    protected void setControlState(int contentTag, boolean currentState) {
        // Passes the sentinels -1 and null so only the selected state changes.
        updateControlButton(contentTag, currentState, -1, null);
    }

    /**
     * 设置播放暂停状态
     */
    public void updatePlayState(boolean isPlaying) {
        if (controlBar == null) {
            return;
        }
        // The play button shows its selected state while playback is paused.
        setControlState(R.string.videoplay_controllay_play, !isPlaying);
    }

    public void refreshNowPlaying() {
        // The list is refreshed only in non-loop mode, which is the only mode that shows it. The
        // song-change event is posted later and forced, and the second screen is refreshed last.
        if (!marqueeLoop && nextSongLayout != null) {
            updateNextSongList();
        }
        refreshNowPlayingText();
        postSongChange();
        refreshPresentation();
    }

    /** 更新收藏状态 */
    public void updateCollectState() {
        if (controlBar == null) {
            return;
        }
        MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
        // With no current song, the collect button shows as unselected.
        setControlState(R.string.videoplay_controllay_star, musicInfo != null ? musicInfo.isCollected() : false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventFullPlayerQrHide(EventFullPlayerQrHide eventFullPlayerQrHide) {
        // QR_HIDE hides the panel without a server refresh; any other type shows it and
        // re-requests the config.
        boolean showQrCode = eventFullPlayerQrHide.mEventType == EventFullPlayerQrHide.QR_HIDE ? false : true;
        updateFullScreenQr(showQrCode, showQrCode);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateTrackControls(boolean open) {
        if (!open) {
            // 遍历客控集合，删除伴唱和原唱
            for (int i = 0; i < controlBeans.size(); i++) {
                PlayerControlBean controlBean = controlBeans.get(i);
                if (controlBean.getTitle() == R.string.videoplay_controllay_yc || controlBean.getTitle() == R.string.videoplay_controllay_bc) {
                    // 保存被删除的 PlayerControlBean
                    removedControlBean = controlBeans.remove(i);
                    removedControlIndex = i;  // 记录删除的位置

                    // 更新适配器
                    controlAdapter.notifyItemRemoved(i);
                    controlGrid.setNumColumns(controlBeans.size()); // 更新列数
                    break;  // 删除后可以跳出循环
                }
            }
            setControlState(R.string.videoplay_controllay_replay, true);
        } else {

            // 如果有被删除的元素，恢复它
            if (removedControlBean != null && removedControlIndex >= 0) {
                setControlState(R.string.videoplay_controllay_replay, false);
                // 把删除的 PlayerControlBean 重新添加回原位置
                controlBeans.add(removedControlIndex, removedControlBean);

                // 更新适配器
                controlAdapter.setData(controlBeans);
                controlAdapter.notifyItemInserted(removedControlIndex);
                controlGrid.setNumColumns(controlBeans.size()); // 更新列数

                // 重置删除记录
                removedControlIndex = -1;
                removedControlBean = null;
            }
        }
    }

    protected void requestFullScreenQr() {
        // Any earlier request is disposed first, so only the latest response applies. showTime -1
        // selects always-visible mode; 0 selects hidden mode. Any other value selects timed mode
        // with that many seconds, for example 20 → 20,000 ms, and the timer is rebuilt only when
        // the interval changes.
        disposeQrRequest();
        qrDisposable = BoxApi.getInstance().getFullScreenQrBackground(new ErrorReportingCallBack<CacheResult<FullScreenQrBgBean>>() {
            @Override
            public void onSuccess(CacheResult<FullScreenQrBgBean> result) {
                if (result != null && result.data != null) {
                    long showTime = result.data.getShowTime();
                    if (showTime == -1L) {
                        qrShowMode = -1;
                    } else if (showTime != 0L) {
                        qrShowMode = 1;
                        long interval = showTime * 1000L;
                        if (qrCodeInterval != interval) {
                            qrCodeInterval = interval;
                            setQrCodeTimer(qrCodeInterval);
                        }
                    } else {
                        qrShowMode = 0;
                    }
                    setFullScreenQrBgBean(result.data);
                } else {
                    // A missing result clears the URLs, which keeps the panel from showing on
                    // later refreshes.
                    setFullScreenQrBgBean(null);
                }
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
            }
        });
    }

    /**
     * 返回布局资源
     */
    protected int getLayoutRes() {
        // Override point for subclasses; it is read during construction through initViews.
        return R.layout.view_player_active_view;
    }

    protected void loadPaymentQrConfig() {

        // Reads the payment panel config from the boot config and maps showTime to the same three
        // modes as the music QR. setPaymentQrBgBean runs even for a null config, which clears the
        // background URL.
        FullScreenQrBgBean fullScreenQrBgBean = BootConfigUtil.Companion.getInstance().getBootConfig(getContext()).getFullScreenPayQrCodeBgimg();
        if(fullScreenQrBgBean != null) {

            long showTime = fullScreenQrBgBean.getShowTime();
            if(showTime == -1) {
                paymentQrShowMode = -1;
            }else if(showTime != 0) {
                paymentQrShowMode = 1;
                if (this.paymentQrInterval != showTime * 1000L) {
                    this.paymentQrInterval = showTime * 1000L;
                    setPaymentQrCodeTimer(paymentQrInterval);
                }
            }else {
                paymentQrShowMode = 0;
            }
        }

        setPaymentQrBgBean(fullScreenQrBgBean);

    }

    /**
     * 加歌
     */
    protected void orderRecommendSong() {
        // The caller must keep selectedSongIndex inside recommendMusicList. A song already in the
        // queue only shows a toast; otherwise an order event is posted.
        MusicListInfoBean.MusicInfo data = recommendMusicList.get(selectedSongIndex);
        if (NormalPlayQueue.getInstance().containsSerialNo(data.getSerialNo())) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.pointed_already);
            return;
        }
        EventBus.getDefault().post(new EventOrderSong(1, data));
    }

    public void setFullScreenQrVisible(boolean show) {
        // Showing also triggers a server refresh of the QR config; hiding does not.
        updateFullScreenQr(show, show);
    }

    public void initControlBar() {
        // Requires setChannelSet first. It starts with the bar invisible, builds the buttons
        // through channelSet, preselects the track button, wires the click and key listeners and
        // sizes the bar.
        controlBar.setVisibility(INVISIBLE);
        controlBeans = channelSet.buildFullscreenControls(getContext());
        locateTrackControl();
        controlAdapter = new PlayerControlAdapter(getContext(), controlBeans);
        controlGrid.setNumColumns(controlBeans.size());
        controlGrid.setAdapter(controlAdapter);
        controlGrid.setOnItemClickListener(this);
        controlGrid.setOnKeyListener(this);

        layoutControlBar();
    }

    /**
     * 重新加载控制栏
     */
    public void reloadControlBar() {
        // Same rebuild as initControlBar but leaves the bar's visibility alone.
        controlBeans = channelSet.buildFullscreenControls(getContext());
        locateTrackControl();
        controlAdapter = new PlayerControlAdapter(getContext(), controlBeans);
        controlGrid.setNumColumns(controlBeans.size());
        controlGrid.setAdapter(controlAdapter);
        controlGrid.setOnItemClickListener(this);
        controlGrid.setOnKeyListener(this);

        layoutControlBar();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Removing before posting keeps a single ten-minute loop, even though the constructor
        // already posted one.
        handler.removeCallbacks(periodicRunnable);
        handler.postDelayed(periodicRunnable, QR_TIMER_INTERVAL);

        // Registers again after a detach; the check avoids doubling the constructor's
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        // 移除所有延迟任务
        handler.removeCallbacks(resetRunnable);
        handler.removeCallbacks(restoreRunnable);
        handler.removeCallbacks(periodicRunnable);

        // 清理 marquee 状态
        marquee = null;
        marqueeActive = false;
        marqueeRunning = false;
        marqueeScrolling = false;
        marqueeLoop = true;

        // With the timers stopped, no hide or marquee callback runs on a detached view.
        cancelTimers();

        // onAttachedToWindow registers again if the view is reattached.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        StringBuffer stringBuffer = new StringBuffer();
        // channelSet handles the click first and writes into the buffer whether the bar should
        // close. "true" (parsed without regard to case) hides the bar; any other text leaves it
        // up. If channelSet does not handle the click, the button's title resource selects the key
        // function code to post.
        if(channelSet.handleControlClick(getContext(), controlBeans.get(position).getTitle(), stringBuffer)) {

            if(Boolean.parseBoolean(stringBuffer.toString())) {
                setControlBarVisible(false);
            }

            return;
        }

        switch (controlBeans.get(position).getTitle()) {
            case R.string.videoplay_controllay_pause:
            case R.string.videoplay_controllay_play:
                EventBus.getDefault().post(new EventKeyFunction(5));
                break;
            case R.string.videoplay_controllay_star:
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo != null) {
                    // The collected state picks between codes 41 and 40, so the same button
                    // toggles.
                    if (musicInfo.isCollected()) {
                        EventBus.getDefault().post(new EventKeyFunction(41));
                    } else {
                        EventBus.getDefault().post(new EventKeyFunction(40));
                    }
                } else {
                    return;
                }

                break;
            case R.string.videoplay_controllay_replay:
            case R.string.videoplay_controllay_replay_notrack:
                EventBus.getDefault().post(new EventKeyFunction(10));
                break;
            case R.string.videoplay_controllay_choosesong:
                setControlBarVisible(false);
                EventBus.getDefault().post(new EventKeyFunction(9));
                break;
            case R.string.videoplay_controllay_nextone:
                EventBus.getDefault().post(new EventKeyFunction(1));
                return;
            case R.string.videoplay_controllay_bc:
            case R.string.videoplay_controllay_yc:
                EventBus.getDefault().post(new EventKeyFunction(2));
                break;
            case R.string.videoplay_controllay_playcicle:
            case R.string.videoplay_controllay_playonlyone:
                EventBus.getDefault().post(new EventKeyFunction(8));
                break;
            case R.string.videoplay_controllay_skip_prelude:
                EventBus.getDefault().post(new EventKeyFunction(55));
                break;
            case R.string.videoplay_controllay_recorder:
                setControlBarVisible(false);
                EventBus.getDefault().post(new EventKeyFunction(17));
                break;
            case R.string.videoplay_controllay_definition:
                EventBus.getDefault().post(new EventKeyFunction(48));
                break;
            case R.string.videoplay_controllay_score:
                EventBus.getDefault().post(new EventKeyFunction(60));
                break;
            case R.string.videoplay_controllay_pointed:
                // 弹出已点列表
                setControlBarVisible(false);
                EventBus.getDefault().post(new EventKeyFunction(16));
                break;
            case R.string.videoplay_controllay_dislike:
                MusicListInfoBean.MusicInfo musicInfo1 = PlayerManager.getInstance().getCurrentMusicInfo();
                if (musicInfo1 == null) {
                    return;
                }

                // A media unlike flag of 1 selects code 57; any other value selects 56.
                EventBus.getDefault().post(new EventKeyFunction(musicInfo1.getMediaIsUnlike() == 1 ? 57 : 56));
                break;
            default:
                return;
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles only LEFT and RIGHT, routed by whichever area is showing. Both down and up
        // events are consumed, even when no branch applies, so the grid's default navigation never
        // runs for these keys.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        if (controlBar.isShown()) {

            handleControlKey(keyCode, event);

        } else if (focusArea == 1 && suggestSongGrid.isShown() && suggestSongGrid.getAdapter() != null) {

            handleSongListKey(keyCode, event);

        } else if (focusArea == 2 && suggestSongListGrid.isShown() && suggestSongListGrid.getAdapter() != null) {

            handleRecommendKey(keyCode, event);

        }
        return true;
    }

    private void handleControlKey(int keyCode, KeyEvent event) {
        // Moves the bar selection with wrap-around. LEFT at 0 jumps to the last child and RIGHT at
        // the last adapter item jumps to 0. Example: with 6 buttons, LEFT at 0 gives 5 and RIGHT
        // at 5 gives 0.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int index = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (controlGrid.getSelectedItemPosition() == 0) {
                        index = controlGrid.getChildCount();
                    } else {
                        index = controlGrid.getSelectedItemPosition();
                    }
                    index = index - 1;

                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (controlGrid.getSelectedItemPosition() == controlAdapter.getCount() - 1) {
                        index = 0;
                    } else {
                        index = controlGrid.getSelectedItemPosition() + 1;
                    }
                    break;
                default:
                    return;
            }

            controlGrid.setCurrentSelectItemPosition(index);
            controlGrid.setSelection(index);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onScoreEvent(EventScore eventScore) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the view goes to the gesture detector, and its result decides whether the
        // event is consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public void setActiveInnerViewVisibility(boolean show) {

        // Ignored while a song-list page opened from the strip is showing, so that page is not
        // covered by the bar.
        if(songListPageOpened) {
            return;
        }

        setControlBarVisible(show);
        songListPageOpened = false;
    }

    public void updateFullScreenQr(boolean show, boolean refresh) {
        // Mode 0, the stored hide preference ("1") and the app-level hidden switch each force the
        // panel off, and a network connection is required. The image and the background must both
        // succeed; the && skips the background when encoding fails. On success the QR is mirrored
        // to the second screen and the hide timer starts. refresh re-requests the config only
        // while this view is visible.
        boolean visible = qrShowMode == 0 ? false : show;
        boolean allowed = PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR, "0").equals("1") ? false : visible;
        if (!AppSettings.getInstance().isQrHidden() && allowed) {
            if (NetworkUtil.isNetworkAvailable(getContext())) {
                if (loadMusicQrCode(qrCodeUrl) && loadQrBackground(bgImgUrl)) {
                    showPresentationQr(fullScreenQrBg);
                    qrContentLayout.setVisibility(VISIBLE);
                    qrCodeTimer.start(true);
                } else {
                    qrContentLayout.setVisibility(INVISIBLE);
                }
                if (refresh && getVisibility() == VISIBLE) {
                    requestFullScreenQr();
                }
            } else {
                qrContentLayout.setVisibility(INVISIBLE);
            }
        } else {
            qrContentLayout.setVisibility(INVISIBLE);
        }
        // In loop mode the upcoming-songs panel is hidden after every QR update, since it sits
        // below the QR panel.
        if (!marqueeLoop) {
            return;
        }
        nextSongLayout.setVisibility(INVISIBLE);
    }

    public void setChannelSet(MainPageDelegate channelSet) {
        // Also gives channelSet a reference back to this view; initControlBar and reloadControlBar
        // depend on this call.
        this.channelSet = channelSet;
        this.channelSet.setPlayerView(this);
    }

    public void addDanmu(DanmuBean danmuBean) {
        // Forwards the item to the bullet-comment view bound in initViews.
        danmuView.addDanmu(danmuBean);
    }
}
