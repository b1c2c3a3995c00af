/*
 * Builds one screen of an EPG page from EpgPage data: each item becomes an absolutely positioned
 * EpgItemView inside a BoundaryLessLayout, with a border image, focus rules, click handling and a
 * widget chosen by the item's child type. The caller sets pageIndex, listeners and callbacks, then
 * calls attach, which either asks PageLoadListener for data when the page has no items or starts a
 * DelayedTask whose run renders every item and then shows the layout in the parent group. Focus,
 * click, boundary and magical-view events are forwarded to EpgItemCallback, BoundaryNullHandler
 * and the other listeners, tagged with this page's index. Views that need later updates are
 * remembered by generated view id: appInfoList for app download progress and numViewIds for count
 * badges. The static URL lists are shared by every instance, and release drops the view references
 * and empties the per-page lists.
 */
package com.calnovo.epg.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.epg.model.AppInfoWrapper;
import com.calnovo.epg.model.EPGLabel;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.model.EpgListStyle;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgSelfApp;
import com.calnovo.epg.model.EpgStack;
import com.calnovo.epg.model.TargetBean;
import com.calnovo.epg.model.target.TargetApkOpen;
import com.calnovo.epg.model.target.TargetInfo;
import com.calnovo.epg.model.target.TargetPageOpen;
import com.calnovo.epg.model.target.TargetSelfApp;
import com.calnovo.epg.view.ColorBorderImageView;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.sdk.ui.R;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.PaletteUtil;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.utils.AutoSizeUtils;
import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Acts as the listener for its own layout and item views, so every focus, click, long-click,
 * boundary and forbidden-direction event from this page passes through here before going to the
 * outside callbacks.
 */
public class PageBoundWrapper implements BoundaryLessLayout.MagicalViewVisibleListener, View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, BoundaryLessLayout.BoundaryNextFocusNullListener, AnimationControl, EpgItemView.ViewForbidFocusListener {

    /**
     * leftView and rightView are taken from items flagged isLeft or isRight while views are
     * created, so the last flagged item wins; magicalView is whichever view
     * setMagicalViewToCurrent last registered with the layout.
     */
    private EpgItemView leftView, rightView, magicalView;
    /**
     * lastView is the view createItemView made most recently, and every set*Flipper method
     * configures it, so they only work right when called straight after createItemView, as
     * bindItem does. defaultFocusView ends up as the last top-level item that is either at index 0
     * or flagged default-focusable.
     */
    private EpgItemView lastView, defaultFocusView;
    private EpgItemView.ViewForbidFocusListener boundaryViewListener;
    /**
     * Focus target saved from outside through setFocusedView; onBoundaryFocus gives it focus once
     * when focus re-enters the layout and then clears it.
     */
    private View focusedView;
    private BoundaryLessLayout boundaryLayout;
    private ViewGroup parentGroup;
    private ProgressBar progressBar;
    /**
     * True from attach or startLoading until the runnable posted by showPage runs, and also while
     * waiting for PageLoadListener to supply items; isLoaded reports false during that time.
     */
    private boolean loading = false;
    private boolean animating;
    /**
     * Set from outside when focus is wanted before the page is shown; showPage consumes it by
     * focusing defaultFocusView.
     */
    private boolean pendingFocus;
    /**
     * Package-private so code in this package can reach the callback; when null, clicks, long
     * clicks, page-shown events and music-list binding are all skipped.
     */
    EpgItemCallback itemCallback;
    /**
     * The eight URL lists below are static, so every page instance sees the same contents; each
     * setter empties and refills its list under the class lock, and each getter hands back the
     * live list rather than a copy.
     */
    private static List<String> orderedImgUrlList = new ArrayList<>();
    private static List<String> defaultOrderedImgUrlList = new ArrayList<>();
    private static List<String> historyImgUrlList = new ArrayList<>();
    private static List<String> defaultHistoryImgUrlList = new ArrayList<>();
    private static List<String> favSongImgUrlList = new ArrayList<>();
    private static List<String> defaultFavSongImgUrlList = new ArrayList<>();
    private static List<String> favSingerImgUrlList = new ArrayList<>();
    private static List<String> defaultFavSingerImgUrlList = new ArrayList<>();

    /**
     * Rebuilt on every attach; its run renders page and then shows it, and startLoading cancels
     * any earlier run before starting it again.
     */
    private DelayedTask timer;
    /**
     * Baked into views as they are created: it becomes each item's page position, and page 0 gets
     * higher image-load priority (HIGH for the item view, IMMEDIATE for its border image).
     */
    private int pageIndex;

    // 神奇 view数量
    private int boundaryNum;
    /**
     * Replaced by setPage only while isPageEmpty holds, so a rendered page keeps its data.
     */
    protected EpgPage page;
    /**
     * Pairs an app package name with the id of the item view showing its download progress, filled
     * by addAppDownloadView and searched by findAppViews.
     */
    private List<AppInfoWrapper> appInfoList = new ArrayList<>();
    /**
     * Ids of item views that carry a count badge; updateAllBoundaryNums walks it to refresh each
     * badge, and removeBoundaryNumView drops ids again.
     */
    private List<Integer> numViewIds = new ArrayList<>();
    /**
     * Looked up by selfAppID when a single item targets a self app; setSelfAppFlipper also hands
     * the whole map to the view.
     */
    private Map<String,EpgSelfApp> selfAppMap = new HashMap<>();

    private PageLoadListener pageLoadListener;
    /**
     * Top-level views whose item has both a back image and a selected image; cleared before each
     * render so re-rendering does not add the same items twice.
     */
    private List<EpgItemView> backgroundViews = new ArrayList<>();
    private int pagePosition = -1;
    /**
     * When true, createItemView scales item height and y by the raw-screen-to-design ratio instead
     * of the mm conversion.
     */
    private boolean scaleByScreen = false;
    private BoundaryNullHandler boundaryNullListener;
    private View.OnFocusChangeListener focusChangeListener;

    public PageBoundWrapper(EpgPage page) {
        this.page = page;
    }

    /**
     * 配置已点图片地址列表
     *
     * @param urlList 已点图片地址列表
     */
    public synchronized static void setOrderedImgUrlList(List<String> urlList) {
        // A null list leaves the shared list empty; clearing first means the new contents fully
        // replace the old ones instead of being appended.
        orderedImgUrlList.clear();
        if (urlList != null) {
            orderedImgUrlList.addAll(urlList);
        }
    }

