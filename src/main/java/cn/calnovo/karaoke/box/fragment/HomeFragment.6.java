package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventAppChange;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.model.event.EventEpgUserInfo;
import cn.calnovo.karaoke.box.model.event.EventInstallState;
import cn.calnovo.karaoke.box.model.event.EventLittleFlag;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.event.EventPushEnableChange;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.musiclist.view.SongListPresenter;
import cn.calnovo.karaoke.box.service.AppInstallService;
import cn.calnovo.karaoke.box.utils.ConfigUtil;

import com.alibaba.fastjson.JSON;
import com.calnovo.epg.PageAdapter;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgMusicListStyle;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.LocalApkPageWrapper;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.util.NetworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen fragment. It drives the top and sub tab radio groups, the content pager of EPG
 * pages, and the D-pad focus rules between them. It also reacts to app, download, install,
 * playlist, network and push events on the main thread.
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener, PageBoundWrapper.EpgItemCallback, BoundaryNullHandler, EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener, EpgCallback {

    private EventEpgUserInfo userInfo;
    private EpgItemView userInfoView;
    private boolean loadFailed;
    PageAdapter pageAdapter;
    List<PageBoundWrapper> pageWrappers;
    private boolean inBackground;
    private String backgroundImage;
    private View rootView;
    private BackColorStyle backColorStyle;
    private HomePresenter presenter;
    private int grayMode = 1;
    private int currentIndex = 0;
    private int blackWhiteMode = 0;
    private boolean focusRemembered = false;
    private int lastTabIndex = 0;
    private boolean focusLocked = false;
    private int pendingIndex = -1;
    private boolean animated = true;
    private final List<EpgPage> pages = new ArrayList<>();
    private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();
    private final List<DelayedTask> delayedTasks = new ArrayList<>();
    private int reloadCount = 0;
    private boolean busy = false;

    /**
     * 刷新视图和数据
     */
    private void refreshViews() {
        // Notify the adapter first so the tab child counts read below match the new data. Any
        // failure is routed to onLoadError instead of propagating.
        try {
            pageAdapter.notifyDataSetChanged();
            int newSelectedIndex = clampSelectedIndex();
            if (getViewBinding().titleRadioGroup.getChildCount() > 0) {
                ((RadioButton) getViewBinding().titleRadioGroup.getChildAt(newSelectedIndex)).setChecked(true);
            }
            // The tab bar is shown only when there are two or more tabs. Otherwise the header's
            // down target is cleared so focus cannot move into a hidden group.
            if (getViewBinding().titleRadioGroup.getChildCount() > 1) {
                getViewBinding().titleRadioGroup.setVisibility(View.VISIBLE);
                getViewBinding().titleScrollView.setVisibility(View.VISIBLE);
                getViewBinding().header.setFocusDownId(getViewBinding().titleRadioGroup.getId());
            } else {
                getViewBinding().titleRadioGroup.setVisibility(View.GONE);
                getViewBinding().titleScrollView.setVisibility(View.GONE);
                getViewBinding().header.setFocusDownId(View.NO_ID);
            }
            // With a single page the pager is not moved. The steps below use the pager's actual
            // current item, not newSelectedIndex.
            if (pageWrappers.size() > 1) {
                getViewBinding().contentViewPager.setCurrentItem(newSelectedIndex, false);
            }
            rebuildTabs(getViewBinding().contentViewPager.getCurrentItem());
            applyPageBackground(getViewBinding().contentViewPager.getCurrentItem());
            reloadPageAt(getViewBinding().contentViewPager.getCurrentItem());
            updatePageIndicator(getViewBinding().contentViewPager.getCurrentItem());
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    /**
     * 尝试移动焦点
     */
    private boolean tryMoveFocus(@Nullable View currentFocus, int direction) {
        // Returns true only when a left/right move from an EpgItemView in the current layout would
        // land in the menu group. The move is then reported through onForbidFocus and the key is
        // consumed. Null binding or focus means the key is not handled.
        if (getViewBinding() == null || getViewBinding().rootLayout == null ||
                getViewBinding().header == null || currentFocus == null) {
            return false;
        }

        boolean handled = false;
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            if (currentFocus instanceof EpgItemView) {
                if (isInCurrentLayout(currentFocus)) {
                    View nextFocus = null;
                    try {
                        nextFocus = currentFocus.focusSearch(direction);

                    } catch (Exception e) {
                        // If focusSearch throws, nextFocus stays null and the move is not blocked.
                        Logger.d(e.toString());
                    }

                    if (nextFocus != currentFocus && isInMenuGroup(nextFocus)) {
                        // 阻止这个焦点移动事件
                        onForbidFocus(currentFocus, direction);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }


    private void checkTab(View view) {
        getViewBinding().subTitleRadioGroup.check(view.getId());
    }

    /**
     * 调度页面选择
     */
    private void scheduleSelectPage(int tabIndex, boolean animated) {
        // The pending-focus resume runs 450 ms later, posted on the pager, and is skipped entirely
        // when the pager is gone.
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) return;

        int delay = 450;
        postDelayedTask(getViewBinding().contentViewPager, () -> resumePendingFocus(tabIndex, animated), delay);
    }

    /**
     * 页面显示回调
     */
    @Override
    public void onPageShown(View view, View pageView, int index) {
        // An out-of-range index or a failing queue lookup is only logged. The focus steps below
        // still run.
        try {
            int nums = getQueueSize();
            pageWrappers.get(index).updateAllBoundaryNums(nums);
            updateSongNumber(nums);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        if (isCurrentTabFocusReady(index)) {
            int checkedId = getViewBinding().titleRadioGroup.getCheckedRadioButtonId();
            if (checkedId != View.NO_ID) {
                // 直接调用onCheckedChanged处理页面切换
                onCheckedChanged(getViewBinding().titleRadioGroup, checkedId);
            }
        }
        if (getViewBinding() != null && index == getViewBinding().contentViewPager.getCurrentItem()) {
            getViewBinding().contentViewPager.post(() -> refocusTabLayout(index));
        }
        boolean shouldRequestFocus = index == currentIndex;
        // Focus is pulled into the page only for the tracked index, while not busy and while the
        // fragment is visible.
        if (pageView != null && !busy && shouldRequestFocus && isSupportVisible()) {
            requestFocusAt(index, pageView);
        }
        // When the page consumes the key handling, the locked-focus, playback-focus and
        // delayed-focus steps are all skipped.
        if (handlePageKeyEvent(pageView, index)) {
            return;
        }
        // A locked focus waiting for this exact page takes priority over the normal playback-ready
        // focus.
        if (focusLocked && pendingIndex == index) {
            showPageWithView(index, animated, pageView);
        } else if (getViewBinding() != null && index == getViewBinding().contentViewPager.getCurrentItem() && hasTabs(index) && isTabReadyForPlayback(index)) {
            requestFocusPage(index);
        }
        focusPageDelayed(index);
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public boolean onItemLongClick(EpgItemView itemView) {
        return false;
    }

    @Override
    public void onImageShown(ImageView imageView, int childIndex, int itemIndex, String offset, int pageIndex) {

    }

    @Override
    public void onPageLoad(String screenId) {
        // Switching to an already known screen avoids a network load. Only unknown screens go to
        // the presenter.
        if (switchToScreen(screenId)) {
            return;
        }
        presenter.loadPage(screenId, false);
    }

    /**
     * 魔术视图隐藏回调
     */
    @Override
    public void onMagicalViewInvisible(View view, int index) {
        closeActivityPanel();
    }

    /**
     * 分组名称改变回调
     */
    @Override
    public void onNameGroupChanged(int pageIndex, EpgNameGroup pagingNames) {

    }

    @Override
    public void onPagesLoadFailed() {
        // The retry counter always resets, but the failure flag is set only while the network is
        // up. An offline failure waits for the network event to reload instead.
        reloadCount = 0;
        if (NetworkUtil.isAvailable(getBaseActivity())) {
            loadFailed = true;
        }
    }

    /**
     * 魔术视图显示回调
     */
    @Override
    public void onMagicalViewVisible(View view, int index) {
        // The player rect follows the magic view only on the visible, foreground, current page.
        if (inBackground) return;
        if (!isSupportVisible()) return;
        if (getViewBinding().contentViewPager == null) return;
        if (view != null && !magicViewDisabled) {
            if (index != getViewBinding().contentViewPager.getCurrentItem()) return;
            // The view is shrunk by a 20 mm margin converted to pixels and centred. For example, a
            // 400x300 px view with a 20 px offset gives a 380x280 rect placed 10 px right and down
            // from its window position.
            int offset = AutoSizeUtils.mm2px(getContext(), 20f);
            int[] locations = new int[2];
            view.getLocationInWindow(locations);
            // A view scrolled past the left edge or above the pager's top closes the panel instead
            // of moving the player.
            if (locations[0] < 0 || locations[1] < getViewBinding().contentViewPager.getY()) {
                closeActivityPanel();
            } else {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
                int triggerWidth = params.width - offset;
                int triggerHeight = params.height - offset;
                int halfOffset = offset / 2;
                // Argument order here is width, height, then y before x.
                adjustPlayerRect(triggerWidth, triggerHeight, locations[1] + halfOffset, locations[0] + halfOffset, true);
            }
        }
    }

    @Override
    public void onPagesLoaded() {
        loadFailed = false;
        handleNetworkLost();
    }

    @Override
    public void onPageUpdated(@NonNull EpgPage page) {
        // Every listed wrapper is offered the page. A wrapper cached by screen id but no longer in
        // the list is updated with index -1.
        for (int index = 0; index < pageWrappers.size(); index++) {
            updatePageWrapper(index, pageWrappers.get(index), page);
        }
        PageBoundWrapper wrapper = wrapperByScreenId.get(page.getScreenId());
        if (wrapper != null && !pageWrappers.contains(wrapper)) {
            updatePageWrapper(-1, wrapper, page);
        }
    }

    /**
     * 网络事件处理
     */
    @Override
    public void onNetworkEvent(EventNetwork event) {
        super.onNetworkEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        try {
            // Only key-down is intercepted. The handlers are tried in order and the first one that
            // consumes the key wins: generic navigation, the forbidden-move check, the neighbour
            // move, list up/down, then up to the tab bar.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View currentFocus = getView() != null ? getView().findFocus() : null;
                    if (handleKeyNavigation("dispatchKeyEvent", 0)) {
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (tryMoveFocus(currentFocus, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT)) {
                            return true;
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (moveFocusToNeighbor(currentFocus, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT)) {
                            return true;
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (handleListNavigation(currentFocus, keyCode)) {
                            return true;
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focusTabBar()) {
                        return true;
                    }

                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Left/right on the placeholder sends focus back into the current page.
                    if (getViewBinding() != null && getViewBinding().contentViewPager != null &&
                            isPlaceholderFocused()) {
                        int currentPage = getViewBinding().contentViewPager.getCurrentItem();
                        focusPage(currentPage, animated);
                        return true;
                    }
                    if (getViewBinding() != null && getViewBinding().contentViewPager != null && pageWrappers != null && !pageWrappers.isEmpty() && getViewBinding().subTitleRadioGroup != null && getViewBinding().subTitleRadioGroup.getFocusedChild() != null) {
                        int currentTabIndex = getViewBinding().contentViewPager.getCurrentItem();
                        View currentFocus = getViewBinding().subTitleRadioGroup.getFocusedChild();
                        if (isPendingFocusView(currentFocus)) {
                            // While a pending-focus view holds focus, the key is consumed even if
                            // the page refuses focus.
                            return requestFocusPage(currentTabIndex) || isPendingFocusView(currentFocus);
                        }
                        if (focusLocked && pendingIndex == currentTabIndex) {
                            focusPage(currentTabIndex, animated);
                            return true;
                        }
                        int direction = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 1;
                        List<HomeTabNav> subTabs = getSubTabNavs(currentTabIndex);

                        if (subTabs != null && !subTabs.isEmpty()) {
                            int currentSubTabIndex = findFocusedTabIndex();
                            int nextSubTabIndex = currentSubTabIndex + direction;
                            // 二级TAB已到边界时切换到相邻的一级TAB
                            if (nextSubTabIndex < 0 || nextSubTabIndex >= subTabs.size()) {
                                int nextTabIndex = currentTabIndex + direction;
                                if (nextTabIndex >= 0 && nextTabIndex < pageWrappers.size()) {
                                    resetTabPosition(nextTabIndex, direction > 0);
                                    selectTabWithSub(nextTabIndex, direction);
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getViewBinding().contentViewPager != null && pageWrappers != null && !pageWrappers.isEmpty()) {
                    int currentTabIndex = getViewBinding().contentViewPager.getCurrentItem();
                    // 检查当前焦点是否在顶部TAB栏
                    if (getViewBinding().titleRadioGroup.getFocusedChild() != null && hasTabs(currentTabIndex)) {
                        View listView = findFocusTarget(currentTabIndex);
                        if (listView != null) {
                            listView.requestFocus();
                            return true;
                        }
                    }
                    if (getViewBinding().titleRadioGroup.getChildCount() > 0 && getViewBinding().titleRadioGroup.getFocusedChild() == null) {
                        return super.dispatchKeyEvent(event);
                    }

                    // Down is swallowed while the current page is still loading, so focus cannot
                    // leave an empty page.
                    return pageWrappers.get(getViewBinding().contentViewPager.getCurrentItem()).isLoading();
                }
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        return super.dispatchKeyEvent(event);
    }

    public void reloadPages(boolean resetFailure) {
        // The failure flag is cleared only when the caller asks. Network-driven reloads keep it.
        if (resetFailure) loadFailed = false;
        ensureLoaded();
    }

    /**
     * 绑定RecyclerView
     */
    @Override
    public void bindRecyclerView(EpgRecyclerView recyclerView, EpgPage.ItemsBean item) {
        try {
            // A generated id is assigned only when the list has none. An existing id is kept.
            if (recyclerView != null && recyclerView.getId() == View.NO_ID) {
                recyclerView.setId(View.generateViewId());
            }
            EpgMusicListStyle style = JSON.parseObject(item.getChildItem().getData(), EpgMusicListStyle.class);
            EpgMusicListStyle.EpgMusicListParams musicListStyle = style.getMusicListStyle();
            preloadImages(musicListStyle.getItemDefaultBgImage(), musicListStyle.getItemFocusImage());
            SongListPresenter songListPresenter = new SongListPresenter(getContext(), musicListStyle);
            applyDivider(musicListStyle.getDividerColor(), musicListStyle.getDividerHeight(), recyclerView);
            if (musicListStyle.getScaleRatio() != null) {
                recyclerView.setScaleRatio(musicListStyle.getScaleRatio().getXRatio(),
                        musicListStyle.getScaleRatio().getYRatio());
            }
            // Non-urlOpen targets get only styling. No click listener is set and no data is bound.
            if (!"urlOpen".equals(style.getTarget().getTargetType())) return; // 仅处理 urlOpen
            TargetUrlOpen target = JSON.parseObject(style.getTarget().getTargetData(), TargetUrlOpen.class);

            songListPresenter.setItemClickListener(new SongListPresenter.ItemClickListener() {
                @Override
                public void onItemClick(MusicListInfoBean.MusicInfo bean, int position, View itemView) {
                    EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, bean));
                }
            });
            songListPresenter.setFocusChangeListener(this);
            songListPresenter.bindList(recyclerView, musicListStyle.getItemCount(), target.getNs(), target.getType(), target.getGroupType(), target.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemAttached(EpgItemView epgItemView) {
        // The view is kept so later user-info events can rebind it. Cached info is applied at
        // once.
        userInfoView = epgItemView;
        EventEpgUserInfo info = userInfo;
        if (info != null && epgItemView != null) {
            epgItemView.bindUserInfoData(info.isLogin, info.isVip, info.vipTime, info.nickName, info.vipTips, info.actionButtonText, info.headImg);

        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        refreshOrderedList();
        refreshHistoryList();
        // Hidden is notified before shown so the home state is re-entered from a clean hide.
        notifyHomeHidden();
        notifyHomeShown();
    }

    @Override
    protected FragmentHomeBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentHomeBinding.inflate(inflater, container, false);
    }

    @Override
    public void onNewArguments(Object args) {
        super.onNewArguments(args);
        // The flag defaults to false, so a missing key leaves focus where it was.
        if (args instanceof Bundle && ((Bundle) args).getBoolean("GO_FIRST_WHEN_BACK_HOME", false)) {
            focusTab(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // KEYCODE_BACK and KEYCODE_ESCAPE walk focus outward one level per press: page, sub tab,
        // top tab, then the first tab. They reach super only from the first tab, in touch mode,
        // with no pages, or with the tab bar hidden.
        if (keyCode == 4 || keyCode == 111) {
            if (getViewBinding().titleRadioGroup.isInTouchMode() || pageWrappers.isEmpty() || getViewBinding().titleRadioGroup.getVisibility() != View.VISIBLE) {
                return super.onKeyDown(keyCode, event);
            }
            PageBoundWrapper recyclerView = pageWrappers.get(getViewBinding().contentViewPager.getCurrentItem());
            View rbSecond = (View) getViewBinding().titleRadioGroup.findViewById(getViewBinding().titleRadioGroup.getCheckedRadioButtonId());
            View rbThird = null;
            if (getViewBinding().subTitleRadioGroup.getVisibility() == View.VISIBLE) {
                rbThird = (View) getViewBinding().subTitleRadioGroup.findViewById(getViewBinding().subTitleRadioGroup.getCheckedRadioButtonId());
            }
            if (rbThird != null && !rbThird.isFocused() && (rbSecond == null || !rbSecond.isFocused())) {
                // The wrapper's boundary state is cleared before focus leaves the page.
                recyclerView.onBoundaryFocus(false);
                rbThird.requestFocus();
                return true;
            } else if (rbThird != null && rbThird.isFocused() && rbSecond != null) {
                rbSecond.requestFocus();
                return true;
            } else if (recyclerView != null && (rbSecond != null && !rbSecond.isFocused())) {
                recyclerView.onBoundaryFocus(false);
                getViewBinding().titleRadioGroup.requestFocus();
                return true;
            } else if (getViewBinding().contentViewPager.getCurrentItem() != 0) {
                focusTab(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 更新背景
     */
    @Override
    public void onBackgroundChanged(@Nullable String backgroundImage, @Nullable BackColorStyle backColorStyle) {
        // Empty or null values never clear a previously stored background or colour style.
        if (!TextUtils.isEmpty(backgroundImage)) {
            this.backgroundImage = backgroundImage;
        }
        if (backColorStyle != null) {
            this.backColorStyle = backColorStyle;
        }
    }

    // --- 生命周期方法 ---
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Pages start loading before the header and popups are set up.
        ensureLoaded();
        getViewBinding().header.initHeader();
        showPresetVipDialog();
        if (ConfigUtil.getInstance().isEnabled()) {
            AppSettings.getInstance().apply();
        }
        showNoticePopup();
    }

    @Override
    public void onSupportInvisible() {
        // The flag is set before super so callbacks fired during the transition already see the
        // fragment as backgrounded.
        inBackground = true;
        super.onSupportInvisible();
    }

    @Override
    public void onSupportVisible() {
        // The flag is cleared before super so the magic view can react during the transition.
        inBackground = false;
        super.onSupportVisible();
        updateAutoSizeBase();
        postNamedRetry("onSupportVisible", 0);
        loadCampaign();
        refreshUserInfo();
        showLoginPrompt();
    }

    // --- 事件处理方法 ---
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventAppChange(EventAppChange event) {
        List<PageBoundWrapper> wrappers = this.pageWrappers;
        if (wrappers != null) {
            for (PageBoundWrapper wrapper : wrappers) {
                if (wrapper instanceof LocalApkPageWrapper) {
                    ((LocalApkPageWrapper) wrapper).refreshApps();
                }
            }
        }
    }

    /**
     * 下载进度事件处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventDownloadProgress(EventDownloadSync event) {
        switch (event.mDownloadType) {
            case APK:
                // Status 2 updates are dropped while the fragment is not resumed. Status -1 shows
                // the download-fail text with progress -1, and every other status pushes progress.
                if (!isResumed() && event.downStatus == 2) return;
                if (event.downStatus != -1) {
                    // Install starts only for status 3 with a non-empty file path.
                    if (event.downStatus == 3 && !TextUtils.isEmpty(event.fileAddress)) {
                        AppInstallService.install(getBaseActivity(), event.fileAddress, event.id);
                    }
                    applyToAllWrappers(event.id, false, true, false, (String) null, event.getDownProgress());
                    return;
                }
                applyToAllWrappers(event.id, true, false, false, getString(cn.calnovo.karaoke.box.open.R.string.downloadfail), -1);
                return;
            default:
                return;
        }
    }

    /**
     * 安装状态事件处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventInstallState(EventInstallState state) {
        // Events without a package name are ignored.
        if (TextUtils.isEmpty(state.packageName)) return;
        // Running out of storage while offline adds a bottom toast on top of the wrapper message.
        if (state.state.equals("android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE") && getContext() != null
                && !NetworkUtil.isAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(cn.calnovo.karaoke.box.open.R.string.filezone_notfull));
        }
        String message;
        boolean showMessage;
        boolean finished;
        // Install failures and starts show a message. Add, replace, remove and clean mark the item
        // finished silently, and unknown states only reset the message.
        switch (state.state) {
            case "android.intent.action.PACKAGE_INSTALL_FAIL":
            case "android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE":
                message = getString(cn.calnovo.karaoke.box.open.R.string.installfail);
                showMessage = true;
                finished = false;
                break;
            case "android.intent.action.ACTION_INSTALL_CLEAN":
            case "android.intent.action.PACKAGE_REPLACED":
            case "android.intent.action.PACKAGE_REMOVED":
            case "android.intent.action.PACKAGE_ADDED":
                message = "";
                showMessage = false;
                finished = true;
                break;
            case "android.intent.action.ACTION_INSTALL_START":
                message = getString(cn.calnovo.karaoke.box.open.R.string.installing);
                showMessage = true;
                finished = false;
                break;
            default:
                message = "";
                showMessage = false;
                finished = false;
                break;
        }
        applyToAllWrappers(state.packageName, showMessage, false, finished, message, -1);
    }

    /**
     * 播放列表更新事件处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdateMainThread(EventPlayListUpdate event) {
        updateAllWrappers();
    }

    /**
     * 小标志更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventLittleFlag(EventLittleFlag event) {
        if (getViewBinding() != null) {
            getViewBinding().header.updateFlag(event);
        }
    }

    /**
     * 网络状态变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventNetworkChanged(EventNetwork event) {
        // Pages reload only when the network comes back, and the earlier failure flag is kept.
        if (App.getInstance().isNetworkAvailable()) {
            reloadPages(false);
        }
    }

    /**
     * 推送状态更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUpdatePushStatus(EventPushEnableChange event) {
        if (getViewBinding() != null) {
            // The header push icon and the activity overlay always follow the same enable flag.
            getViewBinding().header.pushView.setVisibility(event.getEnable() ? View.VISIBLE : View.GONE);
            setActivityOverlay(event.getEnable());
        }
    }

}
