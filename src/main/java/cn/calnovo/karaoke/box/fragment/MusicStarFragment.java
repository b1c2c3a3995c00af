/*
 * Shows the logged-in user's favourite songs as a paged multi-column list, where each row can be
 * removed from favourites, added to the queue or played next. A MusicListPresenter loads pages and
 * calls back in a fixed order. onRequestPrepared clears the list on a refresh, onDataLoaded and
 * onCountChanged fill the rows and the "(n)" subtitle, and onRequestSuccess or onRequestFailed end
 * in refreshList, which swaps between the list and the empty layer. Scrolling calls
 * loadMoreIfNeeded, which works out the next page from the number of loaded rows and the shared
 * page field. EventStarChanged events insert or remove rows locally, and a removal also sends an
 * unfavour request whose success pulls one more song in at the end to refill the page.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.activity.MainActivity;
import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentMusicStarBinding;
import cn.calnovo.karaoke.box.databinding.FragmentMusicStarFrameBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView;
import cn.calnovo.karaoke.box.model.event.EventLogin;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventStarChanged;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.view.ProgressView;
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyLayerContent;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.karaoke.box.widget.TopicBar;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MusicStarFragment extends BaseMusicListFragment<FragmentMusicStarBinding> implements MusicListView, AbsListView.OnScrollListener {

    // 翻页 相关属性
    private int page = 1; // 歌曲分页页码
    private final boolean frameMode = false;

    protected FragmentMusicStarFrameBinding frameBinding; // 如果frameBinding不为空则以FrameNested模式启动
    private Disposable disposable;

    /**
     * Replaced on every first-page load; the old instance is detached first so its late callbacks
     * no longer reach this view.
     */
    private MusicListPresenter<MusicListView> presenter;
    /**
     * Same list object the adapter is built on, so adapter.getData() edits change it directly; it
     * is a copy-on-write list.
     */
    List<MusicListInfoBean.MusicInfo> musicList;
    /**
     * Last value given to setStarCount; updateStarCount does not read this field, it parses the
     * subtitle text instead.
     */
    private long starCount = 0;

    /**
     * Each view getter returns the frame layout's view when a subclass has set frameBinding,
     * otherwise the view from this fragment's own binding.
     */
    private ImageView getDownPageView() {
        return frameBinding != null ? frameBinding.fragmentDownPageIv : getViewBinding().fragmentDownPageIv;
    }

    private PageSidebar getPageSidebar2() {
        return frameBinding != null ? frameBinding.pageSidebar : getViewBinding().pageSidebar;
    }

    private ProgressView getProgressView() {
        return frameBinding != null ? frameBinding.progressView : getViewBinding().progressView;
    }

    private ConstraintLayout getRootLayout() {
        return frameBinding != null ? frameBinding.getRoot() : getViewBinding().getRoot();
    }

    /**
     * The checks run in this order on purpose: offline shows a toast, logged out asks for the
     * login dialog, and in both cases the song's favourite flag is left unchanged and no request
     * is sent.
     */
    private void unfavorSong(final MusicListInfoBean.MusicInfo mii) {
        if (!NetworkUtil.isNetworkConnected(getContext())) {//网络不通提示
            ToastHelper.getInstance().showBottomText(getContext(), R.string.network_lose);
            return;
        }
        if (!UserInfoManager.getInstance().isLoggedIn()) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventLogin());
            return;
        }
        //标记为未收藏
        mii.setMediaIsFavorite(0);
        // The flag is already 0 before the request goes out, so it stays 0 even if the request
        // fails.
        cancelStar(mii);
    }

    /**
     * Nothing happens without a logged-in user. A failed request shows the network notice, and the
     * row already removed locally stays removed.
     */
    private void cancelStar(final MusicListInfoBean.MusicInfo mii) {
        if (UserInfoManager.getInstance() != null && UserInfoManager.getInstance().getUser() != null) {
            PostMusicCollect.MusicCollect collect = new PostMusicCollect.MusicCollect(mii.getSerialNo());
            Call<String> call = BoxApi.getInstance().submitMusicCollectNoType(collect, 2, UserInfoManager.getInstance().getUser().uuid);
            // Runs asynchronously; with Retrofit on Android both callbacks come back on the main
            // thread, so they may touch the adapter and show toasts.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A non-2xx reply or an empty body is dropped silently: no toast and no refill
                    // of the list.
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    Log.i("AQWA-2", response.body());
                    ToastHelper.getInstance().showBottomText(getContext(), R.string.pointed_unstar_succeed);
                    // Refills the page with the next favourite. With 30 rows loaded and one
                    // removed, 29 remain, so position 30 is requested with size 1; on the server
                    // that is now the song that used to be 30th+1.
                    appendSong(adapter.getData().size() + 1);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ToastHelper.getInstance().showBottomText(getContext(), R.string.network_lose);
                }
            });
        }
    }

    private void loadFirstPage() {
        if (UserInfoManager.getInstance() != null && UserInfoManager.getInstance().getUser() != null) {
            if (presenter != null) {
                presenter.detachView();
            }
            presenter = new MusicListPresenter<>();
            presenter.attachView(this);
            // The refresh flag makes onRequestPrepared clear the adapter and reset page to 1; page
            // 1 holds toItemCount(3) items, the page size used everywhere in this class.
            presenter.loadStarMusics(true, UserInfoManager.getInstance().getUser().uuid, 1, toItemCount(3));
        }
    }

    /**
     * Called on every scroll callback, so the checks below must stop repeat requests for a page
     * that is already loading.
     */
    private void loadMoreIfNeeded(AdapterView<?> av) {
        if (av != null
                && UserInfoManager.getInstance() != null
                && UserInfoManager.getInstance().getUser() != null
                && adapter.getCount() > 0) {
            // Loads more only when at most toItemCount(2) rows remain after the last visible one.
            if (adapter.getCount() - av.getLastVisiblePosition() <= toItemCount(2)) {
                MusicListInfoBean bean = presenter.getMusicListInfo();
                // Next page number from the loaded rows. With a page size of 12, 24 rows give 3;
                // 30 rows also give 3, because 30/12 is 2.
                int pageNow = adapter.getCount() / toItemCount(3) + 1;
                // pageNow > page stops the same page from being requested again while scroll
                // events repeat; with 30 rows and page already 3, nothing is sent.
                if (bean != null && !bean.isLastPage() && pageNow > page) {
                    page = pageNow;
                    presenter.loadStarMusics(false, UserInfoManager.getInstance().getUser().uuid, page, toItemCount(3));
                }
            }
        }
    }

    /**
     * The "(n)" form written here is the exact form updateStarCount parses back; zero or a
     * negative count clears the subtitle.
     */
    private void setStarCount(long cnt) {
        starCount = cnt;
        if (cnt > 0) {
            setTitle(String.format(Locale.getDefault(), "(%d)", cnt));
        } else {
            setTitle("");
        }
    }

    /**
     * The count is read back from the subtitle, so "(12)" becomes 12. If the subtitle is empty,
     * the count is taken as 0.
     */
    private void updateStarCount(boolean add) {
        try {
            String sub = getTopicBar().getSubtitleText().toString();
            int count = sub.isEmpty() ? 0 : Integer.parseInt(sub.substring(1, sub.length() - 1));
            // Removing from "(1)" gives 0, which clears the subtitle rather than showing "(0)".
            setStarCount(add ? count + 1 : count - 1);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    private void appendSong(int position) {
        if (UserInfoManager.getInstance() != null && UserInfoManager.getInstance().getUser() != null) {
            // Fetches a single favourite, passing position where the page number goes with a page
            // size of one.
            Disposable appendDisposable = BoxApi.getInstance().getFavoriteMusic(UserInfoManager.getInstance().getUser().uuid, position, 1)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap(musicListInfoBean -> {
                        if (musicListInfoBean != null && musicListInfoBean.getResult() != null) {
                            MusicOperationUtils.updateDownloadState(musicListInfoBean.getResult());
                        }
                        return Observable.just(musicListInfoBean);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new BaseSubscriber<MusicListInfoBean>() {
                        // A failed fetch leaves the list one row short and shows nothing.
                        @Override
                        public void onError(ApiException e) {
                        }

                        @Override
                        public void onNext(MusicListInfoBean musicListInfoBean) {
                            if (musicListInfoBean != null && musicListInfoBean.getResult() != null && musicListInfoBean.getResult().size() > 0) {
                                // Appended at the end, since it is the song that followed the last
                                // loaded one.
                                adapter.getData().add(musicListInfoBean.getResult().get(0));
                                adapter.notifyDataSetHasChanged();
                            }
                        }
                    });
        }
    }

    private void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Ends every load, whether it succeeds or fails, and runs when a local edit empties or first
     * fills the list.
     */
    public void refreshList() {
        getProgressView().hide();
        if (adapter.isEmpty()) {
            setStarCount(0);
            hideSongList();
            showEmptyLayer();
            getDownPageView().setVisibility(View.INVISIBLE);
        } else {
            // showLoading only hides the fill layer, so any empty layer left from before is
            // cleared.
            showLoading();
            showSongList();
            // The page-down arrow appears only when there are more than 6 rows.
            if (adapter.getCount() > 6) {
                getDownPageView().setVisibility(View.VISIBLE);
            } else {
                getDownPageView().setVisibility(View.INVISIBLE);
            }
        }
        // Focus is chosen again because the list may have just become empty or non-empty.
        onLockFocusLost();
        // Passes whether the list has any rows to the base lock handling.
        showLockView(getRootLayout(), getLockLayout(), adapter.getCount() > 0);
    }

    private TopicBar getTopicBar() {
        return frameBinding != null ? frameBinding.topicBar : getViewBinding().topicBar;
    }

    private UniformFillLayer getFillLayer() {
        return frameBinding != null ? frameBinding.fillLayer : getViewBinding().fillLayer;
    }

    /**
     * Reports the selected row while a focused view exists and that row is on screen, otherwise
     * the first visible row; setupFocus passes this to the list as its column query.
     */
    private int getCurrentPosition() {
        if (getFocusedView() != null) {
            if (getSongList().getSelectedItemPosition() >= getSongList().getFirstVisiblePosition()
                    && getSongList().getSelectedItemPosition() <= getSongList().getLastVisiblePosition()) {
                return getSongList().getSelectedItemPosition();
            }
        }
        return getSongList().getFirstVisiblePosition();
    }

    private void setupFocus() {
        getPageSidebar2().setChildFocusRoute(getSongList().getId());
        // Up and down point back at the list itself, so vertical D-pad moves never leave it; right
        // goes to the sidebar's default view, and the sidebar routes focus back to the list.
        getSongList().setNextFocusUpId(getSongList().getId());
        getSongList().setNextFocusDownId(getSongList().getId());
        getSongList().setNextFocusRightId(getPageSidebar2().getDefaultFocusView().getId());

        getSongList().setColumnEnquire(() -> getCurrentPosition());
    }

    private void setupClickListeners() {
        getDownPageView().setOnClickListener(v -> onViewClick(v));
        getPageSidebar2().getBtnAddAll().setOnClickListener(v -> onViewClick(v));
    }

    @Override
    protected AbsListView getListView() {
        return getSongList();
    }

    public void onViewClick(View v) {
        if (v.getId() == R.id.btn_add_all) {
            // Orders the first 30 songs of the list and records the button click.
            orderFirstSongs(30);
            TrackManager.getInstance().trackEvent(TrackType.button_click, "0033", "addPlayList");
        } else if (v.getId() == R.id.fragment_down_page_iv) {
            scrollListDown(getSongList(), 1);
        }
    }

    @Override
    protected FragmentMusicStarBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentMusicStarBinding.inflate(inflater, container, false);
    }

    public void showLoading() {
        getFillLayer().hide();
    }

    public void showSongList() {
        if (getSongList().getVisibility() != View.VISIBLE) {
            getSongList().setVisibility(View.VISIBLE);
        }
    }

    public void hideSongList() {
        if (getSongList().getVisibility() != View.INVISIBLE) {
            getSongList().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public FrameLayout getLockLayout() {
        return frameBinding != null ? frameBinding.lockLayout : getViewBinding().lockLayout;
    }


    public void showEmptyLayer() {
        getFillLayer().setLayerContent(new EmptyLayerContent(0, getString(R.string.empty_nomusic)));
    }

    public boolean isViewVisible() {
        return isVisible();
    }

    @Override
    protected View getSideView() {
        return getDownPageView();
    }

    protected void setTitle(CharSequence str) {
        try {
            if (getTopicBar() != null) {
                getTopicBar().setSubtitle(str);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    protected PageSidebar getPageSidebar() {
        // Always this fragment's own binding; the frame subclass overrides it with the frame
        // sidebar.
        return getViewBinding().pageSidebar;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Only when the list is missing or empty: left moves focus to the lock text if
                    // that text is enabled and not already focused, and the key is consumed.
                    if (getListView() == null || getListView().getCount() == 0)
                        if (lockTextView != null && (!lockTextView.hasFocus()) && AppSettings.getInstance().isLockTextEnabled()) {
                            lockTextView.requestFocus();
                            return true;
                        }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onLockFocusLost() {
        // Focus moves now only when the page is visible and MainActivity, if that is the host, is
        // not showing its status view.
        if (isViewVisible() && (!(getActivity() instanceof MainActivity) || !((MainActivity) getActivity()).isStatusViewShowing())) {
            if (!getSongList().hasFocus() && !getPageSidebar2().hasFocus() && isFocusEnabled()) {
                // Target order: the song list when it has rows or there is no adapter, then the
                // lock text if enabled and present, then the sidebar's default view.
                View fv = adapter == null || (!adapter.isEmpty()) ? getSongList() : (AppSettings.getInstance().isLockTextEnabled() && getLockLayout() != null && getLockLayout().findViewById(R.id.lockText) != null ? getLockLayout().findViewById(R.id.lockText) : getPageSidebar2().getDefaultFocusView());
                focusViewLater(fv);
            }
        } else {
            // When the page is hidden, focus is not moved; the target is only stored. In the frame
            // subclass an empty list falls back to the parent's menu list.
            View fv = adapter == null || (!adapter.isEmpty()) ? getSongList() :
                    (this instanceof MusicStarFrameFragment ? ((MusicStarFrameFragment) this).focusListView :
                            (AppSettings.getInstance().isLockTextEnabled() && getLockLayout() != null &&
                                    getLockLayout().findViewById(R.id.lockText) != null ?
                                    getLockLayout().findViewById(R.id.lockText) : getPageSidebar2().getDefaultFocusView())

                    );
            setFocusedView(fv);
        }
    }

    @Override
    protected void onLoadMore(AbsListView absListView) {
        loadMoreIfNeeded(absListView);
    }

    @Override
    protected void onLockHidden() {
        // Reloads from page 1 once the lock is gone.
        loadFirstPage();
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        setupClickListeners();
        getFillLayer().setAgentFocusChangeListener(this);
        getPageSidebar2().setChildOnFocusChangeListener(this);
        // The adapter and list must exist before loadFirstPage, because onRequestPrepared clears
        // the adapter as soon as loading starts.
        musicList = new CopyOnWriteArrayList<>();
        adapter = new MusicsAdapter(getContext(), musicList, MusicsAdapter.SongList.STAR);
        adapter.setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
        getSongList().setAdapter(adapter);
        getSongList().setOnItemInnerClickListener(this);
        getSongList().setOnFocusChangeListener(this);
        getSongList().setOnScrollListener(this);
        setupFocus();
        // Runs last, after the adapter, listeners and focus routes are in place.
        loadFirstPage();
    }

    @Override
    protected View getContentView() {
        return getSongList();
    }

    @Override
    public void onCountChanged(int count) {
        setStarCount(count);
    }

    @Override
    public void onDataLoaded(List<MusicListInfoBean.MusicInfo> musicInfos) {
        adapter.addAll(musicInfos);
    }

    @Override
    public void onPicInfo(OttPicBean ottPicBean) {
        //do nothing
    }

    @Override
    public void eventStar(EventStarChanged e) {
        if (getListView() != null && adapter != null && adapter.getData() != null) {
            if (e.isStar) {
                // A newly starred song goes on top of the list.
                adapter.getData().add(0, e.musicInfo);
                // Drops the last row once the list holds more than page full pages, so row count
                // and page stay in step. With page 2 and a page size of 12, 24 rows become 25, and
                // the 25th is removed.
                if (adapter.getData().size() > page * toItemCount(3)) {
                    adapter.getData().remove(adapter.getData().size() - 1);
                }
                updateStarCount(true);
                adapter.notifyDataSetHasChanged();
                // One row means the list was empty before this insert, so refreshList swaps the
                // empty layer for the list.
                if (adapter.getData().size() == 1) {
                    refreshList();
                }
            } else {
                //删除歌曲
                int removeIndex = -1;
                // Matches on the first row with the same serial number.
                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (adapter.getData().get(i).getSerialNo().equals(e.musicInfo.getSerialNo())) {
                        removeIndex = i;
                        break;
                    }
                }
                // If the row is already gone, as it is after a delete made in this list, nothing
                // more happens and no second request is sent.
                if (removeIndex < 0) {
                    return;
                }
                adapter.getData().remove(removeIndex);
                updateStarCount(false);
                adapter.notifyDataSetHasChanged();
                // Sends the unfavour request for the song in the event after the row has been
                // removed locally.
                unfavorSong(e.musicInfo);
                if (adapter.getData().size() <= 0) {
                    refreshList();
                }

            }
        }
    }

    public boolean isFocusEnabled() {
        return true;
    }

    /**
     * Can return null when neither binding exists, for example after the view is destroyed;
     * onScrollStateChanged checks for this.
     */
    protected FocusStateMultiColumnView getSongList() {
        FocusStateMultiColumnView songList = null;
        if (frameBinding != null) {
            songList = frameBinding.songList;
        } else {
            FragmentMusicStarBinding binding = getViewBinding();
            if (binding != null) {
                songList = binding.songList;
            }
        }
        return songList;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposeRequest();
    }

    @Override
    public void onDetach() {
        // Detaching stops late presenter results from reaching a fragment that has no host; page
        // goes back to 1 for the next attach.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetach();
        page = 1;
    }

    @Override
    public void onItemInnerClick(AdapterView<?> parent, final View view, final int position, final long id, View innerView) {
        // A click on the row itself, not on one of its buttons, is left to the base class.
        if (innerView == null) {
            super.onItemInnerClick(parent, view, position, id, innerView);
            return;
        }
        final MusicListInfoBean.MusicInfo musicInfo = (MusicListInfoBean.MusicInfo) parent.getItemAtPosition(position);
        switch (innerView.getId()) {
            case R.id.fiv_song_delete:
                // Skips a position that is stale after rows were removed.
                if (adapter.getData().size() <= position) {
                    return;
                }
                if (!NetworkUtil.isNetworkConnected(getContext()) || !UserInfoManager.getInstance().isLoggedIn()) {
                    // Shows the network notice or the login dialog and keeps the row.
                    unfavorSong(musicInfo);
                    return;
                }
                // The row leaves the list before the request, so cancelStar's refill counts the
                // reduced size.
                adapter.getData().remove(position);
                adapter.notifyDataSetHasChanged();
                updateStarCount(false);
                if (adapter.getData().size() <= 0) {
                    refreshList();
                }

                // Must run before the player copy below, so the flag it copies is already 0.
                unfavorSong(musicInfo);
                //改变正在播放的歌曲收藏状态
                MusicListInfoBean.MusicInfo playerMusicInfo = PlayerManager.getInstance().getCurrentMusicInfo();
                if (playerMusicInfo != null) {
                    if (musicInfo.getSerialNo().equals(playerMusicInfo.getSerialNo())) {
                        playerMusicInfo.setMediaIsFavorite(musicInfo.getMediaIsFavorite());
                    }
                }
                // Tells other screens that the song was unstarred.
                EventPoster.postEvent(new EventStarChanged(musicInfo, false));
                TrackManager.getInstance().trackEvent(TrackType.song_collect_cancel, musicInfo.getSerialNo());
                break;
            case R.id.fiv_song_playtop:
                //外部动作
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, musicInfo));
                break;
            case R.id.fiv_song_add:
                //外部动作
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventOrderSong(musicInfo));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int code, String msg) {
        // Sets page back to the pages actually loaded, so the next scroll asks for the failed page
        // again. With a page size of 12: 30 rows give 3, 0 rows give 1, 24 rows give 2, and then
        // pageNow 3 > 2 retries.
        if (adapter.getCount() % toItemCount(3) > 0) {
            page = adapter.getCount() / toItemCount(3) + 1;
        } else if (adapter.getCount() / toItemCount(3) == 0) {
            page = 1;
        } else {
            page = adapter.getCount() / toItemCount(3);
        }
        refreshList();
        if (!NetworkUtil.isNetworkConnected(getContext())) {//网络不通提示
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    @Override
    public void onRequestPrepared(boolean refresh) {
        // A refresh starts from an empty list, selection 0, page 1 and a visible progress view; a
        // load-more only hides the fill layer.
        if (refresh) {
            adapter.clear();
            if (getListView() instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
            }
            page = 1;
            getProgressView().show();
        }
        showLoading();
    }

    @Override
    public void onRequestSuccess() {
        refreshList();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The base onLoadMore hook calls the same check, so both paths share the page guard.
        loadMoreIfNeeded(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 0 is AbsListView.SCROLL_STATE_IDLE; when scrolling stops, the first visible row is
        // selected so focus stays on screen.
        if (scrollState == 0) {
            if (getSongList() != null) {
                int firstVisiblePos = getSongList().getFirstVisiblePosition();
                if (firstVisiblePos < adapter.getCount()) {
                    getSongList().setCurrentSelectItemPosition(firstVisiblePos);
                    getSongList().setSelection(firstVisiblePos);
                }
            }
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the frame sidebar when present; frameBinding is set in onCreateView, which runs
        // before this.
        setPageSidebar(getPageSidebar2());
    }
}
