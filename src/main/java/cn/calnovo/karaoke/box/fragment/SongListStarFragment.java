/*
 * Shows a paged grid of song lists with a page sidebar, a title whose subtitle carries the count,
 * and an empty or no-network layer. Setup is split: onActivityCreated calls initViews to create
 * the presenter and adapter, read the title and set focus routes. onLazyInitView then binds
 * listeners, attaches the presenter, loads the cover and requests page 1 of 45 items, so it relies
 * on initViews having run. A SongListPresenter drives the view through the SongListView callbacks:
 * onRequestPrepared, onSongListsLoaded, onCountChanged, then onRequestSuccess or onRequestFailed.
 * Scrolling requests further pages, a song-list removal event drops an entry, and clicking an
 * entry opens its songs. Every view is reached through getters that read frameBinding when a
 * subclass sets it.
 */
package cn.calnovo.karaoke.box.fragment;

import android.graphics.Bitmap;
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

import cn.calnovo.karaoke.box.adapter.SongListAdapter;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentSongListStarBinding;
import cn.calnovo.karaoke.box.databinding.FragmentSongListStarFrameBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.event.EventSongListRemove;
import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.searchinput.songlist.SongListPresenter;
import cn.calnovo.karaoke.box.searchinput.songlist.SongListView;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.BombGridView;
import cn.calnovo.karaoke.box.view.DrawableTextView;
import cn.calnovo.karaoke.box.view.ProgressView;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyMusicListContent;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.karaoke.box.widget.TopicBar;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 歌单列表
 *
 */
