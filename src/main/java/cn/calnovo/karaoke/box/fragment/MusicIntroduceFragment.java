/*
 * Shows one song list, picked by namespace, type and id from the fragment arguments, on a
 * focus-driven screen with a cover, background, description and a QR panel. onCreate reads the
 * arguments and onActivityCreated builds the presenter and adapter. onLazyInitView then wires the
 * views and asks for page 1. The presenter answers through MusicListView: onRequestPrepared clears
 * rows on a first query, onDataLoaded appends rows, and onRequestSuccess or onRequestFailed
 * refresh the list/empty state and focus. Scrolling drives paging through loadMoreIfNeeded, and
 * currentPage keeps each page from being requested twice.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.Html;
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

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.FragmentMusicIntroduceBinding;
import cn.calnovo.karaoke.box.databinding.SubViewQrcodeSmall2Binding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseMusicListFragment;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter;
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView;
import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyMusicListContent;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.track.TrackType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;


public class MusicIntroduceFragment extends BaseMusicListFragment<FragmentMusicIntroduceBinding> implements MusicListView, AbsListView.OnScrollListener {

    /**
     * These four values go unchanged into every loadMusicList call; messageNs and messageId also
     * go to addToPlayList.
     */
    protected String messageNs;
    protected String messageType;
    protected String messageId;
    protected String songType;
    /**
     * Highest page number already requested. It is reset to 1 on a first query and recomputed from
     * the row count after a failure.
     */
    private int currentPage = 1;
    private String title;
    /**
     * Created in initAdapter, attached in initViews and detached in onDestroy, so it lives longer
     * than the view.
     */
    private MusicListPresenter<MusicListView> presenter;
    @Nullable
    private Disposable qrSubscription;
    @Nullable
    private RequestOptions imageOptions;
    @Nullable
    private SubViewQrcodeSmall2Binding qrBinding;

    /**
     * Fills the subtitle beside the title; updateCount uses it to show the song count.
     */
    private void setHeaderText(CharSequence text) {
        getViewBinding().titleView.setSubtitle(text);
    }

    private void initAdapter() {
        presenter = new MusicListPresenter<>();
        // The adapter starts with no rows; rows arrive only through onDataLoaded and are cleared
        // in onRequestPrepared.
        adapter = new MusicsAdapter(getBaseActivity(), new CopyOnWriteArrayList<>(), MusicsAdapter.SongList.SEARCH);
        adapter.setFollowStateInnerFocus(true);
        adapter.setStateInnerViewFocus(true);
        imageOptions = new RequestOptions().error(R.drawable.placeholder_horizontal).placeholder(R.drawable.placeholder_horizontal).diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    private void setFocusNavigation() {
        // Moving up from the side list reaches the QR panel only if the side layout was visible
        // when this ran.
        if (getViewBinding().sideLayout.getVisibility() == View.VISIBLE && qrBinding != null) {
            getViewBinding().sideList.setNextFocusUpId(qrBinding.qrLayoutSmall.getId());
        }
        getViewBinding().musicList.setNextFocusUpId(getViewBinding().headerView.getId());

        // Down and left point back at the list itself, so focus stays in the list at those edges;
        // right goes to the sidebar's default view.
        getViewBinding().musicList.setNextFocusDownId(getViewBinding().musicList.getId());
        getViewBinding().musicList.setNextFocusLeftId(getViewBinding().musicList.getId());
        getViewBinding().musicList.setNextFocusRightId(getViewBinding().pageSidebar.getDefaultFocusView().getId());

        // Whenever the list asks for the current position, getFocusedPosition supplies it.
        getViewBinding().musicList.setColumnEnquire(() -> getFocusedPosition());
    }

    private void bindClickListeners() {
        getViewBinding().pageSidebar.getBtnAddAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicIntroduceFragment.this.onAddAllClick(view);
            }
        });
        getViewBinding().backTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicIntroduceFragment.this.scrollListToTop();
            }
        });
    }

    private void initViews() {
        // The list id is set before the first load is requested.
        this.setMusicListId(messageId);
        this.getViewBinding().titleView.setTitle(this.title);
        // This fragment listens to focus on the sidebar children, the list and the QR panel;
        // onFocusChange reacts only to the QR panel.
        getViewBinding().pageSidebar.setChildOnFocusChangeListener(this);
        getViewBinding().musicList.setOnFocusChangeListener(this);
        setFocusNavigation();
        getViewBinding().musicList.setAdapter(adapter);
        getViewBinding().musicList.setOnItemInnerClickListener(this);
        getViewBinding().musicList.setOnScrollListener(this);
        if (qrBinding != null) {
            qrBinding.qrLayoutSmall.setOnFocusChangeListener(this);
            qrBinding.qrLayoutSmall.setVisibility(View.VISIBLE);
        }
        presenter.attachView(this);
        // First query for page 1. The page size toItemCount(3) is also how loadMoreIfNeeded and
        // onRequestFailed turn row counts into pages, so all three must use the same value.
        presenter.loadMusicList(Boolean.valueOf(true), this.messageNs, this.messageType, this.songType, this.messageId, 1, toItemCount(3));
    }

    /**
     * Walks up the parent chain until it reaches the ancestor or a parent that is not a View, such
     * as the view root. A null argument gives false.
     */
    private boolean isDescendantOf(View view, View ancestor) {
        if (view == null || ancestor == null) {
            return false;
        }
        while (view != null) {
            if (view == ancestor) {
                return true;
            }
            if (!(view.getParent() instanceof View)) {
                return false;
            }
            view = (View) view.getParent();
        }
        return false;
    }

    /**
     * Returns the selected position only while some view has focus and that position is on screen;
     * otherwise it returns the first visible one. Example: visible 12..23 with 30 selected gives
     * 12.
     */
    private int getFocusedPosition() {
        if (getFocusedView() != null && getViewBinding().musicList.getSelectedItemPosition() >= getViewBinding().musicList.getFirstVisiblePosition()
                && getViewBinding().musicList.getSelectedItemPosition() <= getViewBinding().musicList.getLastVisiblePosition()) {
            return getViewBinding().musicList.getSelectedItemPosition();
        } else {
            return getViewBinding().musicList.getFirstVisiblePosition();
        }
    }

    // Requests the next page once the list is scrolled close to its end.
    private void loadMoreIfNeeded(AdapterView<?> listView) {
        if (listView == null) {
            return;
        }
        // Loading starts when at most toItemCount(2) rows remain past the last visible one.
        int count = adapter.getCount();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (count - lastVisiblePosition <= toItemCount(2)) {
            MusicListInfoBean musicInfoList = presenter.getMusicListInfo();
            // The page is derived from the row count, which assumes every earlier page came back
            // full. If the page size were 30 and 60 rows were loaded, page = 60 / 30 + 1 = 3.
            int page = count / toItemCount(3) + 1;
            boolean noMoreData = musicInfoList != null && musicInfoList.isLastPage();

            // No paging happens before the first response has been stored, after the last page, or
            // for a page already requested. The last check matters because scroll callbacks keep
            // firing until the data arrives.
            if (musicInfoList != null && !noMoreData && page > currentPage) {
                this.currentPage = page;
                presenter.loadMusicList(Boolean.valueOf(false), this.messageNs, this.messageType, this.songType, this.messageId, page, toItemCount(3));
            }
        }
    }

    // Moves focus into the page when neither the sidebar nor the list holds it.
    private void restoreFocus() {
        if (!getViewBinding().pageSidebar.hasFocus() && !getViewBinding().musicList.hasFocus()
                && getViewBinding().musicList.getFocusedChild() == null) {
            // Preference order: the side list if it shows data, then the song list if it has rows,
            // then the sidebar's default view.
            focusViewLater(isListShowingData() ? getViewBinding().sideList
                    : !adapter.isEmpty() ? getViewBinding().musicList
                    : getViewBinding().pageSidebar.getDefaultFocusView());
        }
    }

    private void updateContentState() {
        // The progress dialog is closed after every result, successful or failed.
        dismissProgressDialog();
        ImageView backTop = getViewBinding().backTop;
        if (adapter.isEmpty()) {
            hideList();
            showEmptyLayer();
            backTop.setVisibility(View.GONE);
        } else {
            hideLoading();
            showList();
            // The back-to-top button appears only when there are more than six rows.
            backTop.setVisibility(adapter.getCount() > 6 ? View.VISIBLE : View.GONE);
        }
        restoreFocus();
    }

    private void updateCount(long count) {
        // A count of zero or less clears the subtitle; 42 gives "(42)".
        setHeaderText(count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "");
    }

    /**
     * True only when the side layout is visible, the side list is shown with at least one item,
     * and focus is on the side list or inside it.
     */
    private boolean isListShowingData() {
        View focusedView = getFocusedView();
        return getViewBinding().sideLayout.getVisibility() == View.VISIBLE
                && getViewBinding().sideList.isShown()
                && getViewBinding().sideList.getAdapter() != null
                && getViewBinding().sideList.getAdapter().getCount() > 0
                && (focusedView == getViewBinding().sideList
                || isDescendantOf(focusedView, getViewBinding().sideList)
        );
    }

    @Override
    protected AbsListView getListView() {
        return getViewBinding().musicList;
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return getViewBinding().pageSidebar;
    }

    @Override
    public void onNewArguments(Bundle savedInstanceState) {
        super.onNewArguments(savedInstanceState);
        readArguments();
        // A new title and a first-query reload of page 1 with the new arguments; onRequestPrepared
        // clears the old rows.
        getViewBinding().titleView.setTitle(this.title);
        presenter.loadMusicList(Boolean.valueOf(true), this.messageNs, this.messageType, this.songType, this.messageId, 1, toItemCount(3));
    }

    @Override
    protected void onLoadMore(AbsListView listView) {
        loadMoreIfNeeded(listView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed while the QR panel holds focus moves focus to the side list and consumes
        // the key. Any other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (qrBinding != null && qrBinding.qrLayoutSmall.hasFocus()) {
                getViewBinding().sideList.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        bindClickListeners();
        initViews();
        if (qrBinding != null) {
            // The disposable is kept so that onDestroyView can cancel the QR load.
            qrSubscription = AppSettings.getInstance().loadQrCode(qrBinding.qrImage, qrBinding.qrProgress);
        }
    }

    @Override
    public void onPicInfo(OttPicBean ottPicInfo) {

        if (ottPicInfo != null) {
            // Only favorited == 1 counts as collected; any other value counts as not collected.
            setCollected(ottPicInfo.favorited == 1);
            updateCollectState(ottPicInfo.favorited == 1, false);
            // The background and description are replaced only when the new values are non-empty.
            // The cover is always loaded.
            if (!TextUtils.isEmpty(ottPicInfo.background)) {
                Glide.with(this).load(ottPicInfo.background).into(getViewBinding().background);
            }
            Glide.with(this).load(ottPicInfo.ottPic2).into(getViewBinding().cover);
            if (!TextUtils.isEmpty(ottPicInfo.description)) {
                getViewBinding().description.setText(Html.fromHtml(ottPicInfo.description));
            }
        }
    }

    @Override
    public void onCountChanged(int count) {
        updateCount(count);
    }

    @Override
    public void onDataLoaded(List<MusicListInfoBean.MusicInfo> musicInfoList) {
        // Rows are appended and never replaced here; a new query clears them earlier, in
        // onRequestPrepared.
        adapter.addAll(musicInfoList);
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        // currentPage is rebuilt from the rows actually held, so the next scroll check compares
        // against real data. With a page size of 30: 45 rows gives 2, 60 rows gives 2 (so page 3
        // can be requested again), and 0 rows gives 1.
        if (adapter.getCount() % toItemCount(3) > 0) {
            currentPage = adapter.getCount() / toItemCount(3) + 1;
        } else {
            if (adapter.getCount() / toItemCount(3) == 0) {
                currentPage = 1;
            } else {
                currentPage = adapter.getCount() / toItemCount(3);
            }
        }
        updateContentState();
        // The toast appears only when there is no network; the empty layer already covers other
        // failures.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }
    }

    @Override
    public void onRequestPrepared(boolean isFirstQuery) {
        // A first query clears the rows, resets the selection to 0, resets paging to page 1 and
        // shows the progress dialog. Later pages only hide the fill layer.
        if (isFirstQuery) {
            adapter.clear();
            if (getListView() instanceof FocusStateMultiColumnView) {
                ((FocusStateMultiColumnView) getListView()).setCurrentSelectItemPosition(0);
            }
            currentPage = 1;
            showProgressDialog();
        }
        hideLoading();
    }

    @Override
    public void onRequestSuccess() {
        updateContentState();
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This fires often while scrolling; the currentPage check in loadMoreIfNeeded limits it to
        // one request per page.
        loadMoreIfNeeded(listView);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the selection moves to the first visible row so it stays on
        // screen. The bound check skips this when there are no rows at that position.
        if (scrollState == SCROLL_STATE_IDLE && getViewBinding().musicList != null) {
            int firstVisiblePosition = getViewBinding().musicList.getFirstVisiblePosition();
            if (firstVisiblePosition < adapter.getCount()) {
                getViewBinding().musicList.setCurrentSelectItemPosition(firstVisiblePosition);
                getViewBinding().musicList.setSelection(firstVisiblePosition);
            }
        }
    }

    @NonNull
    @Override
    protected FragmentMusicIntroduceBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        FragmentMusicIntroduceBinding binding = FragmentMusicIntroduceBinding.inflate(inflater, container, false);
        // The QR views belong to the fragment's own layout, so they are bound from the same root.
        qrBinding = SubViewQrcodeSmall2Binding.bind(binding.getRoot());
        return binding;
    }

    @Override
    protected View getContentView() {
        return getViewBinding().musicList;
    }

    public void showList() {
        // Visibility is written only when it changes. INVISIBLE keeps the list's layout space
        // while the empty layer shows.
        if (getViewBinding().musicList.getVisibility() != View.VISIBLE) {
            getViewBinding().musicList.setVisibility(View.VISIBLE);
        }
    }

    public void hideList() {
        if (getViewBinding().musicList.getVisibility() != View.INVISIBLE) {
            getViewBinding().musicList.setVisibility(View.INVISIBLE);
        }
    }

    public void showEmptyLayer() {
        // With a network the empty-list content is shown; without one, a no-network notice is
        // shown instead.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            getViewBinding().fillLayer.setLayerContent(new EmptyMusicListContent());
        } else {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose));
        }

    }

    public void hideLoading() {
        getViewBinding().fillLayer.hide();
    }

    @Override
    public synchronized void showProgressDialog() {
        getViewBinding().loadingView.setMessage("").show();
    }

    @Override
    public synchronized void dismissProgressDialog() {
        getViewBinding().loadingView.dismiss();
    }

    protected void readArguments() {

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("TITLE")) {
                this.title = arguments.getString("TITLE");
            }
            if (arguments.containsKey("MESSAGE_NS")) {
                this.messageNs = arguments.getString("MESSAGE_NS");
            }
            if (arguments.containsKey("MESSAGE_TYPE")) {
                this.messageType = arguments.getString("MESSAGE_TYPE");
            }
            if (arguments.containsKey("MESSAGE_ID")) {
                this.messageId = arguments.getString("MESSAGE_ID");
            }
        }

        // songType is always "single1", whatever the arguments say. A missing or empty namespace
        // falls back to "songAlbum". This runs from both onCreate and onNewArguments, so the fields
        // are filled in again each time.
        this.songType = "single1";
        if (TextUtils.isEmpty(this.messageNs)) {
            this.messageNs = "songAlbum";
        }
        com.orhanobut.logger.Logger.i("title=%s,ns=%s,type=%s,id=%s", this.title, this.messageNs, this.messageType, this.messageId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter and adapter are created here. initViews and onNewArguments use both, so they
        // need this to have run first.
        initAdapter();
        setPageSidebar(getViewBinding().pageSidebar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public void onDestroy() {
        // The presenter is detached in onDestroy rather than onDestroyView, matching its creation
        // in onActivityCreated.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The QR load is cancelled before the views it writes to are torn down.
        if (qrSubscription != null) {
            qrSubscription.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Focus on the QR panel records a click event and shows the expanded QR; losing focus
        // hides it again.
        if (v.getId() == R.id.qrLayoutSmall) {
            if (hasFocus) {
                TrackManager.getInstance().trackEvent(TrackType.button_click, ConstPage.classToPageCode(getClass()), "left_side_qr");
                qrBinding.qrExpanded.setVisibility(View.VISIBLE);
            } else {
                qrBinding.qrExpanded.setVisibility(View.GONE);
            }
        }
    }

    public void scrollListToTop() {
        scrollListDown(getViewBinding().musicList, 1);
    }

    public void onAddAllClick(View view) {
        // Acts only for the add-all button and adds the whole list, named by namespace and id, to
        // the play list.
        if (view.getId() == R.id.btn_add_all) {
            this.addToPlayList(this.messageNs, this.messageId);
        }
    }
}
