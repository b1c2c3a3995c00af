/*
 * Base class for the app's paged fragments. It inflates a view binding and remembers which leaf
 * view last had focus, so focus can be restored. It reports page open, close and visibility to
 * tracking and app settings. It also fetches a server-side popup for each page code and posts it
 * as an event at one of three trigger points. Lifecycle order matters: onCreate makes the
 * disposable container, onCreateView sets the binding, onActivityCreated wires focus listeners and
 * records the open time, and onDestroy reports the close and releases subscriptions.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.app.AppActivityRegistry;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.dialog.ProgressDialog;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.net.DyDialogBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.core.BasePlayQueue;
import cn.calnovo.karaoke.box.player.core.LoopPlayQueue;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerEffect;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.FeatureSwitch;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.karaoke.box.voice.model.TurnPageBean;
import cn.calnovo.track.TrackType;
import cn.calnovo.karaoke.box.track.TrackManager;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.ui.dialog.base.BaseDialogFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.utils.AutoSizeUtils;

public abstract class BaseFragment<VB extends ViewBinding> 
    extends RightFragment implements View.OnFocusChangeListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so getViewBinding returns null outside
     * that span.
     */
    private VB binding;
    /**
     * Last view that gained focus, set by onFocusChange, tryFocusView or setFocusedView.
     * requestInitialFocus prefers it over the content view, so returning to a page puts focus back
     * where it was.
     */
    private View focusedView;
    /**
     * Created in onCreate and cleared in onDestroy; subclasses add their subscriptions here so
     * they end with the fragment.
     */
    protected CompositeDisposable disposables;
    private ProgressDialog progressDialog;
    private io.reactivex.disposables.Disposable dialogSubscription;
    private io.reactivex.disposables.Disposable popupSubscription;
    protected PageSidebar pageSidebar;
    protected JSONObject pageTrackParams;

    /**
     * Timestamp returned by trackPageOpen; trackPageClose subtracts it from the current time to
     * report how long the page was open.
     */
    private long pageOpenTime;
    /**
     * Popup fetched for this page. It is held until dismissDynamicDialog is called with a trigger
     * equal to its pop timing, then posted and cleared.
     */
    private DyDialogBean pendingDynamicDialog = null;
    /**
     * Remembers whether onActivityCreated registered with EventBus, so onDestroy unregisters only
     * in that case.
     */
    private boolean eventBusRegistered = false;
    /**
     * Set by a page that takes focus itself when it becomes visible; cleared on each onPageVisible.
     */
    protected boolean lifecycleEvent;

    protected abstract VB inflateBinding(@NonNull LayoutInflater inflater,
                   @Nullable ViewGroup container);

    protected abstract View getContentView();

    /**
     * Subclasses return true to be registered on the default EventBus; the value is read once, in
     * onActivityCreated.
     */
    public boolean isEventBusEnabled() {
        return false;
    }

    public void onNetworkEvent(EventNetwork event) {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBusRegistered = isEventBusEnabled();
        if (eventBusRegistered && !eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Runs once the view hierarchy exists, so every leaf view reports focus changes back to
        // onFocusChange.
        bindFocusListeners(getView());
        // The open time is kept so that the close event can carry the page's duration.
        pageOpenTime = trackPageOpen();
    }

    @Override
    public void onAttach(Context context) {
       // Density is recomputed before super.onAttach, so layouts inflated afterwards use the
       // chosen base; with no activity available nothing changes.
       updateAutoSizeBase();
        super.onAttach(context);
    }

    public void updateAutoSizeBase() {
        if(getActivity()!=null) {
            boolean designedBaseOnHeight = false;
            boolean baseOnWidth = false;

            // Chooses the AutoSize base: width when the width scale is at most the height scale
            // plus 0.1. Example: 1920 px on a 960 dp design width gives 2.0, and 1080 px on a 540
            // dp design height gives 2.0; since 2.0 <= 2.1, the base is width.
            designedBaseOnHeight = ((float) AutoSizeConfig.getInstance().getScreenWidth() / AutoSizeConfig.getInstance().getDesignWidthInDp()) <=
                    ((float) AutoSizeConfig.getInstance().getScreenHeight() / AutoSizeConfig.getInstance().getDesignHeightInDp()) + 0.1F;

            baseOnWidth = designedBaseOnHeight;

            // Global density is reconverted only when the base actually changes, so repeated
            // attaches on the same screen do no extra work.
            if (AutoSizeConfig.getInstance().isBaseOnWidth() != baseOnWidth) {
                AutoSizeConfig.getInstance().setBaseOnWidth(baseOnWidth);
                AutoSize.autoConvertDensityOfGlobal(getActivity());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = inflateBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested in a post, so it happens after the first layout pass; a null content
        // view is skipped.
        focusViewLater(getContentView());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does not clear focusedView, so it keeps the last view that had focus.
        if (hasFocus) {
            this.focusedView = v;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding and the focused view stops the fragment from holding the destroyed
        // view tree while the instance lives on.
        binding = null;
        focusedView = null;
    }

    @Override
    public void onDestroy() {
        // Close tracking runs first, and it also fires a pending popup whose pop timing is 3.
        trackPageClose();
        super.onDestroy();
        // clear disposes the current subscriptions but leaves the container usable.
        disposables.clear();
        // Stops an in-flight popup request so that its result cannot arrive after destroy.
        if (popupSubscription != null) popupSubscription.dispose();
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        if (eventBusRegistered && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
            eventBusRegistered = false;
        }
    }

    protected void trackPageClose() {
        dismissDynamicDialog(3);
        // Pages without a page code are not reported. Example: opened at 1000 ms and destroyed at
        // 4500 ms gives the duration "3500".
        if (StringUtils.isEmpty(ConstPage.classToPageCode(getClass()))) return;
        TrackManager.getInstance().trackEvent(TrackType.page_close, ConstPage.classToPageCode(getClass()), String.valueOf(System.currentTimeMillis() - pageOpenTime));
    }

    protected long trackPageOpen() {
        // Track params are set before the open event, so the event goes out with this page as its
        // source.
        trackPageParams();
        String pageCode = ConstPage.classToPageCode(getClass());
        fetchDynamicDialog(pageCode);
        if(StringUtils.isNotEmpty(pageCode)) {
            Bundle bundle = getArguments();
            // A JUMP_FROM argument selects page_open2, which also carries the referring page;
            // without it, page_open1 is sent with only the page code.
            String jumpFrom = bundle != null ? bundle.getString("JUMP_FROM") : null;
            if (TextUtils.isEmpty(jumpFrom)) {
                TrackManager.getInstance().trackEvent(TrackType.page_open1, pageCode);
            } else {
                TrackManager.getInstance().trackEvent(TrackType.page_open2, pageCode, jumpFrom);
            }
        }

        // The time is taken after tracking and the popup request have started; onActivityCreated
        // stores it in pageOpenTime.
        return System.currentTimeMillis();
    }

    public void fetchDynamicDialog(String pageCode) {
        // No request is made without a page code or when FeatureSwitch is off, and
        // pendingDynamicDialog stays unchanged.
        if(TextUtils.isEmpty(pageCode)) return;
        if(!FeatureSwitch.getInstance().isEnabled()) return;
        // The request runs on the io scheduler and its result arrives on the main thread, where it
        // becomes the pending popup. Errors are ignored and leave any existing pending popup in
        // place.
        popupSubscription = BoxApi.getInstance().getPayPopup(pageCode)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribeWith(new io.reactivex.observers.DisposableObserver<DyDialogBean>() {

            @Override
            public void onNext(@NonNull DyDialogBean bean) {
                // Each emitted popup replaces the pending one and is checked at once against
                // trigger 1.
                setPendingDynamicDialog( bean);
            }

            @Override
            public void onError(@NonNull Throwable t) {}

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void tryFocusView(View view) {
        try {
            // In touch mode the view is recorded even when requestFocus fails. Exceptions are only
            // logged, so a failed attempt leaves focusedView unchanged.
            if(view.requestFocus() || view.isInTouchMode()) {
                this.focusedView = view;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    public void scrollListDown(AbsListView listView, int position) {
        if(listView != null) {
            // Scrolling is posted so it runs after pending layout; a null list is ignored.
            listView.post(() -> smoothScrollDownBy(position, listView));
        }
    }

    public void scrollListUp(AbsListView listView, int position) {
        if(listView != null) {
            listView.post(() -> smoothScrollUpBy(position, listView));
        }
    }

    private void smoothScrollDownBy(int position, AbsListView listView) {
        try {
            int offset = 0;

            // The position picks a fixed distance in mm, which AutoSizeUtils converts to pixels
            // for the current activity. Positions outside 1 to 5 leave offset at 0, so nothing
            // moves.
            switch (position) {
                case 1: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 720);
                    break;
                }
                case 2: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 735);
                    break;
                }
                case 3: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 750);
                    break;
                }
                case 4: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 840);
                    break;
                }
                case 5: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 760);
                    break;
                }
            }

            // The second argument is the scroll duration in milliseconds, here 0.
            listView.smoothScrollBy(offset, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void smoothScrollUpBy(int position, AbsListView listView) {
        try {
            int offset = 0;

            switch (position) {
                case 1: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 720);
                    break;
                }
                case 2: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 735);
                    break;
                }
                case 3: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 750);
                    break;
                }
                case 4: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 840);
                    break;
                }
                case 5: {
                    offset = AutoSizeUtils.mm2px(getBaseActivity(), 760);
                    break;
                }
            }

            // Uses the same table as smoothScrollDownBy, negated to scroll up; for example,
            // position 3 scrolls up by the pixel value of 750 mm.
            listView.smoothScrollBy(-offset, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onListScrolled(AbsListView listView, int state, int position) {}

    public void onPageReady() {}

    /**
     * Null results are ignored, so an empty response does not clear a popup that is already
     * pending.
     */
    private void setPendingDynamicDialog(DyDialogBean dialogBean) {
        if (dialogBean == null) {
            return;
        }
        this.pendingDynamicDialog = dialogBean;
        // Trigger 1 is the moment the fetch arrives: a popup with pop timing 1 is posted as soon
        // as it is received.
        dismissDynamicDialog(1);
    }

    protected void focusViewLater(View view) {
        if(view != null) {
            view.post(() -> tryFocusView(view));
        }
    }

    /**
     * Recurses through view groups and sets the listener only on non-group views; the groups
     * themselves get no listener.
     */
    protected void bindFocusListeners(View view) {
        if(view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    bindFocusListeners(group.getChildAt(index));
                }
            } else {
                view.setOnFocusChangeListener(this);
            }
        }
    }

    // Posts the pending dialog when its pop timing equals the trigger; returns whether it pops on trigger 2.
    public boolean dismissDynamicDialog(int trigger) {
        // With no pending popup, or no pop timing on it, the method posts nothing and returns
        // false.
        boolean hostVisible = false;

        if (this.pendingDynamicDialog != null && this.pendingDynamicDialog.getPopTimed() != null) {
            // The return value reports only whether the pop timing is 2, whatever trigger was
            // passed. It is still true when trigger 2 has just posted and cleared the popup.
            if(2 == this.pendingDynamicDialog.getPopTimed()) {
                hostVisible = true;
            }

            if(trigger == this.pendingDynamicDialog.getPopTimed()) {
                // The show time is given in seconds and becomes milliseconds here, so showTime 5
                // gives 5000. The event carries the popup's priority and content and goes out
                // through EventPoster.
                EventWebDialog dialog = new EventWebDialog(
                        this.pendingDynamicDialog.getPriority(),
                        true,
                        Long.valueOf(this.pendingDynamicDialog.getShowTime() * 1000L),
                        "dynamicDialog",
                        this.pendingDynamicDialog.getContent()
                );

                EventPoster.postEvent(dialog);
                // Clearing the field means each popup is posted at most once.
                this.pendingDynamicDialog = null;
            }

            return hostVisible;

        } else {
            return false;
        }
    }

    /**
     * force is handed to the sidebar along with the now-playing data; updateNowPlaying passes true
     * and onPageVisible passes false. Nothing happens without a sidebar.
     */
    private void updateHeadBar(boolean force) {
        if(this.pageSidebar == null) {
            return;
        }

        MusicListInfoBean.MusicInfo musicInfo;

        // The current track comes from the queue that matches the dispatcher type. Any other type,
        // or no type, falls back to PlayerManager's own current track.
        if(PlayerManager.getInstance().getDispatcherType() != null) {
            BasePlayQueue playQueue;

            switch (PlayerManager.getInstance().getDispatcherType()) {
                case NORMAL:
                    playQueue = NormalPlayQueue.getInstance();
                    musicInfo = playQueue.getCurrentMusicInfo();
                    break;
                case LOOP:
                    playQueue = LoopPlayQueue.getInstance();
                    musicInfo = playQueue.getCurrentMusicInfo();
                    break;
                default:
                    musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                    break;
            }

        } else {
            musicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
        }

        String title;
        String imagePath;

        // With no track, the title is the empty-cover hint and the image path is empty.
        if (musicInfo == null) {
            title = getString(R.string.hint_head_cover_title_empty);
            imagePath = "";
        } else {
            String category = musicInfo.getActorsName();
            if (TextUtils.isEmpty(category)) {
                category = getResources().getString(R.string.unkonwn);
            }

            // The title is the now-playing prefix followed by the song name and the artist joined
            // by "——". An empty artist is replaced by the unknown string.
            title = String.format(
                    Locale.getDefault(),
                    getString(R.string.music_nowplay) + "%s——%s",
                    musicInfo.getNameNorm(),
                    category
            );

            imagePath = musicInfo.getOttPic();
        }

        this.pageSidebar.setNowPlaying(title, imagePath, force);

        // The count always comes from the normal queue, whatever the dispatcher type. Example: 150
        // songs shows "99+", 5 shows "5", and 0 shows the plain title with no count.
        int queueSize = NormalPlayQueue.getInstance().getPlayList().size();

        String queueLabel;

        if(queueSize > 99) {
            queueLabel = String.format(
                    Locale.getDefault(),
                    getString(R.string.format_head_action_title_play_list),
                    getString(R.string.fragment_songchoosed_title),
                    "99+"
            );

        } else if(queueSize > 0) {
            queueLabel = String.format(
                    Locale.getDefault(),
                    getString(R.string.format_head_action_title_play_list),
                    getString(R.string.fragment_songchoosed_title),
                    String.valueOf(queueSize)
            );

        } else {
            queueLabel = getString(R.string.fragment_songchoosed_title);
        }

        this.pageSidebar.setPlayListTitle(queueLabel);
    }

    /**
     * Asks the hosting activity to show its tip dialog, if an activity is found.
     */
    protected void hideActivityOverlay() {
        if(getBaseActivity() != null) {
            getBaseActivity().showTipDialog();
        }
    }

    protected void syncActivityState() {
        if(getBaseActivity() != null) {
            AppSettings.getInstance().syncState(getBaseActivity());
        }
    }

    public void setActivityFlag(boolean activate) {
        if(getBaseActivity() != null) {
            getBaseActivity().onFullscreenChanged(activate);
        }
    }

    public void setActivityOverlay(boolean activate) {
        if(getBaseActivity() != null) {
            getBaseActivity().onBackLayoutChanged(activate);
        }
    }

    /**
     * Dismisses only while the dialog is still attached to a fragment manager. The
     * state-loss-tolerant call lets this run after state is saved, and the field is cleared either
     * way.
     */
    public synchronized void dismissProgressDialog() {
        Fragment dialog = this.progressDialog;
        if (dialog != null && dialog.getFragmentManager() != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        progressDialog = null;
    }

    public synchronized void showCustomProgressDialog(
            @Nullable String message,
            boolean cancelable,
            boolean outsideTouchable,
            View view,
            ProgressDialog.Callback callback) {

        // Any existing dialog is dismissed first, so at most one progress dialog is tracked. It is
        // hosted in the child fragment manager and shown before its message, cancel options,
        // callback and focus view are set.
        dismissProgressDialog();
        progressDialog = new ProgressDialog();
        progressDialog.showDialog(getChildFragmentManager());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOutsideCancelable(outsideTouchable);
        progressDialog.setCallback(callback);
        progressDialog.setFocusView(view);
    }

    public synchronized void showProgressDialog() {
        // Defaults: no message, cancelable by back, not cancelable by an outside touch, and no
        // focus view or callback.
        showCustomProgressDialog(null, true, false, null, null);
    }

    public void trackPageParams() {
        String code = ConstPage.classToPageCode(getClass());

        if(StringUtils.isEmpty(code)) return;

        // The params are built once from the arguments and cached; later calls only re-send the
        // cached JSON as the tracking source. Only keys present in the arguments are added, so a
        // bundle with just TITLE yields code and title.
        if (pageTrackParams == null) {
            JSONObject params = new JSONObject();
            params.put("code", code);
            Bundle bundle = getArguments();

            if(bundle != null) {
                if(bundle.containsKey("TITLE")) {
                    params.put("title", bundle.getString("TITLE"));
                }
                if(bundle.containsKey("MESSAGE_NS")) {
                    params.put("ns", bundle.getString("MESSAGE_NS"));
                }
                if(bundle.containsKey("MESSAGE_TYPE")) {
                    params.put("type", bundle.getString("MESSAGE_TYPE"));
                }
                if(bundle.containsKey("MESSAGE_ID")) {
                    params.put("id", bundle.getString("MESSAGE_ID"));
                }
            }

            pageTrackParams = params;
        }

        TrackManager.getInstance().setSource(pageTrackParams.toJSONString());
    }

    public void handleTurnPage(TurnPageBean event) {
        if (event == null) {
            return;
        }

        // When seasons is true, page is forwarded to onListScrolled as the scroll state. Otherwise
        // a positive page scrolls down and zero or a negative page scrolls up, each with no list
        // and position 0, so only overrides of those methods act on it.
        boolean reset = event.seasons;
        int direction = event.page;

        if(reset) {
            onListScrolled(null, direction, 0);
        } else {
            if(direction > 0) {
                scrollListDown(null, 0);
            } else {
                scrollListUp(null, 0);
            }
        }
    }

    public Fragment getActivityFragment() {
        return getBaseActivity() == null ? null
                : getBaseActivity().getCurrentFragment();
    }

    /**
     * Returns false without focusing while MainActivity shows its status view, or when there is
     * neither a remembered view nor a content view. Otherwise it posts the focus request and
     * returns true.
     */
    public boolean requestInitialFocus() {
        if(getBaseActivity() instanceof MainActivity
                && ((MainActivity) getBaseActivity()).isStatusViewShowing()) {
            return false;
        }

        View view;

        if(getFocusedView() != null) {
            view = getFocusedView();
        } else if(getContentView() != null) {
            view = getContentView();
        } else {
            return false;
        }

        focusViewLater(view);
        return true;
    }

    protected void resetPlaybackState() {
        setActivityOverlay(false);
        closeActivityPanel();
    }

    public boolean isActivityReady() {
        BaseActivity current = getBaseActivity();

        // The conditions are evaluated left to right, so requestInitialFocus runs, and moves
        // focus, only when the page is not full screen and lifecycleEvent is false.
        if((current != null && current.isFullScreenPage())
                || lifecycleEvent
                || requestInitialFocus()) {
            return true;
        }

        return false;
    }

    public void sendActivityMessage(String action) {
        if(getBaseActivity() != null) {
            getBaseActivity().requestActionActive(action);
        }
    }

    public void refreshActivity() {
        if(getBaseActivity() != null) {
            getBaseActivity().refresh();
        }
    }

    public void openActivityPanel() {
        if(getBaseActivity() != null) {
            getBaseActivity().onPlayerStart();
        }
    }

    public void closeActivityPanel() {
        if(getBaseActivity() != null) {
            getBaseActivity().onPlayerStop();
        }
    }

    public void sendToActivity(Object payload) {
        if(getBaseActivity() != null) {
            getBaseActivity().showToast(payload);
        }
    }

    public boolean isPermitted(String flag, String scope) {
        return getBaseActivity() == null ? false : getBaseActivity().handleCustomAction(flag, scope);
    }

    protected boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        // Visibility is reported to AppSettings only when isTrackingEnabled returns true, which
        // subclasses may override.
        if(isTrackingEnabled()) {
            AppSettings.getInstance().onFragmentShown(getBaseActivity(), getClass());
        }
        trackPageParams();
        resetPlaybackState();
        // lifecycleEvent is cleared just before isActivityReady, so at this point focus is
        // requested unless the activity is on a full-screen page or MainActivity's status view is
        // showing.
        lifecycleEvent = false;
        isActivityReady();
        updateHeadBar(false);
        if(getBaseActivity()!=null) {
            // The back layout is shown only while AppSettings reports the player as active.
            getBaseActivity().setBackLayoutVisible(isPlayerActive());
        }
        // Resumes the image loading that onPageInvisible paused.
        Glide.with(this).resumeRequests();
    }

    @Override
    public void onPageInvisible() {
        super.onPageInvisible();
        if(isTrackingEnabled()) {
            AppSettings.getInstance().onFragmentHidden(getBaseActivity(), getClass());
        }
        Glide.with(this).pauseRequests();
        // Only the dialog subscription is disposed here; the popup request lives on until
        // onDestroy.
        if(dialogSubscription != null) {
            dialogSubscription.dispose();
        }
    }

    public void setSidebarVisible(boolean visible) {
        if(pageSidebar != null) {
            pageSidebar.setSidebarVisible(visible);
        }
    }

    public void setPageSidebar(PageSidebar sidebar) {
        this.pageSidebar = sidebar;
    }

    public void setFocusedView(View focusedView) {
        this.focusedView = focusedView;
    }

    /**
     * When the fragment is detached, this falls back to the registry's top activity, so the
     * forwarding methods below can still act. That activity must be a BaseActivity, or the cast
     * throws.
     */
    public BaseActivity getBaseActivity() {
        return getActivity() == null ? (BaseActivity) AppActivityRegistry.getInstance().getTopActivity() : (BaseActivity) getActivity();
    }

    protected boolean isPlayerActive() {
        return AppSettings.getInstance().isPlayerActive();
    }

    public VB getViewBinding() {
        return binding;
    }

    public View getFocusedView() {
        return focusedView;
    }

    protected boolean isDialogShowing() {
        // Reports false when no progress dialog is held.
        BaseDialogFragment dialog = this.progressDialog;
        return dialog == null ? false : dialog.isShowing();
    }

    public Context getActivityContext() {
        return getBaseActivity() == null ? null : getBaseActivity().getAppContext();
    }

    /**
     * The player calls from here on forward to the activity and do nothing when no activity is
     * found.
     */
    public void restorePlayState(RestorePlay playInfo) {
        if(getBaseActivity() != null) {
            getBaseActivity().restorePlayState(playInfo);
        }
    }

    public boolean isPlayerReady() {
        return getBaseActivity() != null && getBaseActivity().isPlayerReady();
    }

    public RestorePlay getCurrentPlayRestoreData() {
        return (getBaseActivity() == null ? null : getBaseActivity().getCurrentPlayRestoreData());
    }

    public RestorePlay getRestorePlay() {
        return (getBaseActivity() == null ? null : getBaseActivity().getRestorePlay());
    }

    public void pausePlayer() {
        if(getBaseActivity() != null) {
            getBaseActivity().pausePlayer();
        }
    }

    public void resumePlayer() {
        if(getBaseActivity() != null) {
            getBaseActivity().resumePlayer();
        }
    }

    public void releasePlayer() {
        if(getBaseActivity() != null) {
            getBaseActivity().releasePlayer();
        }
    }

    public void playNext() {
        if(getBaseActivity() != null) {
            getBaseActivity().playNext();
        }
    }

    public void setPlayerVolume(float gradient) {
        if(getBaseActivity() != null) {
            getBaseActivity().setPlayerVolume(gradient);
        }
    }

    public void setPlayIndex(int index) {
        if(getBaseActivity() != null) getBaseActivity().setPlayIndex(index);
    }

    public void createPlay(CreatePlayInfo playInfo) {
        if(getBaseActivity() != null) getBaseActivity().createPlay(playInfo);
    }

    public void setPlayerRate(float times) {
        if(getBaseActivity() != null) getBaseActivity().setPlayerRate(times);
    }

    public PlayerEffect getPlayerEffect() {
        if (getBaseActivity() != null) {
            return getBaseActivity().getPlayerEffect();
        }

        return null;
    }

    public boolean isPlaying() {
        return getBaseActivity() == null ? false : getBaseActivity().isPlaying();
    }

    /**
     * -1 means no activity was found, for both location and play state.
     */
    public int getLocation() {
        return getBaseActivity() == null ? -1 : getBaseActivity().getLocation();
    }

    public int getPlayState() {
        return getBaseActivity() == null ? -1 : getBaseActivity().getPlayState();
    }

    public void adjustPlayerRect(int x, int y, int width, int height, boolean enter) {
        if(getBaseActivity() != null) {
            getBaseActivity().onPlayerSizeChanged(x, y, width, height, enter);
        }
    }

    public PlayAdvise getPlayControl() {
        return getBaseActivity() == null ? null : getBaseActivity().getPlayControl();
    }

    public void setPlayerMode(int playmode) {
        if(getBaseActivity() != null) {
            getBaseActivity().setPlayerMode(playmode);
        }
    }

    public void startActivity2(@NonNull Class activity) {
        if(getBaseActivity() != null) getBaseActivity().openPage(activity);
    }

    public boolean handleKeyEvent(KeyEvent key) {
        // Returns false, meaning the key was not handled, when no activity is found.
        return (getBaseActivity() == null ? false : getBaseActivity().onCustomKeyEvent(key));
    }

    public void startActivityWithExtras(@NonNull Class activity, Bundle bundle) {
        if(getBaseActivity() != null) {
            getBaseActivity().openPageWithBundle(activity, bundle);
        }
    }

    public void onSeasonsLoaded(MediaSeasonsBean bean) {}

    /**
     * The menu key (key function 9) on this page; pages with a menu open it here.
     */
    public void showMenu() {
    }

    /**
     * Back on this page; a page that handles back itself returns true.
     */
    public boolean interceptBack(int source) {
        return false;
    }

    /**
     * Leaves this page, back to the one below it.
     */
    public void showActivityControls() {
        if (getBaseActivity() != null) {
            getBaseActivity().goBack();
        }
    }

    public void updateNowPlaying() {
        // Passes force as true, unlike the refresh done when the page becomes visible.
        updateHeadBar(true);
    }

    public void resumeActivity() {
        if(getBaseActivity() != null) {
            getBaseActivity().openPlayList();
        }
    }

    public void pauseActivity() {
        if(getBaseActivity() != null) {
            getBaseActivity().onPauseRequested();
        }
    }

}
