/*
 * Draws one tile of an EPG page and builds its content each time it is attached, choosing a
 * builder by flipperType and reading that builder's settings from the child item's JSON data.
 * setFlipperType, setEpgItem and setEpgChild must all be called before attachment, or
 * onAttachedToWindow builds nothing. Focus changes scale the tile with shared animator sets,
 * update any ColorBorderImageView children, call the external listeners and pass up a chain of
 * parentView links. D-pad keys first try a BoundaryLessLayout ancestor, then the nearest tile with
 * a tab list. Left and right keys page the tab ViewPager. Directions that are blocked go to
 * ViewForbidFocusListener. A touch greys this tile and every tile linked to it by id until the
 * touch ends.
 */
package com.calnovo.epg.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calnovo.epg.model.EPGLabel;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.model.EpgBannerStyle;
import com.calnovo.epg.model.EpgFlipImage;
import com.calnovo.epg.model.EpgListStyle;
import com.calnovo.epg.model.EpgLoopImage;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgQrCode;
import com.calnovo.epg.model.EpgRandomImage;
import com.calnovo.epg.model.EpgSelfApp;
import com.calnovo.epg.model.EpgStack;
import com.calnovo.epg.model.EpgTabList;
import com.calnovo.epg.model.EpgTabStyle;
import com.calnovo.epg.model.EpgUserInfo;
import com.calnovo.epg.model.EpgUserInfoStyle;
import com.calnovo.epg.model.UserInfoCache;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.view.banner.BannerView;
import com.calnovo.epg.view.banner.indicator.BannerIndicator;
import com.calnovo.epg.view.bannerview.Banner;
import com.calnovo.epg.view.bannerview.adapter.BannerViewAdapter;
import com.calnovo.epg.view.bannerview.adapter.SectionPagerAdapter;
import com.calnovo.epg.view.pager2banner.trans.ScaleInTransformer;
import com.calnovo.epg.wrapper.AnimationControl;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.ui.R;
import com.calnovo.sdk.util.StackedBitmapComposer;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.jessyan.autosize.utils.AutoSizeUtils;
import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

/**
 * The ColorBorder getters below only return what the matching setters stored, so the border style
 * seen by BoundaryLessLayout is whatever the page builder set on this tile.
 */
public class EpgItemView extends FrameLayout implements View.OnFocusChangeListener, BoundaryLessLayout.ColorBorder {
    public int lastFocusIndex=-1;
    /**
     * When this is true and a forbid listener is set, dispatchKeyEvent consumes both the down and
     * the up event of this direction and reports the direction only on key down.
     */
    public boolean leftForbidden = false;
    public boolean rightForbidden = false;
    /** Which side focus last arrived from, set by the home screen when it moves focus in. */
    public boolean focusFromBackward = false;
    public boolean focusFromForward = false;
    /**
     * When false, an up key first tries the container, then the nearest tab list. When true, the
     * forbidden branch tries the container, then tryFocusAcrossViews, and reports FOCUS_UP only if
     * both fail.
     */
    public boolean upForbidden = false;
    /**
     * clearBorderImage leaves this view in place; only clearBorderImageView, which addRandomImage
     * calls, removes it.
     */
    private ColorBorderImageView borderImageView;
    /**
     * Built by addLoopImage, started and stopped by onVisibilityChanged, and torn down by
     * clearChildViews before each rebuild.
     */
    private ViewFlipper loopFlipper;
    private FlipLayout flipView;
    /**
     * Ids of other tiles, looked up from the root view, that are greyed and restored together with
     * this one on touch.
     */
    private Set<Integer> linkIds;
    /**
     * Zero means there is no linked parent, because the filter walks skip the lookup for 0.
     */
    private int linkParentId;
    private String borderColor;
    private int borderWidth;
    private String cornerType;
    private String[] gradientColor;
    private int radius;
    private int margin;
    private boolean block;
    /**
     * The image picked by addRandomImage. Its stateFlag holds the picked index, which
     * getViewFlipperDisplayChild and getFocusFullBackground read.
     */
    private ColorBorderImageView randomImageView;
    /**
     * Its getData() string is parsed again by each builder into the model class for that content
     * type.
     */
    private EpgPage.ItemsBean.ChildItemBean epgChild;
    private EpgPage.ItemsBean epgItem;
    private EpgSelfApp epgSelfApp;
    /**
     * Keyed by app id. addSelfApp drops the entry when the package has no launch intent, and
     * setSelfAppView adds it.
     */
    private Map<String, EpgSelfApp> epgSelfAppMap;
    //选中初始化
    private AnimatorSet focusEnterAnim;
    //取消焦点缩小
    private AnimatorSet focusExitAnim;
    //选中
    private AnimatorSet largeBorderAnim;
    //取消焦点
    private AnimatorSet smallBorderAnim;
    //边界超出容器焦点监听
    private View.OnFocusChangeListener boundaryFocusListener;
    //非边界超出容器焦点监听
    private View.OnFocusChangeListener focusListener;
    /**
     * Package-private so that TabKeyListener can report an up key for the owning tile.
     */
    ViewForbidFocusListener forbidFocusListener;
    /**
     * While this reports that an animation is running, onFocusChange returns at once, with no
     * scaling and no listener calls.
     */
    private AnimationControl animationControl;
    private PageBoundWrapper.EpgItemCallback tabListCallback;
    private ViewAddCallback numberViewAddCallback;
    private ViewRemoveCallback numberViewRemoveCallback;
    /**
     * Set on this tile when another tile passes it to setParentBoundary. getEpgChild and
     * getViewFlipperDisplayChild then answer from that tile, and focus changes animate it.
     */
    private EpgItemView parentView;
    private int pagePosition = -1;
    private int itemPosition = -1;
    /**
     * The last tab page found to have child views. scheduleTabFocus moves the pager back here when
     * the newly selected page is still empty.
     */
    private int currentPageIndex = 0;
    private ViewPager tabPager;
    /**
     * Replaced by buildTabs with the list that TabAdapter fills, one title view per tab index. It
     * may hold null slots until every title has been created.
     */
    private List<View> tabViews = new ArrayList<>();
    /**
     * Views added by the content builders. clearChildViews removes them before the next build;
     * userInfoView and selfAppView are kept outside this list.
     */
    private final List<View> builtViews = new ArrayList<>();
    private View selfAppView;
    private View userInfoView;
    private UserInfoCache userInfoCache;

    /**
     * Null means onAttachedToWindow builds no content.
     */
    private String flipperType = null;

    /**
     * Passed to every ColorBorderImageView that this tile creates.
     */
    private Priority priority = Priority.NORMAL;

    public EpgItemView(Context context) {
        super(context);
        // Lets D-pad focus land on the tile itself, which dispatchKeyEvent and onFocusChange
        // depend on.
        setFocusable(true);
    }