    /**
     * 配置默认已点图片地址列表
     *
     * @param urlList 默认已点图片地址列表
     */
    public synchronized static void setDefaultOrderedImgUrlList(List<String> urlList) {
        defaultOrderedImgUrlList.clear();
        if (urlList != null) {
            defaultOrderedImgUrlList.addAll(urlList);
        }
    }

    /**
     * The returned list is the shared one itself, so callers see later setter calls and any change
     * they make is seen by every page.
     */
    public static List<String> getOrderedImgUrlList() {
        return orderedImgUrlList;
    }

    /**
     * 配置历史图片地址列表
     *
     * @param urlList 历史图片地址列表
     */
    public synchronized static void setHistoryImgUrlList(List<String> urlList) {
        historyImgUrlList.clear();
        if (urlList != null) {
            historyImgUrlList.addAll(urlList);
        }
    }

    /**
     * 配置默认历史图片地址列表
     *
     * @param urlList 默认历史图片地址列表
     */
    public synchronized static void setDefaultHistoryImgUrlList(List<String> urlList) {
        defaultHistoryImgUrlList.clear();
        if (urlList != null) {
            defaultHistoryImgUrlList.addAll(urlList);
        }
    }

    /**
     * 获取历史图片地址列表
     */
    public static List<String> getHistoryImgUrlList() {
        return historyImgUrlList;
    }
    /**
     * 配置收藏歌曲图片地址列表
     *
     * @param urlList 收藏歌曲图片地址列表
     */
    public synchronized static void setFavSongImgUrlList(List<String> urlList) {
        favSongImgUrlList.clear();
        if (urlList != null) {
            favSongImgUrlList.addAll(urlList);
        }
    }

    /**
     * 配置默认收藏歌曲图片地址列表
     *
     * @param urlList 默认收藏歌曲图片地址列表
     */
    public synchronized static void setDefaultFavSongImgUrlList(List<String> urlList) {
        defaultFavSongImgUrlList.clear();
        if (urlList != null) {
            defaultFavSongImgUrlList.addAll(urlList);
        }
    }

    public static List<String> getFavSongImgUrlList() {
        return favSongImgUrlList;
    }

    /**
     * 配置收藏歌手图片地址列表
     *
     * @param urlList 收藏歌手图片地址列表
     */
    public synchronized static void setFavSingerImgUrlList(List<String> urlList) {
        favSingerImgUrlList.clear();
        if (urlList != null) {
            favSingerImgUrlList.addAll(urlList);
        }
    }

    /**
     * 配置默认收藏歌手图片地址列表
     *
     * @param urlList 默认收藏歌手图片地址列表
     */
    public synchronized static void setDefaultFavSingerImgUrlList(List<String> urlList) {
        defaultFavSingerImgUrlList.clear();
        if (urlList != null) {
            defaultFavSingerImgUrlList.addAll(urlList);
        }
    }

    public static List<String> getFavSingerImgUrlList() {
        return favSingerImgUrlList;
    }

    public static List<String> getDefaultOrderedImgUrlList() {
        return defaultOrderedImgUrlList;
    }

    public static List<String> getDefaultHistoryImgUrlList() {
        return defaultHistoryImgUrlList;
    }

    public static List<String> getDefaultFavSongImgUrlList() {
        return defaultFavSongImgUrlList;
    }

    public static List<String> getDefaultFavSingerImgUrlList() {
        return defaultFavSingerImgUrlList;
    }

