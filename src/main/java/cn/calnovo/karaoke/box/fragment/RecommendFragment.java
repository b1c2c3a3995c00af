/*
 * Shows a two-pane recommendation page: a menu list on the left and a paged song grid on the
 * right, with a sidebar and an optional QR code panel. Setup runs in two stages. First,
 * initialize() in onActivityCreated creates the delayed task, presenters and adapters and reads
 * the arguments. Then onLazyInitView binds listeners, wires focus routes and asks the menu
 * presenter for the menu. When the menu arrives, its first entry is highlighted; highlightMenu
 * records curMenuPos and starts debounceTask, whose run loads page 1 of that entry's songs. Song
 * pages come back through the MusicListView callbacks, and scrolling near the end asks for the
 * next page.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.adapter.MenuAdapter;
import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.base.MainPageDelegate;
import cn.calnovo.karaoke.box.category.MenuListPresenter;
import cn.calnovo.karaoke.box.category.MenuPresenter;
import cn.calnovo.karaoke.box.category.MenuView;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.FragmentRecommendBinding;
import cn.calnovo.karaoke.box.databinding.SubViewQrcodeSmallBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.ProgressView;
import cn.calnovo.karaoke.box.view.WheelFocusListView;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.karaoke.box.widget.TopicBar;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnViewBaseAdapter;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecommendFragment extends BaseMusicListFragment<FragmentRecommendBinding> implements MusicListView, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener {
    /**
     * ns, type and id name the list being shown; they start from the arguments, are replaced by
     * the chosen menu item, and are reused by paging and by add-all.
     */
    private String title,
            ns,
            type,
            id;
    /**
     * page is the last page requested, not the last one received; loadNextPageIfNeeded only asks
     * for a page number greater than it. curMenuPos is -1 until a menu entry is highlighted, so
     * the first highlightMenu(0) always counts as a change.
     */
    private int page        = 1;
    private int curMenuPos  = -1;

    /**
     * 左侧分类菜单的数据绑定
     * Data source of left menu list
     */
    private                     MenuAdapter                 menuAdapter;
    /**
     * {@link MenuPresenter} Presenter实例，数据请求入口
     */
    private                     MenuPresenter<MenuView>     menuPreseter;
    /**
     * 当前播放列表的分类菜单信息，用于切换菜单时的比对
     */
    private                     MenuBean.MenuItemBean       curMenu;
    /**
     * 延迟Runnable
     */
    private DelayedTask debounceTask;
    /**
     * View回调
     */
    private MenuView            menuView = new MenuView() {
        @Override
        public void showMenu(final List<MenuBean.MenuItemBean> menuItemBeanList) {
            // Replaces rather than appends, so a reload after onNewArguments keeps no old entries.
            menuAdapter.clear();
            menuAdapter.addAll(menuItemBeanList);
        }

        @Override
        public void onRequestFailed(int errorCode, String errorMsg) {
            // Dismisses the progress view, shows the empty or offline layer if no songs are
            // loaded, then puts focus on whichever pane can take it.
            updateStateView();
        }

        @Override
        public void onRequestPrepared(boolean requestFromUser) {
            // The fill layer is hidden first so the progress view does not sit over an earlier
            // no-data or no-network notice.
            hideFillLayer();
            showProgressDialog();
        }

        @Override
        public void onRequestSuccess() {
            focusViewLater(getMenuList());
            // Posted so the selection runs after the list has taken in the new items;
            // highlightMenu(0) then starts the delayed load of the first entry's songs. Errors
            // here are only printed.
            getMenuList().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getMenuList().setSelection(0);
                        highlightMenu(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * {@link MusicListPresenter} Presenter实例，数据请求入口
     */
    private MusicListPresenter<MusicListView>   songListPreseter;
    /**
     * Bound over the same root as the main binding in inflateBinding; uses either check for null
     * or run only from the QR view's own focus events.
     */
    @Nullable
    private SubViewQrcodeSmallBinding qrBinding;
    private Disposable requestDisposable;

    /**
     * Rolls page back to match the items actually loaded, so a failed page can be asked for again.
     * With a page size (toItemCount(3)) of 24: 48 items give page 2, so the next scroll asks for
     * page 3 again; 50 items give 50/24+1 = 3; no items give page 1.
     */
    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        // 计算当前的页数
        if (adapter.getCount() % toItemCount(3) > 0) {
            page = adapter.getCount() / toItemCount(3) + 1;
        } else if (adapter.getCount() / toItemCount(3) == 0) {
            page = 1;
        } else {
            page = adapter.getCount() / toItemCount(3);
        }
        // 更新界面状态
        updateStateView();
        // 网络未连接时提示
        // Show bottom toast if network is off line
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }

    }

    @Override
    public void onPicInfo(OttPicBean piclist) {
        // A null result leaves the collect state as it is; favorited equal to 1 marks the list
        // collected, any other value clears it.
        if (piclist != null) {
            setCollected(piclist.favorited == 1);
            updateCollectState(piclist.favorited == 1, false);
        }
    }

    @Override
    public void onCountChanged(int count) {
        setTitleCount(count);
    }

    @Override
    public void onDataLoaded(List<MusicListInfoBean.MusicInfo> musicInfoBeanList) {
        // Appends only; the grid is cleared in onRequestPrepared, so pages loaded by scrolling
        // extend what is already shown.
        adapter.addAll(musicInfoBeanList);
        adapter.notifyDataSetChanged();
    }

    // called in onActivityCreated
    protected void initialize() {
        // 数据绑定，一些控件的默认状态
        // initialize controls
        initObjects();

        // 解析传递进来的参数内容
        // parse the arguments
        parseArguments();

        // 设置右侧边栏
        // set the page sidebar
        setPageSidebar(getSidebarView());
    }

    @Override
    public void showProgressDialog() {
        getProgressView().setMessage("").show();
    }

    @Override
    public void dismissProgressDialog() {
        getProgressView().hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 初始化
        // initialize the controls
        initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the delayed menu switch so selectMenuAt does not run after the fragment is
        // destroyed.
        debounceTask.cancel();
    }

    @Override
    public void onDestroyView() {
        // Stops the QR code load started in onLazyInitView; the field stays null when the layout
        // has no QR views.
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        debounceTask.cancel();
        menuPreseter.detachView();
        songListPreseter.detachView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean qr = qrBinding != null;
        // Back pressed while the small QR panel is focused returns focus to the menu list and
        // consumes the key; any other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (qr && qrBinding.qrLayoutSmall.hasFocus()) {
                getViewBinding().fslMenus.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 左侧菜单方面的焦点切换逻辑，配合菜单网格中的延迟加载
        // focus change
        super.onFocusChange(v, hasFocus);
        // Re-applies the highlight when the menu gains or loses focus so its focused style
        // follows; once curMenuPos is set, the unchanged position returns early and no reload
        // starts.
        if (v.getId() == R.id.fsl_menus) {
            highlightMenu(curMenuPos);
        }else if (v.getId() == R.id.qrLayoutSmall) {
            // Focusing the small QR panel records a click event and reveals the large QR image;
            // losing focus hides it again.
            if (hasFocus) {
                TrackManager trackManager = TrackManager.getInstance();
                String page = ConstPage.classToPageCode(this.getClass());

                trackManager.trackEvent(TrackType.button_click, page, "left_side_qr");
                qrBinding.qrLayoutLarge.setVisibility(View.VISIBLE);
            } else {
                qrBinding.qrLayoutLarge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Focus is moved into the clicked list first, so hasMenuFocus and the highlight style
        // treat it as focused.
        if (!parent.hasFocus()) {
            parent.requestFocus();
        }
        if (parent.getId() == R.id.fsl_menus) {
            highlightMenu(position);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // 左侧菜单选择事件的回调，将事件传递给 {@code highlightMenu(int)}
        // handle the selection
        if (parent == null) {
            return;
        }
        // Menu selections go through highlightMenu and its delay; grid selections only check
        // whether another page is needed.
        if (parent.getId() == R.id.fsl_menus) {
            highlightMenu(position);
        } else if (parent.getId() == R.id.fsm_content) {
            loadNextPageIfNeeded(parent);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPrepared(boolean fromUser) {
        // selectMenu calls loadMusicList with true and paging calls it with false; only the true
        // case clears the grid, moves the selection to 0 and restarts paging at 1.
        if (fromUser) {
            adapter.clear();
            if (getListView() instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
            }
            page = 1;
            adapter.notifyDataSetChanged();

            showProgressDialog();
        }

        hideFillLayer();
    }

    @Override
    public void onRequestSuccess() {
        // 选择位置超出列表范围时，手动置歌单列表的选择位于第一
        // Reset the selection to the first item when it is out of range
        if (adapter.getCount() > 0 && getListView().getSelectedItemPosition() >= adapter.getCount()) {
            if (getListView() instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
            }
            getListView().setSelection(0);
        }
        // 将右侧列表显示到正常状态
        updateStateView();
        // 右侧列表，选择菜单后，手动请求焦点（右侧列表中）
        // Focus the first item
        if (!hasMenuFocus() && adapter.getCount() > 0 && !getListView().hasFocus()) {
            // Skipped while the menu holds focus, so a user still moving through the menu is not
            // pulled into the grid when the list arrives.
            getListView().requestFocus();
            getListView().setSelection(0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll callback; the page check in loadNextPageIfNeeded keeps repeated
        // calls from sending the same request twice.
        loadNextPageIfNeeded(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停止滚动时选中第一个可见项
        // Select the first visible item when scrolling stops
        if (scrollState == SCROLL_STATE_IDLE && getSongGrid() != null) {
            // The check keeps the selection within the loaded items.
            if (getSongGrid().getFirstVisiblePosition() < adapter.getCount()) {
                getSongGrid().setCurrentSelectItemPosition(getSongGrid().getFirstVisiblePosition());
                getSongGrid().setSelection(getSongGrid().getFirstVisiblePosition());
            }
        }
    }

    /**
     * 解析参数内容，包括左侧列表菜单的加载信息，右侧列表歌曲的加载信息，标题栏的文字显示
     * Parse the required arguments
     */
    private void parseArguments() {
        // 解析传进来的参数，如果参数为空，使用默认的参数
        Bundle arguments = getArguments();
        // Only keys that are present overwrite the fields, so on onNewArguments a missing key
        // keeps its previous value; with no bundle at all the recommend/album/home list is used
        // and title keeps its current value.
        if (arguments != null) {
            if (arguments.containsKey("TITLE")) {
                title = arguments.getString("TITLE");
            }
            if (arguments.containsKey("MESSAGE_NS")) {
                ns = arguments.getString("MESSAGE_NS");
            }
            if (arguments.containsKey("MESSAGE_TYPE")) {
                type = arguments.getString("MESSAGE_TYPE");
            }
            if (arguments.containsKey("MESSAGE_ID")) {
                id = arguments.getString("MESSAGE_ID");
            }
        } else {
            ns = "recommend";
            type = "album";
            id = "home";
        }
        // 测试打印参数的内容
        Logger.i("title=%s,ns=%s,type=%s,id=%s", title, ns, type, id);
    }

    // 初始化控件监听、焦点路线和数据请求
    private void initViews() {
        // Listeners and focus routes are set up before any request, so menu and song callbacks
        // find a fully wired view.
        setTitle(title);
        getSidebarView().setChildOnFocusChangeListener(this);
        getMenuList().setAdapter(menuAdapter);
        getMenuList().setOnItemClickListener(this);
        getMenuList().setOnFocusChangeListener(this);
        getSongGrid().setOnFocusChangeListener(this);
        getSongGrid().setOnItemSelectedListener(this);
        if (qrBinding != null) {
            qrBinding.qrLayoutSmall.setOnFocusChangeListener(this);
            qrBinding.qrLayoutSmall.setVisibility(View.VISIBLE);
        }
        getSongGrid().setOnScrollListener(this);

        setupFocusRoutes();

        // Presenters
        menuPreseter.attachView(menuView);
        // Only the menu is requested here; songs are requested later, when a menu entry is
        // selected through highlightMenu.
        menuPreseter.loadMenu(true, ns, type, id);
        getSongGrid().setAdapter(adapter);
        getSongGrid().setOnItemInnerClickListener(this);
        songListPreseter.attachView(this);
    }

    @Override
    protected void onLoadMore(AbsListView listView) {
        loadNextPageIfNeeded(listView);
    }

    protected void setTitle(String title) {
        this.title = title;
        getTopicBar().setTitle(this.title);
    }

    /**************************************************************
     * 逻辑方法
     *************************************************************/
    private boolean isSameMenu(MenuBean.MenuItemBean menuItemBean) {
        // With no current menu, every item counts as new; onNewArguments clears curMenu so the
        // first entry reloads even if it matches the old one.
        if (curMenu == null) {
            return false;
        }
        // The item is the same only if id, ns and type all match; TextUtils.equals counts two
        // nulls as equal.
        return TextUtils.equals(curMenu.getId(), menuItemBean.getId()) &&
                TextUtils.equals(curMenu.getNs(), menuItemBean.getNs()) &&
                TextUtils.equals(curMenu.getType(), menuItemBean.getType());
    }

    /**
     * Walks up the parent chain and returns false at the first parent that is not a View, which is
     * where the view tree ends.
     */
    private boolean isDescendant(View view, View parent) {
        if (view == null || parent == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Handed to the grid in setupFocusRoutes. Gives the selected position only when some view has
     * focus and that position is on screen, otherwise the first visible one; with items 12 to 23
     * visible and 30 selected it returns 12.
     */
    private int getCurrentColumnPosition() {
        if (getFocusedView() != null) {
            if (getSongGrid().getSelectedItemPosition() < getSongGrid().getFirstVisiblePosition() || getSongGrid().getSelectedItemPosition() > getSongGrid().getLastVisiblePosition()) {
                return getSongGrid().getFirstVisiblePosition();
            }
            return getSongGrid().getSelectedItemPosition();
        }
        return getSongGrid().getFirstVisiblePosition();
    }

    // 列表滚动到接近尾部时加载下一页
    private void loadNextPageIfNeeded(AdapterView<?> parent) {
        if (parent == null) {
            return;
        }
        // Fires once at most toItemCount(2) items remain past the last visible one. With a page
        // size of 24 and 24 items loaded, nextPage is 24/24+1 = 2 and page moves from 1 to 2
        // before the request. Later scroll events compute 2 again and send nothing until page 2's
        // items raise the count. A null list info or a last page stops paging.
        if (adapter.getCount() - parent.getLastVisiblePosition() <= toItemCount(2)) {
            MusicListInfoBean listInfo = songListPreseter.getMusicListInfo();

            // 计算请求页码
            // Calculate next page
            int nextPage = (adapter.getCount() / toItemCount(3)) + 1;
            if (listInfo != null && !listInfo.isLastPage() && nextPage > page) {
                page = nextPage;
                songListPreseter.loadMusicList(false, ns, type, id, page, toItemCount(3));
            }
        }
    }

    /**
     * Empty menus and out-of-range positions are ignored, so a curMenuPos left over from an
     * earlier, longer menu does nothing.
     */
    private void selectMenuAt(int pos) {
        if (menuAdapter.isEmpty()) {
            return;
        }
        if (pos >= 0 && menuAdapter.getCount() > pos) {
            selectMenu((MenuBean.MenuItemBean) menuAdapter.getItem(pos));
        }
    }

    private void selectMenu(MenuBean.MenuItemBean item) {
        if (item == null) {
            return;
        }
        // Selecting the entry already shown does not reload, so the pages already loaded are kept.
        if (isSameMenu(item)) {
            return;
        }
        curMenu = item;

        setTitle(item.getName());
        setTitleCount(0);
        ns = item.getNs();
        type = item.getType();
        id = item.getId();
        setMusicListId(id);
        TrackManager.getInstance().trackEvent(TrackType.filter_media_type, item.getLeikeName(), id);

        // While the new list loads, right focus from the menu points back at the menu itself;
        // restoreFocus, called from updateStateView on success or failure, points it at the grid
        // again.
        getMenuList().setNextFocusRightId(getMenuList().getId());
        page = 1;
        // The request always starts at page 1 with the same page size that paging and
        // onRequestFailed use.
        songListPreseter.loadMusicList(true, ns, type, id, 1, toItemCount(3));
    }

    private void restoreFocus() {
        getMenuList().setNextFocusRightId(getSongGrid().getId());

        // Focus is left alone if it is already in one of the three panes. Otherwise it goes, in
        // order, to the active menu, to the grid if it has songs, to the menu if it has entries,
        // or to the sidebar's default view.
        if (getMenuList().hasFocus() || getSongGrid().hasFocus() || getSidebarView().hasFocus()) {
            return;
        }
        View target;
        if (isMenuActive()) {
            target = getMenuList();
        } else if (adapter.getCount() > 0) {
            target = getSongGrid();
        } else if (menuAdapter.getCount() > 0) {
            target = getMenuList();
        } else {
            target = getSidebarView().getDefaultFocusView();
        }
        focusViewLater(target);
    }

    private void updateStateView() {
        dismissProgressDialog();
        // An empty grid clears the count, hides the grid and shows the no-data or no-network
        // layer. The page-down image appears only with more than 6 songs.
        if (adapter.isEmpty()) {
            setTitleCount(0);
            hideSongGrid();
            showNoDataOrNoNet();
            getEmptyView().setVisibility(View.GONE);
        } else {
            hideFillLayer();
            showSongGrid();
            if (adapter.getCount() > 6) {
                getEmptyView().setVisibility(View.VISIBLE);
            } else {
                getEmptyView().setVisibility(View.GONE);
            }
        }
        // Runs last because hiding the grid above can take focus away from it.
        restoreFocus();
    }

    private void highlightMenu(int index) {
        // -1, meaning nothing highlighted yet, maps to the first entry.
        if (index == -1) {
            index = 0;
        }

        // The focused style applies only with key focus on the menu, never in touch mode.
        boolean showFoucus = !getMenuList().isInTouchMode() && getMenuList().hasFocus();
        // The adapter selection is set before the early return, so a focus change restyles the row
        // even when the position is unchanged.
        menuAdapter.setSelection(index, showFoucus);

        if (curMenuPos == index || menuAdapter.isEmpty()) {
            return;
        }
        // Only a new position is stored and starts debounceTask; its run reads curMenuPos when it
        // fires, so a quick pass over several entries loads whichever entry is current at that
        // moment.
        curMenuPos = index;
        getMenuList().setSelection(index);

        // 延迟切换右侧列表内容
        debounceTask.start(true);
    }

    private boolean hasMenuFocus() {
        View focusView = getFocusedView();
        // True when the list or any view inside it has focus; isMenuActive below also needs
        // entries and a shown list.
        return getMenuList().hasFocus() || focusView == getMenuList() || isDescendant(focusView, getMenuList());
    }

    private boolean isMenuActive() {
        View focusView = getFocusedView();
        return menuAdapter != null && menuAdapter.getCount() > 0 && getMenuList().isShown() &&
                (focusView == getMenuList() || isDescendant(focusView, getMenuList()));
    }

    /**
     * Puts "(n)" in the subtitle for a positive count and clears it for zero or less; 12 gives
     * "(12)".
     */
    private void setTitleCount(long count) {
        setTitleText(count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "");
    }

    private void setTitleText(CharSequence text) {
        getTopicBar().setSubtitle(text);
    }

    private ImageView getEmptyView() {
        return getViewBinding().ivPageDown;
    }

    private WheelFocusListView getMenuList() {
        return getViewBinding().fslMenus;
    }

    private FocusStateMultiColumnView getSongGrid() {
        return getViewBinding().fsmContent;
    }

    public void showSongGrid() {
        if (getSongGrid().getVisibility() != View.VISIBLE) {
            getSongGrid().setVisibility(View.VISIBLE);
        }
    }

    public void hideSongGrid() {
        if (getSongGrid().getVisibility() != View.GONE) {
            getSongGrid().setVisibility(View.GONE);
        }
    }

    private PageSidebar getSidebarView() {
        return getViewBinding().pageSidebar;
    }

    private ProgressView getProgressView() {
        return getViewBinding().progressView;
    }

    private TopicBar getTopicBar() {
        return getViewBinding().topicBar;
    }

    private UniformFillLayer getFillLayer() {
        return getViewBinding().fillLayer;
    }

    private void initObjects() {
        // init runnables
        debounceTask = new DelayedTask(350) {
            @Override
            public void run() {
                try {
                    selectMenuAt(curMenuPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // 设置菜单适配器
        // init menu presenter
        menuPreseter = new MenuListPresenter<>();
        // Both adapters start on empty CopyOnWriteArrayList lists that the callbacks fill later.
        menuAdapter = new MenuAdapter(getContext(), new CopyOnWriteArrayList<MenuBean.MenuItemBean>(), R.layout.item_menu);

        // 设置网格适配器
        // init music presenter
        songListPreseter = new MusicListPresenter<>();
        // adapter is the base class's field and backs the song grid, getListView and the paging
        // arithmetic.
        adapter = new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<MusicListInfoBean.MusicInfo>(), MusicsAdapter.SongList.SEARCH);
        adapter.setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
    }

    private void setupFocusRoutes() {
        // Focus leaving the sidebar's children is routed to the song grid.
        getSidebarView().setChildFocusRoute(getSongGrid().getId());

        // Left and down from the menu loop back to the menu itself, and up goes to the small QR
        // panel when it exists, so focus cannot drift out of the left pane by accident.
        getMenuList().setNextFocusLeftId(getMenuList().getId());
        getMenuList().setNextFocusRightId(getSongGrid().getId());
        getMenuList().setNextFocusUpId(qrBinding != null ? qrBinding.qrLayoutSmall.getId() : getMenuList().getId());
        getMenuList().setNextFocusDownId(getMenuList().getId());

        getSongGrid().setNextFocusDownId(getSongGrid().getId());
        getSongGrid().setNextFocusUpId(getViewBinding().headerFocusView.getId());
        getSongGrid().setNextFocusLeftId(getMenuList().getId());
        getSongGrid().setNextFocusRightId(getSidebarView().getDefaultFocusView().getId());

        // The grid asks getCurrentColumnPosition for its column position whenever it needs one.
        getSongGrid().setColumnEnquire(this::getCurrentColumnPosition);
    }

    private void bindListeners() {
        // Both lists forward to the same onItemSelected, which tells them apart by view id.
        getViewBinding().fslMenus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RecommendFragment.this.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getViewBinding().fsmContent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RecommendFragment.this.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendFragment.this.onAddAllClick(v);
            }
        });
        // The page-down image passes the grid and a step of 1 to scrollListDown.
        getViewBinding().ivPageDown.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                RecommendFragment.this.onRefreshClick();
            }
        });
    }

    @Override
    protected AbsListView getListView() {
        return getSongGrid();
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return getViewBinding().pageSidebar;
    }

    @Override
    protected FragmentRecommendBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // The QR views are looked up in the same root, so the main layout decides whether
        // qrBinding has content.
        FragmentRecommendBinding binding = FragmentRecommendBinding.inflate(inflater, container, false);
        qrBinding = SubViewQrcodeSmallBinding.bind(binding.getRoot());
        return binding;
    }

    @Override
    protected View getContentView() {
        return getMenuList();
    }

    public void onRefreshClick() {
        scrollListDown(getSongGrid(), 1);
    }

    public void onAddAllClick(View view) {
        // Adds the whole current list, identified by ns and id, to the play list.
        if (view.getId() == R.id.btn_add_all) {
            addToPlayList(ns, id);
        }
    }

    public void hideFillLayer() {
        getFillLayer().hide();
    }

    @Override
    public void updateNowPlaying() {
        super.updateNowPlaying();
        // Refreshes the song rows so their now-playing state is redrawn.
        FocusStateMultiColumnViewBaseAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetHasChanged();
        }
    }

    @Override
    public void onNewArguments(Bundle bundle) {
        super.onNewArguments(bundle);

        // Re-reads the arguments and clears curMenu and curMenuPos, so the reloaded menu's first
        // entry always starts a song load.
        parseArguments();
        getViewBinding().topicBar.setTitle(title);

        curMenu = null;
        curMenuPos = -1;

        menuPreseter.loadMenu(true, ns, type, id);
    }

    @Override
    public void onNewData(Object data) {
        // A Bundle is treated as new arguments; any other data goes to the base class.
        if (data instanceof Bundle) {
            onNewArguments((Bundle)data);
        } else {
            super.onNewData(data);
        }
    }

    public void showNoDataOrNoNet() {
        // Picks the layer by connectivity: no data when online, no network when offline.
        if (NetworkUtil.isNetworkConnected(getContext())) {
            getFillLayer().showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_nomusic));
        } else {
            getFillLayer().showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose));
        }
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Listeners are bound before initViews starts the menu request; the QR code loads only
        // when the layout has QR views, and its Disposable is kept for onDestroyView.
        bindListeners();
        initViews();
        if (qrBinding != null) {
            MainPageDelegate doModelHelper = AppSettings.getInstance();
            requestDisposable = doModelHelper.loadQrCode(qrBinding.qrImage, qrBinding.qrHint);
        }
    }
}
