/*
 * Shows a carousel of menu items beside a paged song list on a focus-driven screen. A menu
 * presenter fills the banner; when the first load succeeds, or a page stays selected for 550 ms,
 * the chosen item's ns/type/id become the current query, the title and background change, and the
 * song presenter reloads from page one. Later pages load as the list nears its end, and nextPage
 * stops a page from being requested twice. Callbacks from both presenters end in
 * refreshEmptyState, which switches content, the empty layer, the back-to-top button and default
 * focus. setupListeners needs the adapter and presenters from initControllers, so
 * onActivityCreated must run before onLazyInitView.
 */
package cn.calnovo.karaoke.box.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.databinding.FragmentMusicBannerBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.category.MenuListPresenter;
import cn.calnovo.karaoke.box.category.MenuView;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.mzbanner.BannerViewHolder;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.track.TrackType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MusicBannerFragment extends BaseMusicListFragment<FragmentMusicBannerBinding>
        implements MusicListView, AbsListView.OnScrollListener {
    /**
     * musicNs, musicType and musicId form the query for the song list. They start from the
     * arguments and are replaced by each banner item that gets applied. defaultGroup is fixed in
     * readArguments.
     */
    private String title, musicNs, musicType, musicId, defaultGroup;
    /**
     * Loads the banner items and reports to loadListener, not to the fragment.
     */
    private MenuListPresenter musicLoader;
    /**
     * Loads song pages and reports to this fragment through the MusicListView callbacks.
     */
    private MusicListPresenter<MusicListView> pager;

    /**
     * Delays the banner-to-list switch. It is created in initControllers, and onDestroy expects it
     * to exist.
     */
    private DelayedTask delayedTask;
    /**
     * Written by onPageSelected and read only when delayedTask fires, so the page shown at that
     * moment is the one applied.
     */
    private int selectedBannerIndex = 0;//当前banner的选中对象
    /**
     * Highest page number already requested. loadNextPageIfNeeded asks only for pages above it. It
     * is reset to 1 for a new list and recomputed from the adapter size after a failure.
     */
    private int nextPage = 1;

    /**
     * A separate MenuView is needed because the fragment's own
     * onRequestFailed/onRequestPrepared/onRequestSuccess already serve the song presenter.
     */
    private MenuView loadListener = new MenuView() {
        @Override
        public void showMenu(List<MenuBean.MenuItemBean> items) {
            // One BannerItemHolder is built per page through the constructor reference.
            getViewBinding().banner.setPages(items, BannerItemHolder::new);
        }

        @Override
        public void onRequestFailed(int errorCode, String msg) {
            // A menu failure also goes through refreshEmptyState, which judges emptiness by the
            // song adapter, not by the banner.
            refreshEmptyState();
        }

        @Override
        public void onRequestPrepared(boolean reset) {

        }

        @Override
        public void onRequestSuccess() {
            // With no banner items there is nothing to apply, so only the empty state is shown.
            if (getViewBinding().banner.getDatas() == null || getViewBinding().banner.getDatas().size() == 0) {
                refreshEmptyState();
            } else {
                if (getViewBinding().banner.getVisibility() != View.GONE) {
                    //让焦点去焦点图
                    getViewBinding().banner.requestFocus();
                }
                // Item 0 is applied at once rather than through delayedTask, so the first song
                // list loads without waiting for a page change.
                selectBannerAt(0);
            }
        }
    };


    @Override
    protected FragmentMusicBannerBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentMusicBannerBinding.inflate(inflater, container, false);
    }

    @Override
    protected AbsListView getListView() {
        return getViewBinding().musicList;
    }

    /**
     * Builds and binds one banner page, and draws a focus border on it while it holds focus.
     */
    public class BannerItemHolder implements BannerViewHolder<MenuBean.MenuItemBean> {
        private ImageView imageView;
        /**
         * The placeholder is shown until the item's image finishes loading.
         */
        private RequestOptions requestOptions = GlideOptions.getInstance().createRequestOptions().placeholder(R.drawable.placeholder_horizontal);

        @Override
        public View createView(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_banner_item_album, null);
            imageView = view.findViewById(R.id.banner_image);
            // The lambda keeps the page root, so the border toggled is always this page's own
            // v_focused child.
            view.setOnFocusChangeListener((v, hasFocus) -> onItemFocusChanged(view, v, hasFocus));
            // Pressing right on a banner page moves focus to the song list.
            view.setNextFocusRightId(getViewBinding().musicList.getId());
            return view;
        }

        @Override
        public void onBind(Context context, int position, final MenuBean.MenuItemBean data) {
            // Each page shows the item's ottPic3 image.
            Glide.with(imageView)
                    .load(data.getOttPic3())
                    .apply(requestOptions)
                    .into(imageView);
        }

        private void onItemFocusChanged(View selectedView, View v, boolean hasFocus) {
            // The page root is stored as the focused view, and the border is shown; on focus loss
            // it is removed.
            if (hasFocus) {
                //获得焦点
                setFocusedView(selectedView);
                selectedView.findViewById(R.id.v_focused).setVisibility(View.VISIBLE);//显示边框
            } else {
                //失去焦点
                selectedView.findViewById(R.id.v_focused).setVisibility(View.GONE);//隐藏边框
            }
        }
    }

    public void showContent() {
        // If the banner is GONE, the method returns before the list is made visible. The banner
        // itself is shown only when it has items.
        if (getViewBinding().banner.getVisibility() == View.GONE) return;
        if (getViewBinding().banner.getDatas() != null && getViewBinding().banner.getDatas().size() > 0) {
            getViewBinding().banner.setVisibility(View.VISIBLE);
        }
        if (getViewBinding().musicList.getVisibility() != View.VISIBLE) {
            getViewBinding().musicList.setVisibility(View.VISIBLE);
        }
    }

    public void showEmptyState() {
        // The notice depends on connectivity at call time: no data when connected, otherwise no
        // network.
        if (NetworkUtil.isConnected(getContext())) {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_nomusic));
        } else {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose));
        }
    }

    protected void setTitle(String string) {
        // The title is stored as well as shown.
        title = string;
        getViewBinding().titleBar.setTitle(title);
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return getViewBinding().pageSidebar;
    }

    @Override
    protected void onLoadMore(AbsListView view) {
        // The base class's load-more hook and onScroll share the same paging check.
        loadNextPageIfNeeded(view);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Clicks are wired first; setupListeners then attaches the presenters and starts the menu
        // request.
        bindClickListeners();
        setupListeners();
    }

    /**
     * 判断轮播图是否获得焦点
     */
    private boolean isListFocused() {
        // Returns true when focus is on the banner or anywhere inside it, including the page
        // views. onRequestSuccess uses this so a finished list load does not take focus away from
        // the banner.
        View focusedView = getFocusedView();
        if (getViewBinding().banner.hasFocus()
                || focusedView == getViewBinding().banner
                || isViewInside(focusedView, getViewBinding().banner)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPicInfo(OttPicBean itemDetailInfo) {
        if (itemDetailInfo != null) {
            // favorited equal to 1 counts as collected; any other value counts as not collected.
            setCollected(itemDetailInfo.favorited == 1);
            updateCollectState(itemDetailInfo.favorited == 1, false);
        }
    }

    @Override
    public void onCountChanged(int count) {
        // A count of zero or less clears the subtitle.
        setCountText(count);
    }


    @Override
    public void onDataLoaded(List<MusicListInfoBean.MusicInfo> songs) {
        // Each page is appended. Clearing for a new list happens in onRequestPrepared(true).
        adapter.addAll(songs);
    }

    @Override
    public void showProgressDialog() {
        getViewBinding().loadingView.setMessage("").show();
    }

    /**
     * The banner is made INVISIBLE only when it has no items, while the list is always hidden.
     * INVISIBLE keeps the layout space, unlike GONE.
     */
    public void hideContentForEmpty() {
        if (getViewBinding().banner.getDatas() == null || getViewBinding().banner.getDatas().size() == 0) {
            getViewBinding().banner.setVisibility(View.INVISIBLE);//当集合为空时隐藏轮播图
        }
        if (getViewBinding().musicList.getVisibility() != View.INVISIBLE) {
            getViewBinding().musicList.setVisibility(View.INVISIBLE);
        }
    }

    public void hideLoading() {
        // Hides the fill layer, which removes the no-data or no-network notice.
        getViewBinding().fillLayer.hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the presenters, adapter and delayedTask that the later view setup relies on.
        initControllers();
        setPageSidebar(getViewBinding().pageSidebar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before any view exists, so the first menu request can use them.
        readArguments();
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops a pending banner switch from starting a load after the presenters
        // are detached.
        delayedTask.cancel();
        musicLoader.detachView();
        pager.detachView();
        super.onDestroy();
    }

    @Override
    public void onRequestFailed(int errorCode, String msg) {
        // nextPage is rebuilt from how many songs arrived. For example, if toItemCount(3) is 20:
        // 45 items gives 5 left over, so nextPage is 3; 0 items gives 1; 40 items gives 2. With 40
        // items, paging can then ask for page 3 again.
        if (adapter.getCount() % toItemCount(3) > 0) {
            nextPage = adapter.getCount() / toItemCount(3) + 1;
        } else if (adapter.getCount() / toItemCount(3) == 0) {
            nextPage = 1;
        } else {
            nextPage = adapter.getCount() / toItemCount(3);
        }
        refreshEmptyState();
        if (!NetworkUtil.isConnected(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    @Override
    public void onRequestPrepared(boolean reset) {
        // A reset starts a new list: the selection goes back to 0, the adapter is emptied, paging
        // restarts at 1 and the loading view is shown.
        if (reset) {
            AbsListView view = getListView();
            if (view instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) view).setCurrentSelectItemPosition(0);
            }
            adapter.clear();
            nextPage = 1;
            showProgressDialog();
        }
        // Runs on every request, so any empty or no-network notice is removed while loading.
        hideLoading();
    }

    @Override
    public void onRequestSuccess() {
        AbsListView view = getListView();
        // If the new list is shorter than the old selection index, the selection moves back to row
        // 0.
        if (adapter.getCount() > 0 && view.getSelectedItemPosition() >= adapter.getCount()) {
            if (view instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) view).setCurrentSelectItemPosition(0);
            }
            view.setSelection(0);
        }
        refreshEmptyState();
        // Focus moves to the list only when the banner does not hold it, the list has items and
        // the list is not already focused.
        if (!isListFocused() && adapter.getCount() > 0 && !view.hasFocus()) {
            view.requestFocus();
            view.setSelection(0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This runs on every scroll callback; the nextPage check inside stops repeated requests.
        loadNextPageIfNeeded(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the first visible row becomes the selection, so focus stays on
        // what is on screen.
        if (scrollState == SCROLL_STATE_IDLE && getViewBinding().musicList != null) {
            int position = getViewBinding().musicList.getFirstVisiblePosition();
            if (position < adapter.getCount()) {
                getViewBinding().musicList.setCurrentSelectItemPosition(position);
                getViewBinding().musicList.setSelection(position);
            }
        }
    }

    @Override
    protected View getContentView() {
        return getViewBinding().musicList;
    }

    @Override
    public void dismissProgressDialog() {
        getViewBinding().loadingView.dismiss();
    }

    /**
     * Every request result comes through here. The back-to-top button appears only when there are
     * more than 6 songs.
     */
    private void refreshEmptyState() {
        dismissProgressDialog();

        if (adapter.isEmpty()) {
            hideContentForEmpty();
            showEmptyState();
            getViewBinding().btnBackTop.setVisibility(View.GONE);
        } else {
            hideLoading();
            showContent();
            getViewBinding().btnBackTop.setVisibility(adapter.getCount() > 6 ? View.VISIBLE : View.GONE);
        }
        updateDefaultFocus();
    }

    private void setCountText(long count) {
        // For example, 15 shows "(15)", and 0 shows an empty subtitle.
        setSubtitleText(count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "");
    }

    private void setSubtitleText(CharSequence content) {
        getViewBinding().titleBar.setSubtitle(content);
    }

    /**
     * 轮播图切换选中状态
     */
    private void setupBannerPageListener() {
        //让ViewPager去做切换时间监听
        getViewBinding().banner.addPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //每个位置进行绑定
                selectedBannerIndex = position;
                // Each selection only records the index and starts the task. Whatever index is
                // current when the task runs gets loaded, so quick flipping does not load every
                // page passed.
                delayedTask.start(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initControllers() {
        // The 550 ms delay runs selectBannerAt. Exceptions are caught and printed so a failed
        // switch does not leave run().
        delayedTask = new DelayedTask(550L) {
            @Override
            public void run() {
                try {
                    selectBannerAt(selectedBannerIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        musicLoader = new MenuListPresenter<>();
        pager = new MusicListPresenter<>();
        // The adapter is backed by a CopyOnWriteArrayList and uses the SEARCH row style.
        adapter = new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(), MusicsAdapter.SongList.SEARCH);
        ((MusicsAdapter) adapter).setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
    }

    private void setupFocusRoutes() {
        // Up from the banner points back to itself, so focus cannot leave upward.
        getViewBinding().banner.setNextFocusUpId(getViewBinding().banner.getId());
        getViewBinding().pageSidebar.setChildFocusRoute(getViewBinding().musicList.getId());
        // Down from the list points to itself; left goes to the banner, right to the sidebar's
        // default view and up to the top bar.
        getViewBinding().musicList.setNextFocusDownId(getViewBinding().musicList.getId());
        getViewBinding().musicList.setNextFocusUpId(getViewBinding().topBar.getId());
        getViewBinding().musicList.setNextFocusRightId(getViewBinding().pageSidebar.getDefaultFocusView().getId());
        getViewBinding().musicList.setNextFocusLeftId(getViewBinding().banner.getId());
        // The list asks getVisibleSelectionPosition when it needs the current column position.
        getViewBinding().musicList.setColumnEnquire(this::getVisibleSelectionPosition);
    }

    private void bindClickListeners() {
        getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicBannerFragment.this.onAddAllClick(view);
            }
        });
        getViewBinding().btnBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollListToTop();
            }
        });
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Each key is read only if present, so a missing key leaves the field null.
            if (args.containsKey("TITLE"))
                title = args.getString("TITLE");
            if (args.containsKey("MESSAGE_NS"))
                musicNs = args.getString("MESSAGE_NS");
            if (args.containsKey("MESSAGE_TYPE"))
                musicType = args.getString("MESSAGE_TYPE");
            if (args.containsKey("MESSAGE_ID"))
                musicId = args.getString("MESSAGE_ID");
        }
        defaultGroup = "singleGroup1";
        // An absent or empty namespace falls back to "songAlbum".
        if (TextUtils.isEmpty(musicNs)) musicNs = "songAlbum";
        com.orhanobut.logger.Logger.i("title=%s,ns=%s,type=%s,id=%s", title, musicNs, musicType, musicId);
    }

    private void setupListeners() {
        setTitle(title);
        getViewBinding().pageSidebar.setChildOnFocusChangeListener(this);
        getViewBinding().musicList.setOnFocusChangeListener(this);
        setupFocusRoutes();
        // The adapter is set before the scroll listener, whose callbacks read adapter.getCount().
        getViewBinding().musicList.setAdapter(adapter);
        getViewBinding().musicList.setOnItemInnerClickListener(this);
        getViewBinding().musicList.setOnScrollListener(this);
        setupBannerPageListener();
        // Both presenters get their views before the menu request, so its callbacks have somewhere
        // to go.
        pager.attachView(this);
        musicLoader.attachView(loadListener);
        musicLoader.loadMenuFiltered(true, musicNs, musicType, defaultGroup, musicId);
    }

    private boolean isViewInside(View child, View ancestor) {
        // Returns true when child is the ancestor itself or sits below it. The walk stops once a
        // parent is not a View, which is the top of the hierarchy.
        if (child == null || ancestor == null) return false;
        View view = child;
        while (view != null) {
            if (view == ancestor) return true;
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else return false;
        }
        return false;
    }

    private int getVisibleSelectionPosition() {
        // While something is focused and the selection is on screen, the selection is used;
        // otherwise the first visible row is used.
        if (getFocusedView() != null && getViewBinding().musicList.getSelectedItemPosition() >= getViewBinding().musicList.getFirstVisiblePosition()
                && getViewBinding().musicList.getSelectedItemPosition() <= getViewBinding().musicList.getLastVisiblePosition()) {
            return getViewBinding().musicList.getSelectedItemPosition();
        } else {
            return getViewBinding().musicList.getFirstVisiblePosition();
        }
    }

    private void loadNextPageIfNeeded(AdapterView<?> view) {
        // The remaining count is the number of rows between the last visible row and the end of
        // the adapter.
        if (null == view) return;
        //当前显示最后一个对象到adapter最后的游标距离
        int restItemCount = adapter.getCount() - view.getLastVisiblePosition();
        //当小于指定页面的距离时。
        if (restItemCount <= toItemCount(2)) {
            MusicListInfoBean pinfo = pager.getMusicListInfo();
            //求出下一页的页码
            int pageNumber = adapter.getCount() / toItemCount(3) + 1;
            if (pinfo != null && !pinfo.isLastPage() && pageNumber > nextPage) {
                //记录要请求的页
                nextPage = pageNumber;
                pager.loadMusicList(false, musicNs, musicType, defaultGroup, musicId, pageNumber, toItemCount(3));
            }
        }
    }

    private void selectBannerAt(int pos) {
        // Positions outside the banner data are ignored without any change.
        if (getViewBinding().banner.getDatas().isEmpty()) return;
        if (pos < 0 || getViewBinding().banner.getDatas().size() <= pos) return;
        MenuBean.MenuItemBean item = (MenuBean.MenuItemBean) getViewBinding().banner.getDatas().get(pos);
        applyBanner(item);
    }

    /**
     * 申请轮播图布局
     */
    private void applyBanner(MenuBean.MenuItemBean item) {
        if (item == null) return;
        // An item with no background clears the background image.
        if (!TextUtils.isEmpty(item.background)) {
            Glide.with(this).load(item.background).error(0).into(getViewBinding().ivBackground);
        } else {
            getViewBinding().ivBackground.setImageResource(0);
        }
        setTitle(item.getName());//设置标题
        // The subtitle stays blank until onCountChanged reports the new list's count.
        setCountText(0);/*歌曲数量*/
        musicNs = item.getNs();
        musicType = item.getType();
        musicId = item.getId();
        setMusicListId(musicId);
        // When tracking parameters exist, they are updated to the new list and sent as the
        // tracking source.
        if (pageTrackParams != null) {
            pageTrackParams.put("ns", musicNs);
            pageTrackParams.put("type", musicType);
            pageTrackParams.put("id", musicId);
            pageTrackParams.put("title", item.getLeikeName());
            TrackManager.getInstance().setSource(pageTrackParams.toJSONString());
        }
        TrackManager.getInstance().trackEvent(TrackType.filter_media_type, item.getLeikeName(), musicId);
        // Paging restarts for the new list, then page 1 is requested with the new query.
        nextPage = 1;
        pager.loadMusicList(true, musicNs, musicType, defaultGroup, musicId, 1, toItemCount(3));
    }

    /**
     * 当指定的Content没有焦点的时候设置默认焦点到 Banner 或 ListView中
     */
    private void updateDefaultFocus() {
        // Focus is left alone if the banner, the list or the sidebar already has it. Otherwise it
        // goes to the list if it has songs, then to the banner if it has items, then to the
        // sidebar's default view.
        if (getViewBinding().banner.hasFocus() || getViewBinding().musicList.hasFocus() || getViewBinding().pageSidebar.hasFocus())
            return;
        View selectableView;
        if (adapter.getCount() > 0) {//列表不为空时
            selectableView = getViewBinding().musicList;
        } else if (getViewBinding().banner.getDatas() != null && getViewBinding().banner.getDatas().size() > 0) {//viewpager内容不为空时
            selectableView = getViewBinding().banner;
        } else {//都为空 选择我们的SideBar
            selectableView = getViewBinding().pageSidebar.getDefaultFocusView();
        }
        focusViewLater(selectableView);
    }

    public void scrollListToTop() {
        // Handler for the back-to-top button.
        scrollListDown(getViewBinding().musicList, 1);
    }

    public void onAddAllClick(View v) {
        // Only the sidebar's add-all button acts here; it adds the current list, chosen by musicNs
        // and musicId.
        if (v.getId() == R.id.btn_add_all) {
            addToPlayList(musicNs, musicId);
        }
    }
}
