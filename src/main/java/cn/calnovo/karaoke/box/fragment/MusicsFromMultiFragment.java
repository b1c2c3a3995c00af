/*
 * Shows one album or song list as a paged grid of songs fed by MusicListPresenter. readArguments
 * fills the list identity from a Bundle, and initView wires the grid and asks for page 1.
 * Scrolling near the end asks for later pages through loadMoreIfNeeded. Presenter callbacks fill
 * the adapter and switch between the grid and an empty layer through refreshViews, while
 * currentPage is the shared guard that keeps a page from being requested twice. When the
 * self_song_list flag is set, single songs can also be deleted through BoxApi.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.databinding.FragmentMusicsBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;

import com.bumptech.glide.Glide;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @desc: 专辑、歌单
 */
public class MusicsFromMultiFragment extends BaseMusicListFragment<FragmentMusicsBinding>
        implements MusicListView, AbsListView.OnScrollListener {

    private MusicListPresenter<MusicListView> presenter;
    private String title;
    private String namespace;
    private String messageType;
    private String songListId;
    /**
     * Derived in readArguments: true only when the namespace is "actors" and the message type is
     * "album".
     */
    private boolean isActorAlbum = false;
    /**
     * Highest page already requested; scrolling asks for a new page only when the page computed
     * from the adapter size is above this.
     */
    private int currentPage = 1;
    /**
     * Set only by onResumeFromBackStack after it consumes created; cleared again by onNewArguments
     * and by the reload itself.
     */
    boolean reloadPending = false;
    /**
     * Set by onNewArguments and cleared by the next back-stack return.
     */
    boolean created = false;
    /**
     * Latest delete request, kept so onDestroy can cancel it; each new delete overwrites it.
     */
    private Call<KaraokeData> currentCall;
    private boolean isStarList = false;

    // ===========================生命周期=======================================

    @Override
    protected FragmentMusicsBinding inflateBinding(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container) {
        return FragmentMusicsBinding.inflate(inflater, container, false);
    }

    /**
     * 当界面重新显示 检测当前界面状态。
     */
    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // The first return after onNewArguments only arms reloadPending. A later return (back
        // to this page) re-reads the arguments and reloads the list from the start.
        if (reloadPending) {
            // Reads getArguments(), not the Bundle last passed to onNewArguments.
            readArguments(getArguments());
            initView();
            reloadPending = false;
            currentPage = 1;
            getViewBinding().gridMusics.setCurrentSelectItemPosition(0);
        } else if (created) {
            // created is consumed here, so arming happens once per onNewArguments.
            created = false;
            reloadPending = true;
        }
    }

    @Override
    public void onNewArguments(Bundle savedInstanceState) {
        super.onNewArguments(savedInstanceState);
        created = true;
        reloadPending = false;
        readArguments(savedInstanceState);
        initView();
        // Set after initView so the first page counts as requested and scrolling does not request it again.
        currentPage = 1;
        getViewBinding().gridMusics.setCurrentSelectItemPosition(0);
    }

    /**
     * 读取Bundle中的数据
     */
    private void readArguments(@Nullable Bundle savedInstanceState) {
        // With a null Bundle every field keeps its previous value, and only the log line runs.
        if (savedInstanceState != null) {
            // A key missing from the Bundle leaves the old value in place, so a partial Bundle
            // keeps the earlier title, namespace, type or id.
            if (savedInstanceState.containsKey("TITLE")) {
                title = savedInstanceState.getString("TITLE");
            }
            if (savedInstanceState.containsKey("MESSAGE_NS")) {
                namespace = savedInstanceState.getString("MESSAGE_NS");
            }
            if (savedInstanceState.containsKey("MESSAGE_TYPE")) {
                messageType = savedInstanceState.getString("MESSAGE_TYPE");
            }
            if (savedInstanceState.containsKey("MESSAGE_ID")) {
                songListId = savedInstanceState.getString("MESSAGE_ID");
            }
            if (savedInstanceState.containsKey("self_song_list")) {
                isStarList = savedInstanceState.getBoolean("self_song_list");
            } else {
                // Unlike the string fields, the flag falls back to false when its key is absent.
                isStarList = false;
            }
            // The program-set values are always overwritten: missing keys give false and null.
            attachProgramSet = savedInstanceState.getBoolean("program_set_source", false);
            programSetId = savedInstanceState.getString("program_set_id");
            programSetName = savedInstanceState.getString("program_set_name");
            // Computed from the namespace and type after this merge, so values kept from an
            // earlier Bundle count too.
            isActorAlbum = "actors".equals(namespace) && "album".equals(messageType);
        }
        Logger.i("title=%s,ns=%s,type=%s,id=%s", title, namespace, messageType, songListId);
    }

    /**
     * 初始化界面显示内容。
     */
    private void initView() {
        // Needs getView() to be non-null, so this runs only after the view exists; each call
        // re-binds the grid and requests page 1 again.
        View playListButton = getView().findViewById(R.id.btn_play_list);
        if (playListButton != null) {
            playListButton.setVisibility(View.GONE);
        }
        setMusicListId(songListId);
        setActor(isActorAlbum);
        getViewBinding().titleView.setTitle(title);
        getViewBinding().pageSidebar.setChildOnFocusChangeListener(this);
        getViewBinding().gridMusics.setOnFocusChangeListener(this);
        setupFocus();
        // Re-attaches the single adapter built in onCreate, so the STAR or SEARCH mode does not
        // change when later arguments change the flag.
        getViewBinding().gridMusics.setAdapter(adapter);
        getViewBinding().gridMusics.setOnItemInnerClickListener(this);
        getViewBinding().gridMusics.setOnScrollListener(this);
        requestFirstPage();
    }

    /**
     * 构建Presenter与歌曲列表的Adapter。
     */
    private void initAdapter() {
        // Runs only from onCreate, right after readArguments, so the adapter mode follows the
        // arguments present at creation.
        presenter = new MusicListPresenter<>();
        if (isStarList) {
            adapter = new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(), MusicsAdapter.SongList.STAR);
        } else {
            adapter = new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(), MusicsAdapter.SongList.SEARCH);
        }
        adapter.setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
    }

    /**
     * 绑定“添加全部”按钮和下翻按钮的点击事件。
     */
    private void bindClickListeners() {
        // Called only from onLazyInitView, so these listeners are set once even though initView
        // can run several times.
        getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAllClick(v);
            }
        });
        getViewBinding().ivPageDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPointClick();
            }
        });
    }

    // ===========================生命周期=======================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageSidebar(getViewBinding().pageSidebar);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        initAdapter();
    }

    @Override
    public void onDestroy() {
        // The presenter exists from onCreate. Cancelling the pending delete makes Retrofit report
        // onFailure, which the callback ignores once the fragment is no longer added.
        presenter.detachView();
        if (currentCall != null) {
            currentCall.cancel();
        }
        super.onDestroy();
    }

    // ===========================页面交互========================================

    @Override
    protected View getContentView() {
        return getViewBinding().gridMusics;
    }

    @Override
    protected AbsListView getListView() {
        return getViewBinding().gridMusics;
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return getViewBinding().pageSidebar;
    }

    /**
     * 设置页面的焦点传递
     */
    private void setupFocus() {
        // Up leads to focusUpView only while it is visible. Otherwise up, down and left point back
        // at the grid itself, so focus stays in the grid at its edges.
        if (getViewBinding().focusUpView.getVisibility() == View.VISIBLE) {
            getViewBinding().gridMusics.setNextFocusUpId(getViewBinding().focusUpView.getId());
        } else {
            getViewBinding().gridMusics.setNextFocusUpId(getViewBinding().gridMusics.getId());
        }
        getViewBinding().gridMusics.setNextFocusDownId(getViewBinding().gridMusics.getId());
        getViewBinding().gridMusics.setNextFocusLeftId(getViewBinding().gridMusics.getId());
        // Right leads to btn_point when the layout has it, else to the sidebar's first child.
        View point = getView().findViewById(R.id.btn_point);
        if (point != null) {
            getViewBinding().gridMusics.setNextFocusRightId(point.getId());
        } else {
            getViewBinding().gridMusics.setNextFocusRightId(getViewBinding().pageSidebar.getChildAt(0).getId());
        }
        // The grid asks getCurrentPosition whenever it needs the current item for column handling.
        getViewBinding().gridMusics.setColumnEnquire(this::getCurrentPosition);
    }

    /**
     * 请求开始前的准备：新的请求会先清空列表
     */
    @Override
    public void onRequestPrepared(boolean isReplace) {
        // A replacing request empties the list, moves the selection to 0, restarts paging at page
        // 1 and shows progress; an appending request only hides the empty layer.
        if (isReplace) {
            adapter.clear();
            if (getListView() instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
            }
            currentPage = 1;
            showProgressDialog();
        }
        hideEmptyLayer();
    }

    /**
     * 网络请求歌曲列表数据失败
     */
    @Override
    public void onRequestFailed(int requestCode, String message) {
        // Resets currentPage to the last page the adapter holds, so a failed page can be asked for
        // again. With a page size of 18: 40 items gives 40 % 18 = 4, so page 3; 36 items gives
        // page 2, and scrolling then computes 3 > 2 and retries; 0 items gives page 1.
        if (adapter.getCount() % toItemCount(3) > 0) {
            currentPage = adapter.getCount() / toItemCount(3) + 1;
        } else if (adapter.getCount() / toItemCount(3) == 0) {
            currentPage = 1;
        } else {
            currentPage = adapter.getCount() / toItemCount(3);
        }
        refreshViews();
        // The no-network toast appears only when the device is offline; other failures only
        // refresh the views.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    /**
     * 展示数据
     */
    @Override
    public void onRequestSuccess() {
        refreshViews();
    }


    /**
     * 刷新页面信息
     */
    private void refreshViews() {
        dismissProgressDialog();
        if (adapter.isEmpty()) {
            hideSongList();
            showEmptyLayer();
            getViewBinding().ivPageDown.setVisibility(View.INVISIBLE);
        } else {
            hideEmptyLayer();
            showSongList();
            // The page-down arrow appears only when more than six songs are loaded.
            getViewBinding().ivPageDown.setVisibility(adapter.getCount() > 6 ? View.VISIBLE : View.INVISIBLE);
        }
        ensureFocus();
    }

    /**
     * 要求控件焦点合法
     */
    private void ensureFocus() {
        // Acts only when neither a grid child nor the sidebar holds focus. It then focuses the
        // grid if it has songs, else the sidebar's default view.
        if (getViewBinding().gridMusics.getFocusedChild() == null && !getViewBinding().pageSidebar.hasFocus()) {
            focusViewLater(!adapter.isEmpty() ? getViewBinding().gridMusics : getViewBinding().pageSidebar.getDefaultFocusView());
        }
    }

    /**
     * 更新收藏状态和背景图
     */
    @Override
    public void onPicInfo(OttPicBean picture) {
        if (picture != null) {
            // A favorited value of 1 means collected; any other value means not collected.
            setCollected(picture.favorited == 1);
            updateCollectState(picture.favorited == 1, false);
            if (!TextUtils.isEmpty(picture.background)) {
                Glide.with(this).load(picture.background).into(getViewBinding().ivBackground);
            } else {
                // Clears the image so a background from an earlier list does not stay on screen.
                getViewBinding().ivBackground.setImageBitmap(null);
            }
        }
    }


    public void onPointClick() {
        scrollListDown(getViewBinding().gridMusics, 1);
    }

    @Override
    public void onItemInnerClick(AdapterView<?> parent, View view, int position, long id, View innerView) {
        if (innerView == null) {
            return;
        }
        // Everything except the delete icon in a self song list goes to the base class handling.
        if (!isStarList || innerView.getId() != R.id.fiv_song_delete) {
            super.onItemInnerClick(parent, view, position, id, innerView);
            return;
        }
        MusicListInfoBean.MusicInfo musicInfo = (MusicListInfoBean.MusicInfo) adapter.getItem(position);
        if (musicInfo != null) {
            // Passes the position seen at click time, which the delete callback removes on
            // success.
            deleteSong(musicInfo.getSerialNo(), position);
        }
    }

    /**
     * 展示歌曲个数
     */
    @Override
    public void onCountChanged(int itemSize) {
        showSongCount(itemSize);
    }

    /**
     * 添加全部
     */
    public void onAddAllClick(View view) {
        // Acts only for the add-all button, adding the whole list by namespace and id.
        if (view.getId() == R.id.btn_add_all) {
            this.addToPlayList(namespace, songListId);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the first visible item becomes the selected item, so the selection
        // follows the scrolled page.
        if (scrollState == SCROLL_STATE_IDLE && getViewBinding().gridMusics != null) {
            int currentItem = getViewBinding().gridMusics.getFirstVisiblePosition();
            // Skips the selection when the first visible position is past the loaded items, for
            // example with an empty adapter.
            if (currentItem < adapter.getCount()) {
                getViewBinding().gridMusics.setCurrentSelectItemPosition(currentItem);
                getViewBinding().gridMusics.setSelection(currentItem);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll callback; the guards in loadMoreIfNeeded keep repeated calls from
        // sending duplicate requests.
        loadMoreIfNeeded(view);
    }

    /**
     * 加载更多歌曲数据
     */
    @Override
    protected void onLoadMore(AbsListView view) {
        loadMoreIfNeeded(view);
    }

    /**
     * 当列表中未显示的项不多时，
     * 自动加载该列表下一页的歌曲。
     */
    private void loadMoreIfNeeded(AdapterView<?> view) {
        if (view == null) {
            return;
        }
        // Loads only when at most toItemCount(2) items remain after the last visible one. With a
        // page size of 18 and 36 items loaded, nextPage is 36 / 18 + 1 = 3.
        if (adapter.getCount() - view.getLastVisiblePosition() <= toItemCount(2)) {
            MusicListInfoBean listInfo = presenter.getMusicListInfo();
            int nextPage = adapter.getCount() / toItemCount(3) + 1;
            // Stops when no list info has arrived yet, when the server marked the last page, or
            // when that page was already requested.
            if (listInfo == null || listInfo.isLastPage() || nextPage <= currentPage) {
                return;
            }
            // Raised before the request, so scroll events that arrive before the response cannot
            // ask for the same page again.
            currentPage = nextPage;
            presenter.loadMusicList(false, namespace, messageType, songListId, nextPage, toItemCount(3));
        }
    }

    /**
     * 获取当前选中项的position，不在可见范围内时取第一个可见项
     *
     * @return position
     */
    private int getCurrentPosition() {
        // Uses the selected item only while something is focused and the selection lies within the
        // visible rows; otherwise it falls back to the first visible item.
        if (getFocusedView() != null && getViewBinding().gridMusics.getSelectedItemPosition() >= getViewBinding().gridMusics.getFirstVisiblePosition()
                && getViewBinding().gridMusics.getSelectedItemPosition() <= getViewBinding().gridMusics.getLastVisiblePosition()) {
            return getViewBinding().gridMusics.getSelectedItemPosition();
        } else {
            return getViewBinding().gridMusics.getFirstVisiblePosition();
        }
    }

    // ============================实现父类UI刷新接口=============================

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Listeners are bound before initView requests the first page.
        bindClickListeners();
        initView();
    }


    @Override
    public void onDataLoaded(List<MusicListInfoBean.MusicInfo> songs) {
        // Program-set info is applied to the songs before they reach the adapter.
        applyProgramSetInfo(songs);
        adapter.addAll(songs);
    }

    private void showSongCount(long count) {
        // A count of 0 or less shows no subtitle; otherwise it shows the count in brackets, for
        // example "(25)".
        String countStr = count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "";
        setCountText(countStr);
    }

    private void setCountText(CharSequence charSequence) {
        getViewBinding().titleView.setSubtitle(charSequence);
    }

    public void showEmptyLayer() {
        // Shows NO_NET with the network-lost text when offline, else NO_DATA with the no-music
        // text.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_nomusic));
        } else {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose));
        }
    }

    public void hideEmptyLayer() {
        getViewBinding().fillLayer.hide();
    }

    public void showSongList() {
        if (getViewBinding().gridMusics.getVisibility() != View.VISIBLE) {
            getViewBinding().gridMusics.setVisibility(View.VISIBLE);
        }
    }

    public void hideSongList() {
        if (getViewBinding().gridMusics.getVisibility() != View.INVISIBLE) {
            getViewBinding().gridMusics.setVisibility(View.INVISIBLE);
        }
    }

    private void requestFirstPage() {
        // In a self song list the star layout, when the layout has one, is hidden.
        if (isStarList && getView().findViewById(R.id.starLayout) != null) {
            getView().findViewById(R.id.starLayout).setVisibility(View.GONE);
        }
        // Attaches the view before every first-page load, because initView can run again after new
        // arguments.
        presenter.attachView(this);
        // Asks for page 1 with replace set, which lets onRequestPrepared clear the old list.
        presenter.loadMusicList(true, namespace, messageType, songListId, 1, toItemCount(3));
    }

    private void deleteSong(String songNo, final int position) {
        currentCall = BoxApi.getInstance().requestKaraoke(songListId, songNo);
        currentCall.enqueue(new Callback<KaraokeData>() {
            @Override
            public void onFailure(Call<KaraokeData> call, Throwable t) {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.delete_fail));
            }

            @Override
            public void onResponse(Call<KaraokeData> call, Response<KaraokeData> response) {
                // Ignores empty bodies and responses that arrive after the fragment has been
                // detached.
                if (response.body() == null || !isAdded() || getContext() == null) {
                    return;
                }
                // Only status 1 counts as success; any other status shows the server's message and
                // leaves the list unchanged.
                if (response.body().getStatus() != 1) {
                    ToastHelper.getInstance().showBottomText(getContext(), response.body().getMsg());
                    return;
                }
                ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.delete_succed));
                if (!adapter.isEmpty()) {
                    adapter.remove(position);
                }
                // After the last song is removed, refreshViews switches to the empty layer and
                // moves focus to the sidebar.
                if (adapter.isEmpty()) {
                    refreshViews();
                }
            }
        });
    }
}
