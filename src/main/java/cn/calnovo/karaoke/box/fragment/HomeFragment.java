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

public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements RadioGroup.OnCheckedChangeListener
            , PageBoundWrapper.EpgItemCallback, BoundaryNullHandler
            , EpgItemView.ViewForbidFocusListener, PageBoundWrapper.PageLoadListener
            , EpgCallback {

    /**
     * Pairs a task with the view it belongs to.
     */
    private static class PendingTask {
        final View view;
        final Runnable task;

        PendingTask(View view, Runnable task) {
            this.view = view;
            this.task = task;
        }
    }

    private String screenId;
    private String lastScreenId;
    private EventEpgUserInfo userInfo;
    private io.reactivex.disposables.Disposable disposable;
    UniversalDialog dialog;
    private EpgItemView userInfoView;
    boolean tabSwitching;
    private boolean loadFailed;
    private int focusedPosition;
    private boolean loadingPending;
    boolean subMenuVisible;
    PageAdapter pageAdapter;
    List<PageBoundWrapper> pageWrappers;
    private LifeState lifeState;
    private boolean inBackground;
    private String backgroundImage;
    private View placeholderView;
    private String bgImageUrl;
    private View lastFocusedView;
    private BackColorStyle backColorStyle;
    private View pendingFocusView;
    private HomePresenter presenter;
    private EpgPage focusedPage;
    private int blackWhiteMode = 1;
    private int selectedIndex = -1;
    private Map<String, Integer> screenIndexMap = new HashMap<>();
    private int currentIndex = 0;
    private int pendingIndex = 0;
    private boolean focusRemembered = false;
    private int lastFocusedIndex = 0;
    private boolean checkingRadio = false;
    private int lastTabIndex = 0;
    private boolean usePlaceholderFocus = false;
    private int pendingTabIndex = -1;
    private boolean firstLoad = true;
    private boolean animated = false;
    private final List<EpgPage> pages = new ArrayList<>();
    private final Map<Integer, Integer> tabIndexMap = new HashMap<>();
    private final Map<String, PageBoundWrapper> wrapperByScreenId = new HashMap<>();
    private final List<PendingTask> pendingTasks = new ArrayList<>();
    private int reloadCount = 0;
    private boolean busy = false;

    /**
     * Returns the fragment to its before-load state. Any exception, such as pageWrappers being
     * null, is passed to onLoadError, and nothing after the failing step runs.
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

    private boolean hasViewAt(int index) {
        return getPageFocusView(index) != null;
    }

    private void postFocusView(View view) {
        // Posting defers the scroll until the scroll view has laid out its children.
        if(view == null || getViewBinding() == null || getViewBinding().subTitleScrollView == null) return;
        getViewBinding().subTitleScrollView.post(() -> scrollToCenter(view));
    }

    private void addPage(EpgPage page) {
        addMenuButton(page);
        // Menu buttons, pages and wrappers are each appended once per page, so one index addresses
        // all three.
        pages.add(page);
        addWrapper(getFocusedTabPage(page));
    }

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
        // The page layout itself does not count; only views inside it do.
        return view != layout && isDescendantOf(view, layout);
    }

    private boolean onTabKey(View view, int keyCode, KeyEvent event) {
        // Only key-down counts. 20, 21 and 22 are the DPAD down, left and right codes. Up and any
        // other key return false, so default handling applies.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int position = getViewBinding().contentViewPager.getCurrentItem();
        if (keyCode == 20) return requestFocusPage(position);
        int step = keyCode == 21 ? -1 : keyCode == 22 ? 1 : 0;
        if (step == 0) return false;
        // When the pending focus view holds focus, the key is still consumed even if the page
        // refuses focus.
        if (isPendingFocusView(view)) return requestFocusPage(position) || isPendingFocusView(view);
        this.clearFocusedView();
        // 将焦点移入当前 tab 页面的内部 View
        if (moveFocusInTab(position, step,true)) return true;

        // 页面内焦点无法继续移动，尝试切换 tab
        int newIndex = position + step;
        // At the first or last tab the key is not consumed, so focus can leave by the default
        // route.
        if (newIndex < 0 || newIndex >= pageWrappers.size()) return false;

        // The tab position is reset before the switch, so the new tab opens at the side it was
        // entered from.
        resetTabPosition(newIndex, step > 0);
        selectTabWithSub(newIndex, step);
        return true;
    }

    private boolean selectSubTab(int index, int nextIndex, boolean direction, boolean animated) {
        List<HomeTabNav> items = getSubTabNavs2(index);
        // An index out of range, or a tab without sub navs, changes nothing and returns false.
        if (items == null || nextIndex < 0 || nextIndex >= items.size()) return false;
        int cur = getSubTabIndex(index);
        // The chosen sub index is stored before anything is selected, so later lookups of this tab
        // already see it.
        tabIndexMap.put(index, nextIndex);
        selectTab(nextIndex, animated);
        // Reselecting the current sub tab only rewires focus neighbours; the page is not replaced.
        if (cur == nextIndex) {
            refreshFocusNeighbors(index);
            return true;
        }
        replacePageWithSwitch(index, items.get(nextIndex), direction);
        return true;
    }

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

    private boolean isFocusValid(View view, View targetView, int direction, ViewGroup viewGroup) {
        // Only up and down moves are checked, and left or right always passes. Both rects are
        // mapped into viewGroup's coordinates so views with different parents can be compared.
        if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return true;
        Rect currentRect = new Rect(), targetRect = new Rect();
        view.getDrawingRect(currentRect);
        targetView.getDrawingRect(targetRect);
        viewGroup.offsetDescendantRectToMyCoords(view, currentRect);
        viewGroup.offsetDescendantRectToMyCoords(targetView, targetRect);
        return overlapsHorizontally(currentRect, targetRect);
    }

    private void updateBlackWhiteMode(int index) {
        // Gray mode applies only when the config enables it: index 0 gets mode 0 and every other
        // index gets mode 1.
        if (isGrayEnabled()) setBlackWhiteMode(0 == index ? 0 : 1);
    }

    private View getPlaceholderView() {
        if (getViewBinding() == null || getViewBinding().rootLayout == null) return null;
        // The cached placeholder is reused only while it is still attached to the current root
        // layout. Otherwise a new one is built and added.
        if (placeholderView != null && placeholderView.getParent() == getViewBinding().rootLayout) {
            return placeholderView;
        }
        View view = new View(getViewBinding().rootLayout.getContext());
        view.setId(View.generateViewId());
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        // Fully transparent and 1x1, so it takes part in layout without being seen.
        view.setAlpha(0F);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        getViewBinding().rootLayout.addView(view, params);
        placeholderView = view;
        return view;
    }

    private boolean isInMenuGroup(@Nullable View view) {
        return getViewBinding() != null && getViewBinding().menuLayout != null && view != null
                && isDescendantOf(view, getViewBinding().menuLayout);
    }

    private void onPageReady(int index, PageBoundWrapper wrapper, EpgPage page, Boolean focus) {
        attachPage(index, wrapper);
        updateSubMenu(index);
        selectedIndex = -1;
        applyPageBackground(index);
        refreshWrapperPage(wrapper, page);
        refreshFocusNeighbors(index);
        // -1 can never equal a page index, so with no pager the focus state is just cleared.
        int position = getViewBinding() != null && getViewBinding().contentViewPager != null
                ? getViewBinding().contentViewPager.getCurrentItem() : -1;
        // Only the page on screen takes focus. Pages that finish loading in the background must
        // not steal it.
        if (position == index) focusPage(index, focus);
        else {
            resetFocusState();
            clearFocusedView();
        }
    }

    private void setBlackWhiteMode(int mode) {
        // An unchanged mode returns early, so the root is not redrawn for nothing. The field
        // starts at 1.
        if (mode == blackWhiteMode) return;
        blackWhiteMode = mode;
        getViewBinding().rootLayout.setBlackWhite(mode);
        getViewBinding().rootLayout.invalidate();
    }

    private void ensureContentLoaded(PageBoundWrapper wrapper) {
        if (wrapper == null || wrapper.getPage() == null || wrapper.getBoundaryLayout() == null) return;
        EpgPage page = wrapper.getPage();
        // 页面有数据但布局还未填充时才加载
        if (page.getItems() != null && !page.getItems().isEmpty()
                && wrapper.getBoundaryLayout().getChildCount() == 0) {
            // attachHomePage runs before inflatePage, so pending tasks are cleared and processed
            // before the new items exist.
            attachHomePage(wrapper);
            wrapper.inflatePage(page);
        }
    }

    private boolean isFocusInList() {
        if (getViewBinding() == null || getViewBinding().rootLayout == null) return false;
        View focused = getViewBinding().rootLayout.getFocusedChild();
        // Returns true when the root has no focused child, or when the placeholder holds focus.
        if (focused == null || isPlaceholderView(focused)) return true;
        return false;
    }

    private void setListDivider(String color, float height, EpgRecyclerView list) {
        // A missing colour or a non-positive height leaves the list's divider as it is. The height
        // is in mm and is converted to px. An unparsable colour throws out of this method.
        if (StringUtils.isEmpty(color) || height <= 0.0F) return;
        list.setDivider(new ColorDrawable(Color.parseColor(color)));
        list.setDividerHeight(AutoSizeUtils.mm2px(getContext(), height));
    }

    @Nullable
    private EpgRecyclerView findShownList(@Nullable View view) {
        // Depth-first search in child order. The first shown list that has an id wins.
        if (isRecyclerViewShown(view)) return (EpgRecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            EpgRecyclerView list = findShownList(group.getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private boolean isInNavigation(@Nullable View view) {
        return getViewBinding() != null && view != null
                && (isInMenuGroup(view) || isDescendantOf(view, getViewBinding().titleRadioGroup)
                || isDescendantOf(view, getViewBinding().subTitleRadioGroup));
    }

    private void refreshIfActive(int index) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) return;
        if (index != getViewBinding().contentViewPager.getCurrentItem()) return;
        refocusPage(index);
    }

    private void attachHomePage(PageBoundWrapper page) {
        resetPageList();
        updatePageList();
        clearPendingTasks();
        processPendingTasks();
    }

    private boolean isGrayEnabled() {
        ConfigBean config = ConfigInfoUtil.Companion.getInstance().getConfig(getBaseActivity());
        return config != null && config.gray;
    }

    private boolean isRecyclerViewShown(@Nullable View view) {
        return view instanceof EpgRecyclerView && view.getId() != View.NO_ID && view.isShown();
    }

    private void addSubMenuButton(EpgPage page) {
        try {
            MainTitleButton2 button = (MainTitleButton2) LayoutInflater.from(getContext())
                    .inflate(cn.calnovo.karaoke.box.open.R.layout.view_home_sub_menu_radio_button,
                            getViewBinding().subTitleRadioGroup, false);
            // Concatenating with "" turns a null name into the text "null" instead of throwing.
            button.setTitleText("" + page.getName());
            // A non-positive text size falls back to 24 mm.
            int textSize = page.getTextSize() > 0 ? page.getTextSize() : 24;
            button.setTextSize(0, AutoSizeUtils.mm2px(getBaseActivity(), textSize));
            button.getPaint().setFakeBoldText(page.isBold());
            applyMenuIcon(button, page, textSize);
            if (page.getFocusColor() != null && StringUtils.isNotEmpty(page.getFocusColor().startColor)
                    && StringUtils.isNotEmpty(page.getFocusColor().endColor)) {
                try {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(page.getFocusColor().startColor),
                                    Color.parseColor(page.getFocusColor().endColor)});
                    // A 100 dp corner radius rounds the ends of any button shorter than that into
                    // a pill.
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
            button.setId(View.generateViewId());
            // The screen id tag lets handlers map a button back to its page.
            button.setTag(page.getScreenId());
            getViewBinding().subTitleRadioGroup.addView(button);
            button.setViewOnFocusChangeListener(this);
            button.setOnClickListener(view -> onSubMenuClick(view));
            button.setOnKeyListener((view, keyCode, event) -> onTabKey(view, keyCode, event));
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    @Nullable
    private View findNextFocusView(PageBoundWrapper wrapper, boolean forward) {
        BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (layout == null) return null;
        // These sentinels lose to any real edge, so the first usable child always becomes the best
        // so far.
        int bestEdge = forward ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        View bestTarget = null;
        View bestChild = null;
        int bestTop = Integer.MAX_VALUE;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            boolean visible = isVisibleChild(child);
            boolean childFocusable = canTakeFocus(child);
            View target = visible ? findFocusTarget(child) : null;
            boolean targetFocusable = canTakeFocus(target);
            boolean targetIsList = isRecyclerViewShown(target);
            // Hidden children get the worst top and edge, and the visible check below also keeps
            // them from being chosen.
            int top = visible ? getTopInLayout(layout, child, target) : Integer.MAX_VALUE;
            int edge = visible ? getHorizontalEdge(target, forward)
                    : forward ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            // 优先取最上面一行，同一行（误差 8 以内）再按水平方向取最靠边的
            boolean notBetter = bestChild != null && top >= bestTop - 8
                    && (Math.abs(top - bestTop) > 8 || (forward ? edge >= bestEdge : edge <= bestEdge));
            // A child qualifies if it or its focus target can take focus, or if the target is a
            // shown list.
            if (visible && (childFocusable || targetFocusable || targetIsList) && !notBetter) {
                bestTop = top;
                bestEdge = edge;
                bestChild = child;
                bestTarget = target;
            }
        }
        return bestTarget;
    }

    private boolean isSameRow(@NonNull View view, @NonNull View other) {
        int top = Math.max(view.getTop(), other.getTop());
        int bottom = Math.min(view.getBottom(), other.getBottom());
        if (bottom > top) return true;
        // Views share a row if they overlap vertically, or failing that, if their centres are
        // within 8 px. For example, tops 0 and 60 with heights 50 and 30 give centres 25 and 75,
        // which are 50 apart, so not the same row.
        return Math.abs(view.getTop() + view.getHeight() / 2 - (other.getTop() + other.getHeight() / 2)) <= 8;
    }

    private void onTitleClick(View view) {
        handleTitleClick(view);
    }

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
                float iconHeight = AutoSizeUtils.mm2px(getBaseActivity(), page.getTextSize() + 10);
                // The leftover line height is split evenly above and below the icon. For example,
                // a line height of 40 plus 10 px of margin, with a 34 px icon, gives 8 px top and
                // bottom; an icon taller than that space gives 0.
                int iconPadding = button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10.0F) - iconHeight > 0.0F
                        ? (button.getLineHeight() + AutoSizeUtils.mm2px(getBaseActivity(), 10.0F) - (int) iconHeight) / 2
                        : 0;
                if (StringUtils.isNotEmpty(page.getNameSrc().defaultSrc)) {
                    Glide.with(button).asDrawable().load(page.getNameSrc().defaultSrc).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            // Icons are only ever shrunk, by iconHeight over their own height. A
                            // 68 px icon with iconHeight 34 is scaled by 0.5.
                            Drawable icon = resource.getIntrinsicHeight() > iconHeight
                                    ? BitmapUtils.zoomDrawable(resource, HomeFragment.this.getResources(),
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
                                    ? BitmapUtils.zoomDrawable(resource, HomeFragment.this.getResources(),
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
            button.setNextFocusUpId(getTopFocusId());
            getViewBinding().titleRadioGroup.addView(button);
            button.setViewOnFocusChangeListener(this);
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    private int resolveIndex(int index, @Nullable View view) {
        if (getViewBinding() == null) return index;
        if (getViewBinding().contentViewPager == null) return index;
        if (pageWrappers == null || pageWrappers.isEmpty()) return index;
        if (!isInCurrentPage(view)) return index;
        // The pager's current item is used only when the view really sits in the on-screen page,
        // and only if it is in range. Otherwise the caller's index stands.
        int safe = getViewBinding().contentViewPager.getCurrentItem();
        return safe >= 0 && safe < pageWrappers.size() ? safe : index;
    }

    private boolean isPlaceholderFocused() {
        return usePlaceholderFocus && placeholderView != null && placeholderView.isFocused();
    }

    private void addWrapper(EpgPage page) {
        try {
            PageBoundWrapper wrapper = createWrapper(page);
            // currentIndex is set to the size before the add, which is the index this wrapper is
            // about to take. If several pages share the screen id, the last one wins. A null
            // screen id throws here and goes to onLoadError.
            if (page.getScreenId().equals(screenId)) currentIndex = pageWrappers.size();
            pageWrappers.add(wrapper);
        } catch (Exception e) {
            onLoadError(e);
        }
    }

    private Drawable createBackground(BackColorStyle style) {
        // No colours means no background. A single colour becomes a solid fill, because a gradient
        // needs at least two colours.
        if (style.getGradualColor() == null || style.getGradualColor().length == 0) return null;
        if (style.getGradualColor().length == 1) return new ColorDrawable(style.getGradualColor()[0]);
        GradientDrawable drawable = new GradientDrawable(style.getGradientOrientation(), style.getGradualColor());
        drawable.setGradientType(style.getStyle());
        return drawable;
    }

    private boolean isPlaceholderView(@Nullable View view) {
        return view != null && placeholderView != null && view == placeholderView;
    }
}
