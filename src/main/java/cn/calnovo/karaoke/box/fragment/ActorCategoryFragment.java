/*
 * Shows a menu of singer categories beside a paged list of singers for the chosen category, with
 * focus routing for remote-key navigation. onActivityCreated runs initViews, which creates the
 * adapters, presenters and selection timer, reads the arguments and wires focus routes.
 * onLazyInitView then runs setupViews, which uses those objects, so initAdapters must run before
 * it. Categories arrive through categoryListener, and menu position 0 is selected. selectMenu arms
 * a 350 ms DelayedTask that calls selectCategory, which loads singer page 1. Scrolling calls
 * loadMoreIfNeeded for later pages, and the presenter callbacks feed updateListState; namespace,
 * contentType, contentId and currentPage are shared by these steps.
 */
package cn.calnovo.karaoke.box.fragment;

import android.graphics.Bitmap;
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

import cn.calnovo.karaoke.box.adapter.ActorsAdapter;
import cn.calnovo.karaoke.box.adapter.SingerMenuAdapter;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.FragmentActorCategoryBinding;
import cn.calnovo.karaoke.box.databinding.SubViewQrcodeSmallBinding;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.category.SingerCategoryPresenter;
import cn.calnovo.karaoke.box.category.SingerCategoryPresenter_Impl;
import cn.calnovo.karaoke.box.category.SingerCategoryView;
import cn.calnovo.karaoke.box.mvp.singer.SingerDetailPresenter;
import cn.calnovo.karaoke.box.mvp.singer.SingerDetailView;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyMusicListContent;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class ActorCategoryFragment extends BaseFragment<FragmentActorCategoryBinding> implements SingerDetailView, AbsListView.OnScrollListener {

    private SingerMenuAdapter menuAdapter;

    private ActorsAdapter singerAdapter;

    /**
     * Started each time the menu position changes; when it fires, it loads whatever index
     * selectedMenuPosition holds at that moment.
     */
    private DelayedTask selectionTimer;

    private SingerCategoryPresenter<SingerCategoryView> categoryPresenter;

    private SingerDetailPresenter<SingerDetailView> singerDetailPresenter;

    /**
     * With contentType and contentId, this first holds the argument values that choose which
     * categories to request; selectCategory then overwrites all three with the chosen category's
     * values for singer page requests.
     */
    private String namespace = null;

    private String contentType = null;

    private String contentId = null;

    private String title;

    /**
     * Reset to empty on every category change and passed as the keyword to each loadSingers call.
     */
    private String keyword;

    /**
     * Last 1-based page requested; loadMoreIfNeeded only requests a page number greater than this,
     * so repeated scroll events don't request the same page twice.
     */
    private int currentPage = 1;

    /**
     * Compared by isSameCategory so that selecting the current category again does not reload it.
     */
    private SingerCategoryBean.SingerCategoryData selectedCategory;

    /**
     * Stays at -1 until selectMenu runs; selectMenu maps -1 to 0, so onFocusChange can pass it
     * before any selection exists.
     */
    private int selectedMenuPosition = -1;

    private SubViewQrcodeSmallBinding qrcodeBinding;
    private Disposable disposable;

    /**
     * Separate listener for the category presenter, because the fragment itself already implements
     * the singer view's callbacks of the same names.
     */
    private SingerCategoryView categoryListener = new SingerCategoryView() {
        @Override
        public void showSingerCategories(List<SingerCategoryBean.SingerCategoryData> categories) {
            menuAdapter.clear();
            menuAdapter.addAll(categories);
        }

        @Override
        public void onRequestFailed(int reason, String message) {
            // A failed category request still refreshes the list area, so an empty singer list
            // shows the network or empty notice.
            updateListState();
        }

        @Override
        public void onRequestPrepared(boolean init) {
            hideLoading();
            showProgressDialog();
        }

        @Override
        public void onRequestSuccess() {
            // Focusing the menu and then selecting position 0 starts the selection timer, which
            // loads the first category's singers.
            menuAdapter.notifyDataSetHasChanged();
            focusViewLater(getViewBinding().fslMenus);
            selectMenu(0);
        }
    };

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        setupViews();
        // loadQrCode sets the sidebar cover; the call below fills the small QR view, and its
        // Disposable is kept so onDestroyView can dispose it.
        loadQrCode();
        if(qrcodeBinding!=null) {
            disposable = AppSettings.getInstance().loadQrCode(qrcodeBinding.qrCode, qrcodeBinding.qrCodeTip);
        }
    }

    @Override
    protected FragmentActorCategoryBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        FragmentActorCategoryBinding binding = FragmentActorCategoryBinding.inflate(inflater,container,false);
        // The QR sub-layout is bound from the same root view, so its views are looked up inside
        // this fragment's layout.
        qrcodeBinding = SubViewQrcodeSmallBinding.bind(binding.getRoot());
        return binding;
    }

    private void initAdapters() {
        // loads the selected category after the menu selection has settled
        selectionTimer = new DelayedTask(350L) {
            @Override
            public void run() {
                try {
                    // Caught so that an exception while loading a category does not escape the
                    // timer callback.
                    selectCategoryAt(selectedMenuPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        categoryPresenter = new SingerCategoryPresenter_Impl<>();
        // Both adapters start empty; the presenters' callbacks fill them later.
        menuAdapter = new SingerMenuAdapter(getContext(), new CopyOnWriteArrayList<>(), R.layout.item_menu);

        singerDetailPresenter = new SingerDetailPresenter<>();
        singerAdapter = new ActorsAdapter(this, new CopyOnWriteArrayList(), R.layout.item_singer);
    }

    private void bindFocusRoutes() {
        // Right from the menu goes to the singer list, down loops back to the menu, and up goes to
        // the small QR layout when it exists.
        getViewBinding().fslMenus.setNextFocusRightId(getViewBinding().fsmContent.getId());
        getViewBinding().fslMenus.setNextFocusDownId(getViewBinding().fslMenus.getId());
        if(qrcodeBinding!=null) {
            getViewBinding().fslMenus.setNextFocusUpId(qrcodeBinding.qrLayoutSmall.getId());
        }
        getViewBinding().sideLayout.setChildFocusRoute(getViewBinding().fsmContent.getId());

        // Up and down stay inside the singer list, right jumps to the sidebar's default view, and
        // left returns to the menu.
        getViewBinding().fsmContent.setNextFocusDownId(getViewBinding().fsmContent.getId());
        getViewBinding().fsmContent.setNextFocusUpId(getViewBinding().fsmContent.getId());
        getViewBinding().fsmContent.setNextFocusRightId(getViewBinding().sideLayout.getDefaultFocusView().getId());
        getViewBinding().fsmContent.setNextFocusLeftId(getViewBinding().fslMenus.getId());
        // Gives the list the position its column logic should start from; see
        // getVisibleSelectedPosition.
        getViewBinding().fsmContent.setColumnEnquire(() -> getVisibleSelectedPosition());
    }

    private void bindListeners() {
        getViewBinding().fslMenus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Forwards to the fragment's own method, which acts only when the parent is the
                // menu.
                ActorCategoryFragment.this.onItemSelected(parent, view, position, id);
            }
        });
        getViewBinding().fslMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActorCategoryFragment.this.onItemClick(parent, view, position, id);
            }
        });
        getViewBinding().fsmContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu clicks and list clicks share one handler, which switches on the parent's
                // id.
                ActorCategoryFragment.this.onItemClick(parent, view, position, id);
            }
        });

        getViewBinding().ivScrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Only keys that are present replace the field defaults, so absent keys leave them
            // null.
            if (args.containsKey("TITLE")) {
                title = args.getString("TITLE");
            }
            if (args.containsKey("MESSAGE_NS")) {
                namespace = args.getString("MESSAGE_NS");
            }

            if (args.containsKey("MESSAGE_TYPE")) {
                contentType = args.getString("MESSAGE_TYPE");
            }
            if (args.containsKey("MESSAGE_ID")) {
                contentId = args.getString("MESSAGE_ID");
            }
        }

        // without a namespace the fragment falls back to the home singer categories
        if (TextUtils.isEmpty(namespace)) {
            // This default title replaces any TITLE argument whenever the namespace is missing or
            // empty.
            title = getString(R.string.fragment_actorcatagory_title);
            namespace = "singer_catagory";
            contentType = "album";
            contentId = "home";

        }
        Logger.i("title=%s,ns=%s,type=%s,id=%s", title, namespace, contentType, contentId);
    }

    private void setupViews() {
        bindListeners();

        setTitle(title);

        getViewBinding().fslMenus.setAdapter(menuAdapter);
        getViewBinding().fslMenus.setOnFocusChangeListener(this);
        getViewBinding().fsmContent.setOnFocusChangeListener(this);
        getViewBinding().fsmContent.setOnScrollListener(this);

        getViewBinding().sideLayout.setChildOnFocusChangeListener(this);

        if(qrcodeBinding!=null) {
            qrcodeBinding.qrLayoutSmall.setOnFocusChangeListener(this);
            qrcodeBinding.qrLayoutSmall.setVisibility(View.VISIBLE);
        }

        // Attached before the request so the category callbacks reach categoryListener.
        categoryPresenter.attachView(categoryListener);
        categoryPresenter.loadSingerCategories(true, namespace, contentType, contentId);

        getViewBinding().fsmContent.setAdapter(singerAdapter);
        // Singer requests are made only after a category is chosen, by which time this view is
        // attached.
        singerDetailPresenter.attachView(this);
    }

    private void initViews() {
        initAdapters();
        readArguments();

        setPageSidebar(getViewBinding().sideLayout);

        bindFocusRoutes();
    }

    /**
     * Categories match when id, ns and type are all equal; TextUtils.equals treats two nulls as
     * equal, and the name is not compared. With nothing selected yet the result is false, so the
     * first category always loads.
     */
    private boolean isSameCategory(SingerCategoryBean.SingerCategoryData other) {
        if (selectedCategory == null) return false;
        return TextUtils.equals(selectedCategory.getId(), other.getId()) && TextUtils.equals(selectedCategory.getNs(), other.getNs()) && TextUtils.equals(selectedCategory.getType(), other.getType());
    }

    /**
     * Returns the selected row if something has focus and that row is on screen, otherwise the
     * first visible row; e.g. visible rows 10 to 19 with row 25 selected give 10.
     */
    private int getVisibleSelectedPosition() {
        if (getFocusedView() != null && getViewBinding().fsmContent.getSelectedItemPosition() >= getViewBinding().fsmContent.getFirstVisiblePosition() && getViewBinding().fsmContent.getSelectedItemPosition() <= getViewBinding().fsmContent.getLastVisiblePosition()) {
            return getViewBinding().fsmContent.getSelectedItemPosition();
        }

        return getViewBinding().fsmContent.getFirstVisiblePosition();
    }

    @Override
    public void onCountLoaded(int current, int total) {
        // Only the total is shown, as the subtitle count; current is ignored.
        setCountText(total);
    }

    /**
     * Prefetches when no more than 30 rows (two units of 15) lie past the last visible row, and
     * requests 45 rows per page. Example: 45 rows loaded and last visible row 20 leave 25 ≤ 30, so
     * nextPage is 45/45+1 = 2, which is greater than 1, and page 2 is requested. Until that data
     * arrives, later scroll events compute 2 again and are skipped.
     */
    private void loadMoreIfNeeded(AdapterView<?> view) {
        if (view == null) return;
        if (singerAdapter.getCount() - view.getLastVisiblePosition() <= computePageSize(2)) {
            SingerDetailBean currentData = singerDetailPresenter.getSingerDetail();
            int nextPage = singerAdapter.getCount() / computePageSize(3) + 1;
            // No more pages are requested before the first response exists or once the presenter
            // reports the last page.
            if (currentData != null && !currentData.isLastPage() && nextPage > currentPage) {
                currentPage = nextPage;
                singerDetailPresenter.loadSingers(false, keyword, namespace, contentType, contentId, "", nextPage, computePageSize(3));
            }

        }
    }

    private void selectCategoryAt(int index) {
        // Guards against an empty menu, the initial -1, and an index that the menu no longer
        // contains.
        if (menuAdapter.isEmpty() || (index < 0) || menuAdapter.getCount() <= index) {
            return;
        }

        selectCategory((SingerCategoryBean.SingerCategoryData) menuAdapter.getItem(index));
    }

    private void selectCategory(SingerCategoryBean.SingerCategoryData category) {
        if (category == null || isSameCategory(category)) return;

        selectedCategory = category;

        setTitle(category.getName());
        // The count is cleared until onCountLoaded reports the new category's total.
        setCountText(0);

        keyword = "";
        namespace = category.getNs();
        contentType = category.getType();
        contentId = category.getId();
        currentPage = 1;
        // Tracking parameters are updated only if this page has them; the filter event below is
        // sent either way.
        if (pageTrackParams != null) {
            pageTrackParams.put("ns", namespace);
            pageTrackParams.put("type", contentType);
            pageTrackParams.put("id", contentId);
            pageTrackParams.put("title", category.getLeikeName());
            TrackManager.getInstance().setSource(pageTrackParams.toJSONString());
        }
        TrackManager.getInstance().trackEvent(TrackType.filter_actor_type, category.getLeikeName(), contentId);
        // init true makes onRequestPrepared clear the old singers before page 1 arrives.
        singerDetailPresenter.loadSingers(true, keyword, namespace, contentType, contentId, "", currentPage, computePageSize(3));
    }

    /**
     * Does nothing if focus is already in this page; otherwise it prefers the menu, then the
     * singer list, then the sidebar's default view.
     */
    private void restoreFocus() {
        if (getViewBinding().sideLayout.hasFocus() || getViewBinding().fslMenus.hasFocus() || getViewBinding().fsmContent.hasFocus()) {
            return;
        }
        focusViewLater(!menuAdapter.isEmpty() ? getViewBinding().fslMenus : !singerAdapter.isEmpty() ? getViewBinding().fsmContent : getViewBinding().sideLayout.getDefaultFocusView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed while the QR layout is focused returns focus to the menu and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
            if (qrcodeBinding != null && qrcodeBinding.qrLayoutSmall.hasFocus()) {
                getViewBinding().fslMenus.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An empty result hides the list and the scroll-top button and shows the network or empty
     * notice. Otherwise the list is shown, and the scroll-top button appears only when more than
     * 15 rows are loaded.
     */
    private void updateListState() {
        dismissProgressDialog();
        if (singerAdapter.isEmpty()) {
            setCountText(0);
            hideList();
            showNetworkStatus();
            getViewBinding().ivScrollTop.setVisibility(View.GONE);
        } else {
            hideLoading();
            showList();
            if (singerAdapter.getCount() > computePageSize(1)) {
                getViewBinding().ivScrollTop.setVisibility(View.VISIBLE);
            } else {
                getViewBinding().ivScrollTop.setVisibility(View.GONE);
            }
        }
        restoreFocus();
    }

    /**
     * One unit is 15 rows: 1 gives 15, 2 gives 30 and 3 gives 45.
     */
    public int computePageSize(int pages) {
        return pages * 15;
    }

    @Override
    protected View getContentView() {
        return null;
    }

    private void selectMenu(int position) {
        if (position == -1) {
            position = 0;
        }
        // The highlight is applied at once only when navigating by keys with the menu focused.
        boolean doNow = !getViewBinding().fslMenus.isInTouchMode() && getViewBinding().fslMenus.hasFocus();

        menuAdapter.setSelectedItem(position, doNow);

        // For the same position only the highlight is refreshed, so refocusing the menu does not
        // restart a load.
        if (selectedMenuPosition == position) {
            return;
        }
        selectedMenuPosition = position;
        getViewBinding().fslMenus.setSelection(position);
        selectionTimer.start(true);
    }

    public void hideList() {
        if (getViewBinding().fsmContent.getVisibility() != View.GONE) {
            getViewBinding().fsmContent.setVisibility(View.GONE);
        }

    }

    /**
     * Runs only for local audio; 210 mm is converted to pixels for both sides. The callback checks
     * the binding because the view may be gone when the bitmap arrives.
     */
    private void loadQrCode() {
        if (!AppSettings.getInstance().isLocalAudio()) {
            return;
        }
        AppSettings.getInstance().loadQrBitmap(AutoSizeUtils.mm2px(getContext(), 210), AutoSizeUtils.mm2px(getContext(), 210), new ImageCallBack() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (getViewBinding() == null || getViewBinding().sideLayout == null) {
                    return;
                }
                getViewBinding().sideLayout.setCoverBitmap(bitmap);
            }
        });
    }

    public void hideLoading() {
        getViewBinding().fillLayer.hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDetach also cancels the timer, so a pending category load cannot run after the
        // fragment goes away.
        if (selectionTimer != null) {
            selectionTimer.cancel();
        }

    }

    @Override
    public void onDestroyView() {
        // Disposed before the view is torn down, so the QR load stops writing into views that no
        // longer exist.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (selectionTimer != null) {
            selectionTimer.cancel();
        }

        // Both presenters are detached so that late responses no longer reach this fragment.
        if (categoryPresenter != null) {
            categoryPresenter.detachView();
        }

        if (singerDetailPresenter != null) {
            singerDetailPresenter.detachView();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Focus changes on the menu reapply the stored position, which maps -1 to 0 and otherwise
        // only refreshes the highlight.
        if (v.getId() == R.id.fsl_menus) { // menu
            selectMenu(selectedMenuPosition);
        }else if(v.getId() == R.id.qrLayoutSmall) {
            // Gaining focus on the QR layout tracks the click and shows the larger popup; losing
            // focus hides it again.
            if(hasFocus) {
                TrackManager.getInstance().trackEvent(TrackType.button_click, ConstPage.classToPageCode(getClass()), "left_side_qr");
                qrcodeBinding.qrPopup.setVisibility(View.VISIBLE);
            }else {
                qrcodeBinding.qrPopup.setVisibility(View.GONE);
            }
        }
    }

    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent == null) {
            return;
        }
        // Only menu selections matter; selection changes in the singer list are ignored here.
        if (parent.getId() == R.id.fsl_menus) { // menu
            selectMenu(position);
        }
    }

    /**
     * Resets currentPage to the number of 45-row pages held so that the failed page can be
     * requested again. For example, with 45 rows and page 2 failed, 45 % 45 is 0 and 45 / 45 is 1,
     * so currentPage becomes 1 and the next scroll requests page 2 again. With 50 rows it becomes
     * 2, and with 0 rows it becomes 1.
     */
    @Override
    public void onRequestFailed(int reason, String message) {

        // roll the page counter back to the pages actually loaded
        if (singerAdapter.getCount() % computePageSize(3) > 0) {
            currentPage = singerAdapter.getCount() / computePageSize(3) + 1;
        } else if (singerAdapter.getCount() / computePageSize(3) == 0) {
            currentPage = 1;
        } else {
            currentPage = singerAdapter.getCount() / computePageSize(3);
        }

        updateListState();

        // A toast is added only when there is no network, on top of the notice updateListState
        // shows.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), getString(R.string.nonetwork_connect));
        }

    }

    @Override
    public void onRequestPrepared(boolean init) {
        // A first-page request clears the list and shows progress, while a later page keeps the
        // rows already loaded.
        if (init) {
            singerAdapter.clear();
            showProgressDialog();
        }
        hideLoading();
    }

    @Override
    public void onRequestSuccess() {
        updateListState();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        loadMoreIfNeeded(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // State 0 is the idle state: once scrolling stops, the selection moves to the first
        // visible row.
        if (scrollState == 0 && getViewBinding() != null) {
            getViewBinding().fsmContent.setSelection(getViewBinding().fsmContent.getFirstVisiblePosition());
        }

    }

    @Override
    public void showSingers(List<SingerDetailBean.SingerBean> singers) {
        // Each page is appended, so rows accumulate across pages until a first-page request clears
        // them.
        singerAdapter.addAll(singers);
    }

    @Override
    public void scrollListDown(AbsListView absListView, int moveToPosition) {
        // The given list and position are ignored; the singer list is always passed with 3, and
        // scrollListUp below does the same.
        super.scrollListDown(getViewBinding().fsmContent, 3);
    }

    @Override
    public void scrollListUp(AbsListView absListView, int moveToPosition) {
        super.scrollListUp(getViewBinding().fsmContent, 3);
    }

    /**
     * Stored as well as shown, so selectCategory replaces the argument title with the category
     * name.
     */
    protected void setTitle(String title) {
        this.title = title;
        getViewBinding().titleBar.setTitle(this.title);
    }

    public void showList() {
        if (getViewBinding().fsmContent.getVisibility() != View.VISIBLE) {
            getViewBinding().fsmContent.setVisibility(View.VISIBLE);
        }
    }

    public void showNetworkStatus() {
        // With a network the empty-list content is shown; without one, the no-network layer is
        // shown with its notice.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            getViewBinding().fillLayer.setLayerContent(new EmptyMusicListContent());
        } else {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.nonetwork_connect));
        }
    }

    @Override
    public void showProgressDialog() {
        getViewBinding().loadingView.setMessage("").show();
    }

    @Override
    public void dismissProgressDialog() {
        getViewBinding().loadingView.dismiss();
    }

    @Override
    public void onListScrolled(AbsListView view, int lastVisiblePosition, int totalVisibleItems) {
        super.onListScrolled(view, lastVisiblePosition, totalVisibleItems);
    }

    /**
     * Counts of zero or less clear the subtitle; e.g. 12 becomes "(12)".
     */
    private void setCountText(long count) {
        CharSequence text = "";
        if (count > 0) {
            text = String.format(Locale.getDefault(), "(%d)", count);
        }
        setCountLabel(text);
    }

    private void setCountLabel(CharSequence text) {
        getViewBinding().titleBar.setSubtitle(text);
    }

    /**
     * Goes through this class's scrollListDown override, which passes the singer list and 3 to the
     * base class.
     */
    public void scrollToTop() {
        scrollListDown(getViewBinding().fsmContent, 3);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Focus is requested first so that selectMenu can apply the menu highlight at once.
        if (!parent.hasFocus()) {
            parent.requestFocus();
        }
        switch (parent.getId()) {
            case R.id.fsl_menus:
                selectMenu(position);
                break;
            case R.id.fsm_content:
                SingerDetailBean.SingerBean singerBean = (SingerDetailBean.SingerBean) singerAdapter.getItem(position);
                // A null row ends the click without tracking or navigation.
                if (singerBean == null) return;
                TrackManager.getInstance().trackEvent(TrackType.filter_media_actor, singerBean.getId());
                Bundle bundle = new Bundle();

                // The singer's values go under the same keys that readArguments reads, and the
                // singer's normalized name is passed as TITLE.
                bundle.putString("MESSAGE_NS", singerBean.getNs());
                bundle.putString("MESSAGE_TYPE", singerBean.getType());
                bundle.putString("MESSAGE_ID", singerBean.getId());
                bundle.putString("TITLE", singerBean.getNameNorm());

                startActivityWithExtras(AppContext.getSingerDetailPage(), bundle);
                break;
            default:
                break;
        }
    }
}
