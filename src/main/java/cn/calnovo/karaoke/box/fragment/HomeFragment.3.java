package cn.calnovo.karaoke.box.fragment;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.BitmapUtils;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.track.TrackType;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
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
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import me.jessyan.autosize.utils.AutoSizeUtils;

public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener,
        PageBoundWrapper.EpgItemCallback, BoundaryNullHandler, EpgItemView.ViewForbidFocusListener,
        PageBoundWrapper.PageLoadListener, EpgCallback {
    private String lastScreenId;
    private Disposable campaignSubscription;
    private boolean tabSwitching;
    private boolean loadFailed;
    PageAdapter pageAdapter;
    List<PageBoundWrapper> pageWrappers;
    private String backgroundImage;
    private String bgImageUrl;
    private View focusedView;
    private BackColorStyle backColorStyle;
    private View focusedView2;
    private HomePresenter presenter;
    private EpgPage focusedPage;
    /**
     * -1 means no page background has been applied yet.
     */
    private int selectedIndex = -1;
    private int lastFocusedIndex = 0;
    private int lastTabIndex = 0;
    private boolean focusLocked = false;
    /**
     * -1 means no page is waiting for locked focus.
     */
    private int pendingIndex = -1;
    private boolean animated = true;
    private boolean loadingPending = false;
    private final List<EpgPage> pages = new ArrayList<>();
    /**
     * Maps a page index to its chosen sub-tab index.
     */
    private final Map<Integer, Integer> tabIndexMap = new HashMap<>();
    /**
     * Holds wrappers of tabbed pages keyed by screen id.
     */
    private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();
    private final List<PendingTask> pendingTasks = new ArrayList<>();
    private boolean busy = false;

    // A view together with the task posted on it.
    private static class PendingTask {
        final View view;
        final Runnable action;

        PendingTask(View view, Runnable action) {
            this.view = view;
            this.action = action;
        }
    }

    private void selectTab(int pos, boolean focus) {
        if (getViewBinding() == null || getViewBinding().subTitleRadioGroup == null) return;
        if (pos < 0 || pos >= getViewBinding().subTitleRadioGroup.getChildCount()) {
            return;
        }
        View target = getViewBinding().subTitleRadioGroup.getChildAt(pos);
        if (!(target instanceof RadioButton)) return;

        // The listener is detached while checking so that setChecked does not call back into
        // onCheckedChanged, and it is attached again right after.
        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(null);
        ((RadioButton) target).setChecked(true);
        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(HomeFragment.this);

        postFocusView(target);

        if (focus)
            target.requestFocus();
    }

    private void loadTabIcons(MainTitleButton2 button, EpgPage homeTitleInfoBean, int index) {
        if (homeTitleInfoBean.getNameSrc() == null) {
            return;
        }
        // The icon box grows with the tab index: index 0 gives mm2px(10) and index 3 gives
        // mm2px(13).
        float imgHw = AutoSizeUtils.mm2px(getBaseActivity(), index + 10);
        int top = 0;
        // Top padding centres the icon within the line height plus 10mm. It is applied only when
        // positive. Example: line height 40px, 10mm = 20px and icon box 24px give (40 + 20 - 24) /
        // 2 = 18px.
        if (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10) - imgHw > 0)
            top = (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10) - (int) imgHw) / 2;
        if (StringUtils.isNotEmpty(homeTitleInfoBean.getNameSrc().defaultSrc)) {

            // This is an effectively final copy so the anonymous target can read it.
            int finalTop = top;
            Glide.with(button).asDrawable().load(homeTitleInfoBean.getNameSrc().defaultSrc).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    Drawable drawable;
                    // Icons are only scaled down, never up. Example: a 48px-tall icon with a 24px
                    // box is scaled by 0.5, while a 20px icon is used as is.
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
     * A missing play list counts as zero songs.
     */
    private int getQueueSize() {
        List<MusicListInfoBean.MusicInfo> playList = NormalPlayQueue.getInstance().getPlayList();
        return playList == null ? 0 : playList.size();
    }

    /**
     * The task sits in a one-element array so it can be recorded after the runnable that refers to
     * it has been built. It is removed from pendingTasks before running.
     */
    private void removeTaskAndRun(HomeFragment.PendingTask[] taskHolder, Runnable runner) {
        if (taskHolder[0] != null) {
            pendingTasks.remove(taskHolder[0]);
        }
        runner.run();
    }

    /**
     * Walks the whole view tree. Glide.with can throw for a destroyed host, and such failures are
     * ignored so clearing carries on.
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

    private void dispatchItemClick(EpgItemView view, String argType) {
        AppSettings.getInstance().onEpgItemClick(view, argType, this);
    }

    /**
     * Only pages with tabs and a non-empty screen id are cached. A later wrapper with the same id
     * replaces the earlier one.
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
     * While focus is locked the result is the animated flag. Otherwise it is true when there is no
     * pager or the last focused index is before the current item.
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
     * The set holds wrappers already released, so a wrapper reachable from several collections is
     * released only once.
     */
    private void recycleWrapper(PageBoundWrapper target, Set<PageBoundWrapper> recycled) {
        if (target == null || !recycled.add(target)) {
            return;
        }
        BoundaryLessLayout boundaryLayout = target.getBoundaryLayout();
        if (boundaryLayout != null) {
            // Images are cleared before the children are removed, while they can still be reached
            // through the layout.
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

    private void applyPageBackground(int pageIndex) {
        if (isFocusedTabFullBackground(pageIndex)) return;
        if (pageWrappers.size() <= pageIndex) return;
        EpgPage epgPage = pageWrappers.get(pageIndex).getPage();
        // The same page index and screen id mean the background is already applied.
        // updatePageWrapper sets selectedIndex to -1 to force a repaint.
        if (selectedIndex == pageIndex && TextUtils.equals(lastScreenId, epgPage.getScreenId())) {
            return;
        }
        // Both markers are updated before painting, so if painting throws, a later call for the
        // same page returns early.
        selectedIndex = pageIndex;
        lastScreenId = epgPage.getScreenId();
        try {
            clearCoverImage();
            // Precedence is: the page image, then the page gradient, then the fragment-wide image,
            // then the fragment-wide gradient, otherwise a blank background.
            String bgImage = epgPage.getBgImage();
            if (StringUtils.isNotEmpty(bgImage)) {
                // Clearing the background first keeps an earlier gradient from showing behind the
                // loaded image.
                getViewBinding().contentBackgroundImage.setBackground(null);
                Glide.with(this).load(bgImage).transition(new DrawableTransitionOptions().crossFade(500)).into(getViewBinding().contentBackgroundImage);
            } else {
                if (epgPage.getBgColor() != null && epgPage.getBgColor().getGradualColor() != null && epgPage.getBgColor().getGradualColor().length > 0) {
                    // The bitmap is cleared so an earlier image does not cover the gradient.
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
            // The tracking source id is updated before the tab-selected event is sent, so the
            // event carries the new screen id.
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
     * True only for the current page, when it has tabs and the root is not in touch mode.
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

    /**
     * A page without tab navs is returned itself. An out-of-range sub-tab index is reset to 0 and
     * stored, so later calls agree.
     */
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
        List<EpgItemView> itemViews = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof EpgItemView && view.getVisibility() == View.VISIBLE && view.isFocusable()) {
                EpgItemView itemView = (EpgItemView) view;
                // Flags are reset first so flags from an earlier layout do not survive. Only
                // visible, focusable items take part.
                itemView.leftForbidden = false;
                itemView.rightForbidden = false;
                itemViews.add(itemView);
            }
        }
        // Every item is compared with every other item in its row, so n items cost n² checks. An
        // item alone in its row gets both flags.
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

        // The wrapper's own outer views are blocked whatever the row comparison found.
        EpgItemView leftEdge = pageBoundWrapper.getLeftView();
        if (leftEdge != null) {
            leftEdge.leftForbidden = true;
        }
        EpgItemView rightEdge = pageBoundWrapper.getRightView();
        if (rightEdge != null) {
            rightEdge.rightForbidden = true;
        }
    }

    private boolean switchPage(int position, PageBoundWrapper oldWrapper, PageBoundWrapper newWrapper, boolean animate, Runnable runnable) {
        if (pageAdapter == null || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        // The callback runs only if the fragment is still attached when the page change finishes.
        // Returns false without scheduling anything when the adapter or pager is missing.
        Runnable lambda = () -> runIfAttached(runnable);
        pageAdapter.changePage(getViewBinding().contentViewPager, position, oldWrapper, newWrapper, animate, lambda);
        return true;
    }

    private void setScrollableForPage(int pageIndex) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        // Pages with tabs turn off pager scrolling.
        getViewBinding().contentViewPager.setScrollable(!hasTabs(pageIndex));
    }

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
     * A stored sub-tab index is preferred, otherwise the focused tab's index is used. An
     * out-of-range page gives 0.
     */
    private int getSubTabIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return 0;
        }
        Integer index = tabIndexMap.get(pageIndex);
        return index != null ? index : indexOfFocusedTab(pages.get(pageIndex));
    }

    private void requestFocusAt(int pageIndex, @Nullable View preferredFocus) {
        requestTabFocus(pageIndex, preferredFocus, 0);
    }

    /**
     * A wrapper can be in both pageWrappers and wrapperByScreenId, and the handled set makes each
     * one update exactly once.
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
     * A repeated URL, or null when already null, does nothing. An empty or null URL falls back to
     * the current page's own background.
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

    private EpgPage getSubPageAt(int pageIndex, int subIndex) {
        List<HomeTabNav> list = getSubTabNavs2(pageIndex);
        if (list != null && subIndex >= 0 && subIndex < list.size()) {
            return list.get(subIndex);
        } else {
            return null;
        }
    }

    /**
     * When detached, focus state and page references are dropped instead of running next.
     * loadingPending is cleared only on the attached path.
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

    private void requestTabFocus(int pageIndex, @Nullable View preferredFocus, int attempt) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        // Focus is requested from a post on the pager, and every precondition is checked again
        // when it runs because the page, the binding or touch mode may have changed by then.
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
                // The wrapper's default focus view wins, and preferredFocus is only a fallback.
                View view = pageBoundWrapper.getDefaultFocusView();
                if (view == null) {
                    view = preferredFocus;
                }
                if (view == null || !view.isShown() || !view.isFocusable()) {
                    postFocusRetry(pageIndex, preferredFocus, attempt);
                    return;
                }

                // Boundary focus is switched on before requesting focus. It is turned back off
                // only when no further retry is scheduled.
                pageBoundWrapper.onBoundaryFocus(true);
                // requestFocus may return false for a view that already holds focus, so isFocused
                // also counts as success.
                boolean focused = view.requestFocus() || view.isFocused();
                if (!focused) {
                    if (!postFocusRetry(pageIndex, preferredFocus, attempt)) {
                        pageBoundWrapper.onBoundaryFocus(false);
                    }
                } else {
                    setFocusedView(view);
                    dispatchFocusChanged(view);
                    View finalView = view;
                    // Focus is dispatched once immediately and once more from the view's message
                    // queue.
                    postOnView(view, () -> dispatchFocusChanged(finalView));

                    // Once set, busy makes any later posted focus request return without doing
                    // anything.
                    busy = true;
                }
            }
        });
    }

    /**
     * Returns false and changes nothing when there is no wrapper or the screen id differs. A
     * wrapper without a boundary layout is replaced by a new one, while one with a layout is
     * reused with the new page.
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
            // The screen-id cache is updated only when the id was already cached or the page has
            // tabs, which matches cacheWrapper.
            if (wrapperByScreenId.containsKey(page.getScreenId()) || (pageIndex >= 0 && hasTabs(pageIndex))) {
                wrapperByScreenId.put(page.getScreenId(), newWrapper);
            }
        } else {
            prepareWrapper(currentWrapper);
            currentWrapper.setPage(page);
        }

        // Attaching, background and focus are redone only for the page currently shown.
        if (pageIndex >= 0 && getViewBinding().contentViewPager.getCurrentItem() == pageIndex) {
            attachWrapper(pageIndex, pageWrappers.get(pageIndex));
            selectedIndex = -1;
            applyPageBackground(pageIndex);
            if (focusLocked && pendingIndex == pageIndex) {
                focusPage(pageIndex, animated);
            } else if (isTabReadyForPlayback(pageIndex)) {
                requestFocusPage(pageIndex);
            }
        }
        return true;
    }

    private List<HomeTabNav> getSubTabNavs2(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return null;
        }
        EpgPage epgPage = pages.get(pageIndex);
        return getTabNavs(epgPage);
    }

    /**
     * The flag is set before loading, so the presenter is asked at most once, and the flag is
     * never cleared here.
     */
    private void ensureLoaded() {
        if (loadFailed) {
            return;
        }
        loadFailed = true;
        presenter.loadEpgFrame();
    }

    /**
     * An error resets the item and skips everything else. When progress is given, its label
     * replaces stateText: 99 shows "downloading", 100 or more shows "downloadover".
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
     * The sub-tab index is stored before the page changes.
     */
    private void selectTabWithSub(int index, int subIndex) {
        if (pageWrappers.size() <= index || index < 0) {
            return;
        }
        lastTabIndex = subIndex;
        getViewBinding().contentViewPager.setCurrentItem(index, true);
        tabSwitching = true;
    }

    /**
     * The page's own sub-tabs are used when non-empty, otherwise they are built from the page.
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
     * Acts only when the tab's page is current and focusable. The page is focused only when
     * nothing is focused or the focus is on a placeholder.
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
     * Returns false so the default handling runs when the focused item can move up within the
     * page. Returns true once focus has moved to the tab target.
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
            if (isValidFocusMove(itemView, View.FOCUS_UP, pageIndex)) {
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
}