public class SongListStarFragment extends BaseFragment<FragmentSongListStarBinding> implements SongListView,
        AbsListView.OnScrollListener{
    private SongListPresenter<SongListView> presenter;
    /**
     * Highest page requested; it is raised before the request and rolled back in onRequestFailed.
     */
    private int page = 1;//第一页
    private String title;
    private SongListAdapter adapter;

    /**
     * When this is non-null, every view getter below reads from this layout instead of
     * getViewBinding().
     */
    protected FragmentSongListStarFrameBinding frameBinding;

    /**
     * Total reported by the presenter; refreshData lowers it locally when a list is removed.
     */
    private int count = 0;

    @Override public boolean isEventBusEnabled() {
        return true;
    }

    @Override protected FragmentSongListStarBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        return FragmentSongListStarBinding
                .inflate(inflater,container,false);
    }

    private void initDataAndAdapter() {
        presenter = new SongListPresenter<>();

        // Starts empty; pages are appended in onSongListsLoaded and cleared on a reset request.
        adapter = new SongListAdapter(this,new CopyOnWriteArrayList<>(),R.layout.item_songlist);
    }

    private void readTitleArgument() {
        // A missing or empty TITLE argument falls back to a fixed default title.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("TITLE")) {
                title = args.getString("TITLE");
            }
        }
        if (TextUtils.isEmpty(title)) {
            title ="收藏歌单";
        }
    }

    private void bindList() {
        setupListeners();
        applyTitle(title);
        // This fragment serves as the focus, scroll and sidebar focus listener; the adapter is set
        // and the presenter attached last, just before onLazyInitView sends the first request.
        getGridView().setOnFocusChangeListener(this);
        getGridView().setOnScrollListener(this);
        getSidebar().setChildOnFocusChangeListener(this);
        getGridView().setAdapter(adapter);
        presenter.attachView(this);
    }

    /**
     * 为组件绑定监听
     */
    private void setupListeners() {
        getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(parent,view,position,id);
            }
        });

        // The top icon is visible only for more than 15 items, see refreshEmptyState.
        getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopClick();
            }
        });

        // The action button, shown with the empty layer, opens MusicCategoryFragment.
        getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity2(MusicCategoryFragment.class);
            }
        });
    }

    private void initViews(){
        initDataAndAdapter();
        readTitleArgument();
        setPageSidebar(getSidebar());
        setupFocusRoutes();
    }

    /**
     * 配置列表与侧边栏的焦点路由
     */
    private void setupFocusRoutes() {
        // Focus routed into the sidebar is handed to the grid, up and down keep focus inside the
        // grid, and right goes to the sidebar's default view.
        getSidebar().setChildFocusRoute(getGridView().getId());
        getGridView().setNextFocusDownId(getGridView().getId());
        getGridView().setNextFocusUpId(getGridView().getId());
        getGridView().setNextFocusRightId(getSidebar().getDefaultFocusView().getId());
        // The grid asks getFocusedPosition for the position to work from.
        getGridView().setColumnEnquire(this::getFocusedPosition);
    }

    /**
     * 获取列表中当前应当聚焦的位置
     *
     * @return 选中项在可见范围内时为选中位置，否则为第一个可见位置
     */
    private int getFocusedPosition() {
        // Falls back to the first visible position when nothing is focused or the selection has
        // scrolled out of view, e.g. selection 5 with items 20 to 40 visible gives 20.
        return getFocusedView() != null
                && getGridView().getSelectedItemPosition() >= getGridView().getFirstVisiblePosition()
                && getGridView().getSelectedItemPosition() <= getGridView().getLastVisiblePosition()
                ? getGridView().getSelectedItemPosition()
                : getGridView().getFirstVisiblePosition();
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        bindList();
        loadCoverImage();
        // pageSize(3) is 45 items.
        presenter.loadSongLists(page,pageSize(3)); //第一页
    }


    /**
     * 滚动列表,加载下一页
     */
    private void loadMoreIfNeeded(AdapterView<?> listView) {
        if(listView == null){
            return;
        }
        int lastLine = listView.getLastVisiblePosition();  //显示的最后一条
        // More is loaded once at most 30 items (pageSize(2)) lie below the last visible one.
        if (adapter.getCount() - lastLine <= pageSize(2)) {
            SongListBean.SongListDate data =  presenter.getSongListDate();
            // e.g. 45 loaded gives nextPage 2, and 50 loaded, a short last page, also gives 2.
            int nextPage = adapter.getCount() / pageSize(3) + 1;
            // Needs a previous result that is not the last page; nextPage > page keeps repeated
            // scroll callbacks from requesting the same page again.
            if (data != null && !data.lastPage && nextPage > page) {
                // page moves up before the reply arrives, so a failure must lower it again.
                page = nextPage;
                presenter.loadSongLists(nextPage, pageSize(3));
            }
        }
    }

    /**
     * 将焦点偏移到菜单或列表项目
     */
    private void focusList() {
        // Focus is moved only when neither the sidebar nor the grid holds it: to the grid if it
        // has items, otherwise to the sidebar's default view.
        if (!getSidebar().hasFocus() && !getGridView().hasFocus()) {
            focusViewLater(!adapter.isEmpty() ? getGridView() : getSidebar().getDefaultFocusView());
        }
    }

    @Override
    public void onCountChanged(int i, int count) {
        this.count = count;
        setCountTitle(count);
    }

    /**
     * 设置歌单数量
     *
     * @param count 数量
     */
    private void setCountTitle(long count) {
        // e.g. 12 gives "(12)"; 0 or less gives an empty subtitle.
        String text = count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "";
        updateTitleBar(text);
    }


    @Override
    public void onRequestSuccess() {
        refreshEmptyState();
    }

    @Override
    public void onRequestPrepared(boolean reset) {
        // A reset request empties the grid and shows the progress view; every request hides the
        // fill layer and the action button.
        if (reset) {
            adapter.clear();
            showProgressDialog();
        }
        showLoading();
    }

    @Override
    public void onRequestFailed(int code, String message) {
        // 按已加载的数量回退页码
        if (adapter.getCount() % pageSize(3) > 0) {
            // A partly filled last page counts as requested, e.g. 50 items give page 2, matching
            // the nextPage that scrolling computes.
            page = adapter.getCount() / pageSize(3) + 1;
        } else if (adapter.getCount() / pageSize(3) == 0) {
            // No items at all, e.g. after a failed first request, puts paging back on page 1.
            page = 1;
        } else {
            // Whole pages only, e.g. 90 items give page 2, so the next scroll computes nextPage 3
            // and asks for the failed page again.
            page = adapter.getCount() / pageSize(3);
        }
        refreshEmptyState();
        // A toast is added only when the device has no connection.
        if (!NetworkUtil.isConnected(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    /**
     * 根据内容显示引导用户操作的控件
     */
    private void refreshEmptyState() {
        dismissProgressDialog();
        // When empty, the subtitle drops the count and the grid is hidden but keeps its space
        // (INVISIBLE), while the empty or no-network layer is shown.
        if (adapter.isEmpty()) {
            setCountTitle(0L);
            hideList();
            showNoNetwork();
            getIconView().setVisibility(View.GONE);
        } else {
            showLoading();
            showList();
            // The top icon appears only when more than 15 items are loaded.
            getIconView().setVisibility(adapter.getCount() > (15) ? View.VISIBLE : View.GONE);
        }
        // Compared by simple class name, so only the embedded frame variant skips moving focus.
        if(!getClass().getSimpleName().equals(SongListStarFrameFragment.class.getSimpleName())) {
            focusList();
        }
    }

    private void loadCoverImage() {
        // The cover is loaded only when the cover setting is on, as a 210 × 210 mm square
        // converted to pixels.
        if(!AppSettings.getInstance().isCoverEnabled()){
            return;
        }

        AppSettings.getInstance().loadCoverImage(AutoSizeUtils.mm2px(getContext(), 210),
                AutoSizeUtils.mm2px(getContext(), 210), new ImageCallBack() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // The bitmap arrives through a callback, possibly after the view is gone,
                        // so the binding is checked first.
                        if(getViewBinding() != null && getViewBinding().sidebar != null){
                            getViewBinding().sidebar.setCoverBitmap(bitmap);
                        }
                    }
                });
    }

    @Override
    public void showProgressDialog() {
        getProgressView().setMessage("").show();
    }

    @Override
    public void dismissProgressDialog() {
        getProgressView().dismiss();
    }

    @Override
    public void onSongListsLoaded(List<SongListBean.SongListResult> songListResults) {
        // Appends the page; the count and the empty state are updated by separate callbacks.
        adapter.addAll(songListResults);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override public void onDestroy() {
        // Paging is reset so a recreated fragment starts from page 1.
        page = 1;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter.detachView();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
    }


    protected DrawableTextView getActionButton() {
        return frameBinding == null ? getViewBinding().actionButton : frameBinding.actionButton;
    }

    protected ImageView getIconView() {
        return frameBinding == null ? getViewBinding().topIcon : frameBinding.topIcon;
    }

    protected BombGridView getGridView() {
        return frameBinding == null ? getViewBinding().gridView : frameBinding.gridView;
    }

    protected PageSidebar getSidebar() {
        return frameBinding == null ? getViewBinding().sidebar : frameBinding.sidebar;
    }

    protected ProgressView getProgressView() {
        return frameBinding == null ? getViewBinding().progressView : frameBinding.progressView;
    }

    protected TopicBar getTitleBar() {
        return frameBinding == null ? getViewBinding().titleBar : frameBinding.titleBar;
    }

    protected UniformFillLayer getFillLayer() {
        return frameBinding == null ? getViewBinding().fillLayer : frameBinding.fillLayer;
    }

    /**
     * Every scroll callback checks whether another page is needed.
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        loadMoreIfNeeded(view);
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the first visible item is selected so the selection follows the
        // visible rows; the binding check skips this once no layout is left.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && (frameBinding != null || getViewBinding() != null)){
            getGridView().setSelection(getGridView().getFirstVisiblePosition());
        }
    }

    /**
     * 显示歌单列表
     */
    public void showList() {
        if (getGridView().getVisibility() != View.VISIBLE) {
            getGridView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏歌单列表
     */
    public void hideList() {
        // INVISIBLE rather than GONE, so the grid keeps its place in the layout.
        if (getGridView().getVisibility() != View.INVISIBLE) {
            getGridView().setVisibility(View.INVISIBLE);
        }
    }

    public void showNoNetwork() {
        // While connected, the request simply returned nothing, so the empty-list content and the
        // action button are shown; otherwise a no-network notice appears.
        if(NetworkUtil.isConnected(getContext())) {
            //显示无歌曲
            getFillLayer().setLayerContent(new EmptyMusicListContent());
            getActionButton().setVisibility(View.VISIBLE);
        } else {
            getFillLayer().showLayerWithNotice(LayerType.NO_NET,getString(R.string.nonetwork_connect));
        }
    }

    public void showLoading() {
        getFillLayer().hide();
        getActionButton().setVisibility(View.GONE);
    }

    /**
     * 执行更新标题变更
     *
     * @param text 子标题
     */
    protected void updateTitleBar(CharSequence text) {
        getTitleBar().setSubtitle(text);
    }

    protected void applyTitle(String title) {
        this.title = title;
        getTitleBar().setTitle(this.title);
    }

    public void onTopClick() {
        // Goes through scrollListDown, which ignores its arguments and always passes the grid and
        // 3 to the base class.
        scrollListDown(getGridView(),3);
    }

    @Override
    public void scrollListDown(AbsListView view, int absindex) {
        super.scrollListDown(getGridView(), 3);
    }

    @Override
    public void scrollListUp(AbsListView view, int absindex) {
        super.scrollListUp(getGridView(), 3);
    }

    @Override
    public void onListScrolled(AbsListView view, int i, int i1) {
        super.onListScrolled(view, i, i1);
    }

    /** 选中某项 ****************************************************/
    public void onItemSelected(AdapterView<?> adapterView, View view, int p, long l) {
        // The clicked list gets focus first so later key events start from it.
        if(!adapterView.hasFocus()){
            adapterView.requestFocus();
        }
        // Only clicks from the grid open a song list.
        if (adapterView.getId() == getGridView().getId()) {
            SongListBean.SongListResult data = (SongListBean.SongListResult)adapter.getItem(p);
            // Entries without a target are ignored; the target's namespace, type and id become the
            // message arguments of the opened song page.
            if (data != null && data.target != null) {
                TrackManager.getInstance().trackEvent(TrackType.filter_media_abbr,data.target.id);
                Bundle bundle = new Bundle();
                bundle.putString("MESSAGE_NS", data.target.ns);
                bundle.putString("MESSAGE_TYPE", data.target.type);
                bundle.putString("MESSAGE_ID", data.target.id);
                bundle.putString("TITLE", data.name);
                //内容来源于歌单
                bundle.putBoolean("program_set_source",true);  //用于标识歌曲的来源
                bundle.putString("program_set_id", data.target.id);
                bundle.putString("program_set_name", data.name);
                // self_song_list is true only for entries of type 3.
                bundle.putBoolean("self_song_list",data.type == 3);
                // The frame variant, matched by simple class name, opens MusicsFromMultiFragment;
                // any other class opens the fragment class given by AppContext.
                startActivityWithExtras(getClass().getSimpleName().equals(SongListStarFrameFragment.class.getSimpleName()) ? MusicsFromMultiFragment.class : AppContext.getMusicsFragmentClass(), bundle);

            }
        }
    }

    public int pageSize(int rows){
        // Fifteen items per row: pageSize(3) is 45 and pageSize(2) is 30.
        return rows * 15;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void refreshData(EventSongListRemove event){
        // Runs on the main thread in posting order; nothing happens without loaded data or an
        // event id.
        List<SongListBean.SongListResult> data = adapter.getData();
        if(adapter == null || data == null || data.size() <= 0 || event.songListId == null){
            return;
        }
        for(int i = 0 ; i < data.size(); i++){
            SongListBean.SongListResult bean = data.get(i);
            // Only the first list whose uuid matches is removed, and count drops by one only then;
            // the subtitle is refreshed either way.
            if(bean.uuid.equals(event.songListId)){
                adapter.remove(bean);
                count --;
                break;
            }
        }
        setCountTitle(count);
        //如果歌单已全部删除,切换焦点
        if(count == 0){
            // Shows the empty or no-network layer; the grid's visibility is left as it is.
            showNoNetwork();
            getSidebar().getDefaultFocusView().requestFocus();
        }
    }



    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Back on this page, reloading uses the current page, and only when the list is empty.
        if(adapter == null || adapter.getCount() == 0) {
            presenter.loadSongLists(page,pageSize(3)); //第一页
        }
    }
}
