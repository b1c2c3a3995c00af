package cn.calnovo.karaoke.box.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.net.CampaignBean;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import com.calnovo.epg.PageAdapter;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgTabList;
import com.calnovo.epg.view.ColorBorderImageView;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;
import com.calnovo.ui.dialog.UniversalDialog;
import com.zhouyou.http.exception.ApiException;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.greenrobot.eventbus.EventBus;

/**
 * Hosts the home pager. Each page is a PageBoundWrapper, and pageWrappers, the title children of
 * binding.c and the pager items are all indexed by the same position.
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener, PageBoundWrapper.EpgItemCallback, BoundaryNullHandler, EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener, EpgCallback {
    List<PageBoundWrapper> pageWrappers;
    PageAdapter pageAdapter;

    private View rootView;
    private View focusedView2;
    private EpgPage focusedPage;
    private int focusedPosition; //当前获得焦点Page
    private int currentIndex = 0; //当前获取焦点的tab下标
    boolean subMenuVisible, hasPendingLoad;
    UniversalDialog dialog;
    private HomePresenter presenter;
    private Disposable campaignSubscription;

    private EpgItemView userInfoView;
    private Map<String, Integer> indexByKey = new HashMap<>();
    private int blackWhiteMode = 0;
    private int lastFocusedIndex = 0;
    private int lastTabIndex = 0;
    private boolean tabSwitching;
    private boolean focusLocked = false;
    private int pendingIndex = -1;
    private boolean animated = true;

    private final List<EpgPage> pages = new ArrayList<>();
    private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();

    private String backgroundImage;

    private void refreshFocusLinks(int index) {
        updateFocusLinks(index, true);
    }

    private void showLoginPrompt() {
        // loginType is read before the guards, so the boot config is fetched even when the prompt
        // is skipped. A loginType of 3 never prompts. A loginType of 1 prompts again even while
        // hasPendingLoad is set.
        int loginType = BootConfigUtil.Companion.getInstance().getBootConfig(getBaseActivity()).getLoginType();
        if (!fragmentActive || !AppSettings.getInstance().isLoginPromptEnabled()) {
            return;
        }
        if (UserInfoManager.getInstance().isLoggedIn() || loginType == 3) {
            return;
        }
        if (hasPendingLoad && loginType != 1) {
            return;
        }

        if (getBaseActivity() != null) {
            AppSettings.getInstance().showLoginDialog(getBaseActivity(), loginType != 1, false);
            // Set only after the dialog was actually requested, so a missing activity lets a later
            // call retry.
            hasPendingLoad = true;
        }
    }

    private List<HomeTabNav> buildTabNavs(EpgPage page) {
        if (page == null) {
            return null;
        }
        EpgTabList tabList = parseTabList(page);
        if (tabList != null && tabList.getNameGroup() != null && !tabList.getNameGroup().isEmpty()) {
            List<HomeTabNav> navs = new ArrayList<>();
            for (int index = 0; index < tabList.getNameGroup().size(); index++) {
                EpgNameGroup group = tabList.getNameGroup().get(index);
                if (group == null || group.getTarget() == null || TextUtils.isEmpty(group.getTarget().getTargetData())) {
                    continue;
                }
                HomeTabNav nav = new HomeTabNav();
                nav.setScreenId(group.getTarget().getTargetData());
                nav.setName(group.getName());
                nav.setType("single");
                nav.setFocus(index == 0);
                styleTabNav(nav, page, tabList);
                navs.add(nav);
            }
            return navs;
        }
        return null;
    }

    private boolean requestFocusPage(int index) {
        return focusPageItem(index, 0);
    }

    private void updateFocusLinks(int index, boolean moveFocus) {
        if (getViewBinding() == null || index < 0 || index >= pageWrappers.size()) {
            return;
        }
        if (moveFocus) {
            selectTab(index);
        }
        View pageFocus = findFocusView(pageWrappers.get(index), true);
        // e 的子View：Down -> 指向该Page的焦点View
        int downId = pageFocus != null ? pageFocus.getId() : View.NO_ID;
        // e 的子View：Up -> 指向对应标题(c)
        int titleId = View.NO_ID;
        if (index >= 0 && index < getViewBinding().c.getChildCount()) {
            View titleView = getViewBinding().c.getChildAt(index);
            if (titleView != null) titleId = titleView.getId();
        }
        for (int i = 0; i < getViewBinding().e.getChildCount(); i++) {
            View view = getViewBinding().e.getChildAt(i);
            if (view != null) {
                view.setNextFocusDownId(downId);
                view.setNextFocusUpId(titleId);
            }
        }
    }

    private void loadCampaign() {
        dismissCampaign();
        campaignSubscription = BoxApi.getInstance().getCampaignPopup(new ErrorReportingCallBack<CampaignBean>() {
            @Override
            public void onSuccess(CampaignBean bean) {
                if (bean != null && !TextUtils.isEmpty(bean.getUrl())) {
                    EventPoster.post(new EventWebDialog(1, true, null, "campaign", bean.getUrl()));
                } else {
                    EventPoster.post(new EventWebDialog(1, false, null, "campaign", null));
                }
            }

            @Override
            public void onError(ApiException error) {
                super.onError(error);
                EventPoster.post(new EventWebDialog(1, false, null, "campaign", null));
            }
        });
    }


    @Nullable
    private View resolveFocusView(@Nullable View fallback) {
        EpgRecyclerView recyclerView = findRecyclerView(fallback);
        return recyclerView != null ? recyclerView : fallback;
    }

    /**
     * The page can change between posting and running this. A pager on another item, or a missing
     * binding (which yields -1 and never matches a valid index), drops all pending focus state.
     */
    private void applyPageFocus(int position, boolean forwardFocus, boolean allowNull, View preferred, int attempt) {
        try {
            if ((getViewBinding() != null && getViewBinding().b != null ? getViewBinding().b.getCurrentItem() : -1) != position) {
                resetFocusState();
                clearFocusedView();
                return;
            }
            // When not forwarding and binding.e already holds focus, focus stays there and only
            // the links are rewired. The stored view is kept only while focus is locked onto this
            // same position.
            if (!forwardFocus && getViewBinding().e.getFocusedChild() != null) {
                refreshFocusLinks(position);
                if (!focusLocked || pendingIndex != position) {
                    clearFocusedView();
                }
                return;
            }
            PageBoundWrapper wrapper = pageWrappers.get(position);
            View targetView = findFocusView(wrapper, allowNull);
            // preferred replaces the found view only when the found view cannot take focus.
            if (!isViewFocusable(targetView) && isViewFocusable(preferred)) {
                targetView = preferred;
            }
            if (targetView != null && targetView.isFocused()) {
                setFocusedView(targetView);
                dispatchFocusChanged(targetView);
                if (forwardFocus) {
                    resetFocusState();
                    clearFocusedView();
                }
                refreshFocusLinks(position);
                return;
            } else if (targetView != null && !getViewBinding().g.isInTouchMode()) {
                wrapper.setFocusedView(targetView);
                wrapper.onBoundaryFocus(true);
                boolean requested = targetView.requestFocus();
                // A second request is made only with a distinct, focusable preferred view, so the
                // same view is never asked twice.
                if (!requested && isViewFocusable(preferred) && preferred != targetView) {
                    targetView = preferred;
                    requested = targetView.requestFocus();
                }
                if (requested || targetView.isFocused()) {
                    setFocusedView(targetView);
                    dispatchFocusChanged(targetView);
                    resetFocusState();
                    clearFocusedView();
                } else {
                    postPageRetry(position, allowNull, attempt);
                }
            } else if (wrapper != null) {
                if (forwardFocus) {
                    hasFocusedPage();
                } else {
                    wrapper.onBoundaryFocus(true);
                }
                postPageRetry(position, allowNull, attempt);
            }
            refreshFocusLinks(position);
        } catch (Exception exception) {
            resetFocusState();
            clearFocusedView();
            Logger.d(exception.toString());
        }
    }

    /**
     * Returns false only for an out-of-range position or when no focus view exists yet. A failed
     * requestFocus still returns true, because a retry has been posted.
     */
    private boolean focusPageItem(int position, int attempt) {
        if (getViewBinding() == null || position < 0 || position >= pageWrappers.size()) {
            return false;
        }
        // While focus is locked onto this position, showPage takes over, using the current
        // animated flag.
        if (focusLocked && pendingIndex == position) {
            showPage(position, animated, attempt, null);
            return true;
        }
        PageBoundWrapper wrapper = pageWrappers.get(position);
        View targetView = findFocusView(wrapper, true);
        if (targetView == null) {
            refreshFocusLinks(position);
            if (focusLocked && pendingIndex == position && wrapper != null) {
                wrapper.onBoundaryFocus(true);
            }
            postTabRetry(position, attempt);
            return false;
        }
        wrapper.setFocusedView(targetView);
        wrapper.onBoundaryFocus(true);
        boolean requested = targetView.requestFocus();
        // Links are rewired whether or not the request succeeded, so the arrows from binding.e
        // always point at this page.
        refreshFocusLinks(position);
        if (!requested && !targetView.isFocused()) {
            postTabRetry(position, attempt);
        } else {
            setFocusedView(targetView);
            dispatchFocusChanged(targetView);
            postTabCheck(position, attempt);
            resetFocusState();
            clearFocusedView();
        }
        return true;
    }

    private void updateSongNumber(int number) {
        if (getViewBinding() != null) getViewBinding().i.setSongNumber(number);
    }


    /**
     * Requires a live binding. total is the smaller of the wrapper count and the title count, so
     * the result is valid for both. Example: 5 wrappers, 3 titles and currentIndex 4 gives total
     * 3, so the index resets to 0. focusedPosition and lastFocusedIndex are synced to the result.
     */
    private int clampSelectedIndex() {
        int total = Math.min(pageWrappers == null ? 0 : pageWrappers.size(), getViewBinding().c.getChildCount());
        if (total <= 0) {
            currentIndex = 0;
            focusedPosition = 0;
            lastFocusedIndex = 0;
            return 0;
        }
        if (currentIndex < 0 || currentIndex >= total) currentIndex = 0;
        focusedPosition = currentIndex;
        lastFocusedIndex = focusedPosition;
        return focusedPosition;
    }

    /**
     * onPageSelected passes tabFocusPending here, so a tab-driven selection never also triggers
     * handleTabClick. The click is posted so it runs after the current layout pass.
     */
    private void schedulePageSelection(int position, boolean tab) {
        if (tab) {
            return;
        }
        if (!isIndexFocused(position)) {
            return;
        }
        postOnView(getViewBinding().b, () -> handleTabClick(position));
    }

    /**
     * The set de-duplicates wrappers that sit both in pageWrappers and in wrapperByScreenId, so
     * each one gets a single update. Null entries are skipped.
     */
    private void applyToAllWrappers(String episodeId, boolean downloading, boolean completed, boolean downloadedCompleted, String status, int bindCount) {
        Set<PageBoundWrapper> wrappers = new HashSet<>();
        if (pageWrappers != null) {
            for (PageBoundWrapper wrapper : pageWrappers) {
                if (wrapper != null && wrappers.add(wrapper)) {
                    updateDownloadState(wrapper, episodeId, downloading, completed, downloadedCompleted, status, bindCount);
                }
            }
        }
        for (PageBoundWrapper wrapper : wrapperByScreenId.values()) {
            if (wrapper != null && wrappers.add(wrapper)) {
                updateDownloadState(wrapper, episodeId, downloading, completed, downloadedCompleted, status, bindCount);
            }
        }
    }

    private void showTransferIfNeeded() {
        UserBean user = UserInfoManager.getInstance().getUser();
        // The flag is set before starting the screen, so repeated calls open it at most once until
        // the flag is cleared.
        if (user != null && user.isTransferable && !subMenuVisible) {
            subMenuVisible = true;
            startActivity2(VipTransferFragment.class);
        }
    }

    /**
     * Shallow copy: the page objects are shared with source. A null source throws.
     */
    private List<EpgPage> copyPages(List<? extends EpgPage> source) {
        List<EpgPage> result = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            result.add(source.get(index));
        }
        return result;
    }

    private void focusItemAfter(int position, View view, int attempt) {
        // The attempt counter advances by one per hop so retries can be bounded by attempt.
        requestTabFocus(position, view, attempt + 1);
    }

    /**
     * The placeholder is made focusable, but not in touch mode. Returns false without a
     * placeholder or while in touch mode.
     */
    private boolean focusCurrentItem() {
        View placeholder = getPlaceholderView();
        if (placeholder == null || getViewBinding().g.isInTouchMode()) {
            return false;
        }
        placeholder.setFocusable(true);
        placeholder.setFocusableInTouchMode(false);
        return placeholder.requestFocus();
    }

    private void initPager() {
        try {
            pageWrappers = new ArrayList<>();
            pageAdapter = new PageAdapter(getContext(), pageWrappers, this, this);
            pageAdapter.setCacheFilter(this::isCachedWrapper);
            pageAdapter.setLoadDelay(250L);
            getViewBinding().b.setAdapter(pageAdapter);
            // With an offscreen limit of 1, the ViewPager keeps one page on each side of the
            // current one attached.
            getViewBinding().b.setOffscreenPageLimit(1);
            getViewBinding().b.setScrollable(true);
            getViewBinding().b.setOnHorizontalSwipeListener(this::moveTab);
            getViewBinding().b.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // 0 is ViewPager.SCROLL_STATE_IDLE. Boundary focus moves off the old page
                    // before focusedPosition is updated. A loading page leaves focusedPosition
                    // unchanged, but scheduleItemFocus still runs.
                    if (state == 0) {
                        try {
                            int currentItem = getViewBinding().b.getCurrentItem();
                            PageBoundWrapper wrapper = pageWrappers.get(currentItem);
                            final BoundaryLessLayout layout = wrapper.getBoundaryLayout();
                            if (layout != null && !wrapper.isLoading()) {
                                if (layout.magicViewIsFullVisible()) {
                                    getViewBinding().b.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onMagicalViewVisible(layout.getMagicalView(), getViewBinding().b.getCurrentItem());
                                        }
                                    });
                                }
                                if (currentItem != focusedPosition) {
                                    pageWrappers.get(focusedPosition).onBoundaryFocus(false);
                                }
                                focusedPosition = currentItem;
                            }
                            scheduleItemFocus(currentItem);
                        } catch (Exception exception) {
                            Logger.d(exception.toString());
                        }
                    }
                }

                @Override
                public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                    // A non-zero offset means the pager is still between pages. The magic-view
                    // check below runs only when it rests exactly on a page.
                    if (positionOffsetPixels > 0) {
                        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isLayoutFullscreen()) {
                            closeActivityPanel();
                        }
                        return;
                    }
                    PageBoundWrapper wrapper = pageWrappers.get(getViewBinding().b.getCurrentItem());
                    final BoundaryLessLayout layout = wrapper.getBoundaryLayout();
                    if (layout != null && !wrapper.isLoading() && layout.magicViewIsFullVisible()) {
                        getViewBinding().b.post(() -> onMagicalViewVisible(layout.getMagicalView(), getViewBinding().b.getCurrentItem()));
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Captured before lastFocusedIndex is overwritten at the end of this method.
                    // It decides the entry direction below.
                    int previousFocusedIndex = lastFocusedIndex;
                    updateGrayMode(position);
                    if (getViewBinding().c.getChildCount() > position) {
                        ((RadioButton) getViewBinding().c.getChildAt(position)).setChecked(true);
                    }
                    rebuildTabs(position);
                    setScrollableForPage(position);
                    // Focus goes back to a remembered tab only when one was stored and the new
                    // page has tabs.
                    boolean tabFocusPending = lastTabIndex != 0 && hasTabs(position);
                    if (lastTabIndex != 0) {
                        int previousTabIndex = lastTabIndex;
                        // The remembered tab index is consumed, so it applies to one page change
                        // only.
                        lastTabIndex = 0;
                        tabSwitching = tabFocusPending;
                        FragmentHomeBinding binding = getViewBinding();
                        if (tabFocusPending) {
                            // The nested post queues the request behind anything posted to
                            // binding.e while the first post was waiting.
                            binding.e.post(() -> getViewBinding().e.post(() -> requestFocusAt(position, previousTabIndex)));
                        } else {
                            binding.b.post(() -> requestFocusAt(position, previousTabIndex));
                        }
                    }
                    reloadPageAt(position);
                    schedulePageSelection(position, tabFocusPending);
                    BoundaryLessLayout layout = pageWrappers.get(position).getBoundaryLayout();
                    if (layout != null) {
                        if (!layout.magicViewIsFullVisible()) {
                            closeActivityPanel();
                        }
                        final PageBoundWrapper wrapper = pageWrappers.get(position);
                        wrapper.onBoundaryFocus(true);
                        // Moving to a higher index enters from the left edge view, otherwise from
                        // the right. Example: going from 1 to 2 focuses getLeftView().
                        final boolean movingForward = previousFocusedIndex < position;
                        if (!tabFocusPending) {
                            tabSwitching = false;
                        }
                        // The page is only auto-focused when nothing inside binding.g holds focus
                        // and the fragment is visible.
                        if (getViewBinding().g.getFocusedChild() == null && isVisibleToUser()) {
                            wrapper.getBoundaryLayout().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View focusTarget = movingForward ? wrapper.getLeftView() : wrapper.getRightView();
                                        if (focusTarget == null) {
                                            focusTarget = wrapper.getDefaultFocusView();
                                        }
                                        // tabSwitching is read when the runnable runs, not when it
                                        // was posted, because a tab restore may have started in
                                        // between.
                                        if (focusTarget != null && !getViewBinding().g.isInTouchMode() && !tabSwitching) {
                                            focusTarget.requestFocus();
                                            View focusedView = getView() != null ? getView().findFocus() : null;
                                            // If the request landed outside this page, focus parks
                                            // on the placeholder and a named retry is scheduled.
                                            if (hasTabs(position) && !isViewInWrapper(focusedView, wrapper)) {
                                                focusCurrentItem();
                                                postNamedRetry("onPageSelectedLegacy", 0);
                                            }
                                        } else {
                                            // The flag is consumed here so one tab switch
                                            // suppresses at most one auto-focus.
                                            boolean hadTabSwitch = tabSwitching;
                                            tabSwitching = false;
                                            if (hadTabSwitch && hasTabs(position) && focusTarget != null && !getViewBinding().g.isInTouchMode()) {
                                                focusCurrentItem();
                                                postNamedRetry("onPageSelectedSkip", 0);
                                            }
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    scheduleItemFocus(position);
                    applyPageBackground(position);
                    // Updated last so every earlier step sees the previous page index.
                    lastFocusedIndex = position;
                }
            });
        } catch (Exception exception) {
            Logger.d(exception.toString());
        }
    }


    private void clearBorderFocus(@NonNull EpgItemView itemView) {
        for (int index = 0; index < itemView.getChildCount(); index++) {
            View child = itemView.getChildAt(index);
            if (child instanceof ColorBorderImageView) {
                ((ColorBorderImageView) child).setFocusChange(false);
            }
        }
    }

    /**
     * Tries the next focus view first, then the edge view (left when allowNull, otherwise right),
     * then the default. A view without an id is rejected because callers feed its id to
     * setNextFocus*Id.
     */
    private View findFocusView(PageBoundWrapper wrapper, boolean allowNull) {
        if (wrapper == null) {
            return null;
        }
        View nextFocus = findNextFocusView(wrapper, allowNull);
        View focusView = allowNull ? wrapper.getLeftView() : wrapper.getRightView();
        if (nextFocus == null) {
            nextFocus = focusView;
        }
        if (nextFocus == null) {
            nextFocus = wrapper.getDefaultFocusView();
        }
        return nextFocus != null && nextFocus.getId() != View.NO_ID ? nextFocus : null;
    }

    /**
     * The stored view is cleared first, so an invalid index still leaves nothing stored.
     */
    private void selectItem(int pageIndex, int itemIndex) {
        clearFocusedView();
        if (getViewBinding() == null || getViewBinding().e == null || itemIndex < 0 || itemIndex >= getViewBinding().e.getChildCount()) {
            return;
        }
        View focused = getViewBinding().e.getChildAt(itemIndex);
        if (focused == null) {
            return;
        }
        EpgPage page = getSubPageAt(pageIndex, itemIndex);
        focusedView2 = focused;
        focusedPage = page;
        clearTitleStyle(focused, page);
        focusCurrentItem();
    }

    /**
     * Any showing dialog is dismissed first so at most one is visible.
     */
    private void showExpireDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
        final UserBean user = UserInfoManager.getInstance().getUser();
        if (user != null && user.isFreeActivation == 1) {
            EventBus.getDefault().post(new EventKeyFunction(38));
            return;
        }
        ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(getBaseActivity());
        if (configBean == null || user == null || !UserInfoManager.getInstance().isLoggedIn()) {
            return;
        }
        // Example: an expireTime of 1000 and a currentTime of 400 give 600. A value of 0 or more
        // with vipStatus 1 offers a renewal. A negative value or any other status offers
        // repayment, with the not-VIP text when vipStatus is -1.
        final long remainDayTime = user.expireTime - configBean.currentTime;
        if (AppSettings.getInstance().shouldRemindExpire(user.expireTime, configBean.currentTime, user.isRemind)) {
            UniversalDialog.Builder mConfirmBuilder = new UniversalDialog.Builder(getChildFragmentManager(), HomeFragment.class.getSimpleName());
            mConfirmBuilder.setTitle(R.string.notitce);
            if (remainDayTime >= 0 && user.vipStatus == 1) {
                mConfirmBuilder.setMessageRes(R.string.dialog_close_expire)
                        .addButton(new UniversalDialog.ButtonConfig().setText(R.string.dialog_choice_renew).setOnClickListener(this::onUpgradeDialogAction)
                        ).addButton(new UniversalDialog.ButtonConfig().setText(R.string.dialog_choice_renew_latter));
            } else {
                mConfirmBuilder.setMessage(getString(user.vipStatus == -1 ? R.string.dialog_content_notvip : R.string.dialog_already_expire))
                        .addButton(new UniversalDialog.ButtonConfig().setText(R.string.dialog_choice_repay).setOnClickListener(this::onUpgradeDialogClick)
                        ).addButton(new UniversalDialog.ButtonConfig().setText(R.string.dialog_choice_repay_latter));
            }
            dialog = mConfirmBuilder.build();
            dialog.showDialog();
        }
    }

    /**
     * Views outside the current layout are ignored. Replacing the stored view resets the adapter
     * state of the old one, but setting the same view again does not.
     */
    private void setFocusedView2(@Nullable View view) {
        if (!isInCurrentLayout(view)) return;
        if (rootView != null && rootView != view) {
            resetAdapterState(rootView);
        }
        this.rootView = view;
    }

    /**
     * Pairs a view with the action to run for it. Both fields are final.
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
