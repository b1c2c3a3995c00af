/*
 * Runs the song search screen. Text typed on the on-screen keyboard is debounced and turned into a
 * keyword search, a voice search or a recommended list, requested through a SearchPresenter. The
 * presenter reports back through the SearchView callbacks: onRequestPrepared clears the list and
 * shows loading on a first page, onSongsLoaded appends songs to a MusicsAdapter, and
 * onRequestSuccess or onRequestFailed redraw through refreshView. Scrolling near the end requests
 * the next page. The fields keywords, searchMode and currentPage carry state between those steps.
 * onCreate must build the presenter and adapter before onLazyInitView wires the views, and the
 * code also routes D-pad focus among the keyboard, the list, the page sidebar, the top-song grid
 * and the QR panel.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.api.SearchType;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.FragmentMusicSearchBinding;
import cn.calnovo.karaoke.box.databinding.SubViewQrcodeBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.searchinput.presenter.SearchPresenter;
import cn.calnovo.karaoke.box.searchinput.presenter.SearchView;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil;
import cn.calnovo.karaoke.box.view.DrawableTextView;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.keyboard.KeyboardView;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MusicSearchFragment extends BaseMusicListFragment<FragmentMusicSearchBinding> implements
        SearchView, AbsListView.OnScrollListener {

    /**
     * Mode of the most recent request, stored by loadSongs so that load-more pages reuse the same
     * kind of query.
     */
    private SearchMode searchMode = SearchMode.RECOMMEND;
    private SearchPresenter<SearchView> presenter;
    /**
     * Starts from the "MESSAGE_NS" argument or new data; after that it is replaced by the
     * keyboard's real keywords on each debounced text change.
     */
    private String keywords;
    /**
     * When non-empty it takes priority and selects VOICE_SEARCH; loadSongs clears it after sending
     * one voice request.
     */
    private String voiceKeywords;
    /**
     * Highest page already requested; loadMoreIfNeeded only asks for a page greater than this, so
     * the same page is not requested twice.
     */
    private int currentPage = 1;
    /**
     * Handle for the QR image load started in onLazyInitView, disposed in onDestroyView.
     */
    private Disposable searchSubscription;
    /**
     * Bound onto the same root view as the main binding in inflateBinding; every use checks it for
     * null.
     */
    private SubViewQrcodeBinding qrcodeBinding;

    /**
     * Moves focus only when the keyboard, a non-empty list and the sidebar all lack it. It starts
     * from the last focused view: a remembered main area is kept, except an empty list, which
     * falls back to the sidebar default. Any other remembered view gives way to the first top
     * song, or else to the sidebar. With nothing remembered, the list wins if it has items.
     */
    private void updateFocus() {
        if (!isHidden()) {
            if (!getViewBinding().keyboardView.hasFocus()
                    && (!getViewBinding().musicListView.hasFocus() || getViewBinding().musicListView.getChildCount() <= 0)
                    && !getViewBinding().pageSidebar.hasFocus()) {
                View focus = getFocusedView();
                if (focus != null) {
                    if (focus == getViewBinding().keyboardView || focus == getViewBinding().musicListView || focus == getViewBinding().pageSidebar) {
                        if (focus == getViewBinding().musicListView && adapter.isEmpty()) {
                            focus = getViewBinding().pageSidebar.getDefaultFocusView();
                        }
                    } else {
                        if (getViewBinding().topSongsView.getChildCount() > 0) {
                            focus = getViewBinding().topSongsView.getChildAt(0);
                        } else {
                            focus = getViewBinding().pageSidebar.getDefaultFocusView();
                        }
                    }
                } else {
                    if (!adapter.isEmpty()) {
                        focus = getViewBinding().musicListView;
                    } else {
                        focus = getViewBinding().pageSidebar.getDefaultFocusView();
                    }
                }
                focusViewLater(focus);
            }
        }
    }

    /**
     * Runs after every request outcome, so it is the single place where loading ends and list,
     * empty state, count and focus are brought into line with the adapter.
     */
    private void refreshView() {
        dismissProgressDialog();
        if (adapter.isEmpty()) {
            updateCount(0);
            hideList();
            updateEmptyState();
            getViewBinding().ivBackTop.setVisibility(View.GONE);
        } else {
            hideEmptyState();
            showList();
            // The back-to-top button appears only past 6 items, e.g. 7 songs show it and 6 do not.
            getViewBinding().ivBackTop.setVisibility(adapter.getCount() > 6 ? View.VISIBLE : View.GONE);
            getViewBinding().pageSidebar.setBtnPlayListFocusRoute(getViewBinding().musicListView.getId());
        }
        updateFocus();
    }

    private void updateCount(long count) {
        // A count of 25 gives the subtitle "(25)"; zero or less gives an empty subtitle.
        setCountLabel(count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "");
    }

    private void setCountLabel(CharSequence label) {
        getViewBinding().titleView.setSubtitle(label);
    }

    /**
     * The adapter is backed by a CopyOnWriteArrayList, and both objects are built in onCreate so
     * they exist before setupViews attaches them.
     */
    private void initAdapter() {
        presenter = new SearchPresenter<>();
        adapter = new MusicsAdapter(getContext(), new CopyOnWriteArrayList<MusicListInfoBean.MusicInfo>(), MusicsAdapter.SongList.SEARCH);
        adapter.setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
    }

    private void setupFocusRoutes() {
        getViewBinding().pageSidebar.setChildFocusRoute(getViewBinding().musicListView.getId());
        getViewBinding().keyboardView.setChildFocusRoute(getViewBinding().musicListView.getId());
        if (qrcodeBinding != null) {
            getViewBinding().keyboardView.setChildUpFocusRoute(qrcodeBinding.qrLayoutSmall.getId());
        }
        // Up and down on the list point back to the list itself, so vertical key presses cannot
        // carry focus out of it; right goes to the sidebar.
        getViewBinding().musicListView.setNextFocusDownId(getViewBinding().musicListView.getId());
        getViewBinding().musicListView.setNextFocusUpId(getViewBinding().musicListView.getId());
        getViewBinding().musicListView.setNextFocusRightId(getViewBinding().pageSidebar.getDefaultFocusView().getId());
        // The multi-column list asks this callback which position to use as its column reference.
        getViewBinding().musicListView.setColumnEnquire(() -> {
            return getSelectedOrFirstPosition();
        });
    }

    /**
     * 绑定事件
     */
    private void bindClickListeners() {
        // The sidebar's add-all button goes through onAddAllClick, which acts only on the
        // btn_add_all id.
        getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAllClick(v);
            }
        });
        getViewBinding().ivBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListToTop();
            }
        });
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected AbsListView getListView() {
        return getViewBinding().musicListView;
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return getViewBinding().pageSidebar;
    }

    /**
     * The base class's load-more hook uses the same threshold check as onScroll.
     */
    @Override
    protected void onLoadMore(AbsListView view) {
        loadMoreIfNeeded(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed while the small QR panel has focus returns focus to the keyboard and
        // consumes the key instead of letting the base class handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (qrcodeBinding != null && qrcodeBinding.qrLayoutSmall.hasFocus()) {
                getViewBinding().keyboardView.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized void showProgressDialog() {
        // The message is set to empty text, so the loading view shows no leftover message.
        getViewBinding().loadingView.setMessage("").show();
    }

    @Override
    public synchronized void dismissProgressDialog() {
        getViewBinding().loadingView.hide();
    }

    @Override
    public void pauseActivity() {
    }

    @Override
    public void onCountChanged(int total, int size) {
        updateCount(size);
        presenter.preloadPage(adapter.getCount() / toItemCount(3) + 1, toItemCount(3));
    }

    @Override
    public void onSongsLoaded(List<MusicListInfoBean.MusicInfo> songs) {
        adapter.addAll(songs);
    }

    @Override
    public void onRequestPrepared(boolean isFirstPage) {
        // A first page resets the list, the selected position and the page counter before results
        // arrive. Any request hides the empty state so it does not flash while loading.
        if (isFirstPage) {
            adapter.clear();
			if (getListView() instanceof FocusStateMultiColumnView) {
				((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
			}
            currentPage = 1;
            showProgressDialog();
        }
        hideEmptyState();
    }

    @Override
    public void onRequestSuccess() {
        refreshView();
    }

    @Override
    public void onRequestFailed(int code, String msg) {
        // Rewinds currentPage to the page the loaded items actually reach, so loadMoreIfNeeded can
        // ask for the failed page again. With a page size of 18: 36 items give 2 and a later retry
        // of page 3; 40 items give 3; 0 items give 1.
        currentPage = adapter.getCount() % toItemCount(3) > 0 ? adapter.getCount() / toItemCount(3) + 1 : (adapter.getCount() / toItemCount(3) == 0 ? 1 : adapter.getCount() / toItemCount(3));
        refreshView();
        // The no-network toast is shown only when connectivity is actually down, not for other
        // failures.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    private void setupViews() {

        getViewBinding().pageSidebar.setChildOnFocusChangeListener(this);
        if (getViewBinding().pageSidebar.getBtnAddAll() instanceof DrawableTextView) {
            ((DrawableTextView) getViewBinding().pageSidebar.getBtnAddAll()).setText(R.string.fragment_songhistory_all2);
        }

        // The view is attached before the text subscription below, because that subscription can
        // start a request right away.
        presenter.attachView(this);

        // RxBinding's textChanges emits the current text on subscribe, so this also triggers the
        // first load. The 300 ms debounce collapses a burst of key presses into one request,
        // delivered on the main thread.
        disposables.add(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(getViewBinding().keyboardView.getEtKeywords())
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onKeywordChanged)
        );
        getViewBinding().musicListView.setAdapter(adapter);
        getViewBinding().musicListView.setOnItemInnerClickListener(this);
        getViewBinding().musicListView.setOnFocusChangeListener(this);
        getViewBinding().musicListView.setOnScrollListener(this);
        if (qrcodeBinding != null) {
            qrcodeBinding.qrLayoutSmall.setOnFocusChangeListener(this);
            qrcodeBinding.qrLayoutSmall.setVisibility(View.VISIBLE);
        }
        setupKeyboard();

        // Putting the argument keywords into the input field sends them through the same debounced
        // path and starts a search.
        if (getViewBinding().keyboardView.getEtKeywords() != null && !TextUtils.isEmpty(keywords)) {
            getViewBinding().keyboardView.getEtKeywords().setTag(keywords);
            getViewBinding().keyboardView.getEtKeywords().setText(keywords);
        }

        setupFocusRoutes();

    }

    /**
     * Uses the selected position when something has focus and the selection is on screen;
     * otherwise it uses the first visible position.
     */
    private int getSelectedOrFirstPosition() {
        if (getFocusedView() != null && getViewBinding().musicListView.getSelectedItemPosition() >= getViewBinding().musicListView.getFirstVisiblePosition()
                && getViewBinding().musicListView.getSelectedItemPosition() <= getViewBinding().musicListView.getLastVisiblePosition()) {
            return getViewBinding().musicListView.getSelectedItemPosition();
        } else {
            return getViewBinding().musicListView.getFirstVisiblePosition();
        }
    }

    private void setupKeyboard() {
        getViewBinding().keyboardView.setChildOnFocusChangeListener(this);
        getViewBinding().keyboardView.getEtKeywords().setHint(R.string.songchannel_hint_singerandmusic);
        // Posted so that the keyboard is shown after the view has been laid out.
        getViewBinding().keyboardView.post(() -> {
            showKeyboard();
        });
        getViewBinding().keyboardView.setOnKeyboardListener(new KeyboardView.OnKeyboardListener() {
            @Override
            public void onFocusPositionChanged(int focusPosition) {
                // The child focus listener is registered again whenever the keyboard's focus
                // position changes.
                getViewBinding().keyboardView.setChildOnFocusChangeListener(MusicSearchFragment.this);
            }

            @Override
            public void onInputChanged(String input, String realKeywords) {

            }

            @Override
            public void onDelete() {
            }

            @Override
            public void onClear() {
            }
        });
    }

    private void showKeyboard() {
        // Failures while showing the keyboard are printed and swallowed, so they cannot abort
        // setupKeyboard.
        try {
            if (getViewBinding().keyboardView != null) getViewBinding().keyboardView.showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The emitted text s is ignored. The keyboard's real keywords are read instead, and voice
     * input outranks typed input: empty keywords give RECOMMEND, and anything else gives SEARCH.
     */
    private void onKeywordChanged(CharSequence s) throws Exception {
        keywords = getViewBinding().keyboardView.getRealKeywords();
        // This local variable shadows the field; loadSongs writes the chosen mode back into the
        // field.
        SearchMode searchMode = StringUtils.isNotEmpty(voiceKeywords) ? SearchMode.VOICE_SEARCH : TextUtils.isEmpty(keywords) ? SearchMode.RECOMMEND : SearchMode.SEARCH;
        currentPage = 1;
        loadSongs(searchMode, true, currentPage, toItemCount(3));
    }

    public void onAddAllClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_all:
                orderAllVisible();
                break;
        }
    }

    private void orderTopSong(View v, int position) {
        // position indexes the presenter's top-song list, which is the order in which
        // updateEmptyState handed the names to topSongsView.
        EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, presenter.getTopSongs().get(position)));
    }

    public void showList() {
        if (getViewBinding().musicListView.getVisibility() != View.VISIBLE) {
            getViewBinding().musicListView.setVisibility(View.VISIBLE);
        }
    }

    public void hideList() {
        // INVISIBLE rather than GONE keeps the list's layout space while it is empty.
        if (getViewBinding().musicListView.getVisibility() != View.INVISIBLE) {
            getViewBinding().musicListView.setVisibility(View.INVISIBLE);
        }
    }

    public void updateEmptyState() {
        // With a network, the first match picks the empty layer: the boot-config WeChat QR when it
        // is set and the player is enabled, then a plain notice when the presenter has no
        // empty-state QR, otherwise the presenter's QR.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            String wechatQrcode = BootConfigUtil.Companion.getInstance().getBootConfig(getContext()).getWechatVodQrcode();
            if (!TextUtils.isEmpty(wechatQrcode) && AppSettings.getInstance().isPlayerEnabled()) {
                getViewBinding().emptyLayer.showLayerWithQr(LayerType.NO_DATA_QR, "没有找到相关的结果？微信扫码点歌输入完整歌名搜索", wechatQrcode);
            } else if (TextUtils.isEmpty(presenter.getEmptyQrcode())) {
                getViewBinding().emptyLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_noactors_bysearch));
            } else {
                String qrcode = presenter.getEmptyQrcode();
                getViewBinding().emptyLayer.showLayerWithQr(LayerType.NO_DATA_QR, getString(R.string.search_category_empty), qrcode);
            }
            getViewBinding().emptyLayout.setVisibility(View.VISIBLE);
            // Top songs are shown by name. Their focus edges are set in a posted task, because the
            // item views exist only after setItems lays them out.
            if (presenter.getTopSongs().size() > 0) {
                List<String> favoriteTopResponses = new ArrayList<>();
                for (MusicListInfoBean.MusicInfo item :
                        presenter.getTopSongs()) {
                    favoriteTopResponses.add(item.getNameNorm());
                }
                getViewBinding().topSongsView.setItems(favoriteTopResponses, false);
                getViewBinding().topSongsView.setChildFocusChangeListener(this);
                getViewBinding().topSongsView.setOnItemClickListener((v, position) -> {
                    orderTopSong(v, position);
                });
                getViewBinding().topSongsView.post(() -> {
                    setupSideFocus();
                });
            } else if (getViewBinding().keyboardView.isKeyboardVisible()) {
                // With no top songs, the sidebar's play-list button routes focus back to the
                // keyboard layout while the keyboard is shown.
                pageSidebar.setBtnPlayListFocusRoute(getViewBinding().keyboardView.keyboardLayout.getId());
            }
        } else {
            getViewBinding().networkLayer.showLayer(LayerType.NO_NET);
        }
    }

    public void hideEmptyState() {
        getViewBinding().emptyLayout.setVisibility(View.GONE);
        // Undoes the focus routing into top songs set by setupSideFocus, sending keyboard and
        // sidebar focus to the list again.
        if (presenter.getTopSongs().size() > 0) {
            getViewBinding().keyboardView.setChildFocusRoute(getViewBinding().musicListView.getId());
            pageSidebar.setChildFocusRoute(getViewBinding().musicListView.getId());
        }
        getViewBinding().emptyLayer.hide();
        // The network layer is hidden only if it currently shows something.
        if (getViewBinding().networkLayer.hasContent()) {
            getViewBinding().networkLayer.hide();
        }
    }

    /**
     * Keeps focus inside the top-song grid at its top and bottom edges, sends right-edge focus to
     * the sidebar, and points the keyboard and sidebar at the grid's first top and right views.
     * Any failure, such as an empty edge list on get(0), is only logged.
     */
    private void setupSideFocus() {
        try {
            for (View topSideView : getViewBinding().topSongsView.getTopSideViews()) {
                topSideView.setNextFocusUpId(topSideView.getId());
            }
            for (View bottomSideView : getViewBinding().topSongsView.getBottomSideViews()) {
                bottomSideView.setNextFocusDownId(bottomSideView.getId());
            }
            for (View rightSideView : getViewBinding().topSongsView.getRightSideViews()) {
                rightSideView.setNextFocusRightId(pageSidebar.getDefaultFocusView().getId());
            }
            getViewBinding().keyboardView.setChildFocusRoute(getViewBinding().topSongsView.getTopSideViews().get(0).getId());
            pageSidebar.setChildFocusRoute(getViewBinding().topSongsView.getRightSideViews().get(0).getId());
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    private void loadSongs(SearchMode searchMode, boolean refresh, int page, int number) {
        this.searchMode = searchMode;
        switch (searchMode) {
            case SEARCH:
                // A keyword that StringUtils.isWrittenKeyword accepts searches actors and media;
                // any other SEARCH input searches media only.
                if (StringUtils.isNotEmpty(keywords) && StringUtils.isWrittenKeyword(keywords)) {
                    presenter.search(refresh, SearchType.ACTOR_AND_MEDIA_WRITE, keywords, page, number);
                } else {
                    presenter.search(refresh, SearchType.MEDIA, keywords, page, number);
                }
                break;
            case VOICE_SEARCH:
                presenter.voiceSearch(refresh, SearchType.ACTOR_AND_MEDIAS, voiceKeywords, page, number);
                // Cleared right after the request, so the next keyword change is not treated as a
                // voice search again.
                voiceKeywords = null;
                break;
            default:
                // RECOMMEND, and any other mode, loads a fixed bill list with these literal
                // arguments.
                presenter.loadBillSongs(refresh, "rank", "playbill", "48", page, number);
                break;
        }
    }

    public void scrollListToTop() {
        scrollListDown(getViewBinding().musicListView, 1);
    }

    private void loadMoreIfNeeded(AdapterView<?> listView) {
        if (listView == null) {
            return;
        }
        // Acts only when the items left beyond the last visible position are at most
        // toItemCount(2).
        if (adapter.getCount() - listView.getLastVisiblePosition() <= toItemCount(2)) {
            MusicListInfoBean musicListInfo = presenter.getLastResult();
            int page = adapter.getCount() / toItemCount(3) + 1;
            // No result yet, a last page, or a page no greater than currentPage stops the request.
            // With 36 items and a page size of 18, page 3 is requested once; later scroll events
            // compute 3 again and return until more items arrive.
            if (musicListInfo == null || musicListInfo.isLastPage() || page <= currentPage) {
                return;
            }
            currentPage = page;
            loadSongs(searchMode, false, currentPage, toItemCount(3));
        }
    }

    @Override
    protected FragmentMusicSearchBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        FragmentMusicSearchBinding bound = FragmentMusicSearchBinding.inflate(inflater, container, false);
        // The QR sub-binding is bound on the fragment's root, so its views come from the same
        // layout.
        qrcodeBinding = SubViewQrcodeBinding.bind(bound.getRoot());
        return bound;
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Listeners and views are wired before the QR load; setupViews relies on presenter and
        // adapter already built in onCreate.
        bindClickListeners();
        setupViews();
        if (qrcodeBinding != null) {
            searchSubscription = AppSettings.getInstance().loadQrCode(qrcodeBinding.ivQrcode, qrcodeBinding.tvQrcodeTip);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands the sidebar to the base class once the activity exists.
        setPageSidebar(getViewBinding().pageSidebar);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
        // Only stores keywords; they reach the input field later in setupViews.
        readArguments();
    }

    @Override
    public void onDestroy() {
        // The presenter stays attached across view re-creation and is detached only when the
        // fragment itself is destroyed.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The QR load is tied to the view, so it is disposed with it.
        if (searchSubscription != null) searchSubscription.dispose();
        super.onDestroyView();
    }

    /** Opened again while kept (a second voice search): its new keywords are searched as the first ones were. */
    @Override
    public void onNewData(Object data) {
        super.onNewData(data);
        if (data instanceof Bundle && ((Bundle) data).containsKey("MESSAGE_NS")) {
            keywords = ((Bundle) data).getString("MESSAGE_NS");
            // Without a view, the keywords are only stored, and setupViews applies them once the
            // view is created.
            if (getView() != null && !TextUtils.isEmpty(keywords)) {
                getViewBinding().keyboardView.getEtKeywords().setTag(keywords);
                getViewBinding().keyboardView.getEtKeywords().setText(keywords);
            }
        }
    }

    private void readArguments() {
        final Bundle extras = getArguments();
        if (extras != null && extras.containsKey("MESSAGE_NS")) {
            keywords = extras.getString("MESSAGE_NS");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the selection moves to the first visible item, so key navigation
        // resumes from the top of the visible rows.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && getViewBinding().musicListView != null) {
            int selectedItem = getViewBinding().musicListView.getFirstVisiblePosition();
            if (selectedItem < adapter.getCount()) {
                getViewBinding().musicListView.setCurrentSelectItemPosition(selectedItem);
                getViewBinding().musicListView.setSelection(selectedItem);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Called on every scroll callback; loadMoreIfNeeded's page checks keep this from issuing
        // duplicate requests.
        loadMoreIfNeeded(view);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Only the small QR panel is handled here: focusing it logs a click event and shows the
        // large QR, and losing focus hides it.
        if (v.getId() == R.id.qrLayoutSmall) {
            if (hasFocus) {
                TrackManager.getInstance().trackEvent(TrackType.button_click, ConstPage.classToPageCode(getClass()), "left_side_qr");
                qrcodeBinding.qrLayoutLarge.setVisibility(View.VISIBLE);
            } else {
                qrcodeBinding.qrLayoutLarge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chosen in onKeywordChanged and stored by loadSongs; RECOMMEND is the starting mode and the
     * default branch in loadSongs.
     */
    public enum SearchMode {
        SEARCH,
        RECOMMEND,
        VOICE_SEARCH
    }
}
