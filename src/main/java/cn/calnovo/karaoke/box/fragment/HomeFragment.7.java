package cn.calnovo.karaoke.box.fragment;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.dialog.PresetVipDialog;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventEpgUserInfo;
import cn.calnovo.karaoke.box.model.event.EventLooPlay;
import cn.calnovo.karaoke.box.model.event.EventRefreshTabs;
import cn.calnovo.karaoke.box.model.event.EventStackListUpdate;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.utils.CollectionUtils;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calnovo.epg.LifeState;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.model.EpgFlipImage;
import com.calnovo.epg.model.EpgListStyle;
import com.calnovo.epg.model.EpgLoopImage;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgRandomImage;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.ViewRegistry;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.StackedBitmapComposer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen fragment. It builds one PageBoundWrapper per EPG page, keeps the title and sub-title
 * tabs in step with contentViewPager, and moves D-pad focus across page edges.
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener, PageBoundWrapper.EpgItemCallback, BoundaryNullHandler, EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener, EpgCallback {
    private EventEpgUserInfo epgUserInfo;
    private HomePresenter presenter;
    private EpgPage focusedPage;
    private View rootView;
    private int grayMode = 1; //默认为1
    private int selectedIndex = -1;
    /**
     * Reload count per page url, used by onMessage to cap retries.
     */
    private Map<String, Integer> indexByKey = new HashMap<>();
    private int blackWhiteMode = 0;
    private LifeState lifeState;
    private BackColorStyle backColorStyle;
    List<PageBoundWrapper> pageWrappers;
    /**
     * Re-entry guard for onCheckedChanged, so a check made inside the handler does not run it
     * again.
     */
    private boolean checkingRadio = false;
    private final List<EpgPage> pages = new ArrayList<>();
    private final Map<Integer, Integer> tabIndexMap = new HashMap<>();
    private boolean tabSwitching;
    private int lastTabIndex = 0;


    @Override
    public void adaptScreenWidth() {

        // Switches AutoSize to width-based density only once; later calls see isBaseOnWidth() true
        // and do nothing.
        if (getActivity() != null && !AutoSizeConfig.getInstance().isBaseOnWidth()) {
            AutoSizeConfig.getInstance().setBaseOnWidth(true);
            AutoSize.autoConvertDensityOfGlobal(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUserInfo(EventUserInfo event) {
        refreshUserInfo();
        if (!(getActivityFragment() instanceof VipTransferFragment)) {
            //拉起用户转移
            showTransferIfNeeded();
        }
        // blackWhiteMode goes from 0 to 1 when the user becomes VIP. It returns to 0, and the play
        // list is cleared, only after logout and only when hosted by MainActivity.
        if (UserInfoManager.getInstance().isVip() && blackWhiteMode == 0) {
            blackWhiteMode = 1;
        } else if (!UserInfoManager.getInstance().isLoggedIn() && blackWhiteMode == 1 && getBaseActivity() instanceof MainActivity) {
            ((MainActivity) getBaseActivity()).eventCleanPlayList(null);
            blackWhiteMode = 0;
        }
        // Only event type 20 starts the try-pay flow.
        if (event.mEventType == 20) {
            AppSettings.getInstance().onTryPay(getBaseActivity());
        }
        // With loop play on, every user info event restarts looping with EventLooPlay(0).
        if (AppSettings.getInstance().isLoopPlay()) {
            EventPoster.postEvent(new EventLooPlay(0));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkingRadio) return;
        // The flag is cleared in finally, so the early return for a missing button cannot leave it
        // stuck.
        checkingRadio = true;
        try {
            RadioButton radioButton = group.findViewById(checkedId);
            if (radioButton == null) return;

            if (group != getViewBinding().subTitleRadioGroup) {
                // Centers the checked tab in the scroll view. For example, left 600, width 120 and
                // scroll width 800 give 600 + 60 - 400 = 260.
                getViewBinding().titleScrollView.smoothScrollTo(radioButton.getLeft() + radioButton.getWidth() / 2 - getViewBinding().titleScrollView.getWidth() / 2, 0);
                // A tab's child position is used as the page index, so title tabs and pageWrappers
                // must share the same order.
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getId() == checkedId) {
                        getViewBinding().contentViewPager.setCurrentItem(i, true);
                        View leftView = pageWrappers.get(i).getLeftView();
                        // Pressing down from the tab lands on the page's leftmost item. This is
                        // only wired when that view has an id.
                        if (leftView != null && leftView.getId() != View.NO_ID) {
                            radioButton.setNextFocusDownId(leftView.getId());
                        }
                        break;
                    }
                }
            } else {
                onTabChecked(radioButton, checkedId);
            }
        } finally {
            checkingRadio = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new HomePresenter(this);
        initViews();
        initPush();
    }

    @Override
    protected View getContentView() {
        if (getViewBinding() != null) {
            return getViewBinding().header.getVipLay();
        }
        return null;
    }

    @Override
    public void onEpgPagesLoaded(@NonNull List<? extends EpgPage> pages) {
        reset();
        List<EpgPage> copy = copyPages(pages);
        for (int pageIndex = 0; pageIndex < copy.size(); pageIndex++) {
            EpgPage page = copy.get(pageIndex);
            rememberFocus(pageIndex, page);
            addPage(page);
        }
        refreshViews();
    }

    /**
     * vip dialog显示
     */
    public void showPresetVipDialog() {
        BootConfigBean bootInfo = BootConfigUtil.Companion.getInstance().getBootConfig(getBaseActivity());
        // freeVip is read before the network check. The dialog needs a connection, the preset-VIP
        // setting and a non-empty style image.
        BootConfigBean.FreeVipBean freeVip = bootInfo.getFreeVip();

        if (NetworkUtil.isConnected(getBaseActivity())) {
            if (AppSettings.getInstance().shouldShowPresetVip(getBaseActivity()) && freeVip.getStyle() != null && StringUtils.isNotEmpty(freeVip.getStyle().getImage())) {
                PresetVipDialog dialog = new PresetVipDialog();
                Bundle args = new Bundle();
                args.putString("url", "" + freeVip.getStyle().getImage());
                args.putInt("w", freeVip.getStyle().getWidth());
                args.putInt("h", freeVip.getStyle().getHeight());
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "presetVipDialog");
                dialog.setKeyListener((dialogInterface, keyCode, keyEvent) -> onVipDialogKey(dialog, dialogInterface, keyCode, keyEvent));
            }
        }
    }

    @Override
    public void onItemClick(EpgItemView view) {
        // Items without an EPG child do nothing.
        if (view.getEpgChild() == null)
            return;

        //需要vip
        if (view.getEpgItem().isVipSpecial() && !UserInfoManager.getInstance().isVip()) {
            //计时外接触发提示，否则直接跳转购买页面
            if (AppSettings.getInstance().isVipToastEnabled() && UserInfoManager.getInstance().isLoggedIn()) {
                if ((UserInfoManager.getInstance().getUser() != null && UserInfoManager.getInstance().getUser().vipStatus == -1) ||
                        (AppSettings.getInstance().isVipCodeRequired() && StringUtils.isEmpty(AppSettings.getInstance().getVipCode()))) {
                    //未开通
                    ToastHelper.getInstance().showBottomText(getContext(), R.string.toast_vip_notopen);
                } else {
                    //过期
                    ToastHelper.getInstance().showBottomText(getContext(), R.string.toast_vip_expire);
                }
            }
            Bundle args = new Bundle();
            args.putBoolean("IS_VIP_ITEM", true);
            startActivityWithExtras(PaymentFragment.class, args);
            return;
        }
        // Child types not listed here show the update-needed notice.
        switch (view.getEpgChild().getChildType()) {
            case "single":
            case "stack":
            case "qrCode":
                dispatchItemClick(view, view.getEpgChild().getData());
                break;
            case "EPG_TARGET_TYPE_LOCAL_APP": {
                Object app = view.getEpgChild().dataObject;
                if (app instanceof ResolveInfo) {
                    AppContext.openLocalApp(HomeFragment.this, ((ResolveInfo) app));
                }
            }
            break;
            case "EPG_TARGET_TYPE_NET_APP": {
                Object app = view.getEpgChild().dataObject;
                if (app instanceof TargetApkOpen) {
                    AppContext.openNetApp(HomeFragment.this, view);
                }
            }
            break;
            case "userInfo": {
                Class toStartView = null;
                UserBean userBean = UserInfoManager.getInstance().getUser();
                ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(getBaseActivity());
                if (UserInfoManager.getInstance().isLoggedIn()) {
                    if (UserInfoManager.getInstance().isVip()) {
                        // A VIP goes to payment only when renewal is due. A missing user or config
                        // sends them to search.
                        if (userBean != null && configBean != null && AppSettings.getInstance().needVipRenewal(userBean.expireTime, configBean.currentTime, userBean.isRemind)) {
                            toStartView = PaymentFragment.class;
                        } else {
                            toStartView = MusicSearchFragment.class;
                        }
                    } else {
                        toStartView = PaymentFragment.class;
                    }
                } else {
                    // A logged-out user only gets the login screen; toStartView stays null, so
                    // nothing else starts.
                    AppSettings.getInstance().showLogin(getBaseActivity(), true, false);
                }

                if (toStartView != null) {
                    startActivity2(toStartView);
                }
            }
            break;
            case "calnovoPlayer": {
                Class toStartView;
                // Opens the player only when the play list has songs.
                if (PlayerManager.getInstance().getMusicList() != null && !PlayerManager.getInstance().getMusicList().isEmpty()) {
                    toStartView = PlayerFragment.class;
                } else {
                    toStartView = MusicSearchFragment.class;
                }
                startActivity2(toStartView);
            }
            break;
            case "randomImage": {
                EpgRandomImage epgRandomImage = JSON.parseObject(view.getEpgChild().getData(), EpgRandomImage.class);
                // The flipper's displayed child is used as the index into imageGroup, so its
                // children must follow the group's order.
                int index = view.getViewFlipperDisplayChild();
                // Unparsable data or an empty group ends the click with no action.
                if (epgRandomImage == null || CollectionUtils.INSTANCE.isEmpty(epgRandomImage.imageGroup))
                    return;
                dispatchItemClick(view, JSON.toJSONString(epgRandomImage.imageGroup.get(index)));
                break;
            }
            case "loopImage": {
                EpgLoopImage epgLoopImage = JSON.parseObject(view.getEpgChild().getData(), EpgLoopImage.class);
                int index = view.getViewFlipperDisplayChild();
                if (epgLoopImage == null || CollectionUtils.INSTANCE.isEmpty(epgLoopImage.getImageGroup()))
                    return;
                dispatchItemClick(view, JSON.toJSONString(epgLoopImage.getImageGroup().get(index)));
                break;
            }
            case "flipImage": {
                EpgFlipImage epgFlipImage = JSON.parseObject(view.getEpgChild().getData(), EpgFlipImage.class);
                int index = view.getViewFlipperDisplayChild();
                if (epgFlipImage == null || CollectionUtils.INSTANCE.isEmpty(epgFlipImage.imageGroup))
                    return;
                dispatchItemClick(view, JSON.toJSONString(epgFlipImage.imageGroup.get(index)));
                break;
            }
            default:
                ToastHelper.getInstance().showBottomText(getBaseActivity(), getBaseActivity().getString(R.string.notice_need_update_to_use));
                break;
        }
    }

    @Override
    public void onTopBoundary(int pageIndex, View focusView) {
        try {
            // The old up target is cleared first. If no tab is found, up-focus falls back to the
            // default search.
            focusView.setNextFocusUpId(View.NO_ID);
            int currentTabIndex = resolveCurrentIndex(pageIndex, focusView);
            View focusTab = findFocusTarget(currentTabIndex);

            if (focusTab != null && focusTab.getId() != View.NO_ID) {
                focusView.setNextFocusUpId(focusTab.getId());
                return;
            }
            // The title tab is used only while the title group is visible.
            if (getViewBinding().titleRadioGroup.getVisibility() != View.VISIBLE) return;
            View tabView = getViewBinding().titleRadioGroup.getChildAt(currentTabIndex);

            if (tabView == null || tabView.getId() == View.NO_ID) return;
            focusView.setNextFocusUpId(tabView.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onForbidFocus(View view, int direction) {
        int currentIndex = getViewBinding().contentViewPager.getCurrentItem();
        switch (direction) {
            case View.FOCUS_RIGHT: {
                // Tab focus movement takes priority; moving to the next page happens only when
                // moveTabFocus returns false.
                if (moveTabFocus(currentIndex, 1)) return;
                int nextIndex = currentIndex + 1;
                // On the last page a right press does nothing.
                if (nextIndex >= 0 && nextIndex < pageWrappers.size()) {
                    resetTabPosition(nextIndex, true);
                    PageBoundWrapper wrapper = pageWrappers.get(nextIndex);
                    // A page still loading is not switched to.
                    if (!wrapper.isLoading()) {
                        FrameLayout leftView = wrapper.getLeftView();
                        if (leftView != null && leftView.getId() != View.NO_ID) {
                            // Entering from the left edge focuses the next page's leftmost view.
                            // Moving left focuses the previous page's rightmost view.
                            wrapper.setFocusedView(leftView);
                        }
                        getViewBinding().contentViewPager.setCurrentItem(nextIndex, true);
                    }
                }
            }
            break;
            case View.FOCUS_LEFT: {
                if (moveTabFocus(currentIndex, -1)) return;
                int previousIndex = currentIndex - 1;
                if (previousIndex >= 0 && previousIndex < pageWrappers.size()) {
                    resetTabPosition(previousIndex, false);
                    PageBoundWrapper wrapper = pageWrappers.get(previousIndex);
                    if (!wrapper.isLoading()) {
                        FrameLayout rightView = wrapper.getRightView();
                        if (rightView != null && rightView.getId() != View.NO_ID) {
                            wrapper.setFocusedView(rightView);
                        }
                        getViewBinding().contentViewPager.setCurrentItem(previousIndex, true);
                    }
                }
            }
            break;
            case View.FOCUS_UP:
                View tabTarget = findFocusTarget(currentIndex);
                if (tabTarget != null) {
                    tabTarget.requestFocus();
                    setFocusedView(tabTarget);
                    onTabFocused(tabTarget);
                }
                break;
        }
    }

    @Override
    public void onRightBoundary(int pageIndex, View view) {
        try {
            int nextPageIndex = pageIndex + 1;

            if (nextPageIndex < pageWrappers.size()) {
                PageBoundWrapper wrapper = pageWrappers.get(nextPageIndex);
                FrameLayout leftView = wrapper.getLeftView();

                if (leftView != null && leftView.getId() != View.NO_ID) {
                    wrapper.setFocusedView(leftView);
                }
            } else {
                // On the last page the view points right at itself, so focus stays put.
                view.setNextFocusRightId(view.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftBoundary(int pageIndex, View view) {
        try {
            int previousPageIndex = pageIndex - 1;

            if (previousPageIndex >= 0) {
                PageBoundWrapper wrapper = pageWrappers.get(previousPageIndex);
                FrameLayout rightView = wrapper.getRightView();
                if (rightView != null && rightView.getId() != View.NO_ID) {
                    wrapper.setFocusedView(rightView);
                }
            } else {
                // On the first page the view points left at itself, so focus stays put.
                view.setNextFocusLeftId(view.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBannerImageClick(int pageIndex, EpgBannerImage.ImageGroupBean image) {
    }

    @Override
    public void onNameGroupClick(int pageIndex, EpgNameGroup item, EpgListStyle style, View view) {

    }

    @Override
    public void onFocusRestore(View view) {
        // Focus is restored by hand only while the fragment is stopped.
        if (LifeState.STOP == lifeState && view != null) {
            // 如果没有焦点，手动给一个焦点
            super.onFocusChange(view, true);
        }
    }

    @Override
    public void onMessage(String url) {
        // The network notice is sent on every failure, even once retries stop.
        sendToActivity(getString(R.string.network_lose_play_notify));
        // The first failure counts as 1. Reloads happen at counts 1 to 4, storing 2 to 5, so each
        // url is reloaded at most four times. Nothing here resets the count.
        Integer times = indexByKey.get(url);
        if (times == null) {
            times = 1;
        }
        if (times < 5) {
            presenter.loadPage(url, false);
            indexByKey.put(url, times + 1);
        }
    }

    @Override
    protected boolean isPlayerActive() {
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        if (hasFocus) {
            onTabFocused(view);
        }
        // The background is updated on gain and loss of focus. Views that are not EpgItemView pass
        // null.
        updateFullBackground(view instanceof EpgItemView ? ((EpgItemView) view).getFocusFullBackground() : null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onFocusRestore reads lifeState.
        lifeState = LifeState.RESUME;
        postNamedRetry("onResume", 0);
        try {
            // Any Glide failure is only logged, so the lifecycle callback still completes.
            Glide.with(this).resumeRequests();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        lifeState = LifeState.STOP;
        try {
            Glide.with(this).pauseRequests();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Own tasks, dialog and pages are released before super.onDestroy.
        stopTasks();
        releaseDialog();
        releasePages();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pages are unbound before their views are released, both before super.onDestroyView.
        unbindPages();
        releaseViews();
        super.onDestroyView();
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void updateStackView(EventStackListUpdate event) {
        // An empty dispatcher type skips the update.
        if (event.mDispatcherType.getType().equals("")) return;
        ViewRegistry.forEachView(event.mDispatcherType.getType(), new ViewRegistry.ViewAction() {
            @Override
            public void accept(View view, ViewRegistry.ViewEntry entry) {
                List<String> imgUrlList = new ArrayList<>();
                // Each list falls back to its default urls when the user's list is empty.
                switch (event.mDispatcherType) {
                    case ORDERED:
                        imgUrlList = PageBoundWrapper.getOrderedImgUrlList();
                        if (imgUrlList.size() == 0) {
                            imgUrlList = PageBoundWrapper.getDefaultOrderedImgUrlList();
                        }
                        break;
                    case HISTORY:
                        imgUrlList = PageBoundWrapper.getHistoryImgUrlList();
                        if (imgUrlList.size() == 0) {
                            imgUrlList = PageBoundWrapper.getDefaultHistoryImgUrlList();
                        }
                        break;
                    case SINGER:
                        imgUrlList = PageBoundWrapper.getFavSingerImgUrlList();
                        if (imgUrlList.size() == 0) {
                            imgUrlList = PageBoundWrapper.getDefaultFavSingerImgUrlList();
                        }
                        break;
                    case SONG:
                        imgUrlList = PageBoundWrapper.getFavSongImgUrlList();
                        if (imgUrlList.size() == 0) {
                            imgUrlList = PageBoundWrapper.getDefaultFavSongImgUrlList();
                        }
                        break;
                    default:
                        break;
                }
                int listCount = imgUrlList.size();
                if (listCount > 0) {

                    // fill up to three images for the stacked view
                    for (int i = listCount; i < 3; i++) {
                        imgUrlList.add(imgUrlList.get(i - 1));
                    }
                    // Composition is async and errors are ignored, so the view keeps its previous
                    // image on failure.
                    new StackedBitmapComposer(HomeFragment.this.getContext())
                            .composeImagesAsync(imgUrlList, entry.ratio, entry.width, entry.height)
                            .subscribe(
                                    stackedBitmap -> ((ImageView) view).setImageBitmap(stackedBitmap),
                                    throwable -> {
                                    }
                            );
                } else {
                    // With no urls, entry.tag is loaded with a corner radius of entry.ratio cut to
                    // int; for example, 12.7 gives 12.
                    if (!entry.tag.equals("")) {
                        Glide.with(view).load(entry.tag)
                                .transform(new RoundedCorners((int) entry.ratio))
                                .into(((ImageView) view));
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void refreshTabData(EventRefreshTabs event) {
        presenter.loadEpgFrame();
    }

    public void focusTab(int index) {
        // Out-of-range indexes are ignored.
        if (pageWrappers.size() <= index || index < 0) {
            return;
        }
        getViewBinding().contentViewPager.setCurrentItem(index, true);
        // Nothing here clears tabSwitching.
        tabSwitching = true;
        // The title tab is focused 300 ms after setCurrentItem is issued.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final View focusTab = getViewBinding().titleRadioGroup.getChildAt(index);
                focusTab.requestFocus();
                setFocusedView(focusTab);

            }
        }, 300);
    }

    @Override
    protected void resetPlaybackState() {
        // The overlay is turned off before the null-binding check, so it happens even without
        // views.
        setActivityOverlay(false);

        if (getViewBinding() == null) return;

        int currentIndex = getViewBinding().contentViewPager.getCurrentItem();

        // currentIndex is taken as valid for pageWrappers.
        if (currentIndex >= 0 && pageWrappers.size() > 0) {
            PageBoundWrapper wrapper = pageWrappers.get(currentIndex);
            // A loaded page with a magical view shows it instead of closing the panel.
            if (wrapper != null && wrapper.getMagicalView() != null && !wrapper.isLoading()) {
                onMagicalViewVisible(wrapper.getMagicalView(), currentIndex);
                return;
            }
        }
        closeActivityPanel();
    }

    /**
     * Pairs a view with the action to run for it.
     */
    private static class PendingTask {

        final View view;

        final Runnable action;

        PendingTask(View view, Runnable action) {
            this.view = view;
            this.action = action;
        }
    }
}
