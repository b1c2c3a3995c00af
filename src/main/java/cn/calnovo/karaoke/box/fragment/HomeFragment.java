/*
 * Builds a home screen from EPG pages and steers D-pad focus across it. HomePresenter delivers a
 * page list, and for each page the fragment adds a title radio button and a PageBoundWrapper for
 * the pager, so pages, pageWrappers and the title buttons share one index. A page whose items
 * include a "tabs" entry, or a HomeTabNav with sub navs, gets a row of sub tab buttons; picking
 * one swaps another wrapper into the same pager slot, while tabIndexMap records each page's choice
 * and wrapperByScreenId keeps swapped-out wrappers for reuse. Most methods move focus between
 * header, title tabs, sub tabs and page tiles, parking it on an invisible placeholder when no
 * target exists yet and retrying through runnables posted on views and tracked in pendingTasks.
 * onActivityCreated must build the presenter and pager before onLazyInitView asks for the page
 * list, and EventBus handlers on the main thread push download, install, play list and user
 * changes into every wrapper.
 */
package cn.calnovo.karaoke.box.fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.orhanobut.logger.Logger;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.model.event.EventEpgUserInfo;
import cn.calnovo.karaoke.box.model.net.ConfigBean;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.BitmapUtils;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calnovo.epg.LifeState;
import com.calnovo.epg.PageAdapter;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;
import com.calnovo.sdk.view.titleview.MainTitleButton2;
import com.calnovo.ui.dialog.UniversalDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.jessyan.autosize.utils.AutoSizeUtils;
import android.widget.AbsoluteLayout;
import android.widget.RadioButton;
import cn.calnovo.karaoke.box.adapter.ImageOptions;
import cn.calnovo.karaoke.box.db.DbQueries;
import cn.calnovo.karaoke.box.model.event.EventStackListUpdate;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.StackDispatcherType;
import cn.calnovo.karaoke.box.utils.EventPoster;
import com.calnovo.epg.model.EpgTabList;
import com.calnovo.epg.model.EpgTabStyle;
import java.util.HashSet;
import android.text.TextUtils;
import android.widget.ImageView;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import io.reactivex.disposables.Disposable;
import java.util.Set;
import androidx.viewpager.widget.ViewPager;
import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.net.CampaignBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.view.ColorBorderImageView;
import com.zhouyou.http.exception.ApiException;
import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.widget.ListView;
import org.json.JSONObject;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.model.event.EventPushEnableChange;
import cn.calnovo.karaoke.box.model.proxy.ProxyProperty;
import cn.calnovo.karaoke.box.model.proxy.SocketProxyProperty;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import com.calnovo.epg.wrapper.LocalApkPageWrapper;
import com.calnovo.sdk.push.MPushAgent;
import java.net.InetSocketAddress;
import java.net.Proxy;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.model.event.EventAppChange;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.model.event.EventInstallState;
import cn.calnovo.karaoke.box.model.event.EventLittleFlag;
import cn.calnovo.karaoke.box.model.event.EventNetwork;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.musiclist.view.SongListPresenter;
import cn.calnovo.karaoke.box.service.AppInstallService;
import cn.calnovo.karaoke.box.utils.ConfigUtil;
import com.alibaba.fastjson.JSON;
import com.calnovo.epg.model.EpgMusicListStyle;
import com.calnovo.epg.model.target.TargetUrlOpen;
import com.calnovo.sdk.util.NetworkUtil;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.dialog.PresetVipDialog;
import cn.calnovo.karaoke.box.model.event.EventLooPlay;
import cn.calnovo.karaoke.box.model.event.EventRefreshTabs;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.BootConfigBean;
import android.content.DialogInterface;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.utils.CollectionUtils;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.model.EpgFlipImage;
import com.calnovo.epg.model.EpgListStyle;
import com.calnovo.epg.model.EpgLoopImage;
import com.calnovo.epg.model.EpgRandomImage;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.view.ViewRegistry;
import com.calnovo.ndk.CalnovoEncrypt;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.StackedBitmapComposer;
import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;