    /**
     * The list fills its parent item and can take key focus but not touch-mode focus; its item
     * focus changes go to the layout's own listener so the BoundaryLessLayout can follow focus
     * inside the list. boundaryLayout must already be set, which holds during rendering.
     */
    private EpgRecyclerView createRecyclerView(ViewGroup vg) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        EpgRecyclerView recyclerView = new EpgRecyclerView(getContext2());
        recyclerView.setLayoutParams(params);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        recyclerView.setOnItemFocusChangeListener(boundaryLayout.getOnItemFocusChangeListener());
        return recyclerView;
    }

    /**
     * The task re-reads the page field when it fires, so a page swapped in by setPage before it
     * runs is the one rendered.
     */
    private void initTimer() {
        timer = new DelayedTask(500L) {
            @Override
            public void run() {
                if (page != null) {
                    renderPage(page);
                    showPage();
                }
            }
        };

    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Order matters here: initTimer must run before startLoading, which calls timer.start, and
     * boundaryLayout must be stored before getContext2 is used to compute the scale.
     */
    public void attach(ViewGroup vg, BoundaryLessLayout layout) {
        initTimer();
        // Resets the per-page id lists so a second attach does not keep entries for views from an
        // earlier render.
        if (appInfoList == null) {
            appInfoList = new ArrayList<>();
        }
        appInfoList.clear();
        if (numViewIds == null){
            numViewIds = new ArrayList<>();
        }
        numViewIds.clear();
        parentGroup = vg;

        boundaryLayout = layout;
        layout.setBoundaryNextFocusNullListener(this);
        // The progress bar is looked up inside the parent group and hidden by showPage once the
        // page is added.
        progressBar = vg.findViewById(R.id.progressBar);
        // Ratio of the raw screen height to the design height; for example a 1080 px tall screen
        // with a 720 dp design height gives 1.5, so a topBlank of 40 becomes a 60 px top margin.
        float scale = (float) ScreenUtils.getRawScreenSize(getContext2())[1] / AutoSizeConfig.getInstance().getDesignHeightInDp();
        layout.setBoundMarginTop((int) (page.getTopBlank() * scale));
        layout.setBoundMarginBottom((int) (page.getBottomBlank() * scale));
        layout.setMagicalViewVisibleListener(this);
        // 页面空的时候加载页面加载回调
        if (page.getItems() == null || page.getItems().isEmpty()) {
            // Without a PageLoadListener an empty page stays unloaded and loading stays false;
            // with one, loading stays true until items arrive through setPage and the render
            // finishes.
            if (pageLoadListener != null) {
                loading = true;
                pageLoadListener.onPageLoad(page.getScreenId());
            }
        } else {
            startLoading();
        }
    }

    /**
     * Also counts as empty while detached or before any view has been rendered, so a page that has
     * items but has not been shown yet can still be replaced by setPage and is not reported as
     * loaded.
     */
    protected boolean isPageEmpty() {
        return page.getItems() == null || page.getItems().isEmpty() || boundaryLayout == null || boundaryLayout.getChildCount() <= 0;
    }

    /**
     * A count of 0 or less hides the badge; 5 shows "5" and 120 shows "99+", so the text never
     * exceeds three characters.
     */
    private void updateNumView(TextView numView, int boundaryNum) {
        if (numView != null) {
            numView.setVisibility(boundaryNum <= 0 ? View.GONE : View.VISIBLE);
            String bondNum = String.valueOf(boundaryNum);
            numView.setText(boundaryNum > 99 ? "99+" : bondNum);
        }
    }

    /**
     * The count is stored first so badges created later by addBoundaryNumView show it too; ids
     * that no longer resolve to an EpgItemView under the layout are skipped.
     */
    public void updateAllBoundaryNums(int num){
        this.boundaryNum = num;
        if (this.boundaryLayout != null && this.numViewIds != null && this.numViewIds.size() > 0) {

            for (Integer numViewId : this.numViewIds) {
                View child = this.boundaryLayout.findViewById(numViewId);
                if (child instanceof EpgItemView){
                    updateNumView((TextView) ((EpgItemView) child).findViewById(R.id.item_boundary_num_view),boundaryNum);
                }
            }
        }
    }

    /**
     * Clears the layout and backgroundViews before binding so a second render replaces the first
     * one instead of stacking views on top of it.
     */
    protected void renderPage(EpgPage page) {
        if (page == null || boundaryLayout == null) {
            return;
        }
        boundaryLayout.removeAllViewAddBorder();
        backgroundViews.clear();
        bindItems(page.getItems());
    }

    private void bindItems(List<EpgPage.ItemsBean> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // The loop index becomes indexOfItem, and index 0 makes that item a default focus
        // candidate in createItemView.
        for (int i = 0; i < items.size(); i++) {
            bindItemWithChild(items.get(i), false, null, i);
        }
    }

    void bindItemWithChild(EpgPage.ItemsBean item, boolean isChild, EpgItemView superParent, int indexOfItem) {
        // Items without a child item are skipped completely; no view is created for them.
        if (item.getChildItem() == null) {
            return;
        }
        bindItem(item, isChild, superParent, indexOfItem);

    }

    private void bindItem(EpgPage.ItemsBean item, boolean isChild, EpgItemView superParent, int indexOfItem) {
        if (item == null) {
            return;
        }
        // createItemView also stores the new view in lastView, which the set*Flipper calls below
        // rely on.
        EpgItemView view = createItemView(item, isChild, superParent, indexOfItem == 0);
        if (view == null) {
            return;
        }
        view.setEpgPagePosition(pageIndex);
        view.setEpgItemPosition(indexOfItem);
        EpgPage.ItemsBean.ChildItemBean childItem = item.getChildItem();
        if (childItem != null) {
            // Child types not listed here leave the view with only its border image and whatever
            // createBoundImageView added. createBoundImageView runs first and may rewrite an
            // apkOpen single item to EPG_TARGET_TYPE_NET_APP, so such an item no longer reaches
            // the single case.
            switch (childItem.getChildType()) {
                case "label":
                    setLabelFlipper(item, childItem);
                    break;
                case "banner":
                    setBannerFlipper(item, childItem, isChild);
                    break;
                // The data is a nested item bound as a child of this view: it gets the same index,
                // is linked to this view's id and cannot take focus; afterwards lastView points at
                // the nested view.
                case "together":
                    String data = childItem.getData();
                    if (!TextUtils.isEmpty(data)) {
                        EpgPage.ItemsBean bean = JSON.parseObject(data, EpgPage.ItemsBean.class);
                        bindItemWithChild(bean, true, view, indexOfItem);
                    }
                    break;
                case "flipImage":
                    setFlipImageFlipper(item, childItem, isChild);
                    break;
                case "loopImage":
                    setLoopImageFlipper(item, childItem, isChild);
                    break;
                case "qrCode":
                    setQrCodeFlipper(item, childItem, isChild);
                    break;
                case "tabs":
                    setTabsFlipper(item, childItem, isChild);
                    break;
                case "randomImage":
                    setRandomImageFlipper(item, childItem, isChild);
                    break;
                case "userInfo":
                    setUserInfoFlipper(item, childItem, isChild);
                    break;
                case "musicList":
                    // The list view is only created when a callback exists, and the callback is
                    // what fills it with content for this item.
                    if (itemCallback != null) {
                        EpgRecyclerView recyclerView = createRecyclerView(view);
                        view.addView(recyclerView);
                        itemCallback.bindRecyclerView(recyclerView, item);
                    }
                    break;
                case "calnovoPlayer":
                    setMagicalViewToCurrent(item, childItem, isChild);
                    break;
                case "stack":
                    setStackFlipper(item, childItem);
                    break;
                case "single":
                    setSingleFlipper(item, childItem, isChild);
                    // Besides the empty setSingleFlipper call, a single item whose target type is
                    // selfApp becomes a self-app view; a target that does not parse still sets the
                    // selfApp flipper type, just without app data.
                    TargetInfo info = JSON.parseObject(childItem.getData(), TargetInfo.class);
                    if (info != null && info.getTarget() != null) {
                        if ("selfApp".equals(info.getTarget().getTargetType())) {
                            TargetSelfApp targetSelfApp = JSON.parseObject(info.getTarget().getTargetData(), TargetSelfApp.class);
                            setSelfAppFlipper(item,childItem,isChild,targetSelfApp==null?null:targetSelfApp.selfAppID);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Like the other set*Flipper methods, this only tags lastView with a flipper type and hands it
     * the item, child data and, where needed, the callback; the EpgItemView builds the actual
     * widget.
     */
    private void setBannerFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //background
        lastView.setFlipperType("banner");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    /**
     * A later item of this type replaces an earlier one as the layout's magical view, so a page
     * has at most one.
     */
    private void setMagicalViewToCurrent(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //边界遮盖
        magicalView = lastView;
        boundaryLayout.setMagicalView(magicalView);
    }

    private void setFlipImageFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //图片翻转
        lastView.setFlipperType("flipImage");
        lastView.setEpgItem(item);
    }

    private void setLoopImageFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //循环图片
        lastView.setFlipperType("loopImage");
        lastView.setEpgItem(item);
    }

    private void setLabelFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem) {
        lastView.setFlipperType("label");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    private void setQrCodeFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        lastView.setFlipperType("qrCode");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    private void setTabsFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //标签列表
        lastView.setFlipperType("tabs");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    private void setStackFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem) {
        lastView.setFlipperType("stack");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    private void setRandomImageFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        //随机图片
        lastView.setFlipperType("randomImage");
        lastView.setEpgItem(item);
    }

    /**
     * With a null selfAppID the view still gets the selfApp flipper type but no app entry or map.
     */
    private void setSelfAppFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild,String selfAppID) {
        if (null != selfAppID && null != selfAppMap){
            lastView.setEpgSelfApp(selfAppMap.get(selfAppID));
            lastView.setEpgSelfAppMap(selfAppMap);
        }

        lastView.setFlipperType("selfApp");
        lastView.setEpgItem(item);
    }

    /**
     * handlePageOpen uses this to decide which page-open targets get a count badge; only the exact
     * codes "0004" and "0034" match.
     */
    private boolean isSpecialPageCode(String pageCode) {
        return "0004".equals(pageCode) || "0034".equals(pageCode);
    }

    private void setSingleFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
    }

    private void setUserInfoFlipper(EpgPage.ItemsBean item, EpgPage.ItemsBean.ChildItemBean childItem, boolean isChild) {
        lastView.setFlipperType("userInfo");
        lastView.setEpgTabListCallback(itemCallback);
        lastView.setEpgItem(item);
        lastView.setEpgChild(childItem);
    }

    /**
     * Returns null before attach or after release, because getContext2 then has no layout. Layout
     * values are in mm and converted with AutoSizeUtils.mm2px into AbsoluteLayout params of width,
     * height, x and y.
     */
    private EpgItemView createItemView(EpgPage.ItemsBean item, boolean isChild, EpgItemView superParent, boolean isFirst) {
        if (item == null || getContext2() == null) {
            return null;
        }
        EpgPage.ItemsBean.LayoutBean layout = item.getLayout();
        AbsoluteLayout.LayoutParams frameLayout = new AbsoluteLayout.LayoutParams(AutoSizeUtils.mm2px(getContext2(), layout.getW()), AutoSizeUtils.mm2px(getContext2(), layout.getH()), AutoSizeUtils.mm2px(getContext2(), layout.getX()), AutoSizeUtils.mm2px(getContext2(), layout.getY()));
        // Only height and y are replaced, and from the raw values without mm conversion; for
        // example h 200 and y 100 with a ratio of 1.5 become 300 and 150, while width and x keep
        // their mm-based size.
        if (scaleByScreen) {
            float scale = (float) ScreenUtils.getRawScreenSize(getContext2())[1] / AutoSizeConfig.getInstance().getDesignHeightInDp();
            frameLayout.height = (int) (layout.getH() * scale);
            frameLayout.y = (int) (layout.getY() * scale);
        }
        EpgItemView view = new EpgItemView(getContext2());
        // These let the item view itself ask this wrapper to add or remove its count badge,
        // keeping numViewIds in step with the view.
        view.setNumberViewAddCallBack(new EpgItemView.ViewAddCallback() {
            @Override
            public void onViewAdded(EpgItemView epgItemView) {
                addBoundaryNumView(epgItemView);
            }
        });
        view.setNumberViewRemoveCallBack(new EpgItemView.ViewRemoveCallback() {
            @Override
            public void onViewRemoved(EpgItemView epgItemView) {
                removeBoundaryNumView(epgItemView);
            }
        });
        view.setEpgItem(item);
        if (item.getChildItem() != null){
            view.setEpgChild(item.getChildItem());
        }
        view.setPriority(pageIndex == 0 ? Priority.HIGH : Priority.NORMAL);
        view.setLayoutParams(frameLayout);
        // A fresh id is what numViewIds, appInfoList and the parent and child links use to find
        // this view again under the layout.
        view.setId(View.generateViewId());
        // A nested view and its parent are linked both ways by id; only top-level views can be
        // collected as background views.
        if (superParent != null) {
            superParent.addLinkId(view.getId());
            view.setLinkParentId(superParent.getId());
        }else {
            if (!TextUtils.isEmpty(item.getBackImage()) && !TextUtils.isEmpty(item.getSelectedImage())) {
                backgroundViews.add(view);
            }
        }
        // Must run before the border settings below, since those are copied from the view it
        // returns.
        View boundImageView = createBoundImageView(view, item.getBackImage(), item.getSelectedImage(), item.getFocusImage(), item, isChild);
        // When the border view implements ColorBorder, its corner and colour settings are mirrored
        // onto the item view so both draw the same frame.
        if (boundImageView instanceof BoundaryLessLayout.ColorBorder) {
            BoundaryLessLayout.ColorBorder colorBorder = (BoundaryLessLayout.ColorBorder) boundImageView;
            view.setRadius(colorBorder.getRadius());
            view.setMargin(colorBorder.getMargin());
            view.setBorderColor(colorBorder.getBorderColor());
            view.setCornerType(colorBorder.getCornerType());
            view.setBlock(item.isBlockColor());
            view.setBorderWidth(item.getBorderWidth());
            view.setGradientColor(item.getFocusGradientColor());
        }
        view.setOnBoundaryViewFocusChangeListener(this);
        view.setAnimationControl(this);
        // Only left, right and up have forbidden flags; downward focus is never blocked here.
        view.leftForbidden = item.isLeftBoundary();
        view.rightForbidden = item.isRightBoundary();
        view.upForbidden = item.isTopBoundary();
        view.setViewForbidFocusListener(this);
        // The same ratios and duration are used for entering and leaving focus, so the view scales
        // back exactly as far as it grew.
        EpgPage.ItemsBean.ScaleRatioBean scaleRatio = item.getScaleRatio();
        if (scaleRatio != null) {
            view.setFocusEnterAnim(scaleRatio.getXRatio(),scaleRatio.getYRatio(),scaleRatio.getAnimationTime());
            view.setFocusExitAnim(scaleRatio.getXRatio(),scaleRatio.getYRatio(),scaleRatio.getAnimationTime());
        }
        // Nested views and items with focusable 0 cannot take focus; for a nested view lastView
        // still holds its parent here, since it is only updated further below, so the parent
        // becomes its boundary.
        if (isChild || item.getFocusable() == 0) {
            view.setFocusable(false);
            if (isChild){
                view.setParentBoundary(lastView);
            }
        }
        lastView = view;
        if (!isChild) {// isFirst在某条件下也用作默认焦点
            if (isFirst || item.isDefaultFocusable()){
                defaultFocusView = view;
            }
        }
        if (item.isLeft()) {
            leftView = view;
        }
        if (item.isRight()) {
            rightView = view;
        }
        // Clicks and long clicks go to this wrapper first and then to EpgItemCallback.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        if (boundaryLayout != null) {
            boundaryLayout.addView(view);
        }
        return view;
    }

    /**
     * An existing badge is reused, so repeated calls do not stack badges, and the view id is
     * recorded only once; the current count is applied and the badge is raised above the images
     * added earlier.
     */
    private void addBoundaryNumView(EpgItemView epgItemView) {
        //神奇 view数量
        TextView numView = epgItemView.findViewById(R.id.item_boundary_num_view);
        if (numView == null) {
            numView = createBoundaryNumView(epgItemView);
            epgItemView.addView(numView);
        }
        if (!numViewIds.contains(epgItemView.getId())){
            numViewIds.add(epgItemView.getId());
        }
        updateNumView(numView,boundaryNum);
        numView.bringToFront();
    }

    private void removeBoundaryNumView(EpgItemView epgItemView) {
        if (epgItemView == null){
            return;
        }
        // Walking from the last child down means removing one child does not shift the indexes
        // still to be checked, and every badge child is removed, not just the first.
        for (int childCount = epgItemView.getChildCount() - 1; childCount >= 0; childCount--) {
            View childAt = epgItemView.getChildAt(childCount);
            View parent = childAt;
            if (parent.getId() == R.id.item_boundary_num_view) {
                epgItemView.removeViewAt(childCount);
            }
        }
        // Removes every copy of the id, not just the first.
        numViewIds.removeAll(Collections.singleton(epgItemView.getId()));
    }

    protected View createBoundImageView(EpgItemView view, String imgUrl, String mask, String focusImg, EpgPage.ItemsBean itemBean, boolean isChild) {
        // A stack item is shown as a palette-coloured block instead of images only when its stack
        // style has at least one content image. The item must have a child item, which
        // bindItemWithChild already ensures.
        boolean showWith3Color = itemBean.getChildItem().getChildType().equals("stack");
        if (showWith3Color){
            EpgStack epgStack = JSON.parseObject(itemBean.getChildItem().getData(), EpgStack.class);
            showWith3Color = epgStack != null && epgStack.getStackStyle().getContent().getContentImages().size() > 0;
        }
        // isChild is passed as skipPlaceHolderCache, so nested views load without the placeholder
        // drawable.
        ColorBorderImageView boundImageView = createColorBorderImageView(getContext2(), imgUrl, mask, focusImg, null, itemBean.getCornerStyle(),itemBean.getFocusColor(),itemBean.getFocusGradientColor(),itemBean.getBorderWidth(),itemBean.isBlockColor(), pageIndex == 0 ? Priority.IMMEDIATE : Priority.NORMAL, isChild,showWith3Color);
        view.setBorderImageView(boundImageView);
        EpgPage.ItemsBean.ChildItemBean childItem = itemBean.getChildItem();
        if (childItem != null) {
            // An item already converted to a net app, with its parsed data attached, only needs
            // its progress view.
            if ("EPG_TARGET_TYPE_NET_APP".equals(childItem.getChildType()) && childItem.dataObject instanceof TargetApkOpen) {
                addAppDownloadView(view, (TargetApkOpen) childItem.dataObject);
            } else if ("single".equals(childItem.getChildType())) {
                TargetInfo targetInfo = JSON.parseObject(childItem.getData(), TargetInfo.class);
                if (targetInfo != null && targetInfo.getTarget() != null) {
                    try {
                        if ("apkOpen".equals(targetInfo.getTarget().getTargetType())) {
                            TargetApkOpen apkOpen = JSON.parseObject(targetInfo.getTarget().getTargetData(), TargetApkOpen.class);
                            childItem.dataObject = apkOpen;
                            childItem.setChildType("EPG_TARGET_TYPE_NET_APP");
                            addAppDownloadView(view, apkOpen);
                        } else if ("pageOpen".equals(targetInfo.getTarget().getTargetType())) {
                            handlePageOpen(view, targetInfo.getTarget());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //标签内的页面数据为json
            else if ("label".equals(childItem.getChildType())) {
                // Nested label views get no badge; only top-level labels are checked.
                if (!isChild) {
                    handleLabel(view, childItem.getData());
                }
            } else if ("together".equals(childItem.getChildType())) {
                try {
                    String data = childItem.getData();
                    EpgPage.ItemsBean bean = JSON.parseObject(data, EpgPage.ItemsBean.class);
                    if (bean != null && bean.getChildItem() != null && bean.getChildItem().getData() != null) {
                        EpgPage.ItemsBean.ChildItemBean child = bean.getChildItem();
                        if ("label".equals(child.getChildType())) {
                            EPGLabel epgLabel = JSON.parseObject(child.getData(), EPGLabel.class);
                            if (epgLabel != null && epgLabel.target != null) {
                                TargetBean target = JSON.parseObject(epgLabel.target, TargetBean.class);
                                handlePageOpen(view, target);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return boundImageView;
    }

    /**
     * The progress view is tagged with the package name, and the package is mapped to this view's
     * id so download updates can find it later.
     */
    private void addAppDownloadView(EpgItemView view, TargetApkOpen data) {
        if (view != null) {
            if (data != null) {
                String packageName = data.getPackageName();

                View inflate = createAppProgressView(view);
                inflate.setTag(packageName);
                view.addView(inflate);
                appInfoList.add(new AppInfoWrapper(packageName, view.getId()));
            }
        }
    }

    /**
     * Inflated against the parent for its layout params but not attached, so the caller adds it.
     */
    View createAppProgressView(ViewGroup vg) {
        return LayoutInflater.from(vg.getContext()).inflate(R.layout.item_boundary_app_progress_bar, vg, false);
    }

    private TextView createBoundaryNumView(ViewGroup vg) {
        return (TextView) LayoutInflater.from(vg.getContext()).inflate(R.layout.item_boundary_num_view, vg, false);
    }

    /**
     * Runs from the timer after renderPage. The layout is removed from any earlier parent before
     * being added to parentGroup, because Android refuses to add a view that already has a parent.
     */
    private void showPage() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (parentGroup != null && boundaryLayout != null) {
            ViewGroup.LayoutParams layoutParams = boundaryLayout.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).topMargin = 0;
            }
            if (boundaryLayout.getParent() != null) {
                ((ViewGroup) boundaryLayout.getParent()).removeView(boundaryLayout);
            }
            parentGroup.addView(boundaryLayout);
            // loading is cleared in a later pass of the UI thread, so isLoaded stays false until
            // after the layout has been added.
            parentGroup.post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                }
            });
        }
        if (itemCallback != null) {
            itemCallback.onPageShown(magicalView,defaultFocusView, pageIndex);
        }
        // Focus asked for while the page was loading goes to its default item once it shows.
        if (pendingFocus && defaultFocusView != null) {
            pendingFocus = false;
            defaultFocusView.requestFocus();
        }
    }

    /**
     * Cancelling first means attach followed by setPage leads to one render, not two; the timer
     * must already exist, which attach ensures.
     */
    protected void startLoading() {
        cancelTimer();
        loading = true;
        timer.start(true);
    }

    @Override
    public void magicalViewInVisible(View view) {
        if (itemCallback != null) {
            itemCallback.onMagicalViewInvisible(view, pageIndex);
        }
    }

    @Override
    public void magicalViewVisible(View view) {
        if (itemCallback != null) {
            itemCallback.onMagicalViewVisible(view, pageIndex);
        }
    }

    /**
     * On entering, when the layout already holds focus, focus goes to the saved view, or else to
     * leftView, and the saved view is dropped either way. On leaving, the layout scrolls back to
     * its top.
     */
    public void onBoundaryFocus(boolean enterBoundary) {
        if (enterBoundary) {
            if (boundaryLayout.getFocusedChild() != null) {
                if (focusedView != null) {
                    boundaryLayout.clearFocus();
                    // The field is cleared before requestFocus so the saved view is used only
                    // once.
                    View focusedView = this.focusedView;
                    this.focusedView = null;
                    focusedView.requestFocus();
                } else if (leftView != null) {
                    leftView.requestFocus();
                }

            }
            focusedView = null;
        } else if (boundaryLayout != null) {
            boundaryLayout.scrollToTop();
        }
    }

    @Override
    public void onClick(View view) {
        if (itemCallback != null && view instanceof EpgItemView) {
            itemCallback.onItemClick((EpgItemView) view);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (focusChangeListener != null){
            focusChangeListener.onFocusChange(view,b);
        }
    }

    public void setFocusChangeListener(View.OnFocusChangeListener listener){
        focusChangeListener = listener;
    }

    /**
     * With no callback the long press is still consumed by returning true.
     */
    @Override
    public boolean onLongClick(View view) {
        if (itemCallback != null && view instanceof EpgItemView) {
            return itemCallback.onItemLongClick((EpgItemView) view);
        }
        return true;
    }

    @Override
    public void boundaryNullLeft(View view) {
        // The three boundary methods pass on this page's index, so one handler can tell which
        // page's edge was reached; without a handler they do nothing.
        if (boundaryNullListener != null) {
            boundaryNullListener.onLeftBoundary(pageIndex, view);
        }

    }

    @Override
    public void boundaryNullRight(View view) {
        if (boundaryNullListener != null) {
            boundaryNullListener.onRightBoundary(pageIndex, view);
        }
    }

    @Override
    public void boundaryNullUp(View view) {
        if (boundaryNullListener != null) {
            boundaryNullListener.onTopBoundary(pageIndex, view);
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    /** Set by the pager while it animates this page in; items ignore focus changes meanwhile. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /** Rendered and on screen. */
    public boolean isLoaded() {
        // Both conditions are needed: rendering may be done before the posted runnable clears
        // loading, and a page can be idle yet have no items.
        return !loading && !isPageEmpty();
    }

    /**
     * Read only by showPage, which focuses defaultFocusView once and clears the flag.
     */
    public void setPendingFocus(boolean pendingFocus) {
        this.pendingFocus = pendingFocus;
    }

    @Override
    public boolean hasFocusedView() {
        return focusedView != null;
    }

    /**
     * Static, so it can build a border image view without a page instance. Without a corner style
     * the view gets plain Glide options and no border settings; with one, the corner, border
     * colour, width, block flag and gradient are applied and the image is rounded.
     */
    public static ColorBorderImageView createColorBorderImageView(Context context, String placeholder, String mask, String focusImg, String errorImg, EpgPage.ItemsBean.CornerStyleBean cornerStyleBean, String focusBorderColor,String[] gradientImg,int focusBorderWidth, boolean isBlock,Priority priority, boolean skipPlaceHolderCache,boolean showWith3Color) {
        if (priority == null) {
            priority = Priority.NORMAL;
        }
        // White is used when no focus border colour is given.
        String focusColor = "#ffffff";
        if (!TextUtils.isEmpty(focusBorderColor)) {
            focusColor = focusBorderColor;
        }
        ColorBorderImageView colorBorderImageView = new ColorBorderImageView(context);
        colorBorderImageView.setFocusable(false);
        colorBorderImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RequestOptions requestOptions;
        if (cornerStyleBean == null) {
            requestOptions = GlideOptions.getInstance().createRequestOptions();
        }else {
            colorBorderImageView.setCornerType(cornerStyleBean.getCornerPosition());
            colorBorderImageView.setMargin(0);
            colorBorderImageView.setRadius(cornerStyleBean.getCornerRadius());
            colorBorderImageView.setBorderColor(focusColor);
            colorBorderImageView.setBlock(isBlock);
            colorBorderImageView.setBorderWidth(focusBorderWidth);
            colorBorderImageView.setGradientColor(gradientImg);
            requestOptions = createRequestOptions(context, cornerStyleBean.getCornerRadius(), parseCornerType(cornerStyleBean.getCornerPosition()));
        }
        // On Android N and later a stack item with content images gets no image URLs at all; its
        // background is a rounded block in the colour picked from the placeholder image. For
        // example a picked colour of 200, 100, 50 becomes argb 180, 200, 100, 50, about 70%
        // opaque.
        if (showWith3Color && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PaletteUtil.extractColor(context, placeholder, (color, size, selection) -> {
                int alphaColor = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(cornerStyleBean == null ? 0 : cornerStyleBean.getCornerRadius());
                gradientDrawable.setColor(alphaColor);
                colorBorderImageView.setBackground(gradientDrawable);
            });
        } else {
            // Both branches cache to disk and apply the priority; only the non-skipping branch
            // shows the placeholder drawable while loading.
            if (skipPlaceHolderCache) {
                colorBorderImageView.setUrls(placeholder, mask, focusImg, errorImg, ((RequestOptions) requestOptions
                        .diskCacheStrategy(DiskCacheStrategy.ALL)).priority(priority));
            } else {
                colorBorderImageView.setUrls(placeholder, mask, focusImg, errorImg, ((RequestOptions) requestOptions
                        .placeholder(R.drawable.placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)).priority(priority));
            }
        }
        return colorBorderImageView;
    }

    /**
     * The radius is treated as mm and converted to pixels when a context is given; with a null
     * context the raw value is used as pixels. The transform margin is always 0.
     */
    public static RequestOptions createRequestOptions(Context context, int radius, RoundedCornersTransformation.CornerType cornerType) {
        RequestOptions requestOptions;
        if (context == null) {
            requestOptions = GlideOptions.getInstance().createRequestOptions().transform(new RoundedCornersTransformation(radius, 0, cornerType));
        } else {
            requestOptions = GlideOptions.getInstance().createRequestOptions().transform(new RoundedCornersTransformation(AutoSizeUtils.mm2px(context,radius), 0, cornerType));
        }
        return requestOptions;
    }

    /**
     * Null, empty and unknown values all give ALL, since default shares the ALL case; matching is
     * case-sensitive, so "top_left" also gives ALL.
     */
    public static RoundedCornersTransformation.CornerType parseCornerType(String cornerType) {
        RoundedCornersTransformation.CornerType cornerType1 = RoundedCornersTransformation.CornerType.ALL;
        if (TextUtils.isEmpty(cornerType)) {
            return cornerType1;
        }
        switch (cornerType) {
            default:
            case "ALL":
                cornerType1 = RoundedCornersTransformation.CornerType.ALL;
                break;
            case "TOP_LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.TOP_LEFT;
                break;
            case "TOP_RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.TOP_RIGHT;
                break;
            case "BOTTOM_LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.BOTTOM_LEFT;
                break;
            case "BOTTOM_RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.BOTTOM_RIGHT;
                break;
            case "TOP":
                cornerType1 = RoundedCornersTransformation.CornerType.TOP;
                break;
            case "BOTTOM":
                cornerType1 = RoundedCornersTransformation.CornerType.BOTTOM;
                break;
            case "LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.LEFT;
                break;
            case "RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.RIGHT;
                break;
            case "OTHER_TOP_LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.OTHER_TOP_LEFT;
                break;
            case "OTHER_TOP_RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.OTHER_TOP_RIGHT;
                break;
            case "OTHER_BOTTOM_LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.OTHER_BOTTOM_LEFT;
                break;
            case "OTHER_BOTTOM_RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.OTHER_BOTTOM_RIGHT;
                break;
            case "DIAGONAL_FROM_TOP_LEFT":
                cornerType1 = RoundedCornersTransformation.CornerType.DIAGONAL_FROM_TOP_LEFT;
                break;
            case "DIAGONAL_FROM_TOP_RIGHT":
                cornerType1 = RoundedCornersTransformation.CornerType.DIAGONAL_FROM_TOP_RIGHT;
                break;
        }
        return cornerType1;
    }

    /**
     * The live list, not a copy.
     */
    List<AppInfoWrapper> getAppInfoList() {
        return appInfoList;
    }

    /**
     * Null before attach and after release; createItemView relies on this to skip creating views.
     */
    protected Context getContext2() {
        return boundaryLayout == null ? null : boundaryLayout.getContext();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Cancels the pending render and drops the view references and id lists; page, listeners and
     * callbacks stay, so a later attach can build the page again.
     */
    public void release() {
        cancelTimer();
        parentGroup = null;
        boundaryLayout = null;
        defaultFocusView = null;
        lastView = null;
        leftView = null;
        rightView = null;
        magicalView = null;
        appInfoList.clear();
        numViewIds.clear();

    }

    public BoundaryLessLayout getBoundaryLayout() {
        return boundaryLayout;
    }

    @Override
    public void onForbidFocus(View view, int direction) {
        if (boundaryViewListener != null) {
            boundaryViewListener.onForbidFocus(view, direction);
        }
    }

    /**
     * Affects only views created afterwards; views already rendered keep their old position and
     * load priority.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setBoundaryViewListener(EpgItemView.ViewForbidFocusListener viewForbidFocusListener) {
        this.boundaryViewListener = viewForbidFocusListener;
    }

    public void setPageLoadListener(PageLoadListener pageLoadListener) {
        this.pageLoadListener = pageLoadListener;
    }

    public void setItemCallback(EpgItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public EpgItemView getDefaultFocusView() {
        return defaultFocusView;
    }

    public EpgItemView getMagicalView() {
        return magicalView;
    }

    public void setBoundaryNullHandler(BoundaryNullHandler boundaryNullListener) {
        this.boundaryNullListener = boundaryNullListener;
    }

    public void setFocusedView(View focusedView) {
        this.focusedView = focusedView;
    }

    public EpgItemView getLeftView() {
        return leftView;
    }

    public EpgItemView getRightView() {
        return rightView;
    }

    public void setPage(EpgPage page) {
        // A page that already has content is never replaced. The new page is used only while the
        // current one is empty or unattached, and loading restarts only while attached.
        if (isPageEmpty()) {
            this.page = page;
        }else {
            return;
        }
        if (boundaryLayout == null) {
            return;
        }
        // Same screen-to-design ratio as in attach, applied to the blank space of the newly
        // accepted page before it renders.
        float scale = (float) ScreenUtils.getRawScreenSize(getContext2())[1] / AutoSizeConfig.getInstance().getDesignHeightInDp();
        this.boundaryLayout.setBoundMarginTop((int) (page.getTopBlank() * scale));
        this.boundaryLayout.setBoundMarginBottom((int) (page.getBottomBlank() * scale));
        startLoading();
    }

    public EpgPage getPage() {
        return page;
    }

    /**
     * findAppViews returns null only when detached or given no package name; while attached it
     * returns a list, possibly empty, so the model fallback below runs only while detached, and an
     * attached page with no matching view changes nothing.
     */
    public void updateDownloadProgress(String packageName, int downloadProgress) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        List<EpgItemView> itemViews = findAppViews(packageName);
        if (itemViews != null) {
            for (EpgItemView itemView : itemViews) {
                // findAppViews has already given every returned view a data object, so the cast
                // and write reach an object.
                TargetApkOpen targetApkOpen = (TargetApkOpen) itemView.getEpgChild().dataObject;
                targetApkOpen.downloadProgress = downloadProgress;
                itemView.refreshAppProgress();
            }
        } else {
            // While detached, the value is written into the page model so the next render starts
            // from it; only top-level items are searched, not nested ones.
            if (page != null && page.getItems() != null) {
                for (EpgPage.ItemsBean item : page.getItems()) {
                    EpgPage.ItemsBean.ChildItemBean childItem = item.getChildItem();
                    if (childItem != null) {
                        Object dataObject = childItem.dataObject;
                        if (dataObject instanceof TargetApkOpen) {
                            TargetApkOpen targetApkOpen = (TargetApkOpen) dataObject;
                            if (packageName.equals(targetApkOpen.getPackageName())) {
                                targetApkOpen.downloadProgress = downloadProgress;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like updateDownloadProgress, but for the state string.
     */
    public void updateDownloadState(String packageName, String state) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        List<EpgItemView> itemViews = findAppViews(packageName);
        if (itemViews != null) {
            for (EpgItemView itemView : itemViews) {
                TargetApkOpen targetApkOpen = (TargetApkOpen) itemView.getEpgChild().dataObject;
                targetApkOpen.downloadState = state;
                itemView.refreshAppProgress();
            }
        } else {
            if (page != null && page.getItems() != null) {
                for (EpgPage.ItemsBean item : page.getItems()) {
                    EpgPage.ItemsBean.ChildItemBean childItem = item.getChildItem();
                    if (childItem != null) {
                        Object dataObject = childItem.dataObject;
                        if (dataObject instanceof TargetApkOpen) {
                            TargetApkOpen targetApkOpen = (TargetApkOpen) dataObject;
                            if (packageName.equals(targetApkOpen.getPackageName())) {
                                targetApkOpen.downloadState = state;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches by package name among the recorded ids; a matching view with no data object gets an
     * empty TargetApkOpen so callers have an object to write to. Views that are no longer under
     * the layout are left out.
     */
    private List<EpgItemView> findAppViews(String packageName) {
        if (this.boundaryLayout == null || this.appInfoList == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        List<EpgItemView> views = new ArrayList<>();
        for (AppInfoWrapper appInfoWrapper : appInfoList) {
            if (!packageName.equals(appInfoWrapper.getPackageName())) {
                continue;
            }
            View view = boundaryLayout.findViewById(appInfoWrapper.getViewId());
            if (view instanceof EpgItemView) {
                EpgItemView itemView = (EpgItemView) view;
                if (itemView.getEpgChild() != null) {
                    if (itemView.getEpgChild().dataObject == null) {
                        itemView.getEpgChild().dataObject = new TargetApkOpen();
                    }
                    views.add(itemView);
                }
            }
        }
        return views;
    }

    /**
     * Attached views reset their own download widget; while detached, the model state is set to
     * null and progress to -1.
     */
    public void resetDownloadState(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        List<EpgItemView> itemViews = findAppViews(packageName);
        if (itemViews != null) {
            for (EpgItemView itemView : itemViews) {
                itemView.resetAppDownloadView();
            }
        } else {
            if (page != null && page.getItems() != null) {
                for (EpgPage.ItemsBean item : page.getItems()) {
                    EpgPage.ItemsBean.ChildItemBean childItem = item.getChildItem();
                    if (childItem != null) {
                        Object dataObject = childItem.dataObject;
                        if (dataObject instanceof TargetApkOpen) {
                            TargetApkOpen targetApkOpen = (TargetApkOpen) dataObject;
                            if (packageName.equals(targetApkOpen.getPackageName())) {
                                targetApkOpen.downloadState = null;
                                targetApkOpen.downloadProgress = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Label data is JSON whose target field holds another JSON target; any parse failure is
     * printed and the view gets no badge.
     */
    private void handleLabel(EpgItemView view, String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            //标签内的页面数据为json
            EPGLabel epgLabel = JSON.parseObject(data, EPGLabel.class);
            if (epgLabel != null && !TextUtils.isEmpty(epgLabel.target)) {
                TargetBean target = JSON.parseObject(epgLabel.target, TargetBean.class);
                handlePageOpen(view, target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a pageOpen target whose page code passes isSpecialPageCode adds a count badge to the
     * view; other targets leave it unchanged.
     */
    private void handlePageOpen(EpgItemView view, TargetBean target) {
        try {
            if (view != null && target != null) {
                if ("pageOpen".equals(target.getTargetType())) {
                    TargetPageOpen pageOpen = JSON.parseObject(target.getTargetData(), TargetPageOpen.class);
                    if (pageOpen != null) {
                        if (isSpecialPageCode(pageOpen.getPageCode())) {
                            addBoundaryNumView(view);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from attach with the page's screen id when the page has no items; a page handed back
     * through setPage is accepted while this page is still empty.
     */
    public interface PageLoadListener {
        void onPageLoad(String screenId);
    }

    /**
     * This class calls onItemClick, onItemLongClick, onPageShown, the two magical-view methods and
     * bindRecyclerView; the page index passed along is this wrapper's pageIndex.
     */
    public interface EpgItemCallback {
        void onItemClick(EpgItemView view);

        boolean onItemLongClick(EpgItemView view);

        void onPageShown(View magicalView, View focusView,int index);

        void onMagicalViewInvisible(View view, int pageIndex);

        void onMagicalViewVisible(View view, int pageIndex);

        void onImageGroupChanged(int pageIndex, EpgBannerImage.ImageGroupBean group);

        void bindRecyclerView(EpgRecyclerView recyclerView,EpgPage.ItemsBean parent);

        void onNameListShown(int epgNameListStyle, EpgNameGroup epgNameGroup, EpgListStyle epgListStyle, View layout);

        void onNameGroupChanged(int pageIndex, EpgNameGroup epgNameGroup);

        void onImageShown(ImageView imageView, int position,int size, String type, int index);

        void onItemAttached(EpgItemView epgItemView);

        void onViewRefresh(View view);
    }
}