    private void addUserInfoView() {
        // On a reattach the inflated layout is reused. It is added back only if it was detached,
        // and onItemAttached is reported in both paths.
        if (userInfoView != null) {
            if (userInfoView.getParent() == null) {
                addView(userInfoView);
            }
            if (tabListCallback != null) {
                tabListCallback.onItemAttached(this);
            }
            return;
        }
        // A missing style returns before onItemAttached is called, so the callback hears only
        // about tiles that actually show user info.
        EpgUserInfo epgUserInfo = JSON.parseObject(epgChild.getData(), EpgUserInfo.class);
        if (epgUserInfo == null) {
            return;
        }
        EpgUserInfoStyle userInfoStyle = epgUserInfo.userInfoStyle;
        if (userInfoStyle == null) {
            return;
        }
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_user_info_layout, null, false);
        // Inflating with a null parent drops the layout params of the root, so full-size params
        // are set here by hand.
        rl.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Colour fields are applied only when they start with "#"; other values leave the layout's
        // own colours.
        if (userInfoStyle.nikeNameTextColor != null && userInfoStyle.nikeNameTextColor.startsWith("#")) {
            ((TextView) rl.findViewById(R.id.nickName)).setTextColor(Color.parseColor(userInfoStyle.nikeNameTextColor));
            ((TextView) rl.findViewById(R.id.vipTime)).setTextColor(Color.parseColor(userInfoStyle.nikeNameTextColor));
        }
        if (userInfoStyle.tipsTextColor != null && userInfoStyle.tipsTextColor.startsWith("#")) {
            ((TextView) rl.findViewById(R.id.notice)).setTextColor(Color.parseColor(userInfoStyle.tipsTextColor));
        }
        if (userInfoStyle.buttonTextColor != null && userInfoStyle.buttonTextColor.startsWith("#")) {
            ((TextView) rl.findViewById(R.id.actionBtn)).setTextColor(Color.parseColor(userInfoStyle.buttonTextColor));
        }
        if (userInfoStyle.campaignTextColor != null && userInfoStyle.campaignTextColor.startsWith("#")) {
            ((TextView) rl.findViewById(R.id.campaignText)).setTextColor(Color.parseColor(userInfoStyle.campaignTextColor));
        }
        // The layout height as stored is compared against 630 converted by mm2px; the right-hand
        // panel shows only above that.
        if (epgItem.getLayout().getH() > AutoSizeUtils.mm2px(getContext(), 630)) {
            rl.findViewById(R.id.userRight).setVisibility(View.VISIBLE);
        } else {
            rl.findViewById(R.id.userRight).setVisibility(View.GONE);
        }
        userInfoView = rl;
        addView(userInfoView);
        if (tabListCallback != null) {
            tabListCallback.onItemAttached(this);
        }
    }


    //设置字体粗细
    private void applyTypeface(TextView textView, int typeStyle, boolean flag) {
        if (textView == null) {
            return;
        }
        // From API 28, Typeface.create keeps the current family and uses the numeric weight. Older
        // versions can only choose bold for weights of 700 or more, so a weight of 600 there gives
        // normal text.
        textView.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Typeface.create(textView.getTypeface(), typeStyle, flag) : Typeface.defaultFromStyle(typeStyle >= 700 ? Typeface.BOLD : Typeface.NORMAL));
    }

    private void clearChildViews() {
        // clearBorderImage runs first so that the random image and any stray image children go,
        // while the border image survives.
        clearBorderImage();
        if (loopFlipper != null) {
            // The flipper is stopped before removal so that its auto-flip stops too.
            loopFlipper.stopFlipping();
            loopFlipper.removeAllViews();
            removeView(loopFlipper);
            loopFlipper = null;
        }
        if (flipView != null) {
            flipView.removeAllViews();
            removeView(flipView);
            flipView = null;
        }
        // Only views recorded in builtViews are removed; the user info and self-app views stay
        // attached.
        for (View view : builtViews) {
            removeView(view);
        }
        builtViews.clear();
    }

    /**
     * Removes the random image and every other ColorBorderImageView child except borderImageView.
     */
    private void clearBorderImage() {
        if (randomImageView != null) {
            try {
                // A Glide failure is swallowed so that the view is still removed.
                Glide.with(randomImageView).clear(randomImageView);
            } catch (Exception e) {
            }
            removeView(randomImageView);
            randomImageView = null;
        }
        // Walks backwards so that removeViewAt does not shift the indices still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view instanceof ColorBorderImageView && view != borderImageView) {
                try {
                    Glide.with(view).clear((ColorBorderImageView) view);
                } catch (Exception e) {
                }
                removeViewAt(i);
            }
        }
    }

    /**
     * Walks depth first from the given view and collects every shown EpgItemView, other than this
     * one, that has a tab pager and at least one tab title. It keeps descending into matched
     * tiles, so nested tab tiles are found as well.
     */
    private void collectVisibleSiblings(View current, List<EpgItemView> all) {
        if (current instanceof EpgItemView) {
            EpgItemView item = (EpgItemView) current;
            boolean hasContent = (item.tabPager != null &&
                    item.tabPager.getAdapter() != null &&
                    item.tabViews != null &&
                    !item.tabViews.isEmpty());

            if (item != this && item.isShown() && hasContent) {
                all.add(item);
            }
        }
        if (current instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) current;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectVisibleSiblings(viewGroup.getChildAt(i), all);
            }
        }
    }

    private AnimatorSet createScaleAnimator(float startX, float endX, float startY, float endY, long duration) {
        // Targets this view at first; startFocusAnimation and startUnfocusAnimation retarget the
        // set to other views before starting it.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorx = ObjectAnimator.ofFloat(this, "scaleX", startX, endX);
        ObjectAnimator objectAnimatory = ObjectAnimator.ofFloat(this, "scaleY", startY, endY);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(objectAnimatorx).with(objectAnimatory);
        return animatorSet;
    }

    // 当前页尚无内容时，退回上一个已有内容的页面
    private void scheduleTabFocus(final ViewPager pager, final List<View> listItem, final List<View> pageViews, final int position) {
        // Runs 120 ms later so that the page callback has had a chance to fill the page. If page 2
        // is selected while empty and page 1 (currentPageIndex) has children, the pager jumps back
        // to 1 without animation and its tab is focused. If page 1 is empty as well, nothing
        // changes.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pager == null || pageViews == null || position < 0 || position >= pageViews.size()) {
                    return;
                }
                View pageView = pageViews.get(position);
                if (!(pageView instanceof ViewGroup)) {
                    // A page that is not a ViewGroup cannot be checked for children, so it counts
                    // as having content.
                    currentPageIndex = position;
                    return;
                }
                if (((ViewGroup) pageView).getChildCount() > 0) {
                    currentPageIndex = position;
                    return;
                }
                if (currentPageIndex >= 0 && currentPageIndex < pageViews.size() && currentPageIndex != position) {
                    View lastPage = pageViews.get(currentPageIndex);
                    if (lastPage instanceof ViewGroup && ((ViewGroup) lastPage).getChildCount() != 0) {
                        pager.setCurrentItem(currentPageIndex, false);
                        focusTabItem(listItem, currentPageIndex, lastPage);
                    }
                }
            }
        }, 120);
    }

    private EpgItemView findClosestItem() {
        // Only tiles in the same window are considered, because the search starts from the root
        // view.
        View root = getRootView();
        if (root == null) return null;

        List<EpgItemView> allItems = new ArrayList<>();
        collectVisibleSiblings(root, allItems);
        if (allItems.isEmpty()) {
            return null;
        }

        EpgItemView closest = null;
        int minDistance = Integer.MAX_VALUE;
        Rect selfRect = new Rect();
        boolean hasSelfRect = getGlobalVisibleRect(selfRect);

        for (EpgItemView item : allItems) {
            Rect otherRect = new Rect();
            boolean hasOtherRect = item.getGlobalVisibleRect(otherRect);
            int distance = 0;
            if (hasSelfRect && hasOtherRect) {
                // Tiles whose horizontal span overlaps this one score only their vertical centre
                // distance; the others add 1,000,000. With this tile centred at y 500, an
                // overlapping tile at y 200 scores 300 and wins over a non-overlapping tile at y
                // 480, which scores 1,000,020.
                boolean sameRow = otherRect.left < selfRect.right && selfRect.left < otherRect.right;
                int dy = Math.abs(otherRect.centerY() - selfRect.centerY());
                distance = (sameRow ? 0 : 1000000) + dy;
            } else if (!hasOtherRect) {
                // A tile with no visible rect scores MAX_VALUE, and the strict comparison below
                // never picks it.
                distance = Integer.MAX_VALUE;
            }

            // When this tile itself has no visible rect, every visible candidate scores 0 and the
            // first one collected wins.
            if (distance < minDistance) {
                minDistance = distance;
                closest = item;
            }
        }
        return closest;
    }

    private View findNextFocusView() {
        View root = getRootView();
        if (root instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup) root;
            // Searches the whole window upward from this tile, without the BoundaryLessLayout
            // restriction used by the other focus helpers.
            return FocusFinder.getInstance().findNextFocus(rootGroup, this, FOCUS_UP);
        }
        return null;
    }

    /**
     * Returns the nearest BoundaryLessLayout ancestor, or null. The focus helpers that use it
     * return false when it is null.
     */
    private BoundaryLessLayout findBoundaryLayout() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof BoundaryLessLayout) {
                return (BoundaryLessLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Package-private so that TabKeyListener can share it. It acts only on key down with tab
     * content present. Left on the first page or right on the last returns false, so the caller
     * can report the edge; with 3 pages on page 2, a right key returns false.
     */
    final boolean handlePagerKey(final ViewPager pager, int keyCode, KeyEvent event) {
        if (pager == null || pager.getAdapter() == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (!hasTabContent()) {
            return false;
        }

        int current = pager.getCurrentItem();
        int target;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && current > 0) {
            target = current - 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && current < pager.getAdapter().getCount() - 1) {
            target = current + 1;
        } else {
            return false;
        }

        setPagerItem(pager, target);
        return true;
    }

    /**
     * Only checks for a focus target in the container; it does not move focus.
     */
    private boolean hasFocusOutside(int direction) {
        BoundaryLessLayout layout = findBoundaryLayout();
        if (layout == null) return false;
        View target = layout.focusSearch(this, direction);
        return target != null && target != this;
    }

    /**
     * True only once TabAdapter has registered at least one title view, not merely after the pager
     * exists.
     */
    private boolean hasPagerContent() {
        return tabPager != null &&
                tabPager.getAdapter() != null &&
                tabViews != null &&
                !tabViews.isEmpty();
    }

    /**
     * With no container ancestor this returns false, so the tile is not reported as being at an
     * edge.
     */
    private boolean noFocusTarget(int direction) {
        BoundaryLessLayout layout = findBoundaryLayout();
        if (layout == null) return false;
        View target = layout.focusSearch(this, direction);
        return target == null || target == this;
    }

    private boolean noUpFocusTarget() {
        return noFocusTarget(FOCUS_UP);
    }

    private void notifyTabSelected(int position, EpgNameGroup group, EpgListStyle listStyle, View listView) {
        if (tabListCallback != null) {
            tabListCallback.onNameListShown(position, group, listStyle, listView);
        }
    }

    /**
     * Recursively clears the colour filters on the group backgrounds and on ImageView drawables,
     * undoing setFilter.
     */
    public static void clearFilter(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            Drawable backgroundFilter = viewGroup.getBackground();
            if (backgroundFilter != null) {
                backgroundFilter.clearColorFilter();//清除灰色效果
            }
            if (viewGroup.getChildAt(i) instanceof ImageView) {
                Drawable drawableFilter = ((ImageView) viewGroup.getChildAt(i)).getDrawable();
                if (drawableFilter != null) {
                    drawableFilter.clearColorFilter();//清除灰色效果
                }
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                clearFilter((ViewGroup) viewGroup.getChildAt(i));
            }
        }
    }

    private void clearFilterWithLinks(EpgItemView view) {
        // The flag is cleared before the recursion so that tiles linking back to each other stop
        // after one visit each.
        if (view == null || !view.filterApplied) {
            return;
        }

        view.filterApplied = false;
        if (view.linkParentId != 0) {
            View parent = getRootView().findViewById(view.linkParentId);
            if (parent instanceof EpgItemView) {
                clearFilterWithLinks((EpgItemView) parent);
            }
        }

        if (view.linkIds != null) {
            for (int id : view.linkIds) {
                View linked = getRootView().findViewById(id);
                if (linked instanceof EpgItemView) {
                    clearFilterWithLinks((EpgItemView) linked);
                }
            }
        }

        clearFilter(view);
    }

    private void clearBorderImageView() {
        // Only removes the border image if it is still a child of this tile.
        if (borderImageView != null && borderImageView.getParent() == this) {
            try {
                Glide.with(borderImageView).clear(borderImageView);
            } catch (Exception e) {
            }
            removeView(borderImageView);
            borderImageView = null;
        }
    }

    /**
     * Tries this tile's own current tab, then each ancestor tile with tabs from the nearest
     * outward, then the closest visible tab tile; the first focus that succeeds wins.
     */
    private boolean tryFocusAcrossViews() {
        if (hasPagerContent() && requestFocusOnCurrent()) {
            return true;
        }

        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof EpgItemView) {
                EpgItemView parentItem = (EpgItemView) parent;
                if (parentItem.hasPagerContent() && parentItem.requestFocusOnCurrent()) {
                    return true;
                }
            }
            parent = parent.getParent();
        }

        EpgItemView closest = findClosestItem();
        return closest != null && closest.requestFocusOnCurrent();
    }

    private boolean requestFocusOnCurrent() {
        // The pager's current page takes over from tabIndex when an adapter is set, and tabIndex
        // is synced to it.
        int index = tabIndex;
        if (tabPager != null && tabPager.getAdapter() != null) {
            index = tabPager.getCurrentItem();
            tabIndex = index;
        }

        if (tabViews != null && index >= 0 && index < tabViews.size()) {
            View target = tabViews.get(index);
            // Fails when the slot is a null padding entry from setListItem or when the title
            // refuses focus.
            return target != null && target.requestFocus();
        }
        return false;
    }

    /**
     * Same search as hasFocusOutside, but it moves focus to the target it finds.
     */
    private boolean focusOutside(int direction) {
        BoundaryLessLayout layout = findBoundaryLayout();
        if (layout == null) return false;
        View v = layout.focusSearch(this, direction);
        return v != null && v != this && v.requestFocus();
    }

    /**
     * Gives up when the container still has an up target, so container navigation comes first. It
     * also gives up when FocusFinder's natural up target is a tile without tab content, so a jump
     * never skips over a plain tile. Otherwise it focuses the current tab of the closest tab tile.
     */
    private boolean focusUpwardOrEdge() {
        // 先找 BoundaryLessLayout 内部
        if (hasFocusOutside(FOCUS_UP)) {
            return false;
        }

        //找最近的 EpgItemView
        EpgItemView closest = findClosestItem();
        if (closest == null) {
            return false;
        }

        boolean hasNearTarget = true;
        View nextFocus = findNextFocusView();
        if (nextFocus instanceof EpgItemView) {
            EpgItemView nextItem = (EpgItemView) nextFocus;
            hasNearTarget = nextItem.hasPagerContent();
        }

        if (!hasNearTarget) {
            return false;
        }

        return closest.requestFocusOnCurrent();
    }

    public void resetAppDownloadView() {
        if (epgChild != null) {
            if (epgChild.dataObject instanceof TargetApkOpen) {
                TargetApkOpen openApkTarget = (TargetApkOpen) epgChild.dataObject;
                // Null state and -1 progress are what refreshAppProgress and onLayout treat as
                // having no download in progress.
                openApkTarget.downloadState = null;
                openApkTarget.downloadProgress = -1;
                if (findViewById(R.id.item_boundary_app_progress_text) != null) {
                    ((TextView) findViewById(R.id.item_boundary_app_progress_text)).setText("");
                }
                if (findViewById(R.id.item_boundary_app_progress) != null) {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.item_boundary_app_progress);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                }
                if (findViewById(R.id.item_boundary_app_layout) != null) {
                    // Hidden by alpha rather than by visibility, so the layout keeps its size.
                    findViewById(R.id.item_boundary_app_layout).setAlpha(0.0f);
                }
            }
        }

    }

    private void focusTabItem(final List<View> listItem, final int position, final View listView) {
        // Runs 260 ms later, after scheduleTabFocus's 120 ms check. If the title at the position
        // is missing or refuses focus, the page view is focused instead.
        EpgItemView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listItem != null && position >= 0 && position < listItem.size()) {
                    View tabView = listItem.get(position);
                    if (tabView != null && tabView.requestFocus()) {
                        return;
                    }
                }
                if (listView != null) {
                    listView.requestFocus();
                }
            }
        }, 260);
    }

    /**
     * Pads with nulls so that titles created out of order can be stored by index. For an empty
     * list and position 2 the result is [null, null, item]. A null list or a negative position is
     * ignored.
     */
    final void setListItem(List<View> listItem, int position, View item) {
        if (listItem == null || position < 0) {
            return;
        }

        while (listItem.size() <= position) {
            listItem.add(null);
        }
        listItem.set(position, item);
    }

    private void applyUserInfoBackground() {
        // The VIP backgrounds are used only when the user is logged in and is VIP. The focus
        // variants replace the normal ones while the cache's hasFocus flag is set, and an empty
        // URL leaves the current image unchanged.
        if (userInfoCache != null) {
            String headBackground;
            String btnBackground;
            if (userInfoCache.isLogin && userInfoCache.isVip) {
                headBackground = userInfoCache.vipBackgroundNormal;
            } else {
                headBackground = userInfoCache.nonVipBackgroundNormal;
            }
            btnBackground = userInfoCache.buttonBackgroundNormal;

            if (userInfoCache.hasFocus) {
                if (userInfoCache.isLogin && userInfoCache.isVip) {
                    headBackground = userInfoCache.vipBackgroundFocus;
                } else {
                    headBackground = userInfoCache.nonVipBackgroundFocus;
                }
                btnBackground = userInfoCache.buttonBackgroundFocus;
            }

            if (!TextUtils.isEmpty(headBackground) && findViewById(R.id.background) != null) {
                Glide.with(findViewById(R.id.background)).load(headBackground).into(((ImageView) findViewById(R.id.background)));
            }
            if (!TextUtils.isEmpty(btnBackground)) {
                int radius = AutoSizeUtils.dp2px(getContext(), 99);
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.user_btn_bg) // 设置占位图
                        .error(R.drawable.user_btn_bg) // 设置错误时的图片
                        .transform(new RoundedCorners(radius)) // 设置圆角角度
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // Loaded into a SimpleTarget because the result becomes the button's background,
                // not an image content.
                Glide.with(findViewById(R.id.actionBtn))
                        .load(btnBackground)
                        .apply(options)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                findViewById(R.id.actionBtn).setBackground(resource);
                            }
                        });

            }

        }
    }

    private void startFocusAnimation(View view) {
        // The same enter set serves this tile, the user info action button and parent tiles;
        // setTarget moves its scale animators onto the given view.
        if (focusEnterAnim != null && view != null) {
            focusEnterAnim.setTarget(view);
            focusEnterAnim.start();
        }
    }

    private View getRootFocus() {
        View root = getRootView();
        if (root != null) {
            return root.findFocus();
        } else {
            return findFocus();
        }
    }

    private void startUnfocusAnimation(View view) {
        if (focusExitAnim != null && view != null) {
            focusExitAnim.setTarget(view);
            focusExitAnim.start();
        }
    }

    private void propagateFocus(boolean hasFocus) {
        // A tile with no parent link, or one linked to itself, ends the chain.
        if (parentView == null || parentView == this) {
            return;
        }

        if (hasFocus) {
            // Each linked tile is raised and scaled like a focused tile, then passes the change on
            // to its own link.
            parentView.bringToFront();
            parentView.startFocusAnimation(parentView);
        } else {
            parentView.startUnfocusAnimation(parentView);
        }

        parentView.propagateFocus(hasFocus);
    }

    final void setPagerItem(ViewPager pager, int index) {
        // An index out of range, or the page already shown, is ignored.
        if (pager == null || pager.getAdapter() == null || index < 0
                || index >= pager.getAdapter().getCount() || pager.getCurrentItem() == index) {
            return;
        }

        View currentFocus = findFocus();
        // Focus inside this tile is cleared before the smooth scroll; onPageSelected then
        // schedules focus for the new page's title.
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        pager.setCurrentItem(index, true);
    }

    private void addBanner() {
        final EpgBannerImage epgBannerImage = JSON.parseObject(epgChild.getData(), EpgBannerImage.class);
        if (epgBannerImage == null || epgBannerImage.getImageGroup() == null || epgBannerImage.getImageGroup().size() == 0) {
            return;
        }
        EpgBannerStyle bannerStyle = epgBannerImage.getBannerStyle();
        if (bannerStyle == null) {
            return;
        }
        // The style sizes are in design units and are converted to pixels with mm2px.
        int itemWidth = AutoSizeUtils.mm2px(getContext(), bannerStyle.getItemWidth());
        int itemHeight = AutoSizeUtils.mm2px(getContext(), bannerStyle.getItemHeight());
        int itemSpace = AutoSizeUtils.mm2px(getContext(), bannerStyle.getItemSpace());
        int itemRadius = AutoSizeUtils.mm2px(getContext(), bannerStyle.getItemRadius());
        float scaleSize = bannerStyle.getScaleSize();
        BannerView bannerView = new BannerView(getContext());
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        bannerView.setLayoutParams(layoutParams);
        bannerView.setAutoPlay(bannerStyle.isAutoLoop());
        if (bannerStyle.getMoveSpeed() > 0) {
            // The interval shrinks as the speed grows, so a speed of 2 gives 1250 ms. A speed of
            // zero or less keeps the BannerView default.
            bannerView.setAutoTurningTime((long) (2500 / bannerStyle.getMoveSpeed()));
        }
        BannerIndicator bannerIndicator = null;
        if (bannerStyle.isBannerIndicator()) {
            bannerIndicator = new BannerIndicator(getContext()).setIndicatorColor(Color.WHITE).setIndicatorSelectedColor(Color.RED);
        }
        //设置指示器
        if (bannerIndicator != null) {
            bannerView.setIndicator(bannerIndicator, false);
        }
        // The width is 0 before the first layout, so the item's layout width converted with mm2px
        // stands in for it.
        float parentWidth = getWidth();
        if (parentWidth <= 0) {
            parentWidth = AutoSizeUtils.mm2px(getContext(), epgItem.getLayout().getW());
        }
        //设置预览两边页面的宽度
        bannerView.setPageMargin((int) ((parentWidth - (itemWidth * scaleSize + itemSpace * 2)) / 2), itemSpace);
        bannerView.addPageTransformer(new ScaleInTransformer());
        BannerViewAdapter bannerViewAdapter = new BannerViewAdapter(epgBannerImage.getImageGroup(), itemWidth, itemHeight, itemRadius);
        bannerViewAdapter.setOnBannerClickListener(new Banner.OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                if (tabListCallback != null) {
                    // Reports the clicked index together with its image group entry.
                    tabListCallback.onImageGroupChanged(position, epgBannerImage.getImageGroup().get(position));
                }
            }
        });
        bannerView.setAdapter(bannerViewAdapter);
        addView(bannerView);
        builtViews.add(bannerView);
    }

    private void updateUserInfoFocus(boolean hasFocus) {
        // The action button is what animates, not the tile. Without a cache, the first call only
        // records the focus flag and loads nothing; bindUserInfoData later fills the cache and
        // applies the backgrounds.
        View actionBtn = findViewById(R.id.actionBtn);
        if (actionBtn != null) {
            //取消之前的动画
            actionBtn.clearAnimation();
            if (hasFocus) {
                startFocusAnimation(actionBtn);
            } else {
                startUnfocusAnimation(actionBtn);
            }
            //更新背景
            if (userInfoCache != null) {
                userInfoCache.hasFocus = hasFocus;
                applyUserInfoBackground();
            } else {
                userInfoCache = new UserInfoCache();
                userInfoCache.hasFocus = hasFocus;
            }
        }
    }

    private void addFlipImage() {
        EpgFlipImage flipImage = JSON.parseObject(epgChild.getData(), EpgFlipImage.class);
        if (flipImage == null || flipImage.imageGroup == null || flipImage.imageGroup.size() == 0 || flipImage.flipStyle == null) {
            return;
        }
        flipView = new FlipLayout(getContext());
        EpgFlipImage.FlipStyleBean flipStyle = flipImage.flipStyle;
        String moveDirection = flipStyle.switchStyle;
        int moveTime = flipStyle.switchTime;
        if ("right".equals(moveDirection)) {
            flipView.setMoveDirectionRight(true);
        } else {
            flipView.setMoveDirectionRight(false);
        }
        flipView.setFlipInterval(moveTime);
        // Repeats the whole image group until there are at least three children, so 1 image gives
        // 3 copies and 2 images give 4. stateFlag keeps the index within the group, so the copies
        // share flags.
        while (flipView.getChildCount() < 3) {
            for (int i = 0; i < flipImage.imageGroup.size(); i++) {
                EpgFlipImage.ImageGroupBean imageGroupBean = flipImage.imageGroup.get(i);
                // Every copy takes its corner, focus colour, gradient, border width and block
                // style from the parent item.
                ColorBorderImageView imageChild = PageBoundWrapper.createColorBorderImageView(getContext(), imageGroupBean.image, null, imageGroupBean.focusImage, null, epgItem.getCornerStyle(),
                        epgItem.getFocusColor(), epgItem.getFocusGradientColor(), epgItem.getBorderWidth(), epgItem.isBlockColor(), priority, false, false);
                imageChild.stateFlag = i;
                flipView.addView(imageChild, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        addView(flipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        flipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flipView.getChildCount() >= 3) {
                    performClick();
                }
            }
        });
    }

    private void addLabel() {
        // Any exception here, such as an unparsable colour, ends the build silently through the
        // catch in onAttachedToWindow.
        EPGLabel label = JSON.parseObject(epgChild.getData(), EPGLabel.class);
        if (label == null) {
            return;
        }
        TextView tvLabel = new TextView(getContext());
        tvLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Placed by absolute offsets in pixels inside the tile.
        tvLabel.setX(AutoSizeUtils.mm2px(getContext(), label.getLabelStyle().getLabelX()));
        tvLabel.setY(AutoSizeUtils.mm2px(getContext(), label.getLabelStyle().getLabelY()));
        tvLabel.setText(label.getLabelStyle().getLabelContent());
        tvLabel.setTextColor(Color.parseColor(label.getLabelStyle().getLabelColor()));
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoSizeUtils.mm2px(getContext(), label.getLabelStyle().getLabelSize()));
        applyTypeface(tvLabel, label.getLabelStyle().getLabelWeight(), false);
        addView(tvLabel);
        builtViews.add(tvLabel);
    }

    private void addLoopImage() {
        EpgLoopImage epgLoopImage = JSON.parseObject(epgChild.getData(), EpgLoopImage.class);
        if (epgLoopImage == null || epgLoopImage.getImageGroup() == null || epgLoopImage.getImageGroup().size() == 0 || epgLoopImage.getRollStyle() == null) {
            return;
        }
        loopFlipper = new ViewFlipper(getContext());
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0, 0);
        loopFlipper.setLayoutParams(params);
        int inId, outId;
        String mode = epgLoopImage.getRollStyle().getSwitchStyle();
        int interval = epgLoopImage.getRollStyle().getSwitchTime();
        // Only "horizontal" selects the horizontal animations; any other value uses the vertical
        // ones.
        if ("horizontal".equals(mode)) {
            inId = R.anim.anim_loop_image_in_hor;
            outId = R.anim.anim_loop_image_out_hor;
        } else {
            inId = R.anim.anim_loop_image_in_ver;
            outId = R.anim.anim_loop_image_out_ver;
        }
        Animation animationIn = AnimationUtils.loadAnimation(getContext(), inId);
        Animation animationOut = AnimationUtils.loadAnimation(getContext(), outId);
        loopFlipper.setInAnimation(animationIn);
        // Kept non-focusable so that focus stays on the tile.
        loopFlipper.setFocusable(false);
        loopFlipper.setOutAnimation(animationOut);
        // Starts flipping when attached; onVisibilityChanged stops and restarts it as visibility
        // changes.
        loopFlipper.setAutoStart(true);
        loopFlipper.setFlipInterval(interval);
        for (EpgLoopImage.ImageGroupBean imageGroup : epgLoopImage.getImageGroup()) {
            loopFlipper.addView(PageBoundWrapper.createColorBorderImageView(loopFlipper.getContext(), imageGroup.getImage(), null, imageGroup.getFocusImage(), null,
                    epgItem.getCornerStyle(), epgItem.getFocusColor(), epgItem.getFocusGradientColor(), epgItem.getBorderWidth(), epgItem.isBlockColor(), priority, false, false));
        }
        addView(loopFlipper);
    }


    private void setParentView(EpgItemView parentView) {
        this.parentView = parentView;
    }

    /**
     * Multiplies group backgrounds and ImageView drawables by grey, descending into nested groups.
     */
    public static void setFilter(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            Drawable backgroundFilter = viewGroup.getBackground();
            if (backgroundFilter != null) {
                backgroundFilter.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);//灰色效果
            }
            if (viewGroup.getChildAt(i) instanceof ImageView) {
                Drawable drawableFilter = ((ImageView) viewGroup.getChildAt(i)).getDrawable();
                if (drawableFilter != null) {
                    drawableFilter.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);//灰色效果
                }
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                setFilter((ViewGroup) viewGroup.getChildAt(i));
            }
        }
    }

    public static void setFilter(ImageView imageView) {
        Drawable backgroundFilter = imageView.getBackground();
        if (backgroundFilter != null) {
            backgroundFilter.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);//灰色效果
        }
        Drawable drawableFilter = imageView.getDrawable();
        if (drawableFilter != null) {
            drawableFilter.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);//灰色效果
        }
    }

    private void setFilterWithLinkViews(EpgItemView view) {
        if (view == null || view.filterApplied) {
            return;
        }

        // The flag is set before the recursion so that cycles among linked tiles terminate.
        view.filterApplied = true;
        if (view.linkParentId != 0) {
            View parent = getRootView().findViewById(view.linkParentId);
            if (parent instanceof EpgItemView) {
                setFilterWithLinkViews((EpgItemView) parent);
            }
        }

        if (view.linkIds != null) {
            for (int id : view.linkIds) {
                View linked = getRootView().findViewById(id);
                if (linked instanceof EpgItemView) {
                    setFilterWithLinkViews((EpgItemView) linked);
                }
            }
        }

        setFilter(view);
    }

    private void addQrCode() {
        EpgQrCode qrCode = JSON.parseObject(epgChild.getData(), EpgQrCode.class);
        if (qrCode == null || qrCode.qrCodeStyle == null) {
            return;
        }
        bindQrCode(qrCode);
    }

    private void bindQrCode(EpgQrCode qrCode) {
        EpgQrCode.QrCodeBean qrCodeStyle = qrCode.qrCodeStyle;
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only the "dynamic" type adds a view. It hands the empty image to the callback with the
        // unconverted layout size and the dynamic type and strategy; other types add nothing.
        if ("dynamic".equals(qrCodeStyle.qrCodeType)) {
            addView(imageView);
            builtViews.add(imageView);
            tabListCallback.onImageShown(imageView, epgItem.getLayout().getW(), epgItem.getLayout().getH(), qrCodeStyle.qrCodeDynamic.type, qrCodeStyle.qrCodeDynamic.strategy);
        }
    }

    private void addRandomImage() {
        // Random images replace the border image. Both clears run before the new image is added,
        // so only one image stays.
        clearBorderImage();
        EpgRandomImage randomImage = JSON.parseObject(epgChild.getData(), EpgRandomImage.class);
        if (randomImage == null || randomImage.imageGroup == null || randomImage.imageGroup.size() == 0) {
            return;
        }
        clearBorderImageView();
        // A fresh uniform pick on every attach, so a reattached tile may show a different image.
        int i = new Random().nextInt(randomImage.imageGroup.size());
        EpgRandomImage.ImageGroupBean imageGroupBean = randomImage.imageGroup.get(i);
        ColorBorderImageView imageView = PageBoundWrapper.createColorBorderImageView(getContext(),
                imageGroupBean.image, null,
                imageGroupBean.focusImage,
                imageGroupBean.focusFullBackground,
                epgItem.getCornerStyle(), epgItem.getFocusColor(),
                epgItem.getFocusGradientColor(), epgItem.getBorderWidth(),
                epgItem.isBlockColor(), priority, false, false);
        randomImageView = imageView;
        imageView.stateFlag = i;
        // Makes the image follow the tile's pressed and focused states.
        imageView.setDuplicateParentStateEnabled(true);
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boolean showNumberView = false;
        // The number view is requested only for a page-open target with one of these two page
        // codes; any other image asks for it to be removed.
        if (imageGroupBean.target != null && "pageOpen".equals(imageGroupBean.target.getTargetType())) {
            TargetPageOpen targetPageOpen = JSON.parseObject(imageGroupBean.target.getTargetData(), TargetPageOpen.class);
            if (targetPageOpen != null && ("0004".equals(targetPageOpen.getPageCode()) || "0034".equals(targetPageOpen.getPageCode()))) {
                showNumberView = true;
            }
        }

        if (showNumberView) {
            if (numberViewAddCallback != null) {
                numberViewAddCallback.onViewAdded(this);
            }
        } else {
            if (numberViewRemoveCallback != null) {
                numberViewRemoveCallback.onViewRemoved(this);
            }
        }
    }

    private void addSelfApp() {
        try {
            if (epgSelfApp == null) {
                return;
            }
            if (selfAppView != null) {
                removeView(selfAppView);
                selfAppView = null;
            }
            // No launch intent means the package cannot be started from here. The app is then
            // dropped from the map and forgotten, but only when a map was supplied.
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(epgSelfApp.getPackageName());
            if (intent == null) {
                if (epgSelfAppMap != null) {
                    epgSelfAppMap.remove(epgSelfApp.getAppID());
                    epgSelfApp = null;
                }
            } else {
                selfAppView = LayoutInflater.from(getContext()).inflate(R.layout.epg_selfapp, this, false);
                Drawable icon = getContext().getPackageManager().getApplicationIcon(epgSelfApp.getPackageName());
                ((TextView) selfAppView.findViewById(R.id.tv_app_label)).setText(epgSelfApp.getAppName());
                if (icon != null) {
                    ((ImageView) selfAppView.findViewById(R.id.iv_app_icon)).setImageDrawable(icon);
                }
                addView(selfAppView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (borderImageView != null) {
                    borderImageView.setSelected(true);
                }
            }
        } catch (Exception e) {
            // Failures such as an unknown package in getApplicationIcon are caught here and leave
            // no view added.
            e.printStackTrace();
        }
    }


    private void addStack() {
        // Covers from the wrapper win when it has any for this stack type. Otherwise the item's
        // own non-empty content images are used, and they are also stored back as that type's
        // defaults.
        EpgStack stack = JSON.parseObject(epgChild.getData(), EpgStack.class);
        if (stack == null) {
            return;
        }
        List<String> imgUrlList = new ArrayList<>();
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_ORDERED)) {
            imgUrlList = PageBoundWrapper.getOrderedImgUrlList();
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_HISTORY)) {
            imgUrlList = PageBoundWrapper.getHistoryImgUrlList();
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_FAV_SONG)) {
            imgUrlList = PageBoundWrapper.getFavSongImgUrlList();
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_FAV_SINGER)) {
            imgUrlList = PageBoundWrapper.getFavSingerImgUrlList();
        }

        // The title image is added only when its URL is not empty, and it is positioned by
        // converted coordinates.
        if (!stack.getStackStyle().getTitle().getImage().equals("")) {
            EpgStack.Coordinate titleCoordinate = stack.getStackStyle().getTitle().getCoordinate();
            ImageView titleImg = new ImageView(getContext());
            int titleViewWidth = AutoSizeUtils.mm2px(getContext(), titleCoordinate.getW());
            int titleViewHeight = AutoSizeUtils.mm2px(getContext(), titleCoordinate.getH());
            titleImg.setLayoutParams(new FrameLayout.LayoutParams(titleViewWidth, titleViewHeight));
            titleImg.setX(AutoSizeUtils.mm2px(getContext(), titleCoordinate.getX()));
            titleImg.setY(AutoSizeUtils.mm2px(getContext(), titleCoordinate.getY()));
            titleImg.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(titleImg).load(stack.getStackStyle().getTitle().getImage()).into(titleImg);
            addView(titleImg);
            builtViews.add(titleImg);
        }

        EpgStack.Content content = stack.getStackStyle().getContent();
        List<String> filterImageUrls = new ArrayList<>();
        for (String imageUrl : content.getContentImages()) {
            if (!imageUrl.equals("")) {
                filterImageUrls.add(imageUrl);
            }
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_ORDERED)) {
            PageBoundWrapper.setDefaultOrderedImgUrlList(filterImageUrls);
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_HISTORY)) {
            PageBoundWrapper.setDefaultHistoryImgUrlList(filterImageUrls);
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_FAV_SONG)) {
            PageBoundWrapper.setDefaultFavSongImgUrlList(filterImageUrls);
        }
        if (stack.getStackStyle().getStackType().equals(EpgStack.StackStyle.STACK_TYPE_FAV_SINGER)) {
            PageBoundWrapper.setDefaultFavSingerImgUrlList(filterImageUrls);
        }
        content.setContentImages(filterImageUrls);
        // An empty wrapper list falls back to the filtered content images.
        if (imgUrlList.size() < 1) {
            imgUrlList = content.getContentImages();
        }
        // A copy: the list may be one of the wrapper's shared cover lists, which padding must not change.
        imgUrlList = new ArrayList<>(imgUrlList);
        int contentImageCount = imgUrlList.size();

        // Content is drawn when there is at least one stack image or a single fallback image.
        if (!content.getImage().equals("") || contentImageCount > 0) {
            EpgStack.Coordinate contentCoordinate = content.getCoordinate();
            ImageView contentImg = new ImageView(getContext());
            StackedBitmapComposer composer = new StackedBitmapComposer(getContext());

            int contentViewHeight = AutoSizeUtils.mm2px(getContext(), contentCoordinate.getH());
            // Widens the view by the composer's overlap ratio to make room for the stacked images.
            // A width of 200 with a ratio of 0.5 becomes mm2px(300).
            float contentrat = composer.getOverlapRatio() + 1.0f;
            int contentViewWidth = AutoSizeUtils.mm2px(getContext(), contentCoordinate.getW() * contentrat);
            if (contentImageCount > 0) {
                // Pads to three images by repeating the last one, so [a] becomes [a, a, a] and [a,
                // b] becomes [a, b, b].
                for (int i = contentImageCount; i < 3; i++) {
                    imgUrlList.add(imgUrlList.get(i - 1));
                }
                // The composed bitmap arrives asynchronously. An error leaves the view empty.
                composer.composeImagesAsync(imgUrlList, content.getCorner(), contentCoordinate.getW(), contentCoordinate.getH())
                        .subscribe(resultBitmap -> {
                            contentImg.setImageBitmap(resultBitmap);
                        }, error -> {

                        });
            } else if (!content.getImage().equals("")) {
                Glide.with(contentImg).load(content.getImage()).transform(new RoundedCorners(content.getCorner())).into(contentImg);
            }
            contentImg.setLayoutParams(new FrameLayout.LayoutParams(contentViewWidth, contentViewHeight));
            contentImg.setX(AutoSizeUtils.mm2px(getContext(), contentCoordinate.getX()));
            contentImg.setY(AutoSizeUtils.mm2px(getContext(), contentCoordinate.getY()));
            contentImg.setScaleType(ImageView.ScaleType.FIT_START);
            addView(contentImg);
            builtViews.add(contentImg);
            // Records the view with its stack type, corner, image and size in ViewRegistry.
            ViewRegistry.register(contentImg, stack.getStackStyle().getStackType(),
                    content.getCorner(), content.getImage(),
                    contentCoordinate.getW(), contentCoordinate.getH());
        }
    }


    //添加标签页
    int tabIndex;

    private void addTabs() {
        EpgTabList tabList = JSON.parseObject(epgChild.getData(), EpgTabList.class);
        if (tabList == null || tabList.getNameGroup() == null || tabList.getNameGroup().size() == 0) {
            return;
        }
        EpgTabStyle tabStyle = tabList.getTabsStyle();
        if (tabStyle == null) {
            return;
        }
        // Needs a non-empty name group and a tab style; otherwise nothing is built.
        buildTabs(tabStyle, tabList.getHorizontalListStyle(), tabList);
    }

    private void buildTabs(EpgTabStyle epgTabStyle, EpgListStyle horizontalListStyle, final EpgTabList epgTabList) {
        if (horizontalListStyle != null) {
            horizontalListStyle.setListType(epgTabStyle.getListStyle());
        }
        // A vertical column of the tab row (indicator plus optional "more" text) above the pager.
        LinearLayout tabListLayout = new LinearLayout(getContext());
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(-1, -1, 0, 0);
        tabListLayout.setLayoutParams(params);
        tabListLayout.setOrientation(LinearLayout.VERTICAL);
        tabListLayout.setFocusable(true);

        //创建显示名称列表的容器布局
        final ViewPager pager = new ViewPager(getContext()) {
            @Override
            public boolean executeKeyEvent(@NonNull KeyEvent event) {
                // Left and right are withheld from ViewPager's own arrow handling so that paging
                // and edge reporting go through handlePagerKey in this tile.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return false;
                    }
                }
                return super.executeKeyEvent(event);
            }
        };
        this.tabPager = pager;
        // The list height is derived from the item's layout height by the tab style.
        int listHeight = AutoSizeUtils.mm2px(getContext(), epgTabStyle.getListHeight(epgItem.getLayout().getH()));
        pager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, listHeight));
        pager.setFocusable(true);
        if (!TextUtils.isEmpty(epgTabStyle.getListBackground())) {
            Glide.with(pager).load(epgTabStyle.getListBackground()).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    pager.setBackground(resource);
                }
            });
        }

        //先把所有视图加入viewGroups
        final List<View> viewGroups = new ArrayList<>();
        for (EpgNameGroup nameGroupBean : epgTabList.getNameGroup()) {
            // One empty, non-focusable page per name group. The onNameListShown callback fills the
            // pages later.
            FrameLayout listLayout = new FrameLayout(getContext());
            listLayout.setFocusable(false);
            viewGroups.add(listLayout);
        }
        PagerAdapter pagerAdapter = new SectionPagerAdapter(epgTabList.getNameGroup(), viewGroups);
        pager.setAdapter(pagerAdapter);
        // One page gives 0 and two or more give 1. ViewPager raises any value below 1 to 1.
        pager.setOffscreenPageLimit(Math.min(1, Math.max(0, viewGroups.size() - 1)));
        tabIndex = 0;
        final List<View> tabItems = new ArrayList<>();
        this.tabViews = tabItems;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                // Each selection syncs tabIndex, reports the group, arms the empty-page fallback
                // and schedules focus for the new title.
                tabIndex = i;
                EpgNameGroup epgNameGroup = epgTabList.getNameGroup().get(i);
                notifyTabSelected(i, epgNameGroup, horizontalListStyle, viewGroups.get(i));
                scheduleTabFocus(pager, tabItems, viewGroups, i);
                focusTabItem(tabItems, i, viewGroups.get(i));
            }
        });
        LinearLayout tabLayout = new LinearLayout(getContext());
        int tabHeight = AutoSizeUtils.mm2px(getContext(), epgTabStyle.getTabHeight());
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabHeight));
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        String needMore = epgTabStyle.getNeedMore();
        final MagicIndicator magicIndicator = new MagicIndicator(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
        if (!TextUtils.isEmpty(needMore)) {
            layoutParams.weight = 1;
        }
        magicIndicator.setLayoutParams(layoutParams);
        if (!TextUtils.isEmpty(epgTabStyle.getTabBackground())) {
            Glide.with(magicIndicator).load(epgTabStyle.getTabBackground()).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    magicIndicator.setBackground(resource);
                }
            });
        }
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        // TabAdapter creates the titles and fills tabItems, which this tile reads as tabViews.
        TabAdapter tabAdapter = new TabAdapter(this, viewGroups, epgTabStyle, epgTabList, pager, tabItems);
        commonNavigator.setAdapter(tabAdapter);
        commonNavigator.setAdjustMode(epgTabStyle.isTabAdjust());
        // 导航栏按上键时交给禁止焦点监听处理
        View.OnKeyListener tabKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (forbidFocusListener != null) {
                        forbidFocusListener.onForbidFocus(EpgItemView.this, FOCUS_UP);
                    }
                    return true;
                }
                return false;
            }
        };
        commonNavigator.setOnKeyListener(tabKeyListener);
        magicIndicator.setNavigator(commonNavigator);
        magicIndicator.setOnKeyListener(tabKeyListener);
        // Keeps the indicator in step with pager scrolls and selections.
        ViewPagerHelper.bind(magicIndicator, pager);

        // ViewPager does not call onPageSelected for the initial page, so page 0 is reported here.
        notifyTabSelected(0, epgTabList.getNameGroup().get(0), horizontalListStyle, viewGroups.get(0));
        scheduleTabFocus(pager, tabItems, viewGroups, 0);
        TextView moreView = null;
        if (!TextUtils.isEmpty(needMore)) {
            moreView = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(-1, tabHeight);
            layoutParams1.weight = 5;
            moreView.setGravity(Gravity.CENTER);
            moreView.setLayoutParams(layoutParams1);
            moreView.setText(needMore + " >");
            moreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoSizeUtils.mm2px(getContext(), epgTabStyle.getTabTextSize() + 5));
            moreView.setTextColor(Color.parseColor(epgTabStyle.getTabTextColor()));
            moreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabListCallback != null) {
                        EpgNameGroup epgNameGroup = null;
                        int pos = pager.getCurrentItem();
                        // An out-of-range page reports a null group.
                        if (epgTabList.getNameGroup().size() > pos) {
                            epgNameGroup = epgTabList.getNameGroup().get(pos);
                        }
                        tabListCallback.onNameGroupChanged(pos, epgNameGroup);
                    }
                }
            });
        }
        tabLayout.addView(magicIndicator);
        if (moreView != null) {
            tabLayout.addView(moreView);
        }
        tabListLayout.addView(tabLayout);
        tabListLayout.addView(pager);
        addView(tabListLayout);
        builtViews.add(tabListLayout);
    }


    //初始化动画
    public void setFocusEnterAnim(float scaleX, float scaleY, long duration) {
        // Two separate sets with the same values: one scales the tile, and the other is handed out
        // through getBorderViewLargeAnim. A scale of 1.1 runs from 1.0 to 1.1.
        this.focusEnterAnim = createScaleAnimator(1.0f, scaleX, 1.0f, scaleY, duration);
        this.largeBorderAnim = createScaleAnimator(1.0f, scaleX, 1.0f, scaleY, duration);
    }

    public void setFocusExitAnim(float scaleX, float scaleY, long duration) {
        // The reverse of the enter scale, so 1.1 runs back to 1.0.
        this.focusExitAnim = createScaleAnimator(scaleX, 1.0f, scaleY, 1.0f, duration);
        this.smallBorderAnim = createScaleAnimator(scaleX, 1.0f, scaleY, 1.0f, duration);
    }

    public boolean hasTabContent() {
        return tabPager != null &&
                tabPager.getAdapter() != null &&
                tabViews != null &&
                !tabViews.isEmpty();
    }

    //监听上下左右控制行为
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT) {
            int keyCode = event.getKeyCode();
        }

        // 未禁止向上时：先在容器内查找焦点，再尝试最近的标签列表
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && !upForbidden) {
            // The container is tried first, then the nearest tab list. The edge is reported only
            // when the container has no up target; otherwise the key falls through to the steps
            // below.
            if (focusOutside(FOCUS_UP)) {
                return true;
            }
            
            if (focusUpwardOrEdge()) {
                return true;
            }
            
            if (forbidFocusListener != null && noUpFocusTarget()) {
                forbidFocusListener.onForbidFocus(this, FOCUS_UP);
                return true;
            }
        }


        // A tile with tabs pages before the forbidden flags are checked, so a forbidden left or
        // right still pages. Only at the first or last page does the key reach those checks.
        if (event.getAction() == KeyEvent.ACTION_DOWN && hasTabContent() &&
                handlePagerKey(tabPager, event.getKeyCode(), event)) {
            return true;
        }

        // 优先检查 leftForbidden、rightForbidden 和 upForbidden 逻辑
        if (forbidFocusListener != null && (leftForbidden || rightForbidden || upForbidden)) {
            // Returns true for the up event too, so the release of a blocked key never reaches the
            // children.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && leftForbidden) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_LEFT);
                }
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && rightForbidden) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_RIGHT);
                }
                return true;
            }
            // upForbidden 逻辑：禁止向上移动
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && upForbidden) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (focusOutside(FOCUS_UP)) {
                        return true;
                    }
                    
                    if (tryFocusAcrossViews()) {
                        return true;
                    }
                    
                    forbidFocusListener.onForbidFocus(this, FOCUS_UP);
                }
                return true;
            }
        }

        // 先让子View有机会处理按键（例如ViewPager等可获焦的子View）
        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        // 如果子View没有处理，再处理FrameLayout自身的逻辑
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Edge reporting for left and right applies only to tiles without tabs whose container
            // has no target in that direction.
            if (forbidFocusListener != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !leftForbidden && !hasTabContent()) {
                if (noFocusTarget(FOCUS_LEFT)) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_LEFT);
                    return true;
                }
            }
            if (forbidFocusListener != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && !rightForbidden && !hasTabContent()) {
                if (noFocusTarget(FOCUS_RIGHT)) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_RIGHT);
                    return true;
                }
            }

            // 标签页左右切换
            if (handlePagerKey(tabPager, event.getKeyCode(), event)) {
                return true;
            }
            
            // Reached after handlePagerKey has declined. With 4 tabs on index 3, a right key
            // reports FOCUS_RIGHT.
            if (forbidFocusListener != null && tabPager != null && tabPager.getAdapter() != null) {
                int currentTabIndex = tabPager.getCurrentItem();
                
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && currentTabIndex == 0) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_LEFT);
                    return true;
                }
                
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && 
                    currentTabIndex == tabPager.getAdapter().getCount() - 1) {
                    forbidFocusListener.onForbidFocus(this, FOCUS_RIGHT);
                    return true;
                }
            }
            
            // 有标签内容时，向上交给禁止焦点监听处理
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && hasTabContent() && forbidFocusListener != null) {
                forbidFocusListener.onForbidFocus(this, FOCUS_UP);
                return true;
            }
        }

        // Unhandled keys continue to the parent's dispatch.
        return false;
    }

    @Override
    public String getBorderColor() {
        return borderColor;
    }

    public ColorBorderImageView getBorderImageView() {
        return borderImageView;
    }

    @Override
    public Animator getBorderViewLargeAnim() {
        return largeBorderAnim;
    }

    @Override
    public Animator getBorderViewSmallAnim() {
        return smallBorderAnim;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public String getCornerType() {
        return cornerType;
    }

    public EpgPage.ItemsBean.ChildItemBean getEpgChild() {
        // Follows the parentView chain and answers from the tile at its end.
        if (parentView != null) {
            return parentView.getEpgChild();
        }
        return epgChild;
    }

    public EpgPage.ItemsBean getEpgItem() {
        return epgItem;
    }

    public int getEpgItemPosition() {
        return itemPosition;
    }

    public int getEpgPagePosition() {
        return pagePosition;
    }

    public EpgSelfApp getEpgSelfApp() {
        return epgSelfApp;
    }

    public String getFlipperType() {
        return flipperType;
    }

    public String getFocusFullBackground() {
        // Null unless this tile shows a random image.
        if (randomImageView != null) {
            return randomImageView.getUrlFocusedFull();
        }
        return null;
    }

    @Override
    public String[] getGradientColor() {
        return gradientColor;
    }

    @Override
    public int getMargin() {
        return margin;
    }

    @Override
    public int getRadius() {
        return radius;
    }

    public View getSelfAppView() {
        return selfAppView;
    }

    public int getViewFlipperDisplayChild() {
        // Checked in this order: the parent link, the loop flipper's shown child, the flag of the
        // flip view's middle child, the random pick, and finally 0. A random pick at index 2
        // returns 2.
        if (parentView != null) {
            return parentView.getViewFlipperDisplayChild();
        }
        if (loopFlipper != null) {
            return loopFlipper.getDisplayedChild();
        } else if (flipView != null && flipView.getChildCount() >= 3) {
            return ((ColorBorderImageView) flipView.getChildAt(1)).stateFlag;
        } else if (randomImageView != null) {
            return randomImageView.stateFlag;
        }
        return 0;
    }

    @Override
    public boolean isBlock() {
        return block;
    }

    public void refreshAppProgress() {
        if (epgChild == null) {
            return;
        }
        Object data = epgChild.dataObject;
        if (data instanceof TargetApkOpen) {
            TargetApkOpen openApkTarget = (TargetApkOpen) data;

            // The overlay is shown once there is any progress or state. It is not hidden here;
            // resetAppDownloadView hides it.
            if (openApkTarget.downloadProgress >= 0 || openApkTarget.downloadState != null) {
                if (findViewById(R.id.item_boundary_app_layout) != null) {
                    findViewById(R.id.item_boundary_app_layout).setAlpha(1.0f);
                }
            }
            if (findViewById(R.id.item_boundary_app_progress_text) != null) {
                ((TextView) findViewById(R.id.item_boundary_app_progress_text)).setText(openApkTarget.downloadState);
            }
            if (findViewById(R.id.item_boundary_app_progress) != null) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.item_boundary_app_progress);
                // With a maximum of 100 the progress is a percentage. ProgressBar clamps the -1
                // "none" value to 0.
                progressBar.setMax(100);
                progressBar.setProgress(openApkTarget.downloadProgress);
            }
        }
    }

    //用户信息界面
    public void bindUserInfoData(boolean isLogin, boolean isVip, String expireTime, String nickView, String tipView, String logoutBtn, String avatarUrl) {
        // Expects addUserInfoView to have added its layout already, because the ids below are
        // looked up in it. The cache is created or updated, then the backgrounds are applied with
        // the current focus flag.
        EpgUserInfo epgUserInfo = JSON.parseObject(epgChild.getData(), EpgUserInfo.class);
        if (epgUserInfo == null) {
            return;
        }
        EpgUserInfoStyle userInfoStyle = epgUserInfo.userInfoStyle;
        if (userInfoStyle == null) {
            return;
        }
        if (userInfoCache == null) {
            userInfoCache = new UserInfoCache(isLogin, isVip, userInfoStyle.nonVipBackgroundNormal, userInfoStyle.vipBackgroundNormal, userInfoStyle.nonVipBackgroundFocus, userInfoStyle.vipBackgroundFocus, userInfoStyle.buttonBackgroundNormal, userInfoStyle.buttonBackgroundFocus);
        } else {
            userInfoCache.update(isLogin, isVip, userInfoStyle.nonVipBackgroundNormal, userInfoStyle.vipBackgroundNormal, userInfoStyle.nonVipBackgroundFocus, userInfoStyle.vipBackgroundFocus, userInfoStyle.buttonBackgroundNormal, userInfoStyle.buttonBackgroundFocus);
        }
        applyUserInfoBackground();

        String headBackground;
        // The VIP head background needs both login and VIP, but the built-in fallback drawable is
        // chosen by isVip alone.
        if (isLogin && isVip) {
            headBackground = userInfoStyle.vipHeadBackground;
        } else {
            headBackground = userInfoStyle.nonVipHeadBackground;
        }
        if (!TextUtils.isEmpty(headBackground)) {
            Glide.with(findViewById(R.id.headBackground)).load(headBackground).into(((ImageView) findViewById(R.id.headBackground)));
        } else {
            ((ImageView) findViewById(R.id.headBackground)).setImageResource(isVip ? R.drawable.in_head_vip_bg : R.drawable.in_head_un_vip_bg);
        }

        RequestOptions vipOptions = new RequestOptions()
                .placeholder(R.drawable.head_user) // 设置占位图
                .error(R.drawable.head_user) // 设置错误时的图片
                .transform(new CircleCrop()) // 圆形裁剪
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(findViewById(R.id.headImage))
                .load(avatarUrl)
                .apply(vipOptions)
                .into(((ImageView) findViewById(R.id.headImage)));
        //设置昵称
        ((TextView) findViewById(R.id.nickName)).setText(nickView);
        //设置过期時間
        ((TextView) findViewById(R.id.vipTime)).setText(expireTime);
        //设置公告
        ((TextView) findViewById(R.id.notice)).setText(tipView);
        //设置退出登录按钮
        ((TextView) findViewById(R.id.actionBtn)).setText(logoutBtn);
        // The campaign text shows only for logged-in users who are not VIP and only when the style
        // gives text.
        if (isLogin && !isVip && !TextUtils.isEmpty(userInfoStyle.campaignText)) {
            findViewById(R.id.campaignText).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.campaignText)).setText(userInfoStyle.campaignText);
        } else {
            findViewById(R.id.campaignText).setVisibility(GONE);
        }
    }

    public void setAnimationControl(AnimationControl animationControl) {
        this.animationControl = animationControl;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderImageView(ColorBorderImageView view) {
        // Adds the view as a child on every call.
        borderImageView = view;
        addView(view);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The content is rebuilt on every attach. clearChildViews runs first so that a reattached
        // tile does not stack duplicate views.
        if (flipperType == null||epgItem==null||epgChild==null) return;
        try {
            clearChildViews();
            switch (flipperType) {
                case "loopImage":
                    addLoopImage();
                    break;
                case "flipImage":
                    addFlipImage();
                    break;
                case "randomImage":
                    addRandomImage();
                    break;
                case "selfApp":
                    addSelfApp();
                    break;
                case "banner":
                    addBanner();
                    break;
                case "tabs":
                    addTabs();
                    break;
                case "qrCode":
                    addQrCode();
                    break;
                case "userInfo":
                    addUserInfoView();
                    break;
                case "stack":
                    addStack();
                    break;
                case "label":
                    addLabel();
                    break;
                default:
                    break;
            }
        }catch (Exception e){

        }

    }

    public void setCornerType(String cornerType) {
        this.cornerType = cornerType;
    }

    public void setEpgChild(EpgPage.ItemsBean.ChildItemBean childItemBean) {
        this.epgChild = childItemBean;
    }

    public void setEpgItem(EpgPage.ItemsBean epgItem) {
        this.epgItem = epgItem;
    }

    public void setEpgItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;
    }

    public void setEpgPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }

    public void setEpgSelfApp(EpgSelfApp epgSelfApp) {
        this.epgSelfApp = epgSelfApp;
    }

    public void setEpgSelfAppMap(Map<String, EpgSelfApp> epgSelfAppMap) {
        this.epgSelfAppMap = epgSelfAppMap;
    }

    public void setEpgTabListCallback(PageBoundWrapper.EpgItemCallback epgTabListCallback) {
        this.tabListCallback = epgTabListCallback;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Counts as animating only when a control is set and reports a running animation.
        boolean animating = (animationControl == null || !animationControl.isAnimating()) ? false : true;
        if (animating) {
            return;
        }
        // Music list tiles hand focus to their second child and skip the scaling, the listeners
        // and the parent chain.
        if (epgChild != null && "musicList".equals(epgChild.getChildType())) {
            if (getChildCount() >= 2) {
                getChildAt(1).requestFocus();
            }
            return;
        }
        if (v != null) {
            // User info tiles animate their action button and swap backgrounds instead of scaling
            // the tile.
            if (epgChild != null && "userInfo".equals(epgChild.getChildType())) {
                updateUserInfoFocus(hasFocus);
            } else {
                //取消之前的动画
                v.clearAnimation();
                if (hasFocus) {
                    v.bringToFront();
                    startFocusAnimation(v);
                } else {
                    startUnfocusAnimation(v);
                }
            }
        }
        // Each border image child learns the focus state.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ColorBorderImageView) {
                ((ColorBorderImageView) getChildAt(i)).setFocusChange(hasFocus);
            }
        }
        // The external focus listener runs before the boundary listener, and the parent chain is
        // updated last.
        if (this.focusListener != null) {
            this.focusListener.onFocusChange(v, hasFocus);
        }
        if (this.boundaryFocusListener != null) {
            this.boundaryFocusListener.onFocusChange(v, hasFocus);
        }
        propagateFocus(hasFocus);

    }

    /**
     * 当View的布局发生变化时被调用
     *
     * @param changed 是否发生变化
     * @param left    左边界坐标
     * @param top     上边界坐标
     * @param right   右边界坐标
     * @param bottom  下边界坐标
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 从epgChild中获取TargetApkOpen对象
        if (epgChild != null && epgChild.dataObject instanceof TargetApkOpen) {
            TargetApkOpen openApkTarget = (TargetApkOpen) epgChild.dataObject;
            // 如果下载进度大于等于0或下载状态不为null，则刷新应用进度
            if (openApkTarget.downloadProgress >= 0 || openApkTarget.downloadState != null) {
                refreshAppProgress();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Greys this tile and its linked tiles on press and restores them on release or
            // cancel; super still performs the click handling.
            setFilterWithLinkViews(this);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            clearFilterWithLinks(this);
        }
        return super.onTouchEvent(event);
    }

    public void setFlipperType(String flipperType) {
        this.flipperType = flipperType;
    }

    public void setGradientColor(String[] gradientColor) {
        this.gradientColor = gradientColor;
    }

    public void setLinkParentId(int linkParentId) {
        this.linkParentId = linkParentId;
    }

    public void addLinkId(int id) {
        // The set is created lazily and ignores duplicate ids.
        if (linkIds == null) {
            linkIds = new HashSet<>();
        }
        linkIds.add(id);
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setNumberViewAddCallBack(ViewAddCallback numberViewAddCallback) {
        this.numberViewAddCallback = numberViewAddCallback;
    }

    public void setNumberViewRemoveCallBack(ViewRemoveCallback numberViewRemoveCallback) {
        this.numberViewRemoveCallback = numberViewRemoveCallback;
    }

    public void setOnBoundaryViewFocusChangeListener(View.OnFocusChangeListener boundaryFocusListener) {
        this.boundaryFocusListener = boundaryFocusListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener focusListener) {
        // Stores the caller's listener and registers this tile as the real one, so that
        // onFocusChange runs first and then forwards to it.
        this.focusListener = focusListener;
        super.setOnFocusChangeListener(this);
    }

    public void setParentBoundary(EpgItemView parentView) {
        if (parentView != null) {
            // Points the given tile's parentView at this tile, so that its focus changes animate
            // this tile and its data lookups answer from here.
            parentView.setParentView(this);
        }
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Mirrors the selected state onto the border image.
        if (borderImageView != null) {
            borderImageView.setSelected(selected);
        }
    }

    public void setSelfAppView(EpgSelfApp epgSelfApp) {
        // Recorded in the map under its app id before the view is built; addSelfApp may remove it
        // again when the package cannot be launched.
        this.epgSelfApp = epgSelfApp;
        if (epgSelfAppMap != null) {
            epgSelfAppMap.put(epgSelfApp.getAppID(), epgSelfApp);
        }
        addSelfApp();
    }

    public void setViewForbidFocusListener(ViewForbidFocusListener viewForbidFocusListener) {
        forbidFocusListener = viewForbidFocusListener;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Flipping runs only with more than one image. The changed view may be this tile or any of
        // its ancestors.
        if (loopFlipper != null && loopFlipper.getChildCount() > 1) {
            if (visibility == View.VISIBLE) {
                loopFlipper.startFlipping();
            } else {
                loopFlipper.stopFlipping();
            }
        }
    }

    /**
     * Called by addRandomImage when the picked image targets one of the number-view pages.
     */
    public interface ViewAddCallback {
        void onViewAdded(EpgItemView itemView);
    }

    public interface ViewForbidFocusListener {
        /**
         * The direction is one of View's FOCUS_ constants.
         */
        void onForbidFocus(View view, int direction);
    }

    /**
     * Called by addRandomImage for every other picked image.
     */
    public interface ViewRemoveCallback {
        void onViewRemoved(EpgItemView itemView);
    }

    /**
     * Marks the grey filter as applied, so that the linked-tile walks visit each tile once.
     */
    public boolean filterApplied = false;
}