/**
 * Home screen fragment. It drives the top and sub tab radio groups, the content pager of EPG
 * pages, and the D-pad focus rules between them. It also reacts to app, download, install,
 * playlist, network and push events on the main thread.
 * Each page is a PageBoundWrapper, and pageWrappers, the title children of
 * binding.titleRadioGroup and the pager items are all indexed by the same position.
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener
            , PageBoundWrapper.EpgItemCallback, BoundaryNullHandler
            , EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener
            , EpgCallback {

  /**
   * 用于延迟执行的任务对象
   */
  private static class PendingTask {
    /**
     * View the action was posted to; clearPendingTasks calls removeCallbacks on this same view, so
     * it must be the view postDelayedTask actually used.
     */
    final View view;
    /**
     * The wrapped runnable exactly as posted, not the caller's raw action, so removeCallbacks can
     * match it by identity; when it runs it first removes its own entry from pendingTasks.
     */
    final Runnable action;

    PendingTask(View view, Runnable action) {
      this.view = view;
      this.action = action;
    }
  }
    /**
     * Screen id read from the launch arguments by parseArguments; addWrapper points currentIndex
     * at the page whose opening screen carries this id, so that page opens first.
     */
    private String screenId;
    /**
     * Together with selectedIndex, the page and screen last painted by applyPageBackground; a
     * repeat call for the same pair returns without repainting.
     */
    private String lastScreenId;
    /**
     * Latest login and VIP snapshot built by refreshUserInfo, kept so that a user-info tile
     * attached later is filled at once in onItemAttached.
     */
    private EventEpgUserInfo userInfo;
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Expiry or renewal dialog; showExpireDialog dismisses one still showing before building the
     * next, and releaseDialog drops it on destroy.
     */
    UniversalDialog dialog;
    /**
     * Most recent tile handed to onItemAttached; refreshUserInfo rebinds it each time the user
     * data changes.
     */
    private EpgItemView userInfoView;
    /**
     * Set when the pager is moved on purpose by focusTab or selectTabWithSub; while true, the
     * focus step posted by onPageSelected and refocusTabLayout leave focus where the tab code puts
     * it.
     */
    boolean tabSwitching;
    /**
     * Guard for ensureLoaded: while true no new page-list request starts. onLoadError and
     * onPagesLoaded clear it, and onPagesLoadFailed sets it to whether the network is up.
     */
    private boolean loadFailed;
    /**
     * Pager position whose wrapper last got boundary focus when scrolling settled; when a
     * different position settles, this wrapper is told it lost focus.
     */
    private int focusedPosition;
    /**
     * Read together with focusLocked and pendingIndex; while true, handlePageKeyEvent consumes
     * keys for the locked page and showPage only parks focus on the placeholder.
     */
    private boolean loadingPending;
    /**
     * Set when the VIP transfer page is opened; nothing here sets it back, so showTransferIfNeeded
     * opens that page at most once per fragment instance.
     */
    boolean subMenuVisible;
    /**
     * Adapter behind contentViewPager, built over pageWrappers in initPager and released and
     * dropped in unbindPages.
     */
    PageAdapter pageAdapter;
    /**
     * One wrapper per pager slot, index-aligned with pages and the title buttons; a sub tab change
     * replaces the wrapper in its slot rather than inserting one.
     */
    List<PageBoundWrapper> pageWrappers;
    /**
     * Last lifecycle state recorded by onResume or onStop; onFocusRestore acts only while it is
     * STOP.
     */
    private LifeState lifeState;
    /**
     * True between onPageInvisible and onPageVisible; onMagicalViewVisible returns at once while
     * it is set.
     */
    private boolean inBackground;
    /** The preview player tile follows its view unless this is set; nothing in this build sets it. */
    private boolean magicViewDisabled;
    /**
     * Fallback background image from onBackgroundChanged, painted by applyPageBackground for a
     * page that has neither its own image nor its own colour.
     */
    private String backgroundImage;
    /**
     * Invisible 1x1 view inside rootLayout that holds focus while no real target can take it;
     * focusCurrentItem makes it focusable and resetFocusState makes it unfocusable again.
     */
    private View placeholderView;
    /**
     * Full-screen background of the focused tile, set through setBackgroundImage; while it is
     * non-empty, applyPageBackground leaves the current page's background alone.
     */
    private String bgImageUrl;
    private View lastFocusedView;
    /**
     * Fallback colour style from onBackgroundChanged, painted when a page has no image or colour
     * and no fallback image was given either.
     */
    private BackColorStyle backColorStyle;
    private View pendingFocusView;
    /**
     * Loads the page list and single pages; created in onActivityCreated, so it is null before
     * then.
     */
    private HomePresenter presenter;
    /**
     * Page whose colours clearFocusedView re-applies to focusedView2 before forgetting both.
     */
    private EpgPage focusedPage;
    /**
     * Starts at 1 so that the first setBlackWhiteMode(0) call from initViews is not skipped by the
     * equality check and really applies mode 0.
     */
    private int grayMode = 1;
    /**
     * Page index last painted by applyPageBackground; setting it to -1 forces the next call to
     * repaint even for the same page.
     */
    private int selectedIndex = -1;
    private Map<String, Integer> screenIndexMap = new HashMap<>();
    /**
     * Page to open first: set by addWrapper for the argument screen id or by rememberDefaultFocus
     * for the first isFocus page, whichever assigns last in the page loop, then clamped into range
     * by clampSelectedIndex.
     */
    private int currentIndex = 0;
    /**
     * Page that focus is locked onto while it loads, -1 when none; compared against the pager
     * position only while focusLocked is true.
     */
    private int pendingIndex = -1;
    /**
     * Makes rememberDefaultFocus honour only the first page flagged isFocus; reset() clears it for
     * the next page list.
     */
    private boolean focusRemembered = false;
    /**
     * Pager position before the current selection; onPageSelected compares it with the new
     * position to learn the direction of travel, and isPageSwitching does the same.
     */
    private int lastFocusedIndex = 0;
    /**
     * Re-entrancy guard: checking a button inside onCheckedChanged would call it again, and this
     * flag makes the nested call return at once.
     */
    private boolean checkingRadio = false;
    /**
     * Step of -1 or 1 left by selectTabWithSub; onPageSelected reads it once, resets it to 0 and
     * moves focus onto the new page's sub tab or title tab.
     */
    private int lastTabIndex = 0;
    private boolean usePlaceholderFocus = false;
    private int pendingTabIndex = -1;
    private boolean firstLoad = true;
    /**
     * Animation flag handed to focusPage for the locked page; resetFocusState sets it back to
     * true.
     */
    private boolean animated = true;
    /**
     * Top-level pages from the last load, index-aligned with pageWrappers; sub tab pages are never
     * stored here.
     */
    private final List<EpgPage> pages = new ArrayList<>();
    /**
     * Chosen sub tab per top-level page index; a missing entry means the tab flagged isFocus, or
     * the first tab when none is flagged.
     */
    private final Map<Integer, Integer> tabIndexMap = new HashMap<>();
    /**
     * Wrappers of sub tab screens keyed by screen id, kept when swapped out so returning to a tab
     * reuses them; isCachedWrapper tells the adapter to spare these.
     */
    private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();
    /**
     * Runnables posted through postDelayedTask that have not run yet; clearPendingTasks cancels
     * them on their views.
     */
    private final List<PendingTask> pendingTasks = new ArrayList<>();
    private int reloadCount = 0;
    /**
     * Set once requestTabFocus has placed focus; later requestTabFocus runs and postFocusRetry
     * then do nothing until reset() clears it.
     */
    private boolean busy = false;
  private int defaultFocusIndex;
  /**
   * Item or list inside the current page that last received focus visuals; when another view takes
   * over, this one's border or list highlight is cleared.
   */
  private View rootView;
  /**
   * While true, focus is pinned to pendingIndex as that page loads; resetFocusState releases it.
   */
  private boolean focusLocked = false;
    /**
     * Pending campaign popup request; disposed before a new one starts and again on destroy.
     */
    private Disposable campaignSubscription;
    private View focusedView;
    /**
     * Sub tab button whose focus styling was stripped; clearFocusedView restores it with
     * focusedPage's colours.
     */
    private View focusedView2;
    /**
     * Set after the login prompt has been shown; with a login type other than 1 it stops the
     * prompt from appearing again.
     */
    boolean hasPendingLoad;
    /**
     * Per-URL retry counter for onMessage: a URL is reloaded while its stored count is below 5, so
     * one URL gets at most four reloads (counts 1, 2, 3 and 4 load, 5 stops).
     */
    private Map<String, Integer> indexByKey = new HashMap<>();
    /**
     * Login tracker for eventUserInfo, separate from grayMode: becomes 1 when the user turns VIP,
     * and the change back to 0 after logout also clears the play list.
     */
    private int blackWhiteMode = 0;
    private final List<DelayedTask> delayedTasks = new ArrayList<>();
    private EventEpgUserInfo epgUserInfo;

    /**
     * Clears everything tied to the previous page list before a new one is added. clearWrappers
     * must run before pageWrappers.clear(), because it walks that list to recycle the old layouts,
     * and clearing busy lets requestTabFocus act again. Any exception, for example a pageWrappers
     * list that initPager has not built yet, goes to onLoadError.
     */
    private void reset(){
        try {
            busy = false;
            currentIndex = 0;
            focusedPosition = 0;
            lastFocusedIndex = 0;
            lastTabIndex = 0;
            resetFocusState();
            clearFocusedView();
            focusRemembered = false;
            selectedIndex = -1;
            lastScreenId = null;
            clearWrappers();// 清理旧内容
            pageWrappers.clear();
            pages.clear();// 清数据
            tabIndexMap.clear();
            wrapperByScreenId.clear();
            getViewBinding().titleRadioGroup.removeAllViews();// 清 UI
            getViewBinding().subTitleRadioGroup.removeAllViews();
            getViewBinding().subTitleScrollView.setVisibility(View.GONE);
        }catch (Exception e){
            onLoadError(e);
        }
    }

    /**
     * A page counts as having a focus view when something inside its layout is focused or the
     * wrapper names a default focus view.
     */
    private boolean hasViewAt(int index) {
        return getPageFocusView(index) != null;
    }

    /**
     * Centring is posted so that scrollToCenter reads the button's left and width after layout;
     * nothing happens when the view or the sub tab scroll view is missing.
     */
    private void postFocusView(View view) {
        if(view == null || getViewBinding() == null || getViewBinding().subTitleScrollView == null) return;
        getViewBinding().subTitleScrollView.post(() -> scrollToCenter(view));
    }

    /**
     * Button, page and wrapper are added in this order so all three land at the same index. For a
     * page with sub tabs, the wrapper is built from the sub tab that opens first, not from the
     * parent page.
     */
    private void addPage(EpgPage page) {
        addMenuButton(page);
        pages.add(page);
        addWrapper(getFocusedTabPage(page));
    }

    /**
     * True only for views strictly inside the boundary layout of the page the pager shows now; the
     * layout itself, an out-of-range position or a missing wrapper or layout all give false.
     */
    private boolean isInCurrentPage(@Nullable View view) {
        if (view == null) return false;
        if (getViewBinding() == null) return false;
        if (getViewBinding().contentViewPager == null) return false;
        if (pageWrappers == null || pageWrappers.isEmpty()) return false;

        int position = getViewBinding().contentViewPager.getCurrentItem();
        if (position < 0 || position >= pageWrappers.size()) return false;

        PageBoundWrapper wrapper = pageWrappers.get(position);
        BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (layout == null) return false;
        return view != layout && isDescendantOf(view, layout);
    }

    /**
     * Key handler of the sub tab buttons, acting on ACTION_DOWN only. Key 20 (D-pad down) sends
     * focus into the current page; 21 and 22 (D-pad left and right) become a step of -1 or 1, and
     * any other key is not consumed.
     */
    private boolean onTabKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int position = getViewBinding().contentViewPager.getCurrentItem();
        if (keyCode == 20) return requestFocusPage(position);
        int step = keyCode == 21 ? -1 : keyCode == 22 ? 1 : 0;
        if (step == 0) return false;
        // While focus is pinned to a loading page, a left or right press on a tab retries focusing
        // that page and is consumed even if the retry fails.
        if (isPendingFocusView(view)) return requestFocusPage(position) || isPendingFocusView(view);
        // Restores any sub tab whose styling was stripped before focus moves on.
        this.clearFocusedView();
        // 将焦点移入当前 tab 页面的内部 View
        if (moveFocusInTab(position, step,true)) return true;

        // 页面内焦点无法继续移动，尝试切换 tab
        int newIndex = position + step;
        // Past the first or last page the key is left to the system. Example: on page 2 whose
        // three sub tabs sit at tab 2, right asks selectSubTab for tab 3, which it rejects, so
        // newIndex becomes 3.
        if (newIndex < 0 || newIndex >= pageWrappers.size()) return false;

        // Only a move to the right resets the next page's sub tab to 0; moving left keeps that
        // page's remembered tab.
        resetTabPosition(newIndex, step > 0);
        selectTabWithSub(newIndex, step);
        return true;
    }

    /**
     * Returns false when nextIndex lies outside the sub tab list, which callers take as the cue to
     * move on to the neighbouring page. The previous choice is read before the new index is
     * stored, so getSubTabIndex already reports the new tab while the button is selected.
     */
    private boolean selectSubTab(int index, int nextIndex, boolean direction, boolean animated) {
        List<HomeTabNav> items = getSubTabNavs2(index);
        if (items == null || nextIndex < 0 || nextIndex >= items.size()) return false;
        int cur = getSubTabIndex(index);
        tabIndexMap.put(index, nextIndex);
        selectTab(nextIndex, animated);
        // Choosing the tab already shown keeps the wrapper and only rewires the down and up links.
        if (cur == nextIndex) {
            refreshFocusLinks(index);
            return true;
        }
        // direction is true when moving to a higher tab index and is passed on to the page swap.
        replacePageWithSwitch(index, items.get(nextIndex), direction);
        return true;
    }

    /**
     * Puts the wrapper into pager slot index through the adapter and renders it when its layout is
     * still empty. A missing adapter, pager or wrapper makes this a no-op, and exceptions are only
     * logged.
     */
    private void attachPage(int index, PageBoundWrapper page) {
        if (pageAdapter == null) return;
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) return;
        if (page == null) return;
        try {
            pageAdapter.updatePage(getViewBinding().contentViewPager, index, page);
            ensureContentLoaded(page);
        }catch (Exception e){
            Logger.d(e.toString());
        }
    }

    /**
     * Left and right moves are always valid; for up and down, both views' drawing rects are mapped
     * into viewGroup's coordinates and must overlap horizontally. Example: a current view spanning
     * x 100 to 300 and a target at 280 to 500 overlap, so the move is valid; a target at 320 to
     * 500 is not.
     */
    private boolean isFocusValid(View view, View targetView, int direction, ViewGroup viewGroup) {
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return true;
        Rect currentRect = new Rect(), targetRect = new Rect();
        view.getDrawingRect(currentRect);
        targetView.getDrawingRect(targetRect);
        viewGroup.offsetDescendantRectToMyCoords(view, currentRect);
        viewGroup.offsetDescendantRectToMyCoords(targetView, targetRect);
        return isHorizontalOverlap(currentRect, targetRect);
    }

    /**
     * Acts only when the config's gray flag is on: page 0 gets mode 0 and every other page mode 1.
     */
    private void updateBlackWhiteMode(int index) {
        if (isGrayEnabled()) setBlackWhiteMode(0 == index ? 0 : 1);
    }

    /**
     * Reuses the placeholder while it is still a child of rootLayout; otherwise a new one is made
     * and added. It starts unfocusable, fully transparent and 1x1, so it is never seen and can
     * only take focus after focusCurrentItem enables it.
     */
    private View getPlaceholderView() {
        if (getViewBinding() == null || getViewBinding().rootLayout == null) return null;
        if (placeholderView != null && placeholderView.getParent() == getViewBinding().rootLayout) {
            return placeholderView;
        }
        View view = new View(getViewBinding().rootLayout.getContext());
        view.setId(View.generateViewId());
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setAlpha(0F);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        getViewBinding().rootLayout.addView(view, params);
        placeholderView = view;
        return view;
    }

    /**
     * True for views inside the header bar.
     */
    private boolean isInMenuGroup(@Nullable View view) {
        return getViewBinding() != null && getViewBinding().header != null && view != null
                && isDescendantOf(view, getViewBinding().header);
    }

    private void onPageReady(int index, PageBoundWrapper wrapper, EpgPage page, Boolean focus) {
        attachPage(index, wrapper);
        rebuildTabs(index);
        selectedIndex = -1;
        applyPageBackground(index);
        refreshWrapperPage(wrapper, page);
        refreshFocusLinks(index);
        int position = getViewBinding() != null && getViewBinding().contentViewPager != null
                ? getViewBinding().contentViewPager.getCurrentItem() : -1;
        if (position == index) focusPage(index, focus);
        else {
            resetFocusState();
            clearFocusedView();
        }
    }

    /**
     * The equality check skips redundant redraws; a changed mode is pushed to rootLayout and the
     * layout invalidated so it repaints in that mode.
     */
    private void setBlackWhiteMode(int mode) {
        if (mode == grayMode) return;
        grayMode = mode;
        getViewBinding().rootLayout.setBlackWhite(mode);
        getViewBinding().rootLayout.invalidate();
    }

    /**
     * Renders a wrapper only when its page already has items but its boundary layout has no
     * children yet, so calling it again on a filled page does nothing.
     */
    private void ensureContentLoaded(PageBoundWrapper wrapper) {
        if (wrapper == null || wrapper.getPage() == null || wrapper.getBoundaryLayout() == null) return;
        EpgPage page = wrapper.getPage();
        // 页面有数据但布局还未填充时才加载
        if (page.getItems() != null && !page.getItems().isEmpty()
                && wrapper.getBoundaryLayout().getChildCount() == 0) {
            // Shared cover lists are refreshed and pending posted tasks cancelled before the page
            // is set on the wrapper.
            attachHomePage(wrapper);
            wrapper.setPage(page);
        }
    }

    private boolean isFocusInList() {
        if (getViewBinding() == null || getViewBinding().rootLayout == null) return false;
        View focused = getViewBinding().rootLayout.getFocusedChild();
        if (focused == null || isPlaceholderView(focused)) return true;
        return false;
    }

    /**
     * A divider is set only for a non-empty colour and a positive height; the height is in mm
     * units and converted to pixels. An unparseable colour throws to the caller, whose catch
     * leaves the list unbound.
     */
    private void setListDivider(String color, float height, EpgRecyclerView list) {
        if (StringUtils.isEmpty(color) || height <= 0.0F) return;
        list.setDivider(new ColorDrawable(Color.parseColor(color)));
        list.setDividerHeight(AutoSizeUtils.mm2px(getContext(), height));
    }

    /**
     * Depth-first search for the first music list that has an id and is shown, starting with view
     * itself; null when none is found.
     */
    @Nullable
    private EpgRecyclerView findShownList(@Nullable View view) {
        if (isRecyclerViewShown(view)) return (EpgRecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            EpgRecyclerView list = findShownList(group.getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * True for the header and both tab rows, the places where focus sits outside page content.
     */
    private boolean isInNavigation(@Nullable View view) {
        return getViewBinding() != null && view != null
                && (isInMenuGroup(view) || isDescendantOf(view, getViewBinding().titleRadioGroup)
                || isDescendantOf(view, getViewBinding().subTitleRadioGroup));
    }

    /**
     * Re-applies focus styling only when index is still the page on screen, because this runs
     * posted and the pager may have moved meanwhile.
     */
    private void refreshIfActive(int index) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) return;
        if (index != getViewBinding().contentViewPager.getCurrentItem()) return;
        refocusPage(index);
    }

    /**
     * Before a page is rendered, empty cover lists fall back to their defaults, fresh ordered and
     * history covers are queried, and every pending posted task is cancelled.
     */
    private void attachHomePage(PageBoundWrapper page) {
        resetPageList();
        updatePageList();
        clearPendingTasks();
        processPendingTasks();
    }

    /**
     * The gray flag comes from the cached config; no config counts as off.
     */
    private boolean isGrayEnabled() {
        ConfigBean config = ConfigInfoUtil.Companion.getInstance().getConfig(getBaseActivity());
        return config != null && config.gray;
    }

    /**
     * Only a shown EpgRecyclerView with an id counts, because focus links are wired by id.
     */
    private boolean isRecyclerViewShown(@Nullable View view) {
        return view instanceof EpgRecyclerView && view.getId() != View.NO_ID && view.isShown();
    }

    /**
     * Inflates one sub tab button from the page's name, size, boldness, icons and colours. Each
     * colour is parsed in its own try so one bad value does not block the others; any other
     * failure goes to onLoadError and the button is not added.
     */
    private void addSubMenuButton(EpgPage page) {
        try {
            MainTitleButton2 button = (MainTitleButton2) LayoutInflater.from(getContext())
                    .inflate(cn.calnovo.karaoke.box.open.R.layout.view_home_sub_menu_radio_button,
                            getViewBinding().subTitleRadioGroup, false);
            button.setTitleText("" + page.getName());
            // Text size falls back to 24 when the page gives none, and the same value sizes the
            // name icons.
            int textSize = page.getTextSize() > 0 ? page.getTextSize() : 24;
            button.setTextSize(0, AutoSizeUtils.mm2px(getBaseActivity(), textSize));
            button.getPaint().setFakeBoldText(page.isBold());
            loadTabIcons(button, page, textSize);
            if (page.getFocusColor() != null && StringUtils.isNotEmpty(page.getFocusColor().startColor)
                    && StringUtils.isNotEmpty(page.getFocusColor().endColor)) {
                try {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(page.getFocusColor().startColor),
                                    Color.parseColor(page.getFocusColor().endColor)});
                    drawable.setCornerRadius(APPUtils.dp2px(getBaseActivity(), 100.0F));
                    button.setFocusBackgroundDrawable(drawable);
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
            try {
                button.setFocusInnerColor(Color.parseColor(page.getTextColorSelected()));
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            try {
                button.setDefaultInnerColor(Color.parseColor(page.getTextColorDefault()));
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            // A generated id lets focus links point at the button; the tag carries the screen id
            // of the sub page it stands for.
            button.setId(View.generateViewId());
            button.setTag(page.getScreenId());
            getViewBinding().subTitleRadioGroup.addView(button);
            button.setViewOnFocusChangeListener(this);
            // A click checks the button in its group, which runs onCheckedChanged; D-pad keys go
            // through onTabKey.
            button.setOnClickListener(view -> checkTab(view));
            button.setOnKeyListener((view, keyCode, event) -> onTabKey(view, keyCode, event));
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    /**
     * Picks the entry tile of a page: among visible children that are focusable or hold a shown
     * list, the top-most row wins, and within a row (tops within 8 px) the left-most one when
     * forward, else the right-most. The child's shown music list is returned in place of the child
     * when it has one. Example, forward: tiles at top 100, left 50 and top 104, left 20 share a
     * row, so the one at 20 wins; a tile at top 300 never beats either.
     */
    @Nullable
    private View findNextFocusView(PageBoundWrapper wrapper, boolean forward) {
        BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (layout == null) return null;
        int bestEdge = forward ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        View bestTarget = null;
        View bestChild = null;
        int bestTop = Integer.MAX_VALUE;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            boolean visible = isVisibleChild(child);
            boolean childFocusable = isViewFocusable(child);
            View target = visible ? findFocusTarget(child) : null;
            boolean targetFocusable = isViewFocusable(target);
            boolean targetIsList = isRecyclerViewShown(target);
            int top = visible ? getTopInLayout(layout, child, target) : Integer.MAX_VALUE;
            int edge = visible ? getHorizontalEdge(target, forward)
                    : forward ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            // 优先取最上面一行，同一行（误差 8 以内）再按水平方向取最靠边的
            boolean notBetter = bestChild != null && top >= bestTop - 8
                    && (Math.abs(top - bestTop) > 8 || (forward ? edge >= bestEdge : edge <= bestEdge));
            // A candidate replaces the best so far when nothing was chosen yet, when it sits more
            // than 8 px higher, or when it shares the row and lies further toward the entry side.
            if (visible && (childFocusable || targetFocusable || targetIsList) && !notBetter) {
                bestTop = top;
                bestEdge = edge;
                bestChild = child;
                bestTarget = target;
            }
        }
        return bestTarget;
    }

    /**
     * Two views share a row when their vertical spans overlap, or failing that when their centres
     * are within 8 px. Example: tops 0 and 100 with height 100 each only touch (bottom 100 is not
     * greater than top 100), and their centres 50 and 150 are 100 apart, so they are not in the
     * same row.
     */
    private boolean isSameRow(@NonNull View view, @NonNull View other) {
        int top = Math.max(view.getTop(), other.getTop());
        int bottom = Math.min(view.getBottom(), other.getBottom());
        if (bottom > top) return true;
        return Math.abs(view.getTop() + view.getHeight() / 2 - (other.getTop() + other.getHeight() / 2)) <= 8;
    }

    private void onTitleClick(View view) {
        handleTitleClick(view);
    }

    /**
     * Inflates one title tab for a top-level page. Unlike sub tabs, its text size is used as given
     * with no fallback, and the button is added to the title row only after its id, tag and up
     * link are set. Any failure goes to onLoadError and leaves the button out.
     */
    private void addMenuButton(EpgPage page) {
        try {
            MainTitleButton2 button = (MainTitleButton2) LayoutInflater.from(getContext())
                    .inflate(cn.calnovo.karaoke.box.open.R.layout.view_home_menu_radio_button_two,
                            getViewBinding().titleRadioGroup, false);
            button.setTitleText("" + page.getName());
            int textSize = page.getTextSize();
            button.setTextSize(0, AutoSizeUtils.mm2px(getBaseActivity(), textSize));
            button.getPaint().setFakeBoldText(page.isBold());
            if (page.getNameSrc() != null) {
                // Icon height is text size plus 10 in mm units; the padding splits the spare space
                // of line height plus 10 mm evenly above and below, or is 0 when the icon is
                // taller. Example: line height 40 px, 10 mm giving 15 px and an icon of 35 px
                // leave 20 px, so 10 px top and bottom.
                float iconHeight = AutoSizeUtils.mm2px(getBaseActivity(), page.getTextSize() + 10);
                int iconPadding = button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10.0F) - iconHeight > 0.0F
                        ? (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10.0F) - (int) iconHeight) / 2
                        : 0;
                if (StringUtils.isNotEmpty(page.getNameSrc().defaultSrc)) {
                    Glide.with(button).asDrawable().load(page.getNameSrc().defaultSrc).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            // Only icons taller than the target are shrunk, keeping their aspect
                            // ratio; smaller ones keep their own size.
                            Drawable icon = resource.getIntrinsicHeight() > iconHeight
                                    ? BitmapUtils.scaleDrawableUniform(resource, HomeFragment.this.getResources(),
                                    iconHeight / resource.getIntrinsicHeight()) : resource;
                            button.setPadding(button.getPaddingLeft(), iconPadding, button.getPaddingRight(), iconPadding);
                            button.setLeftDefaultDrawable(icon);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                    });
                }
                if (StringUtils.isNotEmpty(page.getNameSrc().selectedSrc)) {
                    Glide.with(button).asDrawable().load(page.getNameSrc().selectedSrc).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            Drawable icon = resource.getIntrinsicHeight() > iconHeight
                                    ? BitmapUtils.scaleDrawableUniform(resource, HomeFragment.this.getResources(),
                                    iconHeight / resource.getIntrinsicHeight()) : resource;
                            button.setPadding(button.getPaddingLeft(), iconPadding, button.getPaddingRight(), iconPadding);
                            button.setLeftSelectedDrawable(icon);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                    });
                }
            }
            if (page.getFocusColor() != null && StringUtils.isNotEmpty(page.getFocusColor().startColor)
                    && StringUtils.isNotEmpty(page.getFocusColor().endColor)) {
                try {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(page.getFocusColor().startColor),
                                    Color.parseColor(page.getFocusColor().endColor)});
                    drawable.setCornerRadius(APPUtils.dp2px(getBaseActivity(), 100.0F));
                    button.setFocusBackgroundDrawable(drawable);
                } catch (Exception e) {}
            }
            try {
                button.setFocusInnerColor(Color.parseColor(page.getTextColorSelected()));
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            try {
                button.setDefaultInnerColor(Color.parseColor(page.getTextColorDefault()));
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            button.setId(View.generateViewId());
            button.setTag(page.getScreenId());
            // Up from a title tab goes to the header VIP view, or to -1 when that view is missing.
            button.setNextFocusUpId(getVipViewId());
            getViewBinding().titleRadioGroup.addView(button);
            button.setViewOnFocusChangeListener(this);
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    /**
     * Prefers the pager's current position over the given index when the view lies inside the
     * current page, so the up link is built for the page on screen; otherwise index is returned
     * unchanged.
     */
    private int resolveIndex(int index, @Nullable View view) {
        if (getViewBinding() == null) return index;
        if (getViewBinding().contentViewPager == null) return index;
        if (pageWrappers == null || pageWrappers.isEmpty()) return index;
        if (!isInCurrentPage(view)) return index;
        int safe = getViewBinding().contentViewPager.getCurrentItem();
        return safe >= 0 && safe < pageWrappers.size() ? safe : index;
    }

    private boolean isPlaceholderFocused() {
        return usePlaceholderFocus && placeholderView != null && placeholderView.isFocused();
    }

    /**
     * Builds the wrapper and appends it; when its screen id matches the argument screen id,
     * currentIndex points at the slot it is about to take. A null screen id or any other failure
     * goes to onLoadError without adding the wrapper.
     */
    private void addWrapper(EpgPage page) {
        try {
            PageBoundWrapper wrapper = createWrapper(page);
            if (page.getScreenId().equals(screenId)) currentIndex = pageWrappers.size();
            pageWrappers.add(wrapper);
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    /**
     * No colours gives null, one colour a plain ColorDrawable, and two or more a gradient with the
     * style's orientation and gradient type.
     */
    private Drawable createBackground(BackColorStyle style) {
        if (style.getGradualColor() == null || style.getGradualColor().length == 0) return null;
        if (style.getGradualColor().length == 1) return new ColorDrawable(style.getGradualColor()[0]);
        GradientDrawable drawable = new GradientDrawable(style.getGradientOrientation(), style.getGradualColor());
        drawable.setGradientType(style.getStyle());
        return drawable;
    }

    private boolean isPlaceholderView(@Nullable View view) {
        return view != null && placeholderView != null && view == placeholderView;
    }

  /**
   * Posts updateFocusBounds on the page's layout so edge flags are computed after the children
   * have their final positions.
   */
  private void scheduleItemFocus(final int index) {
    if (index < 0 || index >= pageWrappers.size())
      return;
    final PageBoundWrapper wrapper = pageWrappers.get(index);
    if (wrapper == null) {
      return;
    }
    final AbsoluteLayout layout = wrapper.getBoundaryLayout();
    if (layout == null) {
      return;
    }
    Runnable task = () -> updateFocusBounds(index);
    layout.post(task);
  }

  /**
   * Hands focus styling to the row at position when the list has focus and uses an ImageOptions
   * adapter. The child index is position minus the first visible position; example: position 7
   * with first visible 5 is child 2.
   */
  private void refocusRecyclerItem(@NonNull EpgRecyclerView recyclerView, int position) {
    if (recyclerView.getAdapter() instanceof ImageOptions && recyclerView.hasFocus()) {
      ImageOptions adapter = (ImageOptions) recyclerView.getAdapter();
      final int i = position - recyclerView.getFirstVisiblePosition();
      View child = recyclerView.getChildAt(i);
      if (child == null) {
        // The child may not be laid out yet, so try again on the next frame
        Runnable task = () -> {
          if (!recyclerView.hasFocus()) {
            return;
          }
          final int offset = position - recyclerView.getFirstVisiblePosition();
          View delayedChild = recyclerView.getChildAt(offset);
          if (delayedChild != null) {
            adapter.focusItem(delayedChild);
          }
        };
        recyclerView.post(task);
      } else {
        adapter.focusItem(child);
      }
    }
  }

  /**
   * Replays the focus callbacks on the page's focused item without moving focus; the full
   * background check is posted and only acts if the view is still focused when it runs.
   */
  private void refocusPage(int index) {
    View view = getPageFocusView(index);
    if (view instanceof EpgItemView && view.isFocused()) {
      setFocusedView(view);
      dispatchFocusChanged(view);
      Runnable task = () -> onViewFocused(view);
      view.post(task);
    }
  }

  /**
   * Moves focus onto a page reached by a tab jump, trying in order the page's stored sub tab (or
   * its first when the stored one is out of range), its title tab when direction is non-zero, then
   * its edge tile. In touch mode or with no tile, a loaded wrapper is instead marked to take focus
   * later.
   */
  private void requestFocusAt(int index, int direction) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup == null) {
      return;
    }
    int tabCount = ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildCount();
    if (tabCount > 0) {
      int tabIndex = getSubTabIndex(index);
      if (tabIndex < 0 || tabIndex >= tabCount) {
        tabIndex = 0;
      }
      View target = ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildAt(tabIndex);
      target.requestFocus();
      setFocusedView(target);
      return;
    }
    if (direction != 0 && index >= 0 && index < ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildCount()) {
      View target = ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildAt(index);
      if (target != null) {
        target.requestFocus();
        setFocusedView(target);
        return;
      }
    }
    if (index < 0 || index >= pageWrappers.size())
      return;
    PageBoundWrapper wrapper = pageWrappers.get(index);
    if (wrapper == null) {
      return;
    }
    // A negative direction picks the wrapper's left view, otherwise its right view, with the
    // default focus view as fallback.
    EpgItemView target = direction < 0 ? wrapper.getLeftView()
        : wrapper.getRightView();
    if (target == null) {
      target = wrapper.getDefaultFocusView();
    }
    if (target == null || ((FragmentHomeBinding) getViewBinding()).rootLayout == null || ((FragmentHomeBinding) getViewBinding()).rootLayout.isInTouchMode()) {
      if (wrapper.isLoaded()) {
        wrapper.setPendingFocus(true);
        return;
      }
      return;
    }
    target.requestFocus();
    setFocusedView(target);
    // The tile is told which side it was entered from: backward for a negative direction, forward
    // otherwise.
    if (direction < 0) {
      target.focusFromBackward = true;
    } else {
      target.focusFromForward = true;
    }
  }

  /**
   * Target for an up move out of the page: the selected sub tab when the sub tab row is visible,
   * otherwise the title tab at index when the title row is visible, otherwise the header VIP view.
   * Calling selectTab first keeps the checked sub tab in step with the screen the slot shows.
   */
  private View findFocusTarget(int index) {
    if (hasTabs(index) && ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getVisibility() == View.VISIBLE) {
      selectTab(index);
      int tabIndex = getSubTabIndex(index);
      if (tabIndex >= 0 && tabIndex < ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildCount()) {
        return ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildAt(tabIndex);
      }
    }
    if (((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getVisibility() == View.VISIBLE && index >= 0 && index < ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildCount()) {
      return ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildAt(index);
    }
    return getVipView();
  }

  /**
   * Collects each result's cover into the favourite singer list and posts a SINGER stack update so
   * stacked tiles redraw. A null result or a failure stops the loop and keeps the covers gathered
   * so far, possibly none. Returns null in place of a Unit value.
   */
  static kotlin.Unit updateSingerStack(SingerDetailBean bean) {
    List<String> covers = new ArrayList<>();
    try {
      for (SingerDetailBean.SingerBean singer : bean.getResult()) {
        covers.add(singer.getOttPic());
      }
    } catch (Exception e) {
      // a missing result leaves the list short
    }
    PageBoundWrapper.setFavSingerImgUrlList(covers);
    EventPoster.postEvent(new EventStackListUpdate(StackDispatcherType.SINGER));
    return null;
  }

  /**
   * Collects each result's cover into the favourite song list and posts a SONG stack update. A
   * null result or a failure stops the loop and keeps the covers gathered so far, possibly none.
   * Returns null in place of a Unit value.
   */
  static kotlin.Unit updateSongStack(MusicListInfoBean bean) {
    List<String> covers = new ArrayList<>();
    try {
      for (MusicListInfoBean.MusicInfo info : bean.getResult()) {
        covers.add(info.getOttPic());
      }
    } catch (Exception e) {
      // a missing result leaves the list short
    }
    PageBoundWrapper.setFavSongImgUrlList(covers);
    EventPoster.postEvent(new EventStackListUpdate(StackDispatcherType.SONG));
    return null;
  }

  /**
   * Posts without delay, still tracked in pendingTasks so it can be cancelled.
   */
  private void postOnView(@Nullable View view, @NonNull Runnable action) {
    postDelayedTask(view, action, 0L);
  }

  /**
   * Wraps action so that it removes its own pendingTasks entry before running, and records the
   * view and wrapper so clearPendingTasks can cancel it. A null view drops the action without
   * posting.
   */
  private void postDelayedTask(@Nullable View view, @NonNull Runnable action, long delayMillis) {
    if (view == null) {
      return;
    }
    // The one-element array lets the lambda refer to the entry that is created only after the
    // lambda itself.
    PendingTask[] holder = new PendingTask[1];
    Runnable wrapped = () -> removeTaskAndRun(holder, action);
    holder[0] = new PendingTask(view, wrapped);
    pendingTasks.add(holder[0]);
    if (delayMillis > 0L) {
      view.postDelayed(wrapped, delayMillis);
    } else {
      view.post(wrapped);
    }
  }

  /**
   * Records the view as the page's focused item, clearing the previous one's highlight, and
   * replays the tile's own focus handler when it really holds focus.
   */
  private void dispatchFocusChanged(View view) {
    setFocusedView2(view);
    if (view instanceof EpgItemView && view.isFocused()) {
      EpgItemView item = (EpgItemView) view;
      item.onFocusChange(view, true);
    }
  }

  /**
   * A valid start and end colour pair gives a fully rounded left-to-right gradient; a bad colour
   * is logged and leaves the button as it was, and without a pair the default focus drawable is
   * used.
   */
  private void applyFocusBackground(MainTitleButton2 button, EpgPage page) {
    if (button == null || page == null) {
      return;
    }
    if (page.getFocusColor() != null && !StringUtils.isEmpty(page.getFocusColor().startColor) && !StringUtils.isEmpty(page.getFocusColor().endColor)) {
      try {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Color.parseColor(page.getFocusColor().startColor), Color.parseColor(page.getFocusColor().endColor)});
        background.setCornerRadius(APPUtils.dp2px(getBaseActivity(), 100.0f));
        button.setFocusBackgroundDrawable(background);
        return;
      } catch (Exception e) {
        Logger.d(e.toString());
        return;
      }
    }
    button.setFocusBackgroundDrawable(getResources().getDrawable(cn.calnovo.karaoke.box.open.R.drawable.main_title_focus));
  }

  /**
   * Tab style values override page values only when set, that is a positive tab text size and
   * non-empty tab colours; boldness and focus colour always come from the parent page.
   */
  private void styleTabNav(HomeTabNav tab, EpgPage page, EpgTabList tabList) {
    EpgTabStyle style = tabList.getTabsStyle();
    tab.setTextSize(style != null && style.getTabTextSize() > 0 ? style.getTabTextSize() : page.getTextSize());
    tab.setBold(page.isBold());
    tab.setTextColorDefault(style != null && StringUtils.isNotEmpty(style.getTabTextColor()) ? style.getTabTextColor() : page.getTextColorDefault());
    tab.setTextColorSelected(style != null && StringUtils.isNotEmpty(style.getTabTextSelectColor()) ? style.getTabTextSelectColor() : page.getTextColorSelected());
    tab.setFocusColor(page.getFocusColor());
  }

  /**
   * Id of the header VIP view, or -1 when the binding or header is gone.
   */
  private int getVipViewId() {
    View vipView = getVipView();
    return vipView != null ? vipView.getId() : -1;
  }

  /**
   * Recreates the sub tab row for pageIndex. The checked-change listener is detached while buttons
   * are rebuilt and checked, so restoring the stored choice does not swap pages, and it is
   * attached again on both exits. A page without sub tabs hides the row.
   */
  private void rebuildTabs(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup == null) {
      return;
    }
    ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(null);
    ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.removeAllViews();
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs == null || tabs.isEmpty()) {
      ((FragmentHomeBinding) getViewBinding()).subTitleScrollView.setVisibility(View.GONE);
      ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(this);
      return;
    }
    ((FragmentHomeBinding) getViewBinding()).subTitleScrollView.setVisibility(View.VISIBLE);
    for (HomeTabNav tab : tabs) {
      addSubMenuButton(tab);
    }
    int tabIndex = getSubTabIndex(pageIndex);
    // A stored index past the end falls back to 0 and is stored. Example: tab 4 remembered but
    // only 3 tabs now gives tab 0.
    if (tabIndex >= tabs.size()) {
      tabIndex = 0;
      tabIndexMap.put(pageIndex, 0);
    }
    if (((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildCount() > tabIndex) {
      View child = ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildAt(tabIndex);
      ((RadioButton) child).setChecked(true);
      postFocusView(child);
    }
    ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(this);
    // Down links point into the page without reselecting a tab.
    updateFocusLinks(pageIndex, false);
  }

  /**
   * Checks the sub tab whose screen id is the one the page slot shows now and stores that index,
   * so tab state follows the page even when the page changed elsewhere. Nothing happens when no
   * tab matches.
   */
  private void selectTab(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup == null || pageIndex < 0 || pageIndex >= pageWrappers.size()) {
      return;
    }
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs == null || tabs.isEmpty()) {
      return;
    }
    int matchedIndex = indexOfScreenInTabs(pageIndex, tabs);
    if (matchedIndex < 0 || matchedIndex >= tabs.size() || matchedIndex >= ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildCount()) {
      return;
    }
    tabIndexMap.put(pageIndex, matchedIndex);
    View child = ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildAt(matchedIndex);
    if (child instanceof RadioButton) {
      RadioButton radioButton = (RadioButton) child;
      // The listener is detached while checking, so selecting here does not run onCheckedChanged
      // and swap the page again.
      if (!radioButton.isChecked()) {
        ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(null);
        radioButton.setChecked(true);
        ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(this);
      }
    }
    if (child != null) {
      postFocusView(child);
      child.refreshDrawableState();
      child.invalidate();
    }
  }

  /**
   * When focus lands on a sub tab, applies that sub page's own colours to the button, checks it
   * and stores its index for the current page. Views outside the sub tab row are ignored.
   */
  private void onTabFocused(View view) {
    if (getViewBinding() == null || view == null || ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup == null || view.getParent() != ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup) {
      return;
    }
    int pageIndex = ((FragmentHomeBinding) getViewBinding()).contentViewPager != null ? ((FragmentHomeBinding) getViewBinding()).contentViewPager.getCurrentItem() : -1;
    int tabIndex = findFocusedTabIndex();
    if (pageIndex < 0 || tabIndex < 0) {
      return;
    }
    EpgPage page = getSubPageAt(pageIndex, tabIndex);
    styleTitleButton(view, page);
    if (view instanceof RadioButton) {
      RadioButton radioButton = (RadioButton) view;
      if (!radioButton.isChecked()) {
        ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(null);
        radioButton.setChecked(true);
        ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.setOnCheckedChangeListener(this);
        tabIndexMap.put(pageIndex, tabIndex);
      }
    }
    view.refreshDrawableState();
    view.invalidate();
  }

  /**
   * Applies the sub page's focus background and selected text colour to a title-style button.
   */
  private void styleTitleButton(View view, EpgPage page) {
    if (!(view instanceof MainTitleButton2) || page == null) {
      return;
    }
    MainTitleButton2 button = (MainTitleButton2) view;
    applyFocusBackground(button, page);
    applyTextColors(button, page, true);
  }

  /**
   * Index of the focused sub tab, or -1 when none has focus.
   */
  private int findFocusedTabIndex() {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup == null) {
      return -1;
    }
    for (int i = 0; i < ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildCount(); i++) {
      View child = ((FragmentHomeBinding) getViewBinding()).subTitleRadioGroup.getChildAt(i);
      if (child != null && child.isFocused()) {
        return i;
      }
    }
    return -1;
  }

  private View getVipView() {
    return getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).header == null
        ? null
        : ((FragmentHomeBinding) getViewBinding()).header.getVipLay();
  }

  /**
   * The focused colour is the selected one only when isFocused; otherwise both colours are the
   * default, so the button shows no highlight. Bad colours are logged and skipped one by one.
   */
  private void applyTextColors(MainTitleButton2 button, EpgPage page, boolean isFocused) {
    if (button == null || page == null) {
      return;
    }
    try {
      button.setFocusInnerColor(Color.parseColor(isFocused ? page.getTextColorSelected() : page.getTextColorDefault()));
    } catch (Exception e) {
      Logger.d(e.toString());
    }
    try {
      button.setDefaultInnerColor(Color.parseColor(page.getTextColorDefault()));
    } catch (Exception e) {
      Logger.d(e.toString());
    }
  }

  private void clearTitleStyle(View view, EpgPage page) {
    if (!(view instanceof MainTitleButton2)) {
      return;
    }
    MainTitleButton2 button = (MainTitleButton2) view;
    button.setFocusBackgroundDrawable(new ColorDrawable(0));
    applyTextColors(button, page, false);
  }

  /**
   * Resets the stored sub tab to 0 only when shouldReset is true and the page has sub tabs;
   * callers pass true when moving right, so a page entered from the left opens on its first tab
   * while one entered from the right keeps its choice.
   */
  private void resetTabPosition(int pageIndex, boolean shouldReset) {
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs != null && !tabs.isEmpty() && shouldReset) {
      tabIndexMap.put(pageIndex, 0);
    }
  }

  /**
   * Posts a refocus of pageIndex when it is the current item, and the posted step checks that
   * again when it runs.
   */
  private void focusPageDelayed(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).contentViewPager == null || pageIndex != ((FragmentHomeBinding) getViewBinding()).contentViewPager.getCurrentItem()) {
      return;
    }
    Runnable task = () -> refreshIfActive(pageIndex);
    postOnView(((FragmentHomeBinding) getViewBinding()).contentViewPager, task);
  }

  /**
   * Sends focus into the page at pageIndex, provided the binding still exists.
   */
  private void handlePageChange(int pageIndex) {
    if (getViewBinding() == null) {
      return;
    }
    requestFocusPage(pageIndex);
  }

  /**
   * Finds the nearest focusable item in the same row, to the right for
   * {@link View#FOCUS_RIGHT} and to the left otherwise.
   */
  @Nullable
  private View findNextFocus2(@NonNull BoundaryLessLayout layout, @NonNull View focusedView, int direction) {
    View bestCandidate = null;
    int bestScore = Integer.MAX_VALUE;
    // The row is taken from the focused view's top in window coordinates; candidates whose top
    // differs by more than 8 px are skipped.
    int baseline = getTopInLayout(layout, focusedView, focusedView);
    int right = getViewEdgeX(focusedView, true);
    int left = getViewEdgeX(focusedView, false);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View child = layout.getChildAt(i);
      if (child instanceof EpgItemView && isViewFocusable(child)) {
        if (Math.abs(getViewTopY(child) - baseline) > 8) {
          continue;
        }
        int childRight = getViewEdgeX(child, true);
        int childLeft = getViewEdgeX(child, false);
        int score;
        // Candidates lying wholly on the wrong side are skipped; the score is the distance from
        // the focused view's far edge to the candidate's. Example: going right from a view at 100
        // to 300, a tile at 320 to 500 scores 400 and one at 520 to 700 scores 600, so the first
        // wins.
        if (direction == View.FOCUS_RIGHT) {
          if (childRight < left) {
            continue;
          }
          score = childRight - left;
        } else {
          if (childLeft > right) {
            continue;
          }
          score = right - childLeft;
        }
        if (score < bestScore) {
          bestScore = score;
          bestCandidate = child;
        }
      }
    }
    return bestCandidate;
  }

  /**
   * The first page flagged isFocus becomes the start page and the page remembered as last focused;
   * later flagged pages are ignored until reset.
   */
  private void rememberDefaultFocus(int index, EpgPage page) {
    if (!focusRemembered && page != null && page.isFocus()) {
      currentIndex = index;
      defaultFocusIndex = index;
      lastFocusedIndex = index;
      focusRemembered = true;
    }
  }

  /**
   * Reads up to three recent history rows asynchronously, publishes their covers and posts a
   * HISTORY stack update. A null result publishes an empty list, which updateStackView replaces
   * with the defaults.
   */
  private void refreshHistoryList() {
    DbQueries.recentHistory()
        .limit(3)
        .async()
        .queryListResultCallback((transaction, result) -> {
          List<String> urls = new ArrayList<>();
          if (result != null) {
            int size = result.size();
            // The two conditions cap the loop at the smaller of 3 and the row count: 5 rows give 3
            // covers, 2 rows give 2.
            for (int i = 0; i < 3 && i <= size - 1; i++) {
              urls.add(result.get(i).getOttPic());
            }
          }
          List<String> existing = PageBoundWrapper.getHistoryImgUrlList();
          if (existing != null) {
            urls.equals(existing);
          }
          PageBoundWrapper.setHistoryImgUrlList(urls);
          EventPoster.postEvent(new EventStackListUpdate(StackDispatcherType.HISTORY));
        })
        .execute();
  }

  /**
   * Reads up to three recently ordered rows asynchronously, publishes their covers and posts an
   * ORDERED stack update; a null result publishes an empty list, and at most three covers are
   * kept.
   */
  private void refreshOrderedList() {
    DbQueries.recentOrdered().limit(3).async().queryListResultCallback((transaction, result) -> {
      List<String> newList = new ArrayList<>();
      if (result != null) {
        int size = result.size();
        for (int i = 0; i < 3 && i <= size - 1; i++) {
          newList.add(result.get(i).getOttPic());
        }
      }
      List<String> currentList = PageBoundWrapper.getOrderedImgUrlList();
      if (currentList != null) {
        newList.equals(currentList);
      }
      PageBoundWrapper.setOrderedImgUrlList(newList);
      EventPoster.postEvent(new EventStackListUpdate(StackDispatcherType.ORDERED));
    }).execute();
  }

  /**
   * Recycles every wrapper in the pager list and in the screen cache, using one set so a wrapper
   * held in both is released once, then releases the adapter and empties the cache. pageWrappers
   * itself is left for the caller to clear.
   */
  private void clearWrappers() {
    HashSet<PageBoundWrapper> seen = new HashSet<>();
    if (pageWrappers != null) {
      for (PageBoundWrapper wrapper : pageWrappers) {
        recycleWrapper(wrapper, seen);
      }
    }
    for (PageBoundWrapper wrapper : wrapperByScreenId.values()) {
      recycleWrapper(wrapper, seen);
    }
    releaseAdapter();
    wrapperByScreenId.clear();
  }

  /**
   * Recovers focus when it is lost or parked; runs only when not in touch mode and while the
   * fragment is resumed and visible. With focus on a real view it returns false so normal key
   * handling goes on; otherwise it tries the page's tiles, then the title tab, and re-posts itself
   * under source with a rising count. True means focus was placed and the key is consumed.
   */
  private boolean handleKeyNavigation(String source, int retryCount) {
    final int currentPage;
    final boolean switching;
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).contentViewPager == null || ((FragmentHomeBinding) getViewBinding()).rootLayout == null || pageWrappers == null || pageWrappers.isEmpty() || ((FragmentHomeBinding) getViewBinding()).rootLayout.isInTouchMode()) {
      return false;
    }
    if (!isResumed() || isHidden()) {
      return false;
    }
    int pageIndex = ((FragmentHomeBinding) getViewBinding()).contentViewPager.getCurrentItem();
    View focusedView = ((FragmentHomeBinding) getViewBinding()).rootLayout.findFocus();
    View decorView = getView() != null ? getView().findFocus() : focusedView;
    // A locked page that was waiting for load is focused now with the stored animation flag, and
    // the waiting mark is consumed.
    if (loadingPending && focusLocked && pendingIndex == pageIndex) {
      loadingPending = false;
      currentPage = pageIndex;
      switching = animated;
    } else {
      if (!focusLocked || pendingIndex != pageIndex) {
        currentPage = pageIndex;
        PageBoundWrapper wrapper = null;
        if (currentPage >= 0 && currentPage < pageWrappers.size()) {
          wrapper = pageWrappers.get(currentPage);
        }
        // On a page with sub tabs, focus on the header or a tab row is left alone.
        if (hasTabs(currentPage) && isInNavigation(decorView)) {
          return false;
        }
        // This branch covers lost focus, the placeholder, focus already in the page, and any focus
        // on a page without sub tabs.
        if (!hasTabs(currentPage) || decorView == null || isPlaceholderView(decorView) || isViewInWrapper(decorView, wrapper)) {
          // On tab pages with no real focus, a tile must be able to take it; when none can yet,
          // focus is parked on the placeholder and the check retries later.
          if (hasTabs(currentPage) && (focusedView == null || isPlaceholderView(focusedView))) {
            View target = wrapper != null ? wrapper.getDefaultFocusView()
                : null;
            if (target == null && wrapper != null) {
              target = wrapper.getLeftView();
            }
            if (target == null && wrapper != null) {
              target = wrapper.getRightView();
            }
            if (target == null || !target.isShown() || !target.isFocusable()) {
              focusCurrentItem();
              postNamedRetry(source, retryCount + 1);
              return false;
            }
          }
          // Real focus anywhere is left to normal key handling.
          if (focusedView != null && !isPlaceholderView(focusedView)) {
            return false;
          }
          View target = wrapper != null ? wrapper.getDefaultFocusView()
              : null;
          if (target == null && wrapper != null) {
            target = wrapper.getLeftView();
          }
          // A page without sub tabs and without tiles falls back to its title tab.
          if (!hasTabs(currentPage) && target == null && ((FragmentHomeBinding) getViewBinding()).titleRadioGroup != null && currentPage >= 0 && currentPage < ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildCount()) {
            target = ((FragmentHomeBinding) getViewBinding()).titleRadioGroup.getChildAt(currentPage);
          }
          if (target != null && target.isShown() && target.isFocusable()) {
            if (wrapper != null && target instanceof EpgItemView) {
              wrapper.setPendingFocus(true);
            }
            boolean focusOk = target.requestFocus();
            View root = getView() != null ? getView().findFocus() : null;
            boolean insideWrapper = wrapper != null && isViewInWrapper(root, wrapper);
            // On a tab page the request counts only when focus really ended inside the page;
            // otherwise it is parked on the placeholder and retried.
            if ((focusOk || target.isFocused()) && (!hasTabs(currentPage) || insideWrapper)) {
              setFocusedView(target);
              dispatchFocusChanged(target);
              return true;
            }
            if (hasTabs(currentPage)) {
              focusCurrentItem();
            }
          }
          // Retries stop after six attempts, counted through retryCount.
          postNamedRetry(source, retryCount + 1);
          return false;
        }
        // Focus sits somewhere outside the page on a tab page; the direction comes from comparing
        // the last and current pages.
        switching = isPageSwitching();
      } else {
        // Locked on this page: focus already inside it is kept, otherwise focus is placed.
        PageBoundWrapper boundWrapper = null;
        if (pageIndex >= 0 && pageIndex < pageWrappers.size()) {
          boundWrapper = pageWrappers.get(pageIndex);
        }
        if (focusedView != null && !isPlaceholderView(focusedView) && isViewInWrapper(focusedView, boundWrapper)) {
          return false;
        }
        currentPage = pageIndex;
        switching = animated;
      }
    }
    return focusCurrentPage(currentPage, switching);
  }

    /**
     * Checks sub tab pos with the listener detached so no page swap follows, scrolls it to the
     * centre, and moves focus to it only when focus is true.
     */
    private void selectTab(int pos, boolean focus) {
        if (getViewBinding() == null || getViewBinding().subTitleRadioGroup == null) return;
        if (pos < 0 || pos >= getViewBinding().subTitleRadioGroup.getChildCount()) {
            return;
        }
        View target = getViewBinding().subTitleRadioGroup.getChildAt(pos);
        if (!(target instanceof RadioButton)) return;

        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(null);
        ((RadioButton) target).setChecked(true);
        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(HomeFragment.this);

        postFocusView(target);

        if (focus)
            target.requestFocus();
    }

    /**
     * index is the text size here: icons are capped at text size plus 10 mm and centred with the
     * same padding rule as the title tabs.
     */
    private void loadTabIcons(MainTitleButton2 button, EpgPage homeTitleInfoBean, int index) {
        if (homeTitleInfoBean.getNameSrc() == null) {
            return;
        }
        float imgHw = AutoSizeUtils.mm2px(getBaseActivity(), index + 10);
        int top = 0;
        if (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10) - imgHw > 0)
            top = (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10) - (int) imgHw) / 2;
        if (StringUtils.isNotEmpty(homeTitleInfoBean.getNameSrc().defaultSrc)) {

            int finalTop = top;
            Glide.with(button).asDrawable().load(homeTitleInfoBean.getNameSrc().defaultSrc).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    Drawable drawable;
                    if (resource.getIntrinsicHeight() > imgHw) {
                        drawable = BitmapUtils.scaleDrawableUniform(resource, getResources(), imgHw / resource.getIntrinsicHeight());
                    } else {
                        drawable = resource;
                    }
                    button.setPadding(button.getPaddingLeft(), finalTop, button.getPaddingRight(), finalTop);
                    button.setLeftDefaultDrawable(drawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
        if (StringUtils.isNotEmpty(homeTitleInfoBean.getNameSrc().selectedSrc)) {
            int finalTop = top;
            Glide.with(button).asDrawable().load(homeTitleInfoBean.getNameSrc().selectedSrc).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    Drawable drawable = null;
                    if (resource.getIntrinsicHeight() > imgHw) {
                        drawable = BitmapUtils.scaleDrawableUniform(resource, getResources(), imgHw / resource.getIntrinsicHeight());
                    } else {
                        drawable = resource;
                    }
                    button.setPadding(button.getPaddingLeft(), finalTop, button.getPaddingRight(), finalTop);
                    button.setLeftSelectedDrawable(drawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }

    /**
     * Play queue length, 0 when the queue has no list.
     */
    private int getQueueSize() {
        List<MusicListInfoBean.MusicInfo> playList = NormalPlayQueue.getInstance().getPlayList();
        return playList == null ? 0 : playList.size();
    }

    /**
     * The entry is dropped before running, so pendingTasks only ever holds tasks still to run.
     */
    private void removeTaskAndRun(HomeFragment.PendingTask[] taskHolder, Runnable runner) {
        if (taskHolder[0] != null) {
            pendingTasks.remove(taskHolder[0]);
        }
        runner.run();
    }

    /**
     * Walks the whole view tree, cancelling Glide loads and dropping drawables and backgrounds
     * from image views so recycled layouts let go of their bitmaps. Glide errors are ignored.
     */
    private void clearViewImages(View view) {
        if (view == null) return;
        try {
            Glide.with(view).clear(view);
        } catch (Exception ignored) {
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            try {
                Glide.with(imageView).clear(imageView);
            } catch (Exception ignored) {
            }
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                clearViewImages(vg.getChildAt(i));
            }
        }
    }

    /**
     * Hands the tile and its target JSON to the app-wide target handler; view may be null, as for
     * banner images.
     */
    private void dispatchItemClick(EpgItemView view, String argType) {
        AppSettings.getInstance().handleEpgTargetInFragment(view, argType, this);
    }

    /**
     * Only wrappers of pages with sub tabs and a non-empty screen id are cached; a later wrapper
     * with the same id replaces the earlier one.
     */
    private void cacheWrapper(int pageIndex, PageBoundWrapper wrapper) {
        if (!hasTabs(pageIndex) || wrapper == null || wrapper.getPage() == null) {
            return;
        }
        String screenId = wrapper.getPage().getScreenId();
        if (!TextUtils.isEmpty(screenId)) {
            wrapperByScreenId.put(screenId, wrapper);
        }
    }

    /**
     * Direction flag for findFocusView: while locked it is the stored animation flag; otherwise
     * true when the last focused page is below the current one, that is after moving right, or
     * when no pager exists.
     */
    private boolean isPageSwitching() {
        if (focusLocked) {
            return animated;
        }
        return getViewBinding() == null
                || getViewBinding().contentViewPager == null
                || lastFocusedIndex < getViewBinding().contentViewPager.getCurrentItem();
    }

    /**
     * Set.add returns false for a wrapper already seen, so each one is recycled once. Images are
     * cleared before children are removed, the layout's magical view is set to null, and release
     * errors are only logged.
     */
    private void recycleWrapper(PageBoundWrapper target, Set<PageBoundWrapper> recycled) {
        if (target == null || !recycled.add(target)) {
            return;
        }
        BoundaryLessLayout boundaryLayout = target.getBoundaryLayout();
        if (boundaryLayout != null) {
            clearViewImages(boundaryLayout);
            boundaryLayout.setMagicalView(null);
            boundaryLayout.removeAllViews();
        }
        try {
            target.release();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Paints the page background in priority order: page image, page colour, fallback image,
     * fallback colour, else nothing. It returns early while a tile's full background is shown on
     * the current page, and it reports the screen id to tracking as source and as a tab-selected
     * event.
     */
    private void applyPageBackground(int pageIndex) {
        if (isFocusedTabFullBackground(pageIndex)) return;
        if (pageWrappers.size() <= pageIndex) return;
        EpgPage epgPage = pageWrappers.get(pageIndex).getPage();
        if (selectedIndex == pageIndex && TextUtils.equals(lastScreenId, epgPage.getScreenId())) {
            return;
        }
        selectedIndex = pageIndex;
        lastScreenId = epgPage.getScreenId();
        try {
            clearCoverImage();
            String bgImage = epgPage.getBgImage();
            if (StringUtils.isNotEmpty(bgImage)) {
                getViewBinding().contentBackgroundImage.setBackground(null);
                // Images fade in over 500 ms, and the background drawable is removed first so an
                // old gradient does not show around the image.
                Glide.with(this).load(bgImage).transition(new DrawableTransitionOptions().crossFade(500)).into(getViewBinding().contentBackgroundImage);
            } else {
                if (epgPage.getBgColor() != null && epgPage.getBgColor().getGradualColor() != null && epgPage.getBgColor().getGradualColor().length > 0) {
                    // A colour clears the image first so the gradient behind it is visible.
                    getViewBinding().contentBackgroundImage.setImageBitmap(null);
                    getViewBinding().contentBackgroundImage.setBackground(createBackground(epgPage.getBgColor()));
                } else {
                    if (!TextUtils.isEmpty(backgroundImage)) {
                        getViewBinding().contentBackgroundImage.setBackground(null);
                        Glide.with(this).load(backgroundImage).transition(new DrawableTransitionOptions().crossFade(500)).into(getViewBinding().contentBackgroundImage);
                    } else if (backColorStyle != null && backColorStyle.getGradualColor() != null && backColorStyle.getGradualColor().length > 0) {
                        getViewBinding().contentBackgroundImage.setImageBitmap(null);
                        getViewBinding().contentBackgroundImage.setBackground(createBackground(backColorStyle));

                    } else {
                        getViewBinding().contentBackgroundImage.setBackground(null);
                        getViewBinding().contentBackgroundImage.setImageBitmap(null);


                    }
                }
            }
            // The screen id goes into the base class's track parameters when they exist.
            if (pageTrackParams != null) {
                pageTrackParams.put("id", epgPage.getScreenId());
                TrackManager.getInstance().setSource(pageTrackParams.toJSONString());
            }
            TrackManager.getInstance().trackEvent(TrackType.epg_tab_selected, epgPage.getScreenId());
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * True when index is the current page, has sub tabs and the device is not in touch mode; used
     * as the precondition for focus moves into tab pages.
     */
    private boolean isIndexFocused(int index) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null
                || getViewBinding().rootLayout == null) {
            return false;
        }
        if (pageWrappers == null || index < 0 || index >= pageWrappers.size()
                || index != getViewBinding().contentViewPager.getCurrentItem() || !hasTabs(index)) {
            return false;
        }
        return !getViewBinding().rootLayout.isInTouchMode();
    }

    private EpgPage getPageAt(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return null;
        }
        EpgPage epgPage = pages.get(pageIndex);
        List<HomeTabNav> list = getTabNavs(epgPage);
        if (list == null || list.isEmpty()) {
            return epgPage;
        }
        int controlTypeIndex = getSubTabIndex(pageIndex);
        if (controlTypeIndex < 0 || controlTypeIndex >= list.size()) {
            controlTypeIndex = 0;
            tabIndexMap.put(pageIndex, controlTypeIndex);
        }
        return list.get(controlTypeIndex);
    }

    // Marks the items at the left or right end of their row so focus cannot leave them sideways.
    private void updateFocusBounds(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageWrappers.size()) {
            return;
        }
        PageBoundWrapper pageBoundWrapper = pageWrappers.get(pageIndex);
        if (pageBoundWrapper == null || pageBoundWrapper.getBoundaryLayout() == null) {
            return;
        }
        AbsoluteLayout layout = pageBoundWrapper.getBoundaryLayout();
        // Flags are cleared first so items that moved since the last pass lose stale flags.
        List<EpgItemView> itemViews = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof EpgItemView && view.getVisibility() == View.VISIBLE && view.isFocusable()) {
                EpgItemView itemView = (EpgItemView) view;
                itemView.leftForbidden = false;
                itemView.rightForbidden = false;
                itemViews.add(itemView);
            }
        }
        // An item is the left end of its row when no other item in the same row starts further
        // left, and likewise for the right. Example: three items with lefts 0, 300 and 600 in one
        // row: the first gets leftForbidden, the last rightForbidden and the middle neither. Each
        // item is compared with every other.
        for (EpgItemView a : itemViews) {
            boolean left = true;
            boolean right = true;
            for (EpgItemView b : itemViews) {
                if (a != b && isSameRow(a, b)) {
                    if (b.getLeft() < a.getLeft()) {
                        left = false;
                    }
                    if (b.getRight() > a.getRight()) {
                        right = false;
                    }
                }
            }
            if (left) {
                a.leftForbidden = true;
            }
            if (right) {
                a.rightForbidden = true;
            }
        }

        // The wrapper's own edge views are flagged regardless of the row test.
        EpgItemView leftEdge = pageBoundWrapper.getLeftView();
        if (leftEdge != null) {
            leftEdge.leftForbidden = true;
        }
        EpgItemView rightEdge = pageBoundWrapper.getRightView();
        if (rightEdge != null) {
            rightEdge.rightForbidden = true;
        }
    }

    /**
     * Asks the adapter to swap the wrapper in slot position; the finishing step runs only while
     * the fragment is still attached. False means no adapter or pager, and the caller then
     * attaches the page directly.
     */
    private boolean switchPage(int position, PageBoundWrapper oldWrapper, PageBoundWrapper newWrapper, boolean animate, Runnable runnable) {
        if (pageAdapter == null || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        Runnable lambda = () -> runIfAttached(runnable);
        pageAdapter.changePage(getViewBinding().contentViewPager, position, oldWrapper, newWrapper, animate, lambda);
        return true;
    }

    /**
     * Swiping is turned off on pages with sub tabs, where horizontal moves change sub tabs
     * instead.
     */
    private void setScrollableForPage(int pageIndex) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        getViewBinding().contentViewPager.setScrollable(!hasTabs(pageIndex));
    }

    /**
     * Posts a hide event for the campaign web dialog and cancels any campaign request still
     * running.
     */
    private void dismissCampaign() {
        EventWebDialog event = new EventWebDialog(1,
                false,
                null,
                "campaign",
                null);
        EventPoster.postEvent(event);
        if (campaignSubscription != null) {
            campaignSubscription.dispose();
        }
    }

    /**
     * Stored sub tab for pageIndex, or the one flagged isFocus when nothing is stored; an
     * out-of-range page gives 0.
     */
    private int getSubTabIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return 0;
        }
        Integer index = tabIndexMap.get(pageIndex);
        return index != null ? index : indexOfFocusedTab(pages.get(pageIndex));
    }

    /**
     * Focuses the page's default view, else preferredFocus, starting at attempt 0.
     */
    private void requestFocusAt(int pageIndex, @Nullable View preferredFocus) {
        requestTabFocus(pageIndex, preferredFocus, 0);
    }

    /**
     * Pushes the play queue length to every wrapper in the pager and the screen cache, each once,
     * and to the header count.
     */
    private void updateAllWrappers() {
        int size = getQueueSize();
        Set<PageBoundWrapper> handled = new HashSet<>();

        if (pageWrappers != null) {
            for (PageBoundWrapper pageBoundWrapper : pageWrappers) {
                if (pageBoundWrapper == null) {
                    continue;
                }
                if (handled.add(pageBoundWrapper)) {
                    pageBoundWrapper.updateAllBoundaryNums(size);
                }
            }
        }

        for (PageBoundWrapper pageBoundWrapper : wrapperByScreenId.values()) {
            if (pageBoundWrapper == null) {
                continue;
            }
            if (handled.add(pageBoundWrapper)) {
                pageBoundWrapper.updateAllBoundaryNums(size);
            }
        }
        updateSongNumber(size);
    }

    /**
     * Null to null or the same URL again does nothing. An empty or null URL goes back to the
     * current page's own background; any other URL replaces it. Example: leaving a tile passes
     * null, bgImageUrl becomes null and, since updateFullBackground already set selectedIndex to
     * -1, applyPageBackground repaints the page.
     */
    private void setBackgroundImage(String imageUrl) {
        if (bgImageUrl == null && imageUrl == null) {
            return;
        }
        if (imageUrl != null && imageUrl.equals(bgImageUrl))
            return;
        bgImageUrl = imageUrl;
        if (StringUtils.isEmpty(imageUrl)) {
            int pageIndex = getViewBinding().contentViewPager.getCurrentItem();
            applyPageBackground(pageIndex);
        } else {
            clearCoverImage();
            Glide.with(this).load(imageUrl).into(getViewBinding().contentBackgroundImage);
        }
    }

    /**
     * Sub page at subIndex under pageIndex, or null outside the list.
     */
    private EpgPage getSubPageAt(int pageIndex, int subIndex) {
        List<HomeTabNav> list = getSubTabNavs2(pageIndex);
        if (list != null && subIndex >= 0 && subIndex < list.size()) {
            return list.get(subIndex);
        } else {
            return null;
        }
    }

    /**
     * Guard around the page swap's finishing step: when the fragment or pager is gone, focus state
     * is dropped instead of running it.
     */
    private void runIfAttached(Runnable next) {
        if (!isAdded() || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            resetFocusState();
            focusedView2 = null;
            focusedPage = null;
            return;
        }
        loadingPending = false;
        if (next != null) {
            next.run();
        }
    }

    /**
     * Posted focus attempt for a page: gives up when busy, when the page is no longer current, or
     * in touch mode; otherwise it focuses the default view or preferredFocus and retries every 50
     * ms while neither can take focus. Success sets busy so repeated triggers stop.
     */
    private void requestTabFocus(int pageIndex, @Nullable View preferredFocus, int attempt) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        postOnView(getViewBinding().contentViewPager, new Runnable() {
            @Override
            public void run() {
                if (busy || getViewBinding() == null || getViewBinding().contentViewPager == null) {
                    return;
                }
                if (pageWrappers == null || pageIndex < 0 || pageIndex >= pageWrappers.size()
                        || pageIndex != getViewBinding().contentViewPager.getCurrentItem()
                        || getViewBinding().rootLayout.isInTouchMode()) {
                    return;
                }
                PageBoundWrapper pageBoundWrapper = pageWrappers.get(pageIndex);
                View view = pageBoundWrapper.getDefaultFocusView();
                if (view == null) {
                    view = preferredFocus;
                }
                if (view == null || !view.isShown() || !view.isFocusable()) {
                    postFocusRetry(pageIndex, preferredFocus, attempt);
                    return;
                }

                // The wrapper is told it has boundary focus before the request, and told it lost
                // it again when no retry is left.
                pageBoundWrapper.onBoundaryFocus(true);
                boolean focused = view.requestFocus() || view.isFocused();
                if (!focused) {
                    if (!postFocusRetry(pageIndex, preferredFocus, attempt)) {
                        pageBoundWrapper.onBoundaryFocus(false);
                    }
                } else {
                    setFocusedView(view);
                    dispatchFocusChanged(view);
                    View finalView = view;
                    // The focus callbacks are replayed once more on a later frame.
                    postOnView(view, () -> dispatchFocusChanged(finalView));

                    busy = true;
                }
            }
        });
    }

    /**
     * Applies freshly loaded page data to the wrapper only when it shows the same screen id,
     * returning false otherwise. A wrapper without a layout is replaced by a new one, in its pager
     * slot and in the cache when already cached or the slot has sub tabs; a rendered wrapper is
     * emptied and given the page. pageIndex -1 stands for a cached wrapper outside the pager.
     */
    private boolean updatePageWrapper(int pageIndex, PageBoundWrapper currentWrapper, @NonNull EpgPage page) {
        if (currentWrapper == null) {
            return false;
        }
        EpgPage oldPage = currentWrapper.getPage();
        if (oldPage == null || !TextUtils.equals(page.getScreenId(), oldPage.getScreenId())) {
            return false;
        }
        if (currentWrapper.getBoundaryLayout() == null) {
            PageBoundWrapper newWrapper = createWrapper(page);

            if (pageIndex >= 0 && pageIndex < pageWrappers.size()) {
                pageWrappers.set(pageIndex, newWrapper);
            }
            if (wrapperByScreenId.containsKey(page.getScreenId()) || (pageIndex >= 0 && hasTabs(pageIndex))) {
                wrapperByScreenId.put(page.getScreenId(), newWrapper);
            }
        } else {
            prepareWrapper(currentWrapper);
            currentWrapper.setPage(page);
        }

        // When the slot is on screen it is reattached and its background repainted, then focus
        // resumes for a locked page or for a focused tab page.
        if (pageIndex >= 0 && getViewBinding().contentViewPager.getCurrentItem() == pageIndex) {
            attachPage(pageIndex, pageWrappers.get(pageIndex));
            selectedIndex = -1;
            applyPageBackground(pageIndex);
            if (focusLocked && pendingIndex == pageIndex) {
                focusPage(pageIndex, animated);
            } else if (isIndexFocused(pageIndex)) {
                requestFocusPage(pageIndex);
            }
        }
        return true;
    }

    /**
     * Sub tab list of the top-level page at pageIndex; null or empty for an out-of-range index or
     * a page without sub tabs.
     */
    private List<HomeTabNav> getSubTabNavs2(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return null;
        }
        EpgPage epgPage = pages.get(pageIndex);
        return getTabNavs(epgPage);
    }

    /**
     * Starts loading the page list unless the guard is set, and sets the guard so overlapping
     * calls do not start a second request.
     */
    private void ensureLoaded() {
        if (loadFailed) {
            return;
        }
        loadFailed = true;
        presenter.loadEpgFrame();
    }

    /**
     * An error resets the item and ignores everything else. Otherwise the status text is applied
     * when hasState, and progress when hasProgress, with the text set to downloading below 100 and
     * to done at 100 or more.
     */
    private void updateDownloadState(PageBoundWrapper wrapper, String musicId, boolean hasState, boolean hasProgress,
                                     boolean hasError, String stateText, int progress) {
        if (hasError) {
            wrapper.resetDownloadState(musicId);
            return;
        }
        if (hasState) {
            wrapper.updateDownloadState(musicId, stateText);
        }
        if (hasProgress) {
            wrapper.updateDownloadProgress(musicId, progress);
            wrapper.updateDownloadState(musicId, progress < 100
                    ? getBaseActivity().getString(cn.calnovo.karaoke.box.open.R.string.downloading)
                    : getBaseActivity().getString(cn.calnovo.karaoke.box.open.R.string.downloadover));
        }
    }

    /**
     * Moves the pager to index and leaves subIndex in lastTabIndex, so onPageSelected moves focus
     * onto the new page's tabs.
     */
    private void selectTabWithSub(int index, int subIndex) {
        if (pageWrappers.size() <= index || index < 0) {
            return;
        }
        lastTabIndex = subIndex;
        getViewBinding().contentViewPager.setCurrentItem(index, true);
        // Set after setCurrentItem, which runs onPageSelected synchronously, so it is still true
        // when that method's posted focus steps run.
        tabSwitching = true;
    }

    /**
     * A HomeTabNav's own non-empty sub navs win; otherwise tabs are built from the page's tabs
     * item, giving null when there is none.
     */
    private List<HomeTabNav> getTabNavs(EpgPage page) {
        if (page instanceof HomeTabNav) {
            List<HomeTabNav> subTabNavs = ((HomeTabNav) page).getSubTabNavs();
            if (subTabNavs != null && !subTabNavs.isEmpty()) {
                return subTabNavs;
            }
        }
        return buildTabNavs(page);
    }

    /**
     * For the current tab page, replays focus on its focused or default tile, or sends focus into
     * the page when it has neither and nothing real holds focus.
     */
    private void handleTabClick(int index) {
        if (!isIndexFocused(index)) {
            return;
        }
        if (hasViewAt(index)) {
            refocusPage(index);
        } else {
            View view = getViewBinding().rootLayout.getFocusedChild();
            if (view == null || isPlaceholderView(view)) {
                requestFocusPage(index);
            }
        }
    }

    /**
     * D-pad up from a tile or list: when focus can still move up inside the page it returns false
     * so the page handles the key; otherwise focus jumps to the sub tab, title tab or VIP view,
     * which is then styled and checked.
     */
    private boolean focusTabBar() {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null
                || getViewBinding().rootLayout == null) {
            return false;
        }
        if (pageWrappers == null || pageWrappers.isEmpty()) {
            return false;
        }
        int pageIndex = getViewBinding().contentViewPager.getCurrentItem();
        View focused = getViewBinding().rootLayout.findFocus();
        View target;
        if (focused instanceof EpgItemView) {
            EpgItemView itemView = (EpgItemView) focused;
            if (canMoveFocusWithin(itemView, View.FOCUS_UP, pageIndex)) {
                return false;
            }
            target = findFocusTarget(pageIndex);
            if (target == null) {
                return false;
            }
            if (!target.requestFocus() && !target.isFocused()) {
                return false;
            }
        } else if (focused instanceof EpgRecyclerView) {
            EpgRecyclerView recyclerView = (EpgRecyclerView) focused;
            target = findFocusTarget(pageIndex);
            if (target == null || (!target.requestFocus() && !target.isFocused())) {
                return false;
            }
        } else {
            return false;
        }

        setFocusedView(target);
        onTabFocused(target);
        return true;
    }

    /**
     * Rewires the sub tab links and reselects the sub tab that matches the shown screen.
     */
    private void refreshFocusLinks(int index) {
        updateFocusLinks(index, true);
    }

    /**
     * Opens login when the fragment is visible, the check is enabled and nobody is logged in,
     * unless the login type is 3. With a type other than 1 it is shown only once per fragment,
     * tracked through hasPendingLoad.
     */
    private void showLoginPrompt() {
        int loginType = BootConfigUtil.Companion.getInstance().getBootConfig(getBaseActivity()).getLoginType();
        if (!isResumed() || isHidden() || !AppSettings.getInstance().isLoginCheckEnabled()) {
            return;
        }
        if (UserInfoManager.getInstance().isLoggedIn() || loginType == 3) {
            return;
        }
        if (hasPendingLoad && loginType != 1) {
            return;
        }

        if (getBaseActivity() != null) {
            AppSettings.getInstance().applyActivityState(getBaseActivity(), loginType != 1, false);
            hasPendingLoad = true;
        }
    }

    /**
     * Turns each name group of the page's tabs item into a single-type HomeTabNav that opens its
     * target screen; groups without a target screen are skipped. Styles come from styleTabNav.
     */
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
                // Only the group at position 0 is flagged; when that group is skipped no tab is
                // flagged and indexOfFocusedTab falls back to 0.
                nav.setFocus(index == 0);
                styleTabNav(nav, page, tabList);
                navs.add(nav);
            }
            return navs;
        }
        return null;
    }

    /**
     * Sends focus into the page at index as a first attempt.
     */
    private boolean requestFocusPage(int index) {
        return focusPageItem(index, 0);
    }

    /**
     * Points down from every sub tab at the page's entry tile and up at the page's title tab,
     * using NO_ID where either is missing; moveFocus also reselects the matching sub tab first.
     */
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
        if (index >= 0 && index < getViewBinding().titleRadioGroup.getChildCount()) {
            View titleView = getViewBinding().titleRadioGroup.getChildAt(index);
            if (titleView != null) titleId = titleView.getId();
        }
        for (int i = 0; i < getViewBinding().subTitleRadioGroup.getChildCount(); i++) {
            View view = getViewBinding().subTitleRadioGroup.getChildAt(i);
            if (view != null) {
                view.setNextFocusDownId(downId);
                view.setNextFocusUpId(titleId);
            }
        }
    }

    /**
     * Hides any campaign dialog, then requests the popup; a URL shows it, while an empty answer or
     * an error keeps it hidden.
     */
    private void loadCampaign() {
        dismissCampaign();
        campaignSubscription = BoxApi.getInstance().getCampaignPopup(new ErrorReportingCallBack<CampaignBean>() {
            @Override
            public void onSuccess(CampaignBean bean) {
                if (bean != null && !TextUtils.isEmpty(bean.getUrl())) {
                    EventPoster.postEvent(new EventWebDialog(1, true, null, "campaign", bean.getUrl()));
                } else {
                    EventPoster.postEvent(new EventWebDialog(1, false, null, "campaign", null));
                }
            }

            @Override
            public void onError(ApiException error) {
                super.onError(error);
                EventPoster.postEvent(new EventWebDialog(1, false, null, "campaign", null));
            }
        });
    }

    @Nullable
    private View resolveFocusView(@Nullable View fallback) {
        EpgRecyclerView recyclerView = findShownList(fallback);
        return recyclerView != null ? recyclerView : fallback;
    }

    /**
     * Posted by showPage once the layout exists. It finds the page's entry tile, falling back to
     * preferred; a tile already focused only gets its callbacks replayed, otherwise focus is
     * requested, with preferred as second choice and retries every 50 ms while the lock holds.
     * Links are refreshed on the way out.
     */
    private void applyPageFocus(int position, boolean forwardFocus, boolean allowNull, View preferred, int attempt) {
        try {
            // Nothing to do when the pager no longer shows position; the lock is released.
            if ((getViewBinding() != null && getViewBinding().contentViewPager != null ? getViewBinding().contentViewPager.getCurrentItem() : -1) != position) {
                resetFocusState();
                clearFocusedView();
                return;
            }
            // When not forwarding and binding.subTitleRadioGroup already holds focus, focus stays there and only
            // the links are rewired. The stored view is kept only while focus is locked onto this
            // same position.
            if (!forwardFocus && getViewBinding().subTitleRadioGroup.getFocusedChild() != null) {
                refreshFocusLinks(position);
                if (!focusLocked || pendingIndex != position) {
                    clearFocusedView();
                }
                return;
            }
            PageBoundWrapper wrapper = pageWrappers.get(position);
            View targetView = findFocusView(wrapper, allowNull);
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
            } else if (targetView != null && !getViewBinding().rootLayout.isInTouchMode()) {
                wrapper.setFocusedView(targetView);
                wrapper.onBoundaryFocus(true);
                boolean requested = targetView.requestFocus();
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
                // No tile yet: a locked request parks focus on the placeholder, otherwise the
                // wrapper is told it has focus, and both retry.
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
     * Sends focus to the page's entry tile, searching forward. A page locked for loading is handed
     * to showPage instead. Without a tile, links are still wired and a tab page retries every 50
     * ms up to six times; false means nothing was focused yet. On success a check runs 80 ms later
     * and retries when the page then has neither a focused nor a default tile.
     */
    private boolean focusPageItem(int position, int attempt) {
        if (getViewBinding() == null || position < 0 || position >= pageWrappers.size()) {
            return false;
        }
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
        // Links are rewired whether or not the request succeeded, so the arrows from binding.subTitleRadioGroup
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
        if (getViewBinding() != null) getViewBinding().header.setSongNumber(number);
    }

    /**
     * Start page limited to the slots that have both a wrapper and a title button; the focused and
     * last-focused indexes are reset to it as well. Example: currentIndex 5 with 4 pages becomes
     * 0.
     */
    private int clampSelectedIndex() {
        int total = Math.min(pageWrappers == null ? 0 : pageWrappers.size(), getViewBinding().titleRadioGroup.getChildCount());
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
     * After a plain page change onto a focused tab page, focus is restored on a later frame; a
     * pending tab jump has its own focus step, so nothing happens then.
     */
    private void schedulePageSelection(int position, boolean tab) {
        if (tab) {
            return;
        }
        if (!isIndexFocused(position)) {
            return;
        }
        postOnView(getViewBinding().contentViewPager, () -> handleTabClick(position));
    }

    /**
     * Passes one download or install update to every wrapper once, across the pager and the cache;
     * the three flags map in order to hasState, hasProgress and hasError of updateDownloadState.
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

    /**
     * Opens the VIP transfer page once when the user is marked transferable.
     */
    private void showTransferIfNeeded() {
        UserBean user = UserInfoManager.getInstance().getUser();
        if (user != null && user.isTransferable && !subMenuVisible) {
            subMenuVisible = true;
            startActivity2(VipTransferFragment.class);
        }
    }

    /**
     * Copies into a List<EpgPage> so the wildcard list from the callback can be used as plain
     * pages.
     */
    private List<EpgPage> copyPages(List<? extends EpgPage> source) {
        List<EpgPage> result = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            result.add(source.get(index));
        }
        return result;
    }

    /**
     * Next focus attempt with the count raised by one.
     */
    private void focusItemAfter(int position, View view, int attempt) {
        requestTabFocus(position, view, attempt + 1);
    }

    /**
     * Parks focus on the invisible placeholder so keys keep arriving while no real target exists;
     * not in touch mode. It stays focusable only until resetFocusState.
     */
    private boolean focusCurrentItem() {
        View placeholder = getPlaceholderView();
        if (placeholder == null || getViewBinding().rootLayout.isInTouchMode()) {
            return false;
        }
        placeholder.setFocusable(true);
        placeholder.setFocusableInTouchMode(false);
        return placeholder.requestFocus();
    }

    /**
     * Builds the adapter over pageWrappers with this fragment as callbacks, keeps cached sub tab
     * wrappers out of its releases, and keeps one page on either side alive. Swipes go through
     * moveTab, which walks sub tabs before pages.
     */
    private void initPager() {
        try {
            pageWrappers = new ArrayList<>();
            pageAdapter = new PageAdapter(getContext(), pageWrappers, this, this);
            pageAdapter.setCacheFilter(this::isCachedWrapper);
            pageAdapter.setLoadDelay(250L);
            getViewBinding().contentViewPager.setAdapter(pageAdapter);
            getViewBinding().contentViewPager.setOffscreenPageLimit(1);
            getViewBinding().contentViewPager.setScrollable(true);
            getViewBinding().contentViewPager.setOnHorizontalSwipeListener(this::moveTab);
            getViewBinding().contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // On idle (state 0): when the settled page is loaded and its preview tile is
                    // fully visible, the preview is placed on the next frame, and edge flags are
                    // recomputed.
                    if (state == 0) {
                        try {
                            int currentItem = getViewBinding().contentViewPager.getCurrentItem();
                            PageBoundWrapper wrapper = pageWrappers.get(currentItem);
                            final BoundaryLessLayout layout = wrapper.getBoundaryLayout();
                            if (layout != null && !wrapper.isLoading()) {
                                if (layout.magicViewIsFullVisible()) {
                                    getViewBinding().contentViewPager.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onMagicalViewVisible(layout.getMagicalView(), getViewBinding().contentViewPager.getCurrentItem());
                                        }
                                    });
                                }
                                // Only a change of settled page sends lost focus to the previous
                                // one; settling again on the same page sends nothing.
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
                    // While a drag is under way (offset pixels above 0) the preview is closed when
                    // the activity reports full-screen layout; it is placed again only at offset
                    // 0.
                    if (positionOffsetPixels > 0) {
                        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isLayoutFullscreen()) {
                            closeActivityPanel();
                        }
                        return;
                    }
                    PageBoundWrapper wrapper = pageWrappers.get(getViewBinding().contentViewPager.getCurrentItem());
                    final BoundaryLessLayout layout = wrapper.getBoundaryLayout();
                    if (layout != null && !wrapper.isLoading() && layout.magicViewIsFullVisible()) {
                        getViewBinding().contentViewPager.post(() -> onMagicalViewVisible(layout.getMagicalView(), getViewBinding().contentViewPager.getCurrentItem()));
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // The old value is read here because lastFocusedIndex is updated only at the
                    // end of this method.
                    int previousFocusedIndex = lastFocusedIndex;
                    updateBlackWhiteMode(position);
                    // Checking the title tab here runs onCheckedChanged, which asks the pager for
                    // this same item.
                    if (getViewBinding().titleRadioGroup.getChildCount() > position) {
                        ((RadioButton) getViewBinding().titleRadioGroup.getChildAt(position)).setChecked(true);
                    }
                    rebuildTabs(position);
                    setScrollableForPage(position);
                    // A pending tab jump goes to the sub tab row only if the new page has sub
                    // tabs; otherwise it goes to the title tab, posted on the pager.
                    boolean tabFocusPending = lastTabIndex != 0 && hasTabs(position);
                    if (lastTabIndex != 0) {
                        int previousTabIndex = lastTabIndex;
                        lastTabIndex = 0;
                        tabSwitching = tabFocusPending;
                        FragmentHomeBinding binding = getViewBinding();
                        if (tabFocusPending) {
                            // The nested post queues the request behind anything posted to
                            // binding.subTitleRadioGroup while the first post was waiting.
                            binding.subTitleRadioGroup.post(() -> getViewBinding().subTitleRadioGroup.post(() -> requestFocusAt(position, previousTabIndex)));
                        } else {
                            binding.contentViewPager.post(() -> requestFocusAt(position, previousTabIndex));
                        }
                    }
                    // An empty page is requested now; a loaded one is rendered when its layout is
                    // still empty.
                    reloadPageAt(position);
                    schedulePageSelection(position, tabFocusPending);
                    BoundaryLessLayout layout = pageWrappers.get(position).getBoundaryLayout();
                    if (layout != null) {
                        if (!layout.magicViewIsFullVisible()) {
                            closeActivityPanel();
                        }
                        final PageBoundWrapper wrapper = pageWrappers.get(position);
                        wrapper.onBoundaryFocus(true);
                        // Moving right enters at the wrapper's left view and moving left at its
                        // right view.
                        final boolean movingForward = previousFocusedIndex < position;
                        if (!tabFocusPending) {
                            tabSwitching = false;
                        }
                        // The page is only auto-focused when nothing inside binding.rootLayout holds focus
                        // and the fragment is visible.
                        if (getViewBinding().rootLayout.getFocusedChild() == null && isResumed() && !isHidden()) {
                            wrapper.getBoundaryLayout().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View focusTarget = movingForward ? wrapper.getLeftView() : wrapper.getRightView();
                                        if (focusTarget == null) {
                                            focusTarget = wrapper.getDefaultFocusView();
                                        }
                                        // A tab jump in progress wins: its flag is consumed here,
                                        // and on a tab page focus is parked and retried instead of
                                        // entering the page.
                                        if (focusTarget != null && !getViewBinding().rootLayout.isInTouchMode() && !tabSwitching) {
                                            focusTarget.requestFocus();
                                            View focusedView = getView() != null ? getView().findFocus() : null;
                                            // On tab pages the request counts only when focus
                                            // really ended inside the page.
                                            if (hasTabs(position) && !isViewInWrapper(focusedView, wrapper)) {
                                                focusCurrentItem();
                                                postNamedRetry("onPageSelectedLegacy", 0);
                                            }
                                        } else {
                                            boolean hadTabSwitch = tabSwitching;
                                            tabSwitching = false;
                                            if (hadTabSwitch && hasTabs(position) && focusTarget != null && !getViewBinding().rootLayout.isInTouchMode()) {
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
                    // Edge flags, background and the last focused index are updated last so the
                    // checks above still see the page that was left.
                    scheduleItemFocus(position);
                    applyPageBackground(position);
                    lastFocusedIndex = position;
                }
            });
        } catch (Exception exception) {
            Logger.d(exception.toString());
        }
    }

    /**
     * Turns off the focus border on each colour-border image directly inside the tile.
     */
    private void clearBorderFocus(@NonNull EpgItemView itemView) {
        for (int index = 0; index < itemView.getChildCount(); index++) {
            View child = itemView.getChildAt(index);
            if (child instanceof ColorBorderImageView) {
                ((ColorBorderImageView) child).setFocusChange(false);
            }
        }
    }

    /**
     * allowNull acts as the forward flag: the entry tile by position comes first, then the
     * wrapper's left view (forward) or right view, then its default; a result without an id is
     * dropped because focus links need one.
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

    private void selectItem(int pageIndex, int itemIndex) {
        clearFocusedView();
        if (getViewBinding() == null || getViewBinding().subTitleRadioGroup == null || itemIndex < 0 || itemIndex >= getViewBinding().subTitleRadioGroup.getChildCount()) {
            return;
        }
        View focused = getViewBinding().subTitleRadioGroup.getChildAt(itemIndex);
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
     * A free-activation user triggers a key function event instead of a dialog. Otherwise, for a
     * logged-in user when isRecentlyPaid holds, it shows renew options when time remains and
     * vipStatus is 1, else a not-VIP or expired message with pay options; both action buttons open
     * the payment page.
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
        // Remaining time is the user's expiry minus the config's current time; negative means
        // expired.
        final long remainDayTime = user.expireTime - configBean.currentTime;
        if (AppSettings.getInstance().isRecentlyPaid(user.expireTime, configBean.currentTime, user.isRemind ? 1 : 0)) {
            UniversalDialog.Builder mConfirmBuilder = new UniversalDialog.Builder(getChildFragmentManager(), HomeFragment.class.getSimpleName());
            mConfirmBuilder.setTitleRes(R.string.notitce);
            if (remainDayTime >= 0 && user.vipStatus == 1) {
                mConfirmBuilder.setContentRes(R.string.dialog_close_expire)
                        .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_choice_renew).setListener(this::onUpgradeDialogAction)
                        ).addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_choice_renew_latter));
            } else {
                mConfirmBuilder.setContentText(getString(user.vipStatus == -1 ? R.string.dialog_content_notvip : R.string.dialog_already_expire))
                        .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_choice_repay).setListener(this::onUpgradeDialogClick)
                        ).addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_choice_repay_latter));
            }
            dialog = mConfirmBuilder.build();
            dialog.showDialog();
        }
    }

    /**
     * Only views inside the current page are tracked; the previous one's border or list highlight
     * is cleared so one item looks focused.
     */
    private void setFocusedView2(@Nullable View view) {
        if (!isInCurrentPage(view)) return;
        if (rootView != null && rootView != view) {
            clearItemFocusState(rootView);
        }
        this.rootView = view;
    }

    /**
     * The welcome banner gets a user with a uuid; otherwise it is hidden.
     */
    private void updateUserInfo() {
        UserBean user = UserInfoManager.getInstance().getUser();
        if (user != null && !TextUtils.isEmpty(user.uuid)) {
            getViewBinding().welcomeView.setUserBean(user);
        } else {
            getViewBinding().welcomeView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the background load and drops image and background as the view goes.
     */
    private void clearBackgroundImage() {
        if (getViewBinding() != null && getViewBinding().contentBackgroundImage != null) {
            try {
                Glide.with(this).clear(getViewBinding().contentBackgroundImage);
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            getViewBinding().contentBackgroundImage.setImageDrawable(null);
            getViewBinding().contentBackgroundImage.setBackground(null);
        }
    }

    /**
     * Left or right from a music list inside the current page: moves focus to the nearest tile in
     * the same row and updates the wrapper, focus callbacks and links. False in any other case, so
     * normal handling continues.
     */
    private boolean moveFocusToNeighbor(@Nullable View currentFocus, int direction) {
        if (!(currentFocus instanceof EpgRecyclerView) || (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) || getViewBinding() == null || getViewBinding().contentViewPager == null || pageWrappers == null) {
            return false;
        }
        int currentPosition = getViewBinding().contentViewPager.getCurrentItem();
        if (currentPosition < 0 || currentPosition >= pageWrappers.size()) {
            return false;
        }

        PageBoundWrapper wrapper = pageWrappers.get(currentPosition);
        BoundaryLessLayout rootView = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (rootView == null || !isDescendantOf(currentFocus, rootView)) {
            return false;
        }

        View neighbor = findNextFocus2(rootView, currentFocus, direction);

        if (neighbor == null) {
            return false;
        }

        if (wrapper != null) {
            wrapper.setFocusedView(neighbor);
            wrapper.onBoundaryFocus(true);
        }
        if (neighbor.requestFocus() || neighbor.isFocused()) {
            setFocusedView(neighbor);
            dispatchFocusChanged(neighbor);
            refreshFocusLinks(currentPosition);

            return true;
        }
        return false;
    }

    /**
     * While focus is locked to the current page, keys are consumed as long as it is still loading;
     * a view inside the page re-runs the focus step with that view as the preferred target, and
     * anything else is not handled here.
     */
    private boolean handlePageKeyEvent(@Nullable View currentView, int keyCode) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        if (!(focusLocked && pendingIndex >= 0 && pendingIndex < pageWrappers.size() && pendingIndex == getViewBinding().contentViewPager.getCurrentItem())) {
            return false;
        }
        if (loadingPending) {

            return true;
        }
        PageBoundWrapper wrapper = pageWrappers.get(pendingIndex);
        if (!isViewInWrapper(currentView, wrapper)) {
            return false;
        }

        showPageWithView(pendingIndex, this.animated, currentView);
        return true;
    }

    /**
     * Up and down inside a music list move the selection one row and restyle it, starting from the
     * selected row or the first visible one. At either end false is returned so focus can leave
     * the list; example: row 0 and up gives -1, not handled.
     */
    private boolean handleListNavigation(@Nullable View currentView, int keyCode) {
        if (!(currentView instanceof EpgRecyclerView)) {
            return false;
        }
        EpgRecyclerView recyclerView = (EpgRecyclerView) currentView;
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getCount() <= 0) {
            return false;
        }
        int targetPosition = recyclerView.getSelectedItemPosition();
        if (targetPosition < 0) {
            targetPosition = recyclerView.getFirstVisiblePosition();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            targetPosition--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            targetPosition++;
        }
        if (targetPosition < 0 || targetPosition >= recyclerView.getAdapter().getCount()) {
            return false;
        }

        recyclerView.setSelection(targetPosition);
        refocusRecyclerItem(recyclerView, targetPosition);
        return true;
    }

    /**
     * Runs the next showPage attempt only while the page is still current and locked.
     */
    private void retryFocusPage(int position, boolean animate, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (getViewBinding().contentViewPager.getCurrentItem() != position || !focusLocked || pendingIndex != position) {
            return;
        }
        showPage(position, animate, retryCount + 1, null);
    }

    /**
     * Header buttons: the mine button opens the payment page for user types 1 and 4 and the mine
     * page otherwise; search, settings and play list open their pages, the phone button hides the
     * activity overlay, and the VIP area opens payment. Other ids do nothing.
     */
    private void onClick(View view) {
        Class viewClazz = null;
        switch (view.getId()) {
            case R.id.fragment_maintitle_minelay: {
                int userType = DeviceInfo.getInstance().getUserType();
                if (userType != 1 && userType != 4) {
                    viewClazz = MineFragment.class;
                } else {
                    viewClazz = PaymentFragment.class;
                }
                break;
            }
            case R.id.fragment_maintitle_search:
                viewClazz = MusicSearchFragment.class;
                break;

            case R.id.fragment_maintitle_setlay:
                viewClazz = SettingsFragment.class;
                break;
            case R.id.fragment_maintitle_songchoose:
                viewClazz = PlayListFragment.class;
                break;
            case R.id.fragment_maintitle_phone:
                hideActivityOverlay();
                break;
            case R.id.headerVIPLayout:
                startActivityWithExtras(PaymentFragment.class, new Bundle());
                break;
        }
        if (viewClazz != null) {
            startActivity2(viewClazz);
        }
    }

    /**
     * Cancels any Glide load into the background view before another source is painted, so an
     * earlier image cannot land on top of it.
     */
    private void clearCoverImage() {
        if (!isAdded() || getViewBinding() == null ) {
            return;
        }
        if (getViewBinding().contentBackgroundImage == null) {
            return;
        }
        try {
            Glide.with(this).clear(getViewBinding().contentBackgroundImage);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Schedules another requestTabFocus attempt 50 ms later; false when six attempts are used,
     * focus is already placed (busy) or the pager is gone. Example: attempt 5 schedules one more,
     * attempt 6 stops.
     */
    private boolean postFocusRetry(int position, @Nullable View currentView, int retryCount) {
        if (retryCount >= 6) {
            return false;
        }
        if (busy) {
            return false;
        }
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> focusItemAfter(position, currentView, retryCount), 50);
        return true;
    }

    /**
     * Re-runs handleKeyNavigation 80 ms later under the same source name while the count is below
     * 6.
     */
    private void postNamedRetry(String type, int retryCount) {
        if (retryCount >= 6 || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }

        postDelayedTask(getViewBinding().contentViewPager, () -> retryNamedFocus(type, retryCount), 80);
    }

    /**
     * Releases the adapter's pages; errors are only logged.
     */
    private void releaseAdapter() {
        PageAdapter adapter = pageAdapter;
        if (adapter == null) {
            return;
        }
        try {
            adapter.release();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Swipe handler: on a page with sub tabs, moves one sub tab and, past the last or first, on to
     * the neighbouring page. It returns true whenever the page has sub tabs, even at the outer
     * end, so the swipe is taken; false means it was not handled here.
     */
    private boolean moveTab(boolean forward) {
        if (getViewBinding() != null) {
            List<PageBoundWrapper> wrappers = this.pageWrappers;
            if (wrappers != null && !wrappers.isEmpty()) {
                int currentPosition = getViewBinding().contentViewPager.getCurrentItem();
                if (!hasTabs(currentPosition)) {
                    return false;
                }
                int step = forward ? 1 : -1;
                // Move inside the sub tabs first, then over to the neighbouring page
                if (moveFocusInTab(currentPosition, step, false)) {
                    return true;
                }
                int nextPosition = currentPosition + step;
                if (nextPosition >= 0 && nextPosition < this.pageWrappers.size()) {
                    resetTabPosition(nextPosition, forward);
                    focusTab(nextPosition);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * ns selects the wrapper type: localApk gets the app-list wrapper, anything else including
     * null the plain one. Every wrapper reports focus, boundary and load events back to this
     * fragment.
     */
    private PageBoundWrapper createWrapper(EpgPage data) {
        String ns = data.getNs();
        PageBoundWrapper wrapper;
        switch (ns == null ? "" : ns) {
            case "localApk":
                wrapper = new LocalApkPageWrapper(data);
                break;
            default:
                wrapper = new PageBoundWrapper(data);
                break;
        }
        wrapper.setFocusChangeListener(this);
        wrapper.setBoundaryViewListener(this);
        wrapper.setPageLoadListener(this);
        return wrapper;
    }

    /**
     * The arguments' data string is JSON holding the screen id under data.screenId; a missing key
     * gives an empty string, and malformed JSON throws to initViews.
     */
    private void parseArguments() throws Exception {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String dataString = bundle.getString("data");
            if (!TextUtils.isEmpty(dataString)) {
                JSONObject jsonObject = new JSONObject(dataString);
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject != null) {
                    screenId = jsonObject.optString("screenId");
                }
            }
        }
    }

    /**
     * Retry step for focusPageItem: when the tab page is still current it replays focus on an
     * existing tile, otherwise tries again with the count raised.
     */
    private void checkAndRetryFocus(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null || getViewBinding().rootLayout == null) {
            return;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        if (hasViewAt(position)) {
            refocusPage(position);
        } else {
            focusPageItem(position, retryCount + 1);
        }
    }

    /**
     * Direct attempt to focus the page's entry tile; on success state is cleared and links wired.
     * Otherwise focus is parked when locked and showPage takes over; the return value only reports
     * whether parking worked.
     */
    private boolean focusCurrentPage(int position, boolean animate) {
        if (getViewBinding() == null || getViewBinding().rootLayout == null || getViewBinding().rootLayout.isInTouchMode()) {
            return false;
        }
        if (pageWrappers == null || position < 0 || position >= pageWrappers.size()) {
            return false;
        }
        PageBoundWrapper wrapper = pageWrappers.get(position);
        View targetView = findFocusView(wrapper, animate);
        if (targetView != null && isViewFocusable(targetView)) {
            if (wrapper != null) {
                wrapper.setFocusedView(targetView);
                wrapper.onBoundaryFocus(true);
            }
            if (targetView.requestFocus() || targetView.isFocused()) {
                setFocusedView(targetView);
                dispatchFocusChanged(targetView);
                resetFocusState();
                clearFocusedView();
                refreshFocusLinks(position);
                return true;
            }
        }
        boolean handled = hasFocusedPage();
        focusPage(position, animate);
        return handled;
    }

    /**
     * Central focus step for a page. With a loading lock, focus only parks; with a rendered idle
     * layout, the work is posted to applyPageFocus after layout. An invalid position drops all
     * focus state.
     */
    private void showPage(int position, boolean animate, int retryCount, @Nullable View currentView) {
        if (getViewBinding() != null && position >= 0 && position < this.pageWrappers.size()) {
            if (loadingPending && focusLocked && pendingIndex == position) {
                hasFocusedPage();
                return;
            }
            PageBoundWrapper wrapper = pageWrappers.get(position);
            if (wrapper != null && wrapper.getBoundaryLayout() != null && !wrapper.isLoading()) {
                // The lock state is captured now, so applyPageFocus acts on whether focus was
                // locked when it was scheduled.
                boolean lockPage = focusLocked;
                wrapper.getBoundaryLayout().post(() -> applyPageFocus(position, lockPage, animate, currentView, retryCount));
                return;
            }
            // A page still loading parks focus when locked or gets boundary focus otherwise; only
            // a locked request retries, every 50 ms.
            if (focusLocked && pendingIndex == position) {
                hasFocusedPage();
            } else if (wrapper != null) {
                wrapper.onBoundaryFocus(true);
            }
            if (focusLocked && pendingIndex == position) {
                postPageRetry(position, animate, retryCount);
            } else {
                clearFocusedView();
            }
            return;
        }
        resetFocusState();
        clearFocusedView();
    }

    /**
     * Cancels each pending runnable on the view it was posted to and forgets them all, so none of
     * them runs.
     */
    private void clearPendingTasks() {
        for (PendingTask task : new ArrayList<>(pendingTasks)) {
            View view = task.view;
            if (view != null) {
                view.removeCallbacks(task.action);
            }
        }
        pendingTasks.clear();
    }

    /**
     * A checked sub tab: the tab already shown rewires links and sends focus into the page,
     * directly when locked or pinned, else posted. Another tab swaps the page, with direction true
     * when the new index is higher.
     */
    private void handleSubTitleChecked(RadioButton button, int checkedId) {
        postFocusView(button);
        final int position = getViewBinding().contentViewPager.getCurrentItem();
        final List<HomeTabNav> subTitles = getSubTabNavs2(position);
        if (subTitles == null || subTitles.isEmpty()) {
            return;
        }
        int index = getSubTabIndex(position);
        // checkedId is matched to its position in the row, and only positions that also exist in
        // the sub tab list count.
        for (int i = 0; i < getViewBinding().subTitleRadioGroup.getChildCount(); i++) {
            if (getViewBinding().subTitleRadioGroup.getChildAt(i).getId() == checkedId && i < subTitles.size()) {
                if (index == i) {
                    refreshFocusLinks(position);
                    if (focusLocked && pendingIndex == position) {
                        focusPage(position, animated);
                        return;
                    }
                    if (isPendingFocusView(button)) {
                        requestFocusPage(position);
                        return;
                    }
                    if (getViewBinding() != null && getViewBinding().subTitleRadioGroup != null) {
                        getViewBinding().subTitleRadioGroup.post(() -> handlePageChange(position));
                    }
                    return;
                }
                selectSubTab(position, i, i > index, true);
                return;
            }
        }
    }

    private void showPageWithView(int position, boolean animate, @Nullable View currentView) {
        showPage(position, animate, 0, currentView);
    }

    private void focusPage(int position, boolean animate) {
        showPage(position, animate, 0, null);
    }

    /**
     * Retries showPage 50 ms later, only while locked on this page and fewer than six tries were
     * used.
     */
    private void postPageRetry(int position, boolean animate, int retryCount) {
        if (retryCount >= 6 || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!focusLocked || pendingIndex != position) {
            return;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> retryFocusPage(position, animate, retryCount), 50);
    }

    private void resumePendingFocus(int position, boolean animated) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!loadingPending) {
            return;
        }
        if (!focusLocked || pendingIndex != position) {
            return;
        }
        if (getViewBinding().contentViewPager.getCurrentItem() != position) {
            return;
        }
        loadingPending = false;
        focusPage(position, animated);
    }

    /**
     * Releases the lock, forgets the locked page, restores the animation default and makes the
     * placeholder unfocusable so it no longer holds focus.
     */
    private void resetFocusState() {
        focusLocked = false;
        pendingIndex = -1;
        animated = true;
        loadingPending = false;
        disableFocusOnPlaceholder();
    }

    /**
     * Edges that only touch do not count. Example: spans 0 to 100 and 100 to 200 do not overlap.
     */
    private boolean isHorizontalOverlap(Rect rect, Rect other) {
        return rect.left < other.right && other.left < rect.right;
    }

    /**
     * Tiles lose their image borders; lists with an ImageOptions adapter lose the item highlight.
     */
    private void clearItemFocusState(@NonNull View view) {
        if (view instanceof EpgItemView) {
            clearBorderFocus((EpgItemView) view);
        } else if (view instanceof EpgRecyclerView) {
            ListView listView = (EpgRecyclerView) view;
            if (listView.getAdapter() instanceof ImageOptions) {
                ((ImageOptions) listView.getAdapter()).setItemFocused(false);
            }
        }
    }

    /**
     * True when the top-level page at position has a non-empty sub tab list; pages without
     * HomeTabNav sub navs have their tabs item parsed again on each call.
     */
    private boolean hasTabs(int position) {
        boolean result = false;
        if (position >= 0 && position < pages.size()) {
            List<HomeTabNav> tabs = getTabNavs(pages.get(position));
            if (tabs != null && !tabs.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Restores the sub tab whose styling was stripped, using focusedPage's colours, then forgets
     * both.
     */
    private void clearFocusedView() {
        View view = this.focusedView2;
        if (view != null) {
            styleTitleButton(view, focusedPage);
            this.focusedView2.refreshDrawableState();
            this.focusedView2.invalidate();
        }
        this.focusedView2 = null;
        focusedPage = null;
    }

    /**
     * Detaches the placeholder from its parent before the views go.
     */
    private void removePlaceholder() {
        View view = this.placeholderView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.placeholderView.getParent()).removeView(this.placeholderView);
        }
        this.placeholderView = null;
    }

    /**
     * True when the standard focus search from view in direction finds another focusable view
     * inside the same page layout that also passes isFocusValid. A failing focus search counts as
     * no move.
     */
    private boolean canMoveFocusWithin(@Nullable View view, int direction, int position) {
        boolean result = false;
        if (view != null) {
            List<PageBoundWrapper> wrappers = this.pageWrappers;
            if (wrappers != null && position >= 0 && position < wrappers.size()) {
                PageBoundWrapper wrapper = this.pageWrappers.get(position);
                View next = null;
                BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
                if (layout != null && isDescendantOf(view, layout)) {
                    try {
                        next = view.focusSearch(direction);
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                    if (next != null && next != view && next != layout && isDescendantOf(next, layout) && isViewFocusable(next)
                            && isFocusValid(view, next, direction, layout)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Parks focus on the placeholder only while locked.
     */
    private boolean hasFocusedPage() {
        return focusLocked && focusCurrentItem();
    }

    private void disableFocusOnPlaceholder() {
        View view = this.placeholderView;
        if (view != null) {
            view.setFocusable(false);
            this.placeholderView.setFocusableInTouchMode(false);
        }
    }

    /**
     * 80 ms after a successful focus on a tab page, checks once whether the page still has a focus
     * view and retries otherwise.
     */
    private void postTabCheck(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> scheduleFocusCheck(position, retryCount), 80);
    }

    private void scheduleFocusCheck(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        if (hasViewAt(position)) {
            return;
        }
        focusPageItem(position, retryCount + 1);
    }

    /**
     * Schedules checkAndRetryFocus 50 ms later for the current tab page; false when six tries are
     * used, or the page is gone, not current or without sub tabs.
     */
    private boolean postTabRetry(int position, int retryCount) {
        if (retryCount >= 6) {
            return false;
        }
        if (getViewBinding() == null || getViewBinding().contentViewPager == null || getViewBinding().rootLayout == null) {
            return false;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return false;
        }
        if (!hasTabs(position)) {
            return false;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> checkAndRetryFocus(position, retryCount), 50);
        return true;
    }

    private void retryNamedFocus(String type, int retryCount) {
        handleKeyNavigation(type, retryCount);
    }

    private String currentScreenId(PageBoundWrapper wrapper) {
        return wrapper != null && wrapper.getPage() != null ? wrapper.getPage().getScreenId() : "null";
    }

    private void refreshWrapperPage(PageBoundWrapper wrapper, EpgPage page) {
        if (wrapper == null || page == null || TextUtils.isEmpty(page.getScreenId())) {
            return;
        }
        EpgPage current = wrapper.getPage();
        if (current == null || current.getItems() == null || current.getItems().isEmpty()) {
            presenter.loadPage(page.getScreenId(), false);
        } else {
            ensureContentLoaded(wrapper);
        }
    }

    /**
     * Clears the load guard so a later reload can start, logs the error, and tells the user when
     * no pages exist and the network is down.
     */
    private void onLoadError(Exception e) {
        this.loadFailed = false;
        e.printStackTrace();
        Logger.d("riri ------------- " + e.toString());
        handleNetworkLost();
    }

    /**
     * Order matters: arguments must be parsed before pages arrive so addWrapper can match the
     * screen id, and the pager must exist before any page is added. A device not allowed to run
     * opens the disabled page instead of the user dialogs.
     */
    private void initViews() {
        try {
            parseArguments();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateBlackWhiteMode(0);
        getViewBinding().titleRadioGroup.setOnCheckedChangeListener(this);
        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(this);
        initPager();
        eventUpdatePushStatus(new EventPushEnableChange(APPUtils.isPushEnabled()));
        getViewBinding().header.attach(this);
        getViewBinding().header.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragment.this.onClick(view);
            }
        });
        if (!APPUtils.canUseDevice(getContext())) {
            startActivity2(DeviceDisableFragment.class);
        } else {
            showExpireDialog();
            updateUserInfo();
            // The hidden full player QR setting only lasts for the day it was set
            if (PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR, "0").equals("1")) {
                // Dates are compared as yyyyMMdd text, and any other day resets both stored
                // values.
                if (!TimeUtils.getInstance().format("yyyyMMdd").equals(PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0"))) {
                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "0");
                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0");
                }
            }
        }
    }

    private synchronized void updatePages(List<EpgPage> data) {
        if (data != null && data.size() != 0) {
            reset();
            for (int pageIndex = 0; pageIndex < data.size(); pageIndex++) {
                EpgPage page = data.get(pageIndex);
                rememberDefaultFocus(pageIndex, page);
                addPage(page);
            }
            refreshViews();
            return;
        }
        handleNetworkLost();
    }

    /**
     * Push starts only when enabled and the device serial is known; HTTP and SOCKS proxies are
     * used when their hosts are configured, and the serial fills two identity parameters.
     */
    private void initPush() {
        if (!APPUtils.isPushEnabled()) {
            return;
        }
        String sn = DeviceInfo.getInstance().getSn();
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        String appkey = CalnovoEncrypt.getAppKey();
        Proxy socketProxy = null, httpProxy = null;
        if (!TextUtils.isEmpty(ProxyProperty.getHost())) {
            httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyProperty.getHost(), ProxyProperty.getPort()));
        }
        if (!TextUtils.isEmpty(SocketProxyProperty.getHost())) {
            socketProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(SocketProxyProperty.getHost(), SocketProxyProperty.getPort()));
        }
        MPushAgent.getInstance((getBaseActivity())).init(AppSettings.getInstance().getAllocUrl(), appkey, sn, sn, DeviceInfo.getInstance().getAppVersion(), httpProxy, socketProxy);
        MPushAgent.getInstance((getBaseActivity())).startPush();
    }

    /**
     * The scroll x puts the view's centre at the centre of the scroll view. Example: left 500,
     * width 200 and scroll width 1000 give 500 + 100 - 500 = 100.
     */
    private void scrollToCenter(View view) {
        getViewBinding().subTitleScrollView.smoothScrollTo(view.getLeft() + view.getWidth() / 2 - getViewBinding().subTitleScrollView.getWidth() / 2, 0);
    }

    /**
     * 刷新视图和数据
     */
    private void refreshViews() {
        try {
            pageAdapter.notifyDataSetChanged();
            // The clamped start page is checked in the title row; a single page hides the title
            // row and removes the header's down link.
            int newSelectedIndex = clampSelectedIndex();
            if (getViewBinding().titleRadioGroup.getChildCount() > 0) {
                ((RadioButton) getViewBinding().titleRadioGroup.getChildAt(newSelectedIndex)).setChecked(true);
            }
            if (getViewBinding().titleRadioGroup.getChildCount() > 1) {
                getViewBinding().titleRadioGroup.setVisibility(View.VISIBLE);
                getViewBinding().titleScrollView.setVisibility(View.VISIBLE);
                getViewBinding().header.setFocusDownId(getViewBinding().titleRadioGroup.getId());
            } else {
                getViewBinding().titleRadioGroup.setVisibility(View.GONE);
                getViewBinding().titleScrollView.setVisibility(View.GONE);
                getViewBinding().header.setFocusDownId(View.NO_ID);
            }
            // With one page the pager is left where it is.
            if (pageWrappers.size() > 1) {
                getViewBinding().contentViewPager.setCurrentItem(newSelectedIndex, false);
            }
            // Sub tabs, background, content and indicator are then set up for whatever page the
            // pager shows.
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
        // Guards left and right moves from page tiles; any other focus or direction is left to the
        // callers that follow.
        if (getViewBinding() == null || getViewBinding().rootLayout == null ||
                getViewBinding().header == null || currentFocus == null) {
            return false;
        }

        boolean handled = false;
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            if (currentFocus instanceof EpgItemView) {
                if (isInCurrentPage(currentFocus)) {
                    View nextFocus = null;
                    try {
                        nextFocus = currentFocus.focusSearch(direction);

                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }

                    // A move that would leave a page tile for the header is turned into a
                    // page-edge move instead.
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

    /**
     * Checking the clicked button runs onCheckedChanged for the sub tab row.
     */
    private void checkTab(View view) {
        getViewBinding().subTitleRadioGroup.check(view.getId());
    }

    /**
     * 调度页面选择
     */
    private void scheduleSelectPage(int tabIndex, boolean animated) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) return;

        int delay = 450;
        postDelayedTask(getViewBinding().contentViewPager, () -> resumePendingFocus(tabIndex, animated), delay);
    }

    /**
     * 页面显示回调
     */
    @Override
    public void onPageShown(View view, View pageView, int index) {
        // Refreshes song counts for the shown page, re-runs the title row's checked logic when it
        // is the focused tab page, restores tab focus on the next frame, then continues a locked
        // focus request or a tab-page focus and posts a refocus.
        try {
            int nums = getQueueSize();
            pageWrappers.get(index).updateAllBoundaryNums(nums);
            updateSongNumber(nums);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        if (isIndexFocused(index)) {
            int checkedId = getViewBinding().titleRadioGroup.getCheckedRadioButtonId();
            if (checkedId != View.NO_ID) {
                // 直接调用onCheckedChanged处理页面切换
                onCheckedChanged(getViewBinding().titleRadioGroup, checkedId);
            }
        }
        if (getViewBinding() != null && index == getViewBinding().contentViewPager.getCurrentItem()) {
            getViewBinding().contentViewPager.post(() -> refocusTabLayout(index));
        }
        // Only the start page takes focus from here, and not once busy is set.
        boolean shouldRequestFocus = index == currentIndex;
        if (pageView != null && !busy && shouldRequestFocus && isResumed() && !isHidden()) {
            requestFocusAt(index, pageView);
        }
        if (handlePageKeyEvent(pageView, index)) {
            return;
        }
        if (focusLocked && pendingIndex == index) {
            showPageWithView(index, animated, pageView);
        } else if (getViewBinding() != null && index == getViewBinding().contentViewPager.getCurrentItem() && hasTabs(index) && isIndexFocused(index)) {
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

    /**
     * A screen already cached with items is applied directly; otherwise it is requested.
     */
    @Override
    public void onPageLoad(String screenId) {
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

    /**
     * With network the guard stays set, so network events do not reload again; without network it
     * clears, so the next network event reloads.
     */
    @Override
    public void onPagesLoadFailed() {
        reloadCount = 0;
        loadFailed = NetworkUtil.isAvailable(getBaseActivity());
    }

    /**
     * 魔术视图显示回调
     */
    @Override
    public void onMagicalViewVisible(View view, int index) {
        // Places the player preview over the preview tile of the current page, shrunk by the
        // offset. Example: offset 20 px and a 400x300 tile give 380x280 with both coordinates
        // moved by 10 px; a tile left of the window or above the pager closes the preview instead.
        if (inBackground) return;
        if (!isResumed() || isHidden()) return;
        if (getViewBinding().contentViewPager == null) return;
        if (view != null && !magicViewDisabled) {
            if (index != getViewBinding().contentViewPager.getCurrentItem()) return;
            int offset = AutoSizeUtils.mm2px(getContext(), 20f);
            int[] locations = new int[2];
            view.getLocationInWindow(locations);
            if (locations[0] < 0 || locations[1] < getViewBinding().contentViewPager.getY()) {
                closeActivityPanel();
            } else {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
                int triggerWidth = params.width - offset;
                int triggerHeight = params.height - offset;
                int halfOffset = offset / 2;
                adjustPlayerRect(triggerWidth, triggerHeight, locations[1] + halfOffset, locations[0] + halfOffset, true);
            }
        }
    }

    /**
     * Clears the guard so later reloads can start.
     */
    @Override
    public void onPagesLoaded() {
        loadFailed = false;
        handleNetworkLost();
    }

    /**
     * New page data goes to every pager slot showing that screen, and to a cached wrapper not in
     * the pager, passed as index -1.
     */
    @Override
    public void onPageUpdated(@NonNull EpgPage page) {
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

    /**
     * D-pad handling in priority order: focus recovery, header guard, list neighbour, list rows
     * and up to the tabs; then left or right from the placeholder or a sub tab, and down from a
     * title tab. Each step that returns true consumes the key; anything else, including an
     * exception, falls to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        try {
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
                    if (getViewBinding() != null && getViewBinding().contentViewPager != null &&
                            isPlaceholderFocused()) {
                        int currentPage = getViewBinding().contentViewPager.getCurrentItem();
                        focusPage(currentPage, animated);
                        return true;
                    }
                    // From a sub tab at either end of the row the neighbour page opens; a move
                    // within the row is left to normal dispatch.
                    if (getViewBinding() != null && getViewBinding().contentViewPager != null && pageWrappers != null && !pageWrappers.isEmpty() && getViewBinding().subTitleRadioGroup != null && getViewBinding().subTitleRadioGroup.getFocusedChild() != null) {
                        int currentTabIndex = getViewBinding().contentViewPager.getCurrentItem();
                        View currentFocus = getViewBinding().subTitleRadioGroup.getFocusedChild();
                        if (isPendingFocusView(currentFocus)) {
                            return requestFocusPage(currentTabIndex) || isPendingFocusView(currentFocus);
                        }
                        if (focusLocked && pendingIndex == currentTabIndex) {
                            focusPage(currentTabIndex, animated);
                            return true;
                        }
                        int direction = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 1;
                        List<HomeTabNav> subTabs = getSubTabNavs2(currentTabIndex);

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
                // Down from a title tab of a page with sub tabs goes to the selected sub tab.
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
                    // Down with focus outside the title row goes to normal dispatch; otherwise the
                    // key is swallowed while the current page is loading.
                    if (getViewBinding().titleRadioGroup.getChildCount() > 0 && getViewBinding().titleRadioGroup.getFocusedChild() == null) {
                        return super.dispatchKeyEvent(event);
                    }

                    return pageWrappers.get(getViewBinding().contentViewPager.getCurrentItem()).isLoading();
                }
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * resetFailure clears the guard first, forcing a new request.
     */
    public void reloadPages(boolean resetFailure) {
        if (resetFailure) loadFailed = false;
        ensureLoaded();
    }

    /**
     * 绑定RecyclerView
     */
    @Override
    public void bindRecyclerView(EpgRecyclerView recyclerView, EpgPage.ItemsBean item) {
        // Sets up a music list tile from its JSON style: gives the list an id if it lacks one,
        // warms the item images, and applies divider and scale. Songs are bound only when the
        // target type is urlOpen, using that target's fields as the list query; parse errors are
        // printed and leave the list unbound.
        try {
            if (recyclerView != null && recyclerView.getId() == View.NO_ID) {
                recyclerView.setId(View.generateViewId());
            }
            EpgMusicListStyle style = JSON.parseObject(item.getChildItem().getData(), EpgMusicListStyle.class);
            EpgMusicListStyle.EpgMusicListParams musicListStyle = style.getMusicListStyle();
            preloadImages(musicListStyle.getItemDefaultBgImage(), musicListStyle.getItemFocusImage());
            SongListPresenter songListPresenter = new SongListPresenter(getContext(), musicListStyle);
            setListDivider(musicListStyle.getDividerColor(), musicListStyle.getDividerHeight(), recyclerView);
            if (musicListStyle.getScaleRatio() != null) {
                recyclerView.setScaleRatio(musicListStyle.getScaleRatio().getXRatio(),
                        musicListStyle.getScaleRatio().getYRatio());
            }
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
        // Keeps the tile and fills it from the latest user snapshot when one exists.
        userInfoView = epgItemView;
        EventEpgUserInfo info = userInfo;
        if (info != null && epgItemView != null) {
            epgItemView.bindUserInfoData(info.isLogin, info.isVip, info.vipTime, info.nickName, info.vipTips, info.actionButtonText, info.headImg);

        }
    }

    @Override
    public void onResumeFromBackStack() {
        // Covers are re-read, and the app settings get a hidden then a shown notice for this
        // fragment.
        super.onResumeFromBackStack();
        refreshOrderedList();
        refreshHistoryList();
        notifyHomeHidden();
        notifyHomeShown();
    }

    @Override
    protected FragmentHomeBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentHomeBinding.inflate(inflater, container, false);
    }

    @Override
    public void onNewArguments(Bundle args) {
        // A return home flagged GO_FIRST_WHEN_BACK_HOME opens the first page.
        super.onNewArguments(args);
        if (args instanceof Bundle && ((Bundle) args).getBoolean("GO_FIRST_WHEN_BACK_HOME", false)) {
            focusTab(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back (4 and 111, Back and Escape) walks focus outward one level: page to selected sub
        // tab, sub tab to checked title tab, page to the title row, and a title tab of a later
        // page to the first page. Touch mode, no pages or a hidden title row leave the key to the
        // base class.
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
        // Only non-empty values replace the stored fallbacks, so a later call without them keeps
        // the previous ones; they take effect on the next repaint.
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
        // First-time setup: page list load, header, free VIP image, settings apply when enabled,
        // and the notice popup.
        super.onLazyInitView(savedInstanceState);
        ensureLoaded();
        getViewBinding().header.initHeader();
        showPresetVipDialog();
        if (ConfigUtil.getInstance().isEnabled()) {
            AppSettings.getInstance().apply();
        }
        showNoticePopup();
    }

    @Override
    public void onPageInvisible() {
        // Set before the base class runs, so preview calls during the transition are already
        // ignored.
        inBackground = true;
        super.onPageInvisible();
    }

    @Override
    public void onPageVisible() {
        // Back on screen: restores width-based scaling, retries focus recovery, refreshes campaign
        // and user state and maybe shows the login prompt.
        inBackground = false;
        super.onPageVisible();
        updateAutoSizeBase();
        postNamedRetry("onSupportVisible", 0);
        loadCampaign();
        refreshUserInfo();
        showLoginPrompt();
    }

    // --- 事件处理方法 ---
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventAppChange(EventAppChange event) {
        // Installed apps changed: every app-list wrapper in the pager reloads its apps.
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
        // Only APK downloads are handled. Status 2 is ignored while not resumed, status 3 with a
        // file starts installation, and any status other than -1 passes the progress; -1 sets the
        // failure text as the state.
        switch (event.mDownloadType) {
            case APK:
                if (!isResumed() && event.downStatus == 2) return;
                if (event.downStatus != -1) {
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
        // A storage failure without network adds a storage toast. Failure and start set their text
        // as the state; added, replaced, removed and cleaned reset the item through the error
        // flag; other actions pass nothing.
        if (TextUtils.isEmpty(state.packageName)) return;
        if (state.state.equals("android.intent.action.PACKAGE_INSTALL_FAIL_STORAGE") && getContext() != null
                && !NetworkUtil.isAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(cn.calnovo.karaoke.box.open.R.string.filezone_notfull));
        }
        String message;
        boolean showMessage;
        boolean finished;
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
        // A play list change refreshes every song count.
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
        // Network back: reloads unless the guard is set.
        if (App.getInstance().isNetworkAvailable()) {
            reloadPages(false);
        }
    }

    /**
     * 推送状态更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUpdatePushStatus(EventPushEnableChange event) {
        // The header push icon and the activity overlay follow the push setting; initViews also
        // calls this once with the current value.
        if (getViewBinding() != null) {
            getViewBinding().header.pushView.setVisibility(event.getEnable() ? View.VISIBLE : View.GONE);
            setActivityOverlay(event.getEnable());
        }
    }

    @Override
    public void updateAutoSizeBase() {

        // Switches scaling to width-based and recomputes the global density, only when it is not
        // already width-based.
        if (getActivity() != null && !AutoSizeConfig.getInstance().isBaseOnWidth()) {
            AutoSizeConfig.getInstance().setBaseOnWidth(true);
            AutoSize.autoConvertDensityOfGlobal(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUserInfo(EventUserInfo event) {
        // User changed: refreshes views and opens the transfer page unless it is already the top
        // fragment.
        refreshUserInfo();
        if (!(getActivityFragment() instanceof VipTransferFragment)) {
            //拉起用户转移
            showTransferIfNeeded();
        }
        // Event type 20 starts a payment trial, and auto play posts a loop play event.
        if (UserInfoManager.getInstance().isVip() && blackWhiteMode == 0) {
            blackWhiteMode = 1;
        } else if (!UserInfoManager.getInstance().isLoggedIn() && blackWhiteMode == 1 && getBaseActivity() instanceof MainActivity) {
            ((MainActivity) getBaseActivity()).eventCleanPlayList(null);
            blackWhiteMode = 0;
        }
        if (event.mEventType == 20) {
            AppSettings.getInstance().onTryPay(getBaseActivity());
        }
        if (AppSettings.getInstance().isAutoPlayEnabled()) {
            EventPoster.postEvent(new EventLooPlay(0));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // For the title row, centres the checked button, moves the pager to its index and sets its
        // down link to the page's left view; the sub tab row goes to handleSubTitleChecked. The
        // finally block clears the guard even on an early return.
        if (checkingRadio) return;
        checkingRadio = true;
        try {
            RadioButton radioButton = group.findViewById(checkedId);
            if (radioButton == null) return;

            if (group != getViewBinding().subTitleRadioGroup) {
                getViewBinding().titleScrollView.smoothScrollTo(radioButton.getLeft() + radioButton.getWidth() / 2 - getViewBinding().titleScrollView.getWidth() / 2, 0);
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getId() == checkedId) {
                        getViewBinding().contentViewPager.setCurrentItem(i, true);
                        View leftView = pageWrappers.get(i).getLeftView();
                        if (leftView != null && leftView.getId() != View.NO_ID) {
                            radioButton.setNextFocusDownId(leftView.getId());
                        }
                        break;
                    }
                }
            } else {
                handleSubTitleChecked(radioButton, checkedId);
            }
        } finally {
            checkingRadio = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The presenter comes first because initViews and the pager callbacks use it; push starts
        // after the views.
        super.onActivityCreated(savedInstanceState);
        presenter = new HomePresenter(this);
        initViews();
        initPush();
    }

    @Override
    protected View getContentView() {
        // The base class gets the header VIP view as its content view.
        if (getViewBinding() != null) {
            return getViewBinding().header.getVipLay();
        }
        return null;
    }

    @Override
    public void onEpgPagesLoaded(@NonNull List<? extends EpgPage> pages) {
        // A fresh page list replaces everything: reset, then for each page the focus default is
        // remembered before the page is added, and refreshViews picks the start page last.
        reset();
        List<EpgPage> copy = copyPages(pages);
        for (int pageIndex = 0; pageIndex < copy.size(); pageIndex++) {
            EpgPage page = copy.get(pageIndex);
            rememberDefaultFocus(pageIndex, page);
            addPage(page);
        }
        refreshViews();
    }

    /**
     * vip dialog显示
     */
    public void showPresetVipDialog() {
        // With network, an active free VIP and an image in the boot config, shows that image as a
        // dialog with its width and height; keys go to onVipDialogKey.
        BootConfigBean bootInfo = BootConfigUtil.Companion.getInstance().getBootConfig(getBaseActivity());
        BootConfigBean.FreeVipBean freeVip = bootInfo.getFreeVip();

        if (NetworkUtil.isConnected(getBaseActivity())) {
            if (AppSettings.getInstance().isFreeVipActive(getBaseActivity()) && freeVip != null && freeVip.getStyle() != null && StringUtils.isNotEmpty(freeVip.getStyle().getImage())) {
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
        // A tile without a child does nothing. VIP-only tiles for non-VIP users open payment,
        // after a toast when enabled and logged in. Otherwise the child type decides: target types
        // go to the shared handler, apps open, the user tile routes by login, VIP and renewal, the
        // player tile opens player or search, and image groups pass the shown image's target.
        if (view.getEpgChild() == null)
            return;

        //需要vip
        if (view.getEpgItem().isVipSpecial() && !UserInfoManager.getInstance().isVip()) {
            //计时外接触发提示，否则直接跳转购买页面
            if (AppSettings.getInstance().isVipToastEnabled() && UserInfoManager.getInstance().isLoggedIn()) {
                if ((UserInfoManager.getInstance().getUser() != null && UserInfoManager.getInstance().getUser().vipStatus == -1) ||
                        (AppSettings.getInstance().isCodeActivation() && StringUtils.isEmpty(AppSettings.getInstance().getActivationCode()))) {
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
                    AppContext.openApk(getBaseActivity(), view);
                }
            }
            break;
            case "userInfo": {
                Class toStartView = null;
                UserBean userBean = UserInfoManager.getInstance().getUser();
                ConfigBean configBean = ConfigInfoUtil.Companion.getInstance().getConfig(getBaseActivity());
                if (UserInfoManager.getInstance().isLoggedIn()) {
                    if (UserInfoManager.getInstance().isVip()) {
                        if (userBean != null && configBean != null && AppSettings.getInstance().isRecentlyPaid(userBean.expireTime, configBean.currentTime, userBean.isRemind ? 1 : 0)) {
                            toStartView = PaymentFragment.class;
                        } else {
                            toStartView = MusicSearchFragment.class;
                        }
                    } else {
                        toStartView = PaymentFragment.class;
                    }
                } else {
                    AppSettings.getInstance().applyActivityState(getBaseActivity(), true, false);
                }

                if (toStartView != null) {
                    startActivity2(toStartView);
                }
            }
            break;
            case "calnovoPlayer": {
                Class toStartView;
                if (PlayerManager.getInstance().getPlayList() != null && !PlayerManager.getInstance().getPlayList().isEmpty()) {
                    toStartView = PlayerFragment.class;
                } else {
                    toStartView = MusicSearchFragment.class;
                }
                startActivity2(toStartView);
            }
            break;
            case "randomImage": {
                EpgRandomImage epgRandomImage = JSON.parseObject(view.getEpgChild().getData(), EpgRandomImage.class);
                // The flipper's displayed index selects the image whose target opens.
                int index = view.getViewFlipperDisplayChild();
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
        // Up from a top-row tile leads to the selected sub tab, title tab or VIP view of the page
        // on screen; the old link is cleared first so a missing target leaves no link.
        try {
            focusView.setNextFocusUpId(View.NO_ID);
            int currentTabIndex = resolveIndex(pageIndex, focusView);
            View focusTab = findFocusTarget(currentTabIndex);

            if (focusTab != null && focusTab.getId() != View.NO_ID) {
                focusView.setNextFocusUpId(focusTab.getId());
                return;
            }
            // When that target has no id, the title tab at the index is tried, only while the
            // title row is visible.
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
        // A blocked move at a page edge: right and left first try the neighbour sub tab, then open
        // the next or previous page, entering at its left or right view; a page still loading is
        // not opened. Up goes to the tab row above.
        int currentIndex = getViewBinding().contentViewPager.getCurrentItem();
        switch (direction) {
            case View.FOCUS_RIGHT: {
                if (moveTabFocus(currentIndex, 1)) return;
                int nextIndex = currentIndex + 1;
                if (nextIndex >= 0 && nextIndex < pageWrappers.size()) {
                    resetTabPosition(nextIndex, true);
                    PageBoundWrapper wrapper = pageWrappers.get(nextIndex);
                    if (!wrapper.isLoading()) {
                        FrameLayout leftView = wrapper.getLeftView();
                        if (leftView != null && leftView.getId() != View.NO_ID) {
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
            // At a page's right edge, the next page is prepared to take focus at its left view; on
            // the last page the view links right to itself, so the key stays there.
            int nextPageIndex = pageIndex + 1;

            if (nextPageIndex < pageWrappers.size()) {
                PageBoundWrapper wrapper = pageWrappers.get(nextPageIndex);
                FrameLayout leftView = wrapper.getLeftView();

                if (leftView != null && leftView.getId() != View.NO_ID) {
                    wrapper.setFocusedView(leftView);
                }
            } else {
                view.setNextFocusRightId(view.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftBoundary(int pageIndex, View view) {
        try {
            // At a page's left edge, the previous page is prepared to take focus at its right
            // view; on the first page the view links left to itself.
            int previousPageIndex = pageIndex - 1;

            if (previousPageIndex >= 0) {
                PageBoundWrapper wrapper = pageWrappers.get(previousPageIndex);
                FrameLayout rightView = wrapper.getRightView();
                if (rightView != null && rightView.getId() != View.NO_ID) {
                    wrapper.setFocusedView(rightView);
                }
            } else {
                view.setNextFocusLeftId(view.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onImageGroupChanged(int pageIndex, EpgBannerImage.ImageGroupBean image) {
        // OK on a banner image opens that image's target, as a tile click does.
        if (image != null && image.getTarget() != null) {
            // The target is wrapped under a target key before going to the shared handler.
            com.alibaba.fastjson.JSONObject targetInfo = new com.alibaba.fastjson.JSONObject();
            targetInfo.put("target", image.getTarget());
            dispatchItemClick(null, targetInfo.toJSONString());
        }
    }

    @Override
    public void onNameListShown(int pageIndex, EpgNameGroup item, EpgListStyle style, View view) {

    }

    public void onFocusRestore(View view) {
        // Reports focus to the base handler only while stopped; otherwise nothing happens.
        if (LifeState.STOP == lifeState && view != null) {
            // 如果没有焦点，手动给一个焦点
            super.onFocusChange(view, true);
        }
    }

    @Override
    public void onMessage(String url) {
        // Each call tells the user about the network and reloads the URL while its counter allows.
        sendToActivity(getString(R.string.network_lose_play_notify));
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
        // Sub tabs get their own styling on focus; every call passes the tile's full background,
        // or null for views that are not tiles.
        super.onFocusChange(view, hasFocus);
        if (hasFocus) {
            onTabFocused(view);
        }
        updateFullBackground(view instanceof EpgItemView ? ((EpgItemView) view).getFocusFullBackground() : null);
    }

    @Override
    public void onResume() {
        // Resumes the Glide requests paused in onStop and retries focus recovery.
        super.onResume();
        lifeState = LifeState.RESUME;
        postNamedRetry("onResume", 0);
        try {
            Glide.with(this).resumeRequests();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void onStop() {
        // Pauses Glide requests until onResume.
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
        // Cancels the campaign request and pending tasks, closes the dialog and frees all wrappers
        // before the base class.
        if (campaignSubscription != null) {
            campaignSubscription.dispose();
        }
        clearPendingTasks();
        releaseDialog();
        clearWrappers();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pager listeners and adapter go first, then placeholder and background, before the views
        // are torn down.
        unbindPages();
        removePlaceholder();
        clearBackgroundImage();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void updateStackView(EventStackListUpdate event) {
        // Redraws every registered view of the update's type from the live covers of that kind, or
        // its defaults when empty, as a stacked bitmap. With no covers at all, the entry's tag
        // image is loaded with rounded corners instead; an empty type does nothing.
        if (event.mDispatcherType.getType().equals("")) return;
        ViewRegistry.forEachView(event.mDispatcherType.getType(), new ViewRegistry.ViewAction() {
            @Override
            public void accept(View view, ViewRegistry.ViewEntry entry) {
                List<String> imgUrlList = new ArrayList<>();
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
                // A copy: the shared cover lists must not be padded.
                imgUrlList = new ArrayList<>(imgUrlList);
                int listCount = imgUrlList.size();
                if (listCount > 0) {

                    // fill up to three images for the stacked view
                    for (int i = listCount; i < 3; i++) {
                        // Example: covers a and b become a, b, b; a single cover a becomes a, a,
                        // a.
                        imgUrlList.add(imgUrlList.get(i - 1));
                    }
                    // Compose errors are ignored and the view keeps its old image.
                    new StackedBitmapComposer(HomeFragment.this.getContext())
                            .composeImagesAsync(imgUrlList, entry.ratio, entry.width, entry.height)
                            .subscribe(
                                    stackedBitmap -> ((ImageView) view).setImageBitmap(stackedBitmap),
                                    throwable -> {
                                    }
                            );
                } else {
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
        // A tab refresh event reloads the page list, bypassing the loadFailed guard.
        presenter.loadEpgFrame();
    }

    public void focusTab(int index) {
        // Moves the pager to index and focuses its title tab 300 ms later; tabSwitching is set
        // after the move so the posted auto-focus in onPageSelected stands aside. Out-of-range
        // indexes are ignored.
        if (pageWrappers.size() <= index || index < 0) {
            return;
        }
        getViewBinding().contentViewPager.setCurrentItem(index, true);
        tabSwitching = true;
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
        // The overlay is turned off; the preview is placed again over the current page's preview
        // tile when that page is loaded, and closed otherwise.
        setActivityOverlay(false);

        if (getViewBinding() == null) return;

        int currentIndex = getViewBinding().contentViewPager.getCurrentItem();

        if (currentIndex >= 0 && pageWrappers.size() > 0) {
            PageBoundWrapper wrapper = pageWrappers.get(currentIndex);
            if (wrapper != null && wrapper.getMagicalView() != null && !wrapper.isLoading()) {
                onMagicalViewVisible(wrapper.getMagicalView(), currentIndex);
                return;
            }
        }
        closeActivityPanel();
    }

    // Helpers that the pieces call and that none of them held.

    /** True when view is parent or lies inside it. */
    private static boolean isDescendantOf(@Nullable View view, @Nullable ViewGroup parent) {
        // Walks up the parents until one is no longer a View, as at the view root.
        if (view == null || parent == null) return false;
        View current = view;
        while (current != null) {
            if (current == parent) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Visible, enabled and focusable; size and touch mode are not checked.
     */
    private static boolean isViewFocusable(@Nullable View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.isEnabled() && view.isFocusable();
    }

    /**
     * Requires a laid-out size, so children not measured yet are skipped.
     */
    private static boolean isVisibleChild(@Nullable View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private static boolean isViewInWrapper(@Nullable View view, @Nullable PageBoundWrapper wrapper) {
        return wrapper != null && isDescendantOf(view, wrapper.getBoundaryLayout());
    }

    /** A tab or menu view that holds focus while focus is pinned to a page that is still loading. */
    private boolean isPendingFocusView(@Nullable View view) {
        return view != null && focusLocked && pendingIndex >= 0 && isInNavigation(view);
    }

    /** The focused view inside the page at index, else the page's default focus item. */
    @Nullable
    private View getPageFocusView(int index) {
        if (pageWrappers == null || index < 0 || index >= pageWrappers.size()) return null;
        PageBoundWrapper wrapper = pageWrappers.get(index);
        BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (layout == null) return null;
        View focused = layout.findFocus();
        return focused != null ? focused : wrapper.getDefaultFocusView();
    }

    /** Right (or left) edge of view in window coordinates. */
    private static int getViewEdgeX(@Nullable View view, boolean right) {
        // A null view yields an extreme that never wins a comparison: MIN for a right edge, MAX
        // for a left edge.
        if (view == null) return right ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return right ? location[0] + view.getWidth() : location[0];
    }

    /** Edge that a page entered going forward is scanned by: its left edge, else its right. */
    private static int getHorizontalEdge(@Nullable View view, boolean forward) {
        return getViewEdgeX(view, !forward);
    }

    private static int getViewTopY(@Nullable View view) {
        // A null view sorts last, as MAX_VALUE.
        if (view == null) return Integer.MAX_VALUE;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    /** Top of target (else child) in window coordinates, as getViewTopY gives the layout's tiles theirs. */
    private static int getTopInLayout(@NonNull BoundaryLessLayout layout, @NonNull View child, @Nullable View target) {
        return getViewTopY(target != null ? target : child);
    }

    /** Moves to the neighbouring sub tab of the page at position; false when there is none. */
    private boolean moveFocusInTab(int position, int step, boolean focus) {
        // Example: tab 1 with step -1 selects tab 0, while tab 0 with step -1 fails and the caller
        // moves to the neighbour page.
        if (!hasTabs(position)) return false;
        return selectSubTab(position, getSubTabIndex(position) + step, step > 0, focus);
    }

    private boolean moveTabFocus(int position, int step) {
        // Moves sub tabs without requesting focus on the new button.
        return moveFocusInTab(position, step, false);
    }

    /** For a page with sub tabs, the sub tab that opens first; else the page itself. */
    private EpgPage getFocusedTabPage(EpgPage page) {
        List<HomeTabNav> tabs = getTabNavs(page);
        if (tabs == null || tabs.isEmpty()) return page;
        return tabs.get(indexOfFocusedTab(page));
    }

    /**
     * First tab flagged isFocus, else 0.
     */
    private int indexOfFocusedTab(EpgPage page) {
        List<HomeTabNav> tabs = getTabNavs(page);
        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i) != null && tabs.get(i).isFocus()) return i;
            }
        }
        return 0;
    }

    /** Index in tabs of the screen that the page at pageIndex shows now, or -1. */
    private int indexOfScreenInTabs(int pageIndex, List<HomeTabNav> tabs) {
        if (pageIndex < 0 || pageIndex >= pageWrappers.size() || pageWrappers.get(pageIndex).getPage() == null) return -1;
        String shown = pageWrappers.get(pageIndex).getPage().getScreenId();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) != null && TextUtils.equals(shown, tabs.get(i).getScreenId())) return i;
        }
        return -1;
    }

    /** The page's "tabs" item, parsed; null when it has none. */
    @Nullable
    private EpgTabList parseTabList(EpgPage page) {
        // Only the first tabs item with data counts.
        if (page.getItems() == null) return null;
        for (EpgPage.ItemsBean item : page.getItems()) {
            EpgPage.ItemsBean.ChildItemBean child = item != null ? item.getChildItem() : null;
            if (child != null && "tabs".equals(child.getChildType()) && StringUtils.isNotEmpty(child.getData())) {
                return JSON.parseObject(child.getData(), EpgTabList.class);
            }
        }
        return null;
    }

    /** Shows the sub tab nav's page in the page slot at index, reusing its wrapper when known. */
    private void replacePageWithSwitch(int index, HomeTabNav nav, boolean forward) {
        // Outgoing and incoming wrappers are both cached on tab pages, so either can come back
        // without a reload. The finishing step renders, repaints and rewires once the swap ends;
        // without an adapter the new wrapper is attached directly.
        if (nav == null || index < 0 || index >= pageWrappers.size()) return;
        PageBoundWrapper oldWrapper = pageWrappers.get(index);
        PageBoundWrapper newWrapper = wrapperByScreenId.get(nav.getScreenId());
        if (newWrapper == null) {
            newWrapper = createWrapper(nav);
            cacheWrapper(index, newWrapper);
        }
        if (oldWrapper != null) cacheWrapper(index, oldWrapper);
        pageWrappers.set(index, newWrapper);
        final PageBoundWrapper shown = newWrapper;
        if (!switchPage(index, oldWrapper, newWrapper, animated, () -> {
            ensureContentLoaded(shown);
            selectedIndex = -1;
            applyPageBackground(index);
            refreshFocusLinks(index);
        })) {
            attachPage(index, newWrapper);
        }
    }

    /** Empties a rendered wrapper so that setPage takes the new page. */
    private void prepareWrapper(PageBoundWrapper wrapper) {
        BoundaryLessLayout layout = wrapper.getBoundaryLayout();
        if (layout != null) {
            clearViewImages(layout);
            layout.removeAllViews();
        }
    }

    /** A screen whose page is already known is shown without a request. */
    private boolean switchToScreen(String screenId) {
        PageBoundWrapper known = wrapperByScreenId.get(screenId);
        EpgPage page = known != null ? known.getPage() : null;
        if (page == null || page.getItems() == null || page.getItems().isEmpty()) return false;
        onPageUpdated(page);
        return true;
    }

    /** Sub-tab wrappers stay cached (keyed by screen id) and are not released by the pager. */
    private boolean isCachedWrapper(PageBoundWrapper wrapper) {
        return wrapper != null && wrapperByScreenId.containsValue(wrapper);
    }

    /** Loads the page at position when it is still empty, else renders it if needed. */
    private void reloadPageAt(int position) {
        // An empty page is requested only when it is not already loading and has a screen id.
        if (position < 0 || position >= pageWrappers.size()) return;
        PageBoundWrapper wrapper = pageWrappers.get(position);
        EpgPage page = wrapper != null ? wrapper.getPage() : null;
        if (page == null) return;
        if ((page.getItems() == null || page.getItems().isEmpty()) && !wrapper.isLoading() && presenter != null
                && page.getScreenId() != null) {
            presenter.loadPage(page.getScreenId(), false);
        } else if (wrapper.getBoundaryLayout() != null) {
            ensureContentLoaded(wrapper);
        }
    }

    /** The cover lists of the stacked tiles go back to their defaults until fresh ones are read. */
    private void resetPageList() {
        if (PageBoundWrapper.getOrderedImgUrlList().isEmpty()) {
            PageBoundWrapper.setOrderedImgUrlList(PageBoundWrapper.getDefaultOrderedImgUrlList());
        }
        if (PageBoundWrapper.getHistoryImgUrlList().isEmpty()) {
            PageBoundWrapper.setHistoryImgUrlList(PageBoundWrapper.getDefaultHistoryImgUrlList());
        }
    }

    /** Reads the ordered and history covers of the stacked tiles again. */
    private void updatePageList() {
        refreshOrderedList();
        refreshHistoryList();
    }

    /** Runs the tasks still listed, then forgets them. */
    private void processPendingTasks() {
        for (PendingTask task : new ArrayList<>(pendingTasks)) {
            if (task.view != null) task.view.removeCallbacks(task.action);
            task.action.run();
        }
        pendingTasks.clear();
    }

    /** A title tab click selects its page (the tab's index in the title group). */
    private void handleTitleClick(View view) {
        int index = getViewBinding().titleRadioGroup.indexOfChild(view);
        if (index >= 0) {
            focusTab(index);
        }
    }

    private void onViewFocused(View view) {
        if (view.isFocused()) {
            updateFullBackground(view instanceof EpgItemView ? ((EpgItemView) view).getFocusFullBackground() : null);
        }
    }

    /** Puts focus back on the checked sub tab (else the title tab) of the page at index. */
    private void refocusTabLayout(int index) {
        // Skipped during a tab jump and when focus sits in page content.
        if (getViewBinding() == null || tabSwitching) return;
        View focused = getView() != null ? getView().findFocus() : null;
        if (focused != null && !isInNavigation(focused)) return;
        View target = hasTabs(index) ? getViewBinding().subTitleRadioGroup.getChildAt(getSubTabIndex(index))
                : getViewBinding().titleRadioGroup.getChildAt(index);
        if (target != null && !target.isFocused()) target.requestFocus();
    }

    /** The page at pageIndex shows the full background of its focused tile. */
    private boolean isFocusedTabFullBackground(int pageIndex) {
        return StringUtils.isNotEmpty(bgImageUrl) && getViewBinding() != null
                && getViewBinding().contentViewPager.getCurrentItem() == pageIndex;
    }

    /** A tile's full background while it has focus; null goes back to the page background. */
    private void updateFullBackground(@Nullable String url) {
        if (StringUtils.isEmpty(url) && bgImageUrl != null) {
            // The page background is painted again once the tile's one goes.
            selectedIndex = -1;
        }
        setBackgroundImage(StringUtils.isEmpty(url) ? null : url);
    }

    /** Checks the title tab of index (centred in the bar) without moving focus. */
    private void updatePageIndicator(int index) {
        // Checking runs onCheckedChanged for the title row.
        if (getViewBinding() == null || index < 0 || index >= getViewBinding().titleRadioGroup.getChildCount()) return;
        View child = getViewBinding().titleRadioGroup.getChildAt(index);
        if (child instanceof RadioButton && !((RadioButton) child).isChecked()) {
            ((RadioButton) child).setChecked(true);
        }
    }

    /** Warms Glide's cache with the list item backgrounds. */
    private void preloadImages(String... urls) {
        for (String url : urls) {
            if (StringUtils.isNotEmpty(url)) Glide.with(this).load(url).preload();
        }
    }

    /** With no pages on screen and no network, tells the user; the network event reloads later. */
    private void handleNetworkLost() {
        if (!pages.isEmpty()) return;
        if (App.getInstance() != null && !App.getInstance().isNetworkAvailable()) {
            sendToActivity(getString(R.string.network_lose_play_notify));
        }
    }

    /** Header, welcome banner, user-info tile and favourite stacks follow the signed-in user. */
    private void refreshUserInfo() {
        if (getViewBinding() == null) return;
        // shown for whoever is signed in now (the layout has it gone); updateUserInfo hides it when nobody is
        getViewBinding().welcomeView.setVisibility(View.VISIBLE);
        updateUserInfo();
        UserBean user = UserInfoManager.getInstance().getUser();
        boolean loggedIn = UserInfoManager.getInstance().isLoggedIn();
        boolean vip = UserInfoManager.getInstance().isVip();
        EventEpgUserInfo info = new EventEpgUserInfo();
        info.isLogin = loggedIn;
        info.isVip = vip;
        // vipTime is formatted as yyyy/MM/dd only for a positive expiry, otherwise empty.
        if (user != null) {
            info.nickName = user.nickName;
            info.headImg = user.headerImg;
            info.vipTime = user.expireTime > 0 ? TimeUtils.getInstance().formatTime(user.expireTime, "yyyy/MM/dd") : "";
        }
        userInfo = info;
        onItemAttached(userInfoView);
        // The favourite songs and singers stacks show the signed-in user's first covers.
        if (loggedIn && presenter != null) {
            presenter.loadSingerDetail(SingerDetailCallback.INSTANCE);
            presenter.loadMusicList(MusicListInfoCallback.INSTANCE);
        }
    }

    /** The boot config's notice popup, as a web dialog (MainActivity reports it read on close). */
    private void showNoticePopup() {
        BootConfigBean.NoticePopup notice = BootConfigUtil.Companion.getInstance().getBootConfig(getBaseActivity()).getNoticePopup();
        if (notice != null && StringUtils.isNotEmpty(notice.getUrl())) {
            EventBus.getDefault().post(new EventWebDialog(1, true, null, "noticePopup", notice.getUrl()));
        }
    }

    private void notifyHomeHidden() {
        AppSettings.getInstance().onFragmentHidden(getActivity(), getClass());
    }

    private void notifyHomeShown() {
        AppSettings.getInstance().onFragmentShown(getActivity(), getClass());
    }

    private void releaseDialog() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    /** Detaches the pages from the pager before its views go. */
    private void unbindPages() {
        if (getViewBinding() != null) {
            getViewBinding().contentViewPager.clearOnPageChangeListeners();
        }
        releaseAdapter();
        pageAdapter = null;
    }

    /** Renew: the payment page. */
    private void onUpgradeDialogAction(UniversalDialog dialog, View view) {
        startActivityWithExtras(PaymentFragment.class, new Bundle());
    }

    /** Pay again: the payment page. */
    private void onUpgradeDialogClick(UniversalDialog dialog, View view) {
        startActivityWithExtras(PaymentFragment.class, new Bundle());
    }

    /** OK on the free-VIP image opens the free VIP page; OK and Back close it. */
    private boolean onVipDialogKey(PresetVipDialog vipDialog, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only key-up events act; down events pass through.
        if (event.getAction() != KeyEvent.ACTION_UP) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            vipDialog.dismissAllowingStateLoss();
            startActivityWithExtras(FreeGetVipFragment.class, new Bundle());
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            vipDialog.dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    /** The view that takes focus for a page child: its shown music list, else the child. */
    private View findFocusTarget(View child) {
        EpgRecyclerView list = findShownList(child);
        return list != null ? list : child;
    }

    @Override
    public void onViewRefresh(View view) {
        if (view != null) view.invalidate();
    }
}
