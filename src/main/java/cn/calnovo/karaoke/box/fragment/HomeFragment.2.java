package cn.calnovo.karaoke.box.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;
import cn.calnovo.karaoke.box.adapter.ImageOptions;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.db.DbQueries;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.model.event.EventStackListUpdate;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.StackDispatcherType;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.EventPoster;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgTabList;
import com.calnovo.epg.model.EpgTabStyle;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;
import com.calnovo.sdk.view.titleview.MainTitleButton2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Home screen fragment that keeps one PageBoundWrapper per page and moves focus between the title
 * tabs, the sub tabs and the page items. Most view work is posted so that it runs after the next
 * layout pass.
 */
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements
    RadioGroup.OnCheckedChangeListener,
    PageBoundWrapper.EpgItemCallback, BoundaryNullHandler,
    EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener, EpgCallback {

  private int defaultFocusIndex;
  List<PageBoundWrapper> pageWrappers;
  private View rootView;
  private HomePresenter presenter;
  private int currentIndex = 0;
  /**
   * 用于延迟执行的任务对象
   */
  private static class PendingTask {
    final View view;
    final Runnable action;

    PendingTask(View view, Runnable action) {
      this.view = view;
      this.action = action;
    }
  }
  private boolean focusRemembered = false;
  private int lastFocusedIndex = 0;
  private boolean focusLocked = false;
  private int pendingIndex = -1;
  private boolean animated = true;
  private boolean loadingPending = false;
  private final List<EpgPage> pages = new ArrayList<>();
  private final Map<Integer, Integer> tabIndexMap = new HashMap<>();
  private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();
  private final List<PendingTask> pendingTasks = new ArrayList<>();


  private void scheduleItemFocus(final int index) {
    // An index outside pageWrappers, a null wrapper or a wrapper with no layout yet is silently
    // ignored.
    if (index < 0 || index >= pageWrappers.size())
      return;
    final PageBoundWrapper wrapper = pageWrappers.get(index);
    if (wrapper == null) {
      return;
    }
    final AbsoluteLayout layout = wrapper.getPageLayout();
    if (layout == null) {
      return;
    }
    // Posting to the page layout delays updateFocusBounds until that layout has been laid out.
    Runnable task = () -> updateFocusBounds(index);
    layout.post(task);
  }

  private void refocusRecyclerItem(@NonNull EpgRecyclerView recyclerView, int position) {
    if (recyclerView.getAdapter() instanceof ImageOptions && recyclerView.hasFocus()) {
      ImageOptions adapter = (ImageOptions) recyclerView.getAdapter();
      // getChildAt only counts attached children, so the adapter position is made relative to the
      // first visible one. For example, position 7 with first visible 5 gives child 2.
      final int i = position - recyclerView.getFirstVisiblePosition();
      View child = recyclerView.getChildAt(i);
      if (child == null) {
        // The child may not be laid out yet, so try again on the next frame
        Runnable task = () -> {
          // Focus can leave the list before the posted task runs. The offset is also computed
          // again because scrolling may have changed the first visible position.
          if (!recyclerView.hasFocus()) {
            return;
          }
          final int offset = position - recyclerView.getFirstVisiblePosition();
          View delayedChild = recyclerView.getChildAt(offset);
          if (delayedChild != null) {
            adapter.updateFocusedItem(delayedChild);
          }
        };
        recyclerView.post(task);
      } else {
        adapter.updateFocusedItem(child);
      }
    }
  }

  private void refocusPage(int index) {
    View view = getPageFocusView(index);
    if (view instanceof EpgItemView && view.isFocused()) {
      setFocusedView(view);
      dispatchFocusChanged(view);
      Runnable task = () -> onViewFocused(view);
      view.post(task);
    }
  }

  private void requestFocusAt(int index, int direction) {
    // Focus goes to the saved sub tab if the group has children. Otherwise it goes to the title
    // tab, but only when a direction is given. Otherwise it goes to an item of the page.
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTabGroup == null) {
      return;
    }
    int tabCount = ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildCount();
    if (tabCount > 0) {
      int tabIndex = getSubTabIndex(index);
      // A saved sub tab index that no longer fits the group falls back to the first tab.
      if (tabIndex < 0 || tabIndex >= tabCount) {
        tabIndex = 0;
      }
      View target = ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildAt(tabIndex);
      target.requestFocus();
      setFocusedView(target);
      return;
    }
    if (direction != 0 && index >= 0 && index < ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildCount()) {
      View target = ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildAt(index);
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
    // A negative direction enters the page at its start view, and zero or positive at its end
    // view. Either falls back to the default view.
    EpgItemView target = direction < 0 ? wrapper.getStartFocusView()
        : wrapper.getEndFocusView();
    if (target == null) {
      target = wrapper.getDefaultFocusView();
    }
    // With no target, or in touch mode, focus is not requested. Only a wrapper that is already
    // loaded records pending focus.
    if (target == null || ((FragmentHomeBinding) getViewBinding()).contentLayout == null || ((FragmentHomeBinding) getViewBinding()).contentLayout.isInTouchMode()) {
      if (wrapper.isLoaded()) {
        wrapper.setPendingFocus(true);
        return;
      }
      return;
    }
    target.requestFocus();
    setFocusedView(target);
    // The flag tells the item which side focus arrived from.
    if (direction < 0) {
      target.focusFromBackward = true;
    } else {
      target.focusFromForward = true;
    }
  }

  private View findFocusTarget(int index) {
    // Search order is the selected sub tab, then the title tab at the same index, then the VIP
    // view of the title bar.
    if (hasTabs(index) && ((FragmentHomeBinding) getViewBinding()).subTabGroup.getVisibility() == View.VISIBLE) {
      selectTab(index);
      int tabIndex = getSubTabIndex(index);
      if (tabIndex >= 0 && tabIndex < ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildCount()) {
        return ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildAt(tabIndex);
      }
    }
    if (((FragmentHomeBinding) getViewBinding()).titleTabLayout.getVisibility() == View.VISIBLE && index >= 0 && index < ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildCount()) {
      return ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildAt(index);
    }
    return getVipView();
  }

  /**
   * A result that is null or fails partway ends the loop. The covers gathered so far are still
   * published. The method always returns null.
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
    // The covers are stored before the event is posted, so listeners of the event read the new
    // list.
    PageBoundWrapper.setSingerCovers(covers);
    EventPoster.post(new EventStackListUpdate(StackDispatcherType.SINGER));
    return null;
  }

  static kotlin.Unit updateSongStack(MusicListInfoBean bean) {
    List<String> covers = new ArrayList<>();
    try {
      for (MusicListInfoBean.MusicInfo info : bean.getResult()) {
        covers.add(info.getOttPic());
      }
    } catch (Exception e) {
      // a missing result leaves the list short
    }
    PageBoundWrapper.setSongCovers(covers);
    EventPoster.post(new EventStackListUpdate(StackDispatcherType.SONG));
    return null;
  }

  private void postOnView(@Nullable View view, @NonNull Runnable action) {
    postDelayedTask(view, action, 0L);
  }

  private void postDelayedTask(@Nullable View view, @NonNull Runnable action, long delayMillis) {
    if (view == null) {
      return;
    }
    // The one-element array lets the wrapped runnable reach its own PendingTask, which can only be
    // created after the lambda. The task is listed in pendingTasks before it is posted.
    PendingTask[] holder = new PendingTask[1];
    Runnable wrapped = () -> removeTaskAndRun(holder, action);
    holder[0] = new PendingTask(view, wrapped);
    pendingTasks.add(holder[0]);
    // A delay of zero or less posts for the next frame. A null view drops the action without
    // running it.
    if (delayMillis > 0L) {
      view.postDelayed(wrapped, delayMillis);
    } else {
      view.post(wrapped);
    }
  }

  private void dispatchFocusChanged(View view) {
    setFocusedView2(view);
    if (view instanceof EpgItemView && view.isFocused()) {
      EpgItemView item = (EpgItemView) view;
      item.onFocusChange(view, true);
    }
  }

  private void applyFocusBackground(MainTitleButton2 button, EpgPage page) {
    if (button == null || page == null) {
      return;
    }
    // A gradient is used only when both colors are set. Otherwise the default title focus drawable
    // is used. A color that fails to parse is logged and leaves the current background unchanged.
    if (page.getFocusColor() != null && !StringUtils.isEmpty(page.getFocusColor().startColor) && !StringUtils.isEmpty(page.getFocusColor().endColor)) {
      try {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Color.parseColor(page.getFocusColor().startColor), Color.parseColor(page.getFocusColor().endColor)});
        // A radius of 100dp exceeds half the button height, so both ends are drawn fully rounded.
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

  private void styleTabNav(HomeTabNav tab, EpgPage page, EpgTabList tabList) {
    EpgTabStyle style = tabList.getTabsStyle();
    // Tab style values win only when set, meaning a positive size or a non-empty color. Otherwise
    // the page values are used.
    tab.setTextSize(style != null && style.getTabTextSize() > 0 ? style.getTabTextSize() : page.getTextSize());
    tab.setBold(page.isBold());
    tab.setTextColorDefault(style != null && StringUtils.isNotEmpty(style.getTabTextColor()) ? style.getTabTextColor() : page.getTextColorDefault());
    tab.setTextColorSelected(style != null && StringUtils.isNotEmpty(style.getTabTextSelectColor()) ? style.getTabTextSelectColor() : page.getTextColorSelected());
    tab.setFocusColor(page.getFocusColor());
  }

  private int getVipViewId() {
    View vipView = getVipView();
    return vipView != null ? vipView.getId() : -1;
  }

  private void rebuildTabs(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTabGroup == null) {
      return;
    }
    ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(null);
    ((FragmentHomeBinding) getViewBinding()).subTabGroup.removeAllViews();
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs == null || tabs.isEmpty()) {
      ((FragmentHomeBinding) getViewBinding()).subTabContainer.setVisibility(View.GONE);
      ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(this);
      return;
    }
    ((FragmentHomeBinding) getViewBinding()).subTabContainer.setVisibility(View.VISIBLE);
    for (HomeTabNav tab : tabs) {
      addSubMenuButton(tab);
    }
    int tabIndex = getSubTabIndex(pageIndex);
    // A saved index past the new tab count is reset to 0, and the reset is stored for the page.
    if (tabIndex >= tabs.size()) {
      tabIndex = 0;
      tabIndexMap.put(pageIndex, 0);
    }
    if (((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildCount() > tabIndex) {
      View child = ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildAt(tabIndex);
      ((RadioButton) child).setChecked(true);
      postFocusView(child);
    }
    ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(this);
    updateFocusLinks(pageIndex, false);
  }

  private void selectTab(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTabGroup == null || pageIndex < 0 || pageIndex >= pageWrappers.size()) {
      return;
    }
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs == null || tabs.isEmpty()) {
      return;
    }
    int matchedIndex = indexOfScreenInTabs(pageIndex, tabs);
    // The match must fit both the tab list and the buttons actually present in the group.
    if (matchedIndex < 0 || matchedIndex >= tabs.size() || matchedIndex >= ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildCount()) {
      return;
    }
    tabIndexMap.put(pageIndex, matchedIndex);
    View child = ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildAt(matchedIndex);
    if (child instanceof RadioButton) {
      RadioButton radioButton = (RadioButton) child;
      if (!radioButton.isChecked()) {
        ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(null);
        radioButton.setChecked(true);
        ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(this);
      }
    }
    if (child != null) {
      postFocusView(child);
      child.refreshDrawableState();
      child.invalidate();
    }
  }

  private void onTabFocused(View view) {
    if (getViewBinding() == null || view == null || ((FragmentHomeBinding) getViewBinding()).subTabGroup == null || view.getParent() != ((FragmentHomeBinding) getViewBinding()).subTabGroup) {
      return;
    }
    // The page is taken from the ViewPager's current item, or -1 when there is no pager, which
    // ends the handler.
    int pageIndex = ((FragmentHomeBinding) getViewBinding()).viewPager != null ? ((FragmentHomeBinding) getViewBinding()).viewPager.getCurrentItem() : -1;
    int tabIndex = findFocusedTabIndex();
    if (pageIndex < 0 || tabIndex < 0) {
      return;
    }
    EpgPage page = getSubPageAt(pageIndex, tabIndex);
    styleTitleButton(view, page);
    if (view instanceof RadioButton) {
      RadioButton radioButton = (RadioButton) view;
      if (!radioButton.isChecked()) {
        ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(null);
        radioButton.setChecked(true);
        ((FragmentHomeBinding) getViewBinding()).subTabGroup.setOnCheckedChangeListener(this);
        // The saved tab index for the page changes only when focus checks a new tab.
        tabIndexMap.put(pageIndex, tabIndex);
      }
    }
    view.refreshDrawableState();
    view.invalidate();
  }

  private void styleTitleButton(View view, EpgPage page) {
    if (!(view instanceof MainTitleButton2) || page == null) {
      return;
    }
    MainTitleButton2 button = (MainTitleButton2) view;
    applyFocusBackground(button, page);
    applyTextColors(button, page, true);
  }

  private int findFocusedTabIndex() {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).subTabGroup == null) {
      return -1;
    }
    for (int i = 0; i < ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildCount(); i++) {
      View child = ((FragmentHomeBinding) getViewBinding()).subTabGroup.getChildAt(i);
      if (child != null && child.isFocused()) {
        return i;
      }
    }
    return -1;
  }

  private View getVipView() {
    return getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).titleView == null
        ? null
        : ((FragmentHomeBinding) getViewBinding()).titleView.getVipLay();
  }

  private void applyTextColors(MainTitleButton2 button, EpgPage page, boolean isFocused) {
    if (button == null || page == null) {
      return;
    }
    try {
      // Each color is parsed in its own try block, so a bad selected color still lets the default
      // color apply.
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
    // Color 0 is fully transparent, which removes the focus background.
    button.setFocusBackgroundDrawable(new ColorDrawable(0));
    applyTextColors(button, page, false);
  }

  private void resetTabPosition(int pageIndex, boolean shouldReset) {
    List<HomeTabNav> tabs = getSubTabNavs2(pageIndex);
    if (tabs != null && !tabs.isEmpty() && shouldReset) {
      tabIndexMap.put(pageIndex, 0);
    }
  }

  private void focusPageDelayed(int pageIndex) {
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).viewPager == null || pageIndex != ((FragmentHomeBinding) getViewBinding()).viewPager.getCurrentItem()) {
      return;
    }
    Runnable task = () -> refreshIfCurrent(pageIndex);
    postOnView(((FragmentHomeBinding) getViewBinding()).viewPager, task);
  }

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
    // Candidates count as the same row when their top is within 8 px of the baseline. The score is
    // the distance between the far edges. For example, going right from a left edge of 100, right
    // edges of 250 and 400 score 150 and 300, so the nearer one wins. On a tie the earlier child
    // wins.
    int baseline = computeTargetTop(layout, focusedView, focusedView);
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

  private void rememberDefaultFocus(int index, EpgPage page) {
    // Only the first page flagged as focus sets the starting indexes. Later flagged pages are
    // ignored.
    if (!focusRemembered && page != null && page.isFocus()) {
      currentIndex = index;
      defaultFocusIndex = index;
      lastFocusedIndex = index;
      focusRemembered = true;
    }
  }

  private void refreshHistoryList() {
    DbQueries.recentHistory()
        .limit(3)
        .async()
        .queryListResultCallback((transaction, result) -> {
          List<String> urls = new ArrayList<>();
          if (result != null) {
            int size = result.size();
            // At most three covers are taken, fewer if the result is shorter. A null or empty
            // result publishes an empty list and still posts the event.
            for (int i = 0; i < 3 && i <= size - 1; i++) {
              urls.add(result.get(i).getOttPic());
            }
          }
          List<String> existing = PageBoundWrapper.getHistoryCovers();
          if (existing != null) {
            urls.equals(existing);
          }
          PageBoundWrapper.setHistoryCovers(urls);
          EventPoster.post(new EventStackListUpdate(StackDispatcherType.HISTORY));
        })
        .execute();
  }

  private void refreshOrderedList() {
    DbQueries.recentOrdered().limit(3).async().queryListResultCallback((transaction, result) -> {
      List<String> newList = new ArrayList<>();
      if (result != null) {
        int size = result.size();
        // At most three covers are taken, as for the history list.
        for (int i = 0; i < 3 && i <= size - 1; i++) {
          newList.add(result.get(i).getOttPic());
        }
      }
      List<String> currentList = PageBoundWrapper.getOrderedCovers();
      if (currentList != null) {
        newList.equals(currentList);
      }
      PageBoundWrapper.setOrderedCovers(newList);
      EventPoster.post(new EventStackListUpdate(StackDispatcherType.ORDERED));
    }).execute();
  }

  private void clearWrappers() {
    // One set is shared by every recycleWrapper call, so a wrapper held both in pageWrappers and
    // in wrapperByScreenId can be recognised as already seen.
    HashSet<PageBoundWrapper> seen = new HashSet<>();
    if (pageWrappers != null) {
      for (PageBoundWrapper wrapper : pageWrappers) {
        recycleWrapper(wrapper, seen);
      }
    }
    for (PageBoundWrapper wrapper : wrapperByScreenId.values()) {
      recycleWrapper(wrapper, seen);
    }
    // The adapter is released after the wrappers are recycled. Only the screen-id map is cleared
    // here, not pageWrappers.
    releaseAdapter();
    wrapperByScreenId.clear();
  }

  private boolean handleKeyNavigation(String source, int retryCount) {
    final int currentPage;
    final boolean switching;
    // Returns false without moving focus when the views or pages are missing, in touch mode, or
    // while the fragment is hidden.
    if (getViewBinding() == null || ((FragmentHomeBinding) getViewBinding()).viewPager == null || ((FragmentHomeBinding) getViewBinding()).contentLayout == null || pageWrappers == null || pageWrappers.isEmpty() || ((FragmentHomeBinding) getViewBinding()).contentLayout.isInTouchMode()) {
      return false;
    }
    if (!isFragmentVisible()) {
      return false;
    }
    int pageIndex = ((FragmentHomeBinding) getViewBinding()).viewPager.getCurrentItem();
    View focusedView = ((FragmentHomeBinding) getViewBinding()).contentLayout.findFocus();
    View decorView = getView() != null ? getView().findFocus() : focusedView;
    // A load pending for this locked page is handled once. The flag is cleared and the stored
    // animation choice is used.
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
        // On a page with sub tabs, focus already in the sub menu is left where it is.
        if (hasTabs(currentPage) && isInSubMenus(decorView)) {
          return false;
        }
        if (!hasTabs(currentPage) || decorView == null || isPlaceholderView(decorView) || isViewInWrapper(decorView, wrapper)) {
          // On a page with sub tabs and no real focus, a missing, hidden or unfocusable entry view
          // falls back to the current item and schedules a retry with a higher count.
          if (hasTabs(currentPage) && (focusedView == null || isPlaceholderView(focusedView))) {
            View target = wrapper != null ? wrapper.getDefaultFocusView()
                : null;
            if (target == null && wrapper != null) {
              target = wrapper.getStartFocusView();
            }
            if (target == null && wrapper != null) {
              target = wrapper.getEndFocusView();
            }
            if (target == null || !target.isShown() || !target.isFocusable()) {
              focusCurrentItem();
              postNamedRetry(source, retryCount + 1);
              return false;
            }
          }
          // Real focus already exists, so nothing is changed.
          if (focusedView != null && !isPlaceholderView(focusedView)) {
            return false;
          }
          View target = wrapper != null ? wrapper.getDefaultFocusView()
              : null;
          if (target == null && wrapper != null) {
            target = wrapper.getStartFocusView();
          }
          // A page without sub tabs and without an entry view falls back to the title tab with the
          // same index.
          if (!hasTabs(currentPage) && target == null && ((FragmentHomeBinding) getViewBinding()).titleTabLayout != null && currentPage >= 0 && currentPage < ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildCount()) {
            target = ((FragmentHomeBinding) getViewBinding()).titleTabLayout.getChildAt(currentPage);
          }
          if (target != null && target.isShown() && target.isFocusable()) {
            if (wrapper != null && target instanceof EpgItemView) {
              // Pending focus is marked before requesting focus, so the wrapper knows the request
              // came from here.
              wrapper.setPendingFocus(true);
            }
            boolean focusOk = target.requestFocus();
            View root = getView() != null ? getView().findFocus() : null;
            boolean insideWrapper = wrapper != null && isViewInWrapper(root, wrapper);
            // On a page with sub tabs, success also requires that focus actually landed inside
            // this page's wrapper.
            if ((focusOk || target.isFocused()) && (!hasTabs(currentPage) || insideWrapper)) {
              setFocusedView(target);
              dispatchFocusChanged(target);
              return true;
            }
            if (hasTabs(currentPage)) {
              focusCurrentItem();
            }
          }
          postNamedRetry(source, retryCount + 1);
          return false;
        }
        switching = isPageSwitching();
      } else {
        PageBoundWrapper boundWrapper = null;
        if (pageIndex >= 0 && pageIndex < pageWrappers.size()) {
          boundWrapper = pageWrappers.get(pageIndex);
        }
        // On a locked page, focus already inside its wrapper is kept.
        if (focusedView != null && !isPlaceholderView(focusedView) && isViewInWrapper(focusedView, boundWrapper)) {
          return false;
        }
        currentPage = pageIndex;
        switching = animated;
      }
    }
    return focusCurrentPage(currentPage, switching);
  }
}
