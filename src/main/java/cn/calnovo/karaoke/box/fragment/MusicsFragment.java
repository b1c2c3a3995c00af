/*
 * Shows one song list as a paged, focusable grid, chosen by the title, namespace, type and id
 * arguments, and can delete songs when the list is the user's own. onCreate reads the arguments
 * and builds the adapter and presenter, and onLazyInitView then wires the views and calls
 * setupViews, which sends the page-1 request. The presenter reports back through the MusicListView
 * callbacks: onRequestPrepared clears for a first load, onDataLoaded appends rows, and
 * onRequestSuccess or onRequestFailed redraws. Scrolling near the end requests the next page, and
 * currentPage keeps a page from being requested twice.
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

public class MusicsFragment extends BaseMusicListFragment<FragmentMusicsBinding> implements MusicListView,
    AbsListView.OnScrollListener {
  /**
   * Holds the most recent delete request so that onDestroy can cancel it.
   */
  private Call<KaraokeData> call;
  private String title;

  /**
   * Set in readArguments, and true only when the namespace is "actors" and the type is "album".
   */
  private boolean actorAlbum = false;
  private String messageNs;
  private String messageType;
  private String messageId;
  /**
   * Read from "self_song_list". It selects the STAR adapter mode, hides starLayout and turns on
   * the delete icon handling in onItemInnerClick.
   */
  private boolean selfSongList = false;

  private MusicListPresenter<MusicListView> loader;
  /**
   * Highest page already requested. onListScrolled only requests pages above it, and
   * onRequestFailed lowers it again.
   */
  private int currentPage = 1;
  /**
   * needReload and wasStarted form a two-step handshake between onNewArguments and onPageVisible.
   */
  boolean needReload = false;
  boolean wasStarted = false;

  /**
   * When the adapter is empty, the grid is hidden and the empty or no-network layer is shown.
   * Otherwise showLoading hides the fill layer, and the page-down arrow appears only with more
   * than 6 items. It always ends by fixing focus.
   */
  private void refreshListState() {
    dismissProgressDialog();
    if (adapter.isEmpty()) {
      hideList();
      showEmptyOrError();
      this.getViewBinding().ivPageDown.setVisibility(View.INVISIBLE);
    } else {
      showLoading();
      showList();
      if (adapter.getCount() > 6) {
        this.getViewBinding().ivPageDown.setVisibility(View.VISIBLE);
      } else {
        this.getViewBinding().ivPageDown.setVisibility(View.INVISIBLE);
      }
    }
    requestFocusIfNeeded();
  }

  private void requestFirstPage() {
    // getView() is dereferenced here, so this may only run once the fragment's view exists.
    if (selfSongList && getView().findViewById(R.id.starLayout) != null) {
      getView().findViewById(R.id.starLayout).setVisibility(View.GONE);
    }
    // The view is attached before loading so that the presenter's callbacks reach this fragment;
    // first=true makes onRequestPrepared clear the old rows.
    loader.attachView(this);
    loader.loadMusicList(true, messageNs, messageType, messageId, 1, toItemCount(3));
  }

  private void setCountText(CharSequence countInfo) {
    this.getViewBinding().titleView.setSubtitle(countInfo);
  }

  /**
   * The keys must match the ones readArguments looks for.
   */
  public static Bundle buildArguments(String title, String ns, String type, String id) {
    Bundle bundle = new Bundle();
    bundle.putString("TITLE", title);
    bundle.putString("MESSAGE_NS", ns);
    bundle.putString("MESSAGE_TYPE", type);
    bundle.putString("MESSAGE_ID", id);
    return bundle;
  }

  /**
   * 删除歌单的第position首歌曲
   */
  private void deleteSong(String serialNo, final int position) {
    // The item object is captured now so that onResponse can find it by identity, even if rows are
    // added or removed while the request runs.
    final Object deletedItem = adapter.getItem(position);
    call = BoxApi.getInstance().requestKaraoke(messageId, serialNo);
    call.enqueue(new Callback<KaraokeData>() {
      @Override
      public void onFailure(Call<KaraokeData> call, Throwable t) {
        if (isAdded() && getContext() != null) {
          ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.delete_fail));
        }
      }

      @Override
      public void onResponse(Call<KaraokeData> call, Response<KaraokeData> response) {
        // A response with no body is dropped without any toast.
        if (response.body() == null) {
          return;
        }
        if (isAdded() && getContext() != null) {
          // Status 1 counts as success; for any other status the server's message is shown.
          if (response.body().getStatus() == 1) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.delete_succed));
            // The list may have shifted since the click, so the song's current index is looked up.
            for (int i = 0; i < adapter.getCount(); i++) {
              if (adapter.getItem(i) == deletedItem) {
                adapter.remove(i);
                break;
              }
            }
            // Only an emptied list needs a redraw, which switches to the empty layer and moves
            // focus to the sidebar.
            if (adapter.isEmpty()) {
              refreshListState();
            }
          } else {
            ToastHelper.getInstance().showBottomText(getContext(), response.body().getMsg());
          }
        }
      }
    });
  }

  /**
   * Must run after readArguments, since selfSongList picks the adapter mode. The rows are kept in
   * a CopyOnWriteArrayList.
   */
  private void initAdapter() {
    MusicListPresenter<MusicListView> p = new MusicListPresenter<>();
    this.loader = p;
    this.adapter = selfSongList ? new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(),
        MusicsAdapter.SongList.STAR)
        : new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(), MusicsAdapter.SongList.SEARCH);
    this.adapter.setFollowStateInnerFocus(true);
    this.adapter.setStateInnerViewFocus(true);
  }

  /**
   * Down and left point back at the grid itself, so the key stays inside it. Up leaves only when
   * focusUpView is visible, and right goes to the sidebar's default button.
   */
  private void initFocusLinks() {
    if (this.getViewBinding().focusUpView.getVisibility() == View.VISIBLE) {
      this.getViewBinding().gridMusics.setNextFocusUpId(this.getViewBinding().focusUpView.getId());
    } else {
      this.getViewBinding().gridMusics.setNextFocusUpId(this.getViewBinding().gridMusics.getId());
    }
    this.getViewBinding().gridMusics.setNextFocusDownId(this.getViewBinding().gridMusics.getId());
    this.getViewBinding().gridMusics.setNextFocusLeftId(this.getViewBinding().gridMusics.getId());
    this.getViewBinding().gridMusics.setNextFocusRightId(this.getViewBinding().pageSidebar.getDefaultFocusView().getId());
    // The grid asks getVisibleSelectPosition which position to treat as selected.
    this.getViewBinding().gridMusics.setColumnEnquire(() -> getVisibleSelectPosition());
  }

  private void bindClickListeners() {
    this.getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onAddAllClick(view);
      }
    });
    this.getViewBinding().ivPageDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onPlayButtonClick();
      }
    });
  }

  /**
   * A missing key keeps the field's previous value, except selfSongList, which falls back to
   * false. A null bundle changes nothing but is still logged.
   */
  private void readArguments(Bundle bundle) {
    if (bundle != null) {
      if (bundle.containsKey("TITLE")) {
        title = bundle.getString("TITLE");
      }

      if (bundle.containsKey("MESSAGE_NS")) {
        messageNs = bundle.getString("MESSAGE_NS");
      }

      if (bundle.containsKey("MESSAGE_TYPE")) {
        messageType = bundle.getString("MESSAGE_TYPE");
      }

      if (bundle.containsKey("MESSAGE_ID")) {
        messageId = bundle.getString("MESSAGE_ID");
      }

      if (bundle.containsKey("self_song_list")) {
        selfSongList = bundle.getBoolean("self_song_list");
      } else {
        selfSongList = false;
      }

      attachProgramSet = bundle.getBoolean("program_set_source", false);
      programSetId = bundle.getString("program_set_id");
      programSetName = bundle.getString("program_set_name");
      // Worked out after messageNs and messageType are read, so it reflects this bundle's values.
      actorAlbum = "actors".equals(messageNs) && "album".equals(messageType);
    }
    Logger.i("title=%s,ns=%s,type=%s,id=%s", title, messageNs, messageType, messageId);
  }

  /**
   * Needs the adapter from onCreate. Because it ends in requestFirstPage, each call reloads the
   * list from page 1.
   */
  private void setupViews() {
    setMusicListId(messageId);
    setActor(actorAlbum);
    this.getViewBinding().titleView.setTitle(title);
    this.getViewBinding().pageSidebar.setChildOnFocusChangeListener(this);
    this.getViewBinding().gridMusics.setOnFocusChangeListener(this);
    initFocusLinks();
    this.getViewBinding().gridMusics.setAdapter(adapter);
    this.getViewBinding().gridMusics.setOnItemInnerClickListener(this);
    this.getViewBinding().gridMusics.setOnScrollListener(this);
    requestFirstPage();
  }

  public String getMessageId() {
    return messageId;
  }

  public MusicsAdapter getAdapter() {
    return adapter;
  }

  /**
   * 获取可见区域最上边位置
   */
  private int getVisibleSelectPosition() {
    if (getFocusedView() != null) {
      if (this.getViewBinding().gridMusics.getSelectedItemPosition() >= this.getViewBinding().gridMusics.getFirstVisiblePosition() && this.getViewBinding().gridMusics.getSelectedItemPosition() <= this.getViewBinding().gridMusics.getLastVisiblePosition()) {
        return this.getViewBinding().gridMusics.getSelectedItemPosition();
      }
    }
    return this.getViewBinding().gridMusics.getFirstVisiblePosition();
  }

  /**
   * A request fires when at most toItemCount(2) items remain after the last visible one. The
   * target page is the count divided by the page size toItemCount(3), plus one. With a page size
   * of P and 2P items loaded, page 3 is requested.
   */
  private void onListScrolled(AdapterView<?> view) {
    if (view == null) {
      return;
    }
    if (adapter.getCount() - view.getLastVisiblePosition() <= toItemCount(2)) {
      MusicListInfoBean result = loader.getMusicListInfo();
      int targetPage = adapter.getCount() / toItemCount(3) + 1;
      // onScroll fires many times in a row, so the check targetPage <= currentPage stops repeat
      // requests. A null result means no page info has arrived yet.
      if (result == null || result.isLastPage() || targetPage <= currentPage) {
        return;
      }
      // currentPage is updated before the call so that scroll events arriving meanwhile see the
      // page as already requested.
      currentPage = targetPage;
      loader.loadMusicList(false, messageNs, messageType, messageId, targetPage, toItemCount(3));
    }
  }

  /**
   * Focus is moved only when none of the grid, sidebar or header holds it. An empty list sends
   * focus to the sidebar's default button.
   */
  private void requestFocusIfNeeded() {
    if (this.getViewBinding().gridMusics.getFocusedChild() == null && !this.getViewBinding().pageSidebar.hasFocus()
        && !this.getViewBinding().headerView.hasFocus()) {
      focusViewLater(
          adapter.isEmpty() ? this.getViewBinding().pageSidebar.getDefaultFocusView() : this.getViewBinding().gridMusics);
    }
  }

  /**
   * Bound to the page-down arrow; scrolls the grid down one step through the base class.
   */
  public void onPlayButtonClick() {
    scrollListDown(this.getViewBinding().gridMusics, 1);
  }

  public void onAddAllClick(View view) {
    // Only the add-all button triggers adding the whole list to the playlist.
    if (view.getId() == R.id.btn_add_all) {
      addToPlayList(messageNs, messageId);
    }
  }

  /**
   * Reloads from page 1 with first=true, but unlike requestFirstPage it neither re-attaches the
   * view nor touches starLayout.
   */
  public void reloadData() {
    loader.loadMusicList(true, messageNs, messageType, messageId, 1, toItemCount(3));
  }

  @Override
  protected FragmentMusicsBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
    return FragmentMusicsBinding.inflate(inflater, container, false);
  }

  @Override
  protected AbsListView getListView() {
    return this.getViewBinding().gridMusics;
  }

  @Override
  protected View getContentView() {
    return this.getViewBinding().gridMusics;
  }

  /**
   * INVISIBLE rather than GONE keeps the grid's layout space while the fill layer covers it.
   */
  public void hideList() {
    if (this.getViewBinding().gridMusics.getVisibility() != View.INVISIBLE) {
      this.getViewBinding().gridMusics.setVisibility(View.INVISIBLE);
    }
  }

  public void showList() {
    if (this.getViewBinding().gridMusics.getVisibility() != View.VISIBLE) {
      this.getViewBinding().gridMusics.setVisibility(View.VISIBLE);
    }
  }

  public void showLoading() {
    this.getViewBinding().fillLayer.hide();
  }

  /**
   * The layer type depends on connectivity: NO_DATA with the empty-list notice when online, NO_NET
   * otherwise.
   */
  public void showEmptyOrError() {
    boolean isConnected = NetworkUtil.isNetworkConnected(getContext());
    if (isConnected) {
      this.getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_nomusic));
    } else {
      this.getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose));
    }
  }

  /**
   * A count of 0 or below clears the subtitle; 25 gives "(25)".
   */
  public void updateSongCount(long count) {
    String countInfo = "";
    if (count > 0) {
      countInfo = String.format(Locale.getDefault(), "(%d)", count);
    }
    setCountText(countInfo);
  }

  @Override
  protected PageSidebar getPageSidebar() {
    return this.getViewBinding().pageSidebar;
  }

  @Override
  public void onNewArguments(Bundle bundle) {
    super.onNewArguments(bundle);
    // Setting wasStarted makes the next onPageVisible only arm needReload instead of loading a
    // second time.
    this.wasStarted = true;
    this.needReload = false;
    readArguments(bundle);
    setupViews();
    // setupViews has already sent the first-page request, so page 1 counts as requested and
    // scrolling does not request it again.
    this.currentPage = 1;
    this.getViewBinding().gridMusics.setCurrentSelectItemPosition(0);
  }

  @Override
  protected void onLoadMore(AbsListView view) {
    onListScrolled(view);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Registers the sidebar with the base class once the activity exists.
    setPageSidebar(this.getViewBinding().pageSidebar);
  }

  @Override
  public void onLazyInitView(Bundle savedInstanceState) {
    super.onLazyInitView(savedInstanceState);
    // Click listeners are bound only here; the later calls to setupViews do not bind them again.
    bindClickListeners();
    setupViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // readArguments must come before initAdapter, since the adapter mode depends on selfSongList.
    super.onCreate(savedInstanceState);
    readArguments(getArguments());
    initAdapter();
  }

  @Override
  public void onDestroy() {
    // Detaching stops presenter callbacks from reaching a destroyed fragment. The delete callbacks
    // also check isAdded before touching the UI.
    loader.detachView();
    if (call != null) {
      call.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onItemInnerClick(AdapterView<?> parent, View view, int position, long id, View viewInner) {
    // Only the delete icon, and only in the user's own list, leads to deleteSong; every other
    // inner click goes to the base class.
    if (selfSongList && viewInner.getId() == R.id.fiv_song_delete) {
      MusicListInfoBean.MusicInfo musicInfo = (MusicListInfoBean.MusicInfo) adapter.getItem(position);
      if (musicInfo != null) {
        deleteSong(musicInfo.getSerialNo(), position);
      }
    } else {
      super.onItemInnerClick(parent, view, position, id, viewInner);
    }
  }

  @Override
  public void onPicInfo(OttPicBean picBean) {
    if (picBean != null) {
      // Only favorited == 1 marks the list as collected; any other value clears it.
      if (picBean.favorited == 1){
        setCollected(true);
        updateCollectState(true,false);
      }else{
        setCollected(false);
        updateCollectState(false,false);
      }
      if (!TextUtils.isEmpty(picBean.background)) {
        Glide.with(this).load(picBean.background).into(this.getViewBinding().ivBackground);
      } else {
        // The image is cleared so that a previous list's background does not stay on screen.
        this.getViewBinding().ivBackground.setImageBitmap(null);
      }
    }
  }

  @Override
  public void onPageVisible() {
    super.onPageVisible();
    // The first visible call after onNewArguments only sets needReload. The next visible call
    // reads the arguments again and reloads the list.
    if (this.needReload) {
      readArguments(getArguments());
      setupViews();
      this.needReload = false;
      // Resets the page count and selection just as onNewArguments does after its reload.
      this.currentPage = 1;
      this.getViewBinding().gridMusics.setCurrentSelectItemPosition(0);
    } else {
      if (this.wasStarted) {
        this.needReload = true;
        this.wasStarted = false;
      }
    }
  }

  @Override
  public void onCountChanged(int count) {
    updateSongCount(count);
  }

  @Override
  public void onDataLoaded(List<MusicListInfoBean.MusicInfo> data) {
    // Each page passes through applyProgramSetInfo before it is appended; old rows are cleared
    // only in onRequestPrepared.
    applyProgramSetInfo(data);
    adapter.addAll(data);
  }

  @Override
  public void onRequestFailed(int code, String message) {
    // currentPage falls back to the last page the adapter holds, so scrolling can ask again for
    // the failed page. With page size P: 2P+5 items gives 3, 0 items gives 1, and 2P items gives
    // 2.
    if (adapter.getCount() % toItemCount(3) > 0) {
      currentPage = adapter.getCount() / toItemCount(3) + 1;
    } else if (adapter.getCount() / toItemCount(3) == 0) {
      currentPage = 1;
    } else {
      currentPage = adapter.getCount() / toItemCount(3);
    }
    refreshListState();
    boolean isConnected = NetworkUtil.isNetworkConnected(getContext());
    // The offline toast comes on top of the no-network layer that refreshListState shows for an
    // empty list.
    if (!isConnected) {
      ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
    }
  }

  @Override
  public void onRequestPrepared(boolean first) {
    // A first load clears the rows, selects position 0, resets the page count and shows the
    // progress dialog, which refreshListState later dismisses.
    if (first) {
      adapter.clear();
      if (getListView() instanceof FocusStateMultiColumnView) {
        ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
      }
      currentPage = 1;
      showProgressDialog();
    }
    showLoading();
  }

  @Override
  public void onRequestSuccess() {
    refreshListState();
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                       int totalItemCount) {
    onListScrolled(view);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // When scrolling stops, the selection moves to the first visible row so that focus follows the
    // page. The bounds check skips positions past the loaded data.
    if (scrollState == SCROLL_STATE_IDLE) {
      if (this.getViewBinding().gridMusics == null) return;
      int nCurrentScrollPosition = this.getViewBinding().gridMusics.getFirstVisiblePosition();
      if (nCurrentScrollPosition < adapter.getCount()) {
        this.getViewBinding().gridMusics.setCurrentSelectItemPosition(nCurrentScrollPosition);
        this.getViewBinding().gridMusics.setSelection(nCurrentScrollPosition);
      }
    }
  }

  public boolean isActorAlbum() {
    return actorAlbum;
  }

}
