/*
 * Shows a two-pane category browser for remote-control navigation: a menu list on the left, a grid
 * of category items on the right, plus a sidebar and a small QR-code panel. On lazy init it wires
 * listeners, reads the ns/type/id arguments, sets D-pad focus routes and builds a presenter whose
 * menu and item lists back both adapters. showLoading selects the first menu. Each change of
 * selected menu starts a 350 ms delayed task that loads that menu's items. Item and failure
 * callbacks all end in refreshContent, which picks the list or the empty layer.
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

import cn.calnovo.karaoke.box.adapter.MusicCategoryAdapter;
import cn.calnovo.karaoke.box.adapter.MusicCategoryMenuAdapter;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.databinding.FragmentMusicCategoryBinding;
import cn.calnovo.karaoke.box.databinding.SubViewQrcodeSmallBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.mvp.LoadingView;
import cn.calnovo.karaoke.box.category.MusicCategoryPresenter;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.net.MusicCategoryBean;
import cn.calnovo.karaoke.box.model.net.MusicCategoryItemBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSONObject;
import com.calnovo.sdk.util.DelayedTask;
import com.calnovo.sdk.util.NetworkUtil;

import io.reactivex.disposables.Disposable;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 * Acts as the LoadingView the presenter reports to. showLoading, hideLoading, showWarning and
 * showError drive the menu, grid and state-layer changes below.
 */
public class MusicCategoryFragment extends BaseFragment<FragmentMusicCategoryBinding> implements LoadingView {
    private MusicCategoryMenuAdapter menuAdapter;
    private MusicCategoryAdapter contentAdapter;
    private MusicCategoryPresenter<LoadingView> presenter;
    /**
     * Defers the menu-to-items load. When it fires it reads selectedMenu, so it loads whichever
     * menu is selected at that moment. It is cancelled in onDestroy.
     */
    private DelayedTask selectDelayTask;

    /**
     * Index of the menu whose items were last requested. It is -1 until the first selection, which
     * updateMenuSelection maps to 0.
     */
    private int selectedMenu = -1;

    /**
     * Category coordinates taken from the fragment arguments. initAdapters loads menus only when
     * all three are non-empty.
     */
    private String ns, type, id;

    @Override
    protected FragmentMusicCategoryBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        FragmentMusicCategoryBinding binding = FragmentMusicCategoryBinding.inflate(inflater, container, false);
        // The QR subview is bound from the same root, so its views live inside this fragment's
        // layout.
        qrCodeBinding = SubViewQrcodeSmallBinding.bind(binding.getRoot());
        return binding;
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageSidebar(getViewBinding().sidebar);
    }

    private void bindListeners() {
        getViewBinding().fslMenus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MusicCategoryFragment.this.onItemSelected(adapterView, view, i, l);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        getViewBinding().fslMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // Menu clicks and grid clicks share one handler, which branches on the list's id.
                MusicCategoryFragment.this.onMenuOrContentClick(parent, view, position, l);
            }
        });
        getViewBinding().fsmContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicCategoryFragment.this.onMenuOrContentClick(parent, view, position, id);
            }
        });
        //回到顶部通用功能
        getViewBinding().ivBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListToTop();
            }
        });
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
        // Moving the D-pad selection in the menu list switches menus, subject to the delayed load.
        updateMenuSelection(position);
    }

    public void onMenuOrContentClick(AdapterView<?> parent, View view, int position, long l) {
        // A click can reach a list that does not hold focus. Focusing it first means the
        // show_focus check in updateMenuSelection sees the list as focused.
        if (!parent.hasFocus()) {
            parent.requestFocus();
        }
        switch (parent.getId()) {
            case R.id.fsl_menus:
                updateMenuSelection(position);
                break;

            case R.id.fsm_content:
                MusicCategoryItemBean.ResultDTO item = (MusicCategoryItemBean.ResultDTO) contentAdapter.getItem(position);
                if (null == item) return;
                // Item clicks are tracked under the same event type as menu selection, with the
                // item's leikeName and id.
                TrackManager.getInstance().trackEvent(TrackType.filter_media_type, item.leikeName, item.id);
                Bundle bundle = new Bundle();
                // These keys match the ones initArguments reads, so the detail page gets the
                // item's ns, type and id in the same scheme, with its name as TITLE.
                bundle.putString("MESSAGE_NS", item.ns);
                bundle.putString("MESSAGE_TYPE", item.type);
                bundle.putString("MESSAGE_ID", item.id);
                bundle.putString("TITLE", item.name);
                startActivityWithExtras(AppContext.getCategoryDetailPage(), bundle);
                break;
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a pending selectMenu from running after destruction. Detaching stops
        // the presenter from calling back into this view.
        if (null != selectDelayTask) selectDelayTask.cancel();
        if (null != presenter) presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        // Disposes the QR-code load started in onLazyInitView before the base class tears down the
        // views.
        if(subscription!=null) subscription.dispose();
        super.onDestroyView();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (v.getId() == R.id.fsl_menus) {
            // Re-applies the highlight whenever the menu list gains or loses focus, so its focused
            // style follows focus. An unchanged index triggers no reload. The initial -1 becomes
            // 0, which differs from -1, so the first focus queues the first load.
            updateMenuSelection(selectedMenu);
        } else if (v.getId() == R.id.qrLayoutSmall) {
            if (hasFocus) {
                // The QR tip is shown only while the QR panel holds focus, and each focus gain is
                // tracked as a click.
                TrackManager.getInstance().trackEvent(TrackType.button_click, ConstPage.classToPageCode(getClass()), "left_side_qr");
                qrCodeBinding.qrTip.setVisibility(View.VISIBLE);
            } else {
                qrCodeBinding.qrTip.setVisibility(View.GONE);
            }
        }
    }

    /***
     * 请求默认焦点
     */
    private void requestDefaultFocus() {
        // Moves focus only when none of the three focus areas holds it. It prefers the menu list,
        // then the grid when menus are empty, then the sidebar's default view.
        if (
                !getViewBinding().sidebar.hasFocus() &&
                        !getViewBinding().fslMenus.hasFocus() &&
                        !getViewBinding().fsmContent.hasFocus()) {
            focusViewLater(
                    !menuAdapter.isEmpty() ? getViewBinding().fslMenus :
                            !contentAdapter.isEmpty() ? getViewBinding().fsmContent :
                                    getViewBinding().sidebar.getDefaultFocusView());
        }
    }

    @Override
    public void showProgressDialog() {
        getViewBinding().loading.setMessage("").show();
    }

    @Override
    public void dismissProgressDialog() {
        getViewBinding().loading.dismiss();
    }

    @Override
    public void showLoading() {
        // Redraws the menu adapter from the presenter's shared list, focuses the menus and selects
        // entry 0. If entry 0 is not already selectedMenu, this queues its item load.
        menuAdapter.notifyDataSetHasChanged();
        focusViewLater(getViewBinding().fslMenus);
        updateMenuSelection(0);
    }

    /**
     * The category items arrived: notifies the content adapter, moves the grid back to its first
     * row, and rebuilds the content-or-empty state.
     */
    @Override
    public void hideLoading() {
        contentAdapter.notifyDataSetHasChanged();
        getViewBinding().fsmContent.setSelection(0);
        refreshContent();
    }

    @Override
    public void setEnabled(boolean flag) {
        //数据库初始化成功
        hideStateLayer();
        // The flag is ignored. Both this method and setVisible clear the state layer and show the
        // spinner.
        showProgressDialog();

    }

    @Override
    public void setVisible(boolean flag) {
        hideStateLayer();
        showProgressDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Back pressed while the QR panel has focus returns focus to the menu list
                        // and consumes the key. Every other key, and back elsewhere, goes to the
                        // base handling.
                        if (qrCodeBinding != null && qrCodeBinding.qrLayoutSmall.hasFocus()) {
                            getViewBinding().fslMenus.requestFocus();
                            return true;
                        }
                }
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void initArguments() {
        if (null != qrCodeBinding) {
            qrCodeBinding.qrLayoutSmall.setOnFocusChangeListener(this);
            qrCodeBinding.qrLayoutSmall.setVisibility(View.VISIBLE);
        }
        getViewBinding().fslMenus.setOnFocusChangeListener(this);
        getViewBinding().fsmContent.setOnFocusChangeListener(this);
        getViewBinding().sidebar.setChildOnFocusChangeListener(this);
        Bundle mBundle = getArguments();
        if (mBundle == null) {
            /** TODO
             * 如果读取不到参数，请赋初始值为cat,album,id*/
            ns = "cat";
            type = "album";
            id = "home";
        } else {
            // When arguments exist but a key is missing, the value becomes an empty string.
            // initAdapters then skips loading, and both lists stay empty.
            ns = mBundle.getString("MESSAGE_NS", "");
            type = mBundle.getString("MESSAGE_TYPE", "");
            id = mBundle.getString("MESSAGE_ID", "");
        }
        setupFocusRoutes();
        initAdapters();
    }

    private void initAdapters() {
        // The adapters wrap the presenter's own menu and item lists, so notifyDataSetHasChanged in
        // showLoading and hideLoading is what shows presenter updates.
        presenter = new MusicCategoryPresenter<>();
        presenter.attachView(this);
        menuAdapter = new MusicCategoryMenuAdapter(getContext(), presenter.getCategoryMenus(), R.layout.item_menu);
        getViewBinding().fslMenus.setAdapter(menuAdapter);
        contentAdapter = new MusicCategoryAdapter(getContext(), presenter.getItems(), R.layout.item_fragment_mucis_category);
        getViewBinding().fsmContent.setAdapter(contentAdapter);
        // 350 ms delay. Exceptions from the run are printed and not rethrown.
        selectDelayTask = new DelayedTask(350L) {
            @Override
            public void run() {
                try {
                    selectMenu(selectedMenu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (!TextUtils.isEmpty(ns) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
            presenter.loadCategoryMenus(true, ns, type, id);
        }
    }

    private int currentPosition() {
        int pos;
        // Uses the selected cell only while something has focus and the cell is on screen. For
        // example, with rows 10 to 24 visible and selection 30, it returns 10.
        if (null != getFocusedView() &&
                getViewBinding().fsmContent.getSelectedItemPosition() >= getViewBinding().fsmContent.getFirstVisiblePosition() &&
                getViewBinding().fsmContent.getSelectedItemPosition() <= getViewBinding().fsmContent.getLastVisiblePosition()) {
            pos = getViewBinding().fsmContent.getSelectedItemPosition();
        } else {
            pos = getViewBinding().fsmContent.getFirstVisiblePosition();
        }
        return pos;
    }

    private void setupFocusRoutes() {
        // Right from the menus goes to the grid; up goes to the QR panel when it exists.
        getViewBinding().fslMenus.setNextFocusRightId(getViewBinding().fsmContent.getId());
        if (null != qrCodeBinding) getViewBinding().fslMenus.setNextFocusUpId(qrCodeBinding.qrLayoutSmall.getId());
        getViewBinding().sidebar.setChildFocusRoute(getViewBinding().fsmContent.getId());
        // Up and down point at the grid itself, so focus stays inside it at its top and bottom
        // edges.
        getViewBinding().fsmContent.setNextFocusUpId(getViewBinding().fsmContent.getId());
        getViewBinding().fsmContent.setNextFocusDownId(getViewBinding().fsmContent.getId());
        getViewBinding().fsmContent.setNextFocusLeftId(getViewBinding().fslMenus.getId());
        // Right from the grid leads to the sidebar's default view, and left leads back to the
        // menus.
        getViewBinding().fsmContent.setNextFocusRightId(getViewBinding().sidebar.getDefaultFocusView().getId());
        getViewBinding().fsmContent.setColumnEnquire(() -> currentPosition());
    }

    /***
     * 选中某个菜单
     *
     * @param position 菜单索引
     */
    private void selectMenu(int position) {
        try {
            // An empty menu list or an out-of-range index throws here. The outer catch then calls
            // refreshContent, which shows the state matching the current item count.
            MusicCategoryBean.MusicCategoryMenu menu = (MusicCategoryBean.MusicCategoryMenu) presenter.getCategoryMenus().get(position);
            getViewBinding().titleBar.setTitle(menu.name);
            //TODO 点击埋点
            try {
                // Tracking has its own try, so a tracking failure still lets the item load run.
                if (null != pageTrackParams) {
                    pageTrackParams.put("ns", menu.ns);
                    pageTrackParams.put("type", menu.type);
                    pageTrackParams.put("id", menu.id);
                    pageTrackParams.put("title", menu.leikeName);
                    //TODO 设置页面来源(tab菜单页名)
                    TrackManager.getInstance().setSource(pageTrackParams.toJSONString());
                }
                TrackManager.getInstance().trackEvent(TrackType.filter_media_type, menu.leikeName, menu.id);
            } catch (Exception e) {
                Logger.d(e.toString());
            }

            presenter.loadCategoryItems(true, menu.ns, menu.type, menu.id);
        } catch (Exception e) {
            refreshContent();
            Logger.d(e.toString());
        }

    }

    /***
     * 更新菜单选中状态
     *
     * @param position 菜单索引
     */
    private void updateMenuSelection(int position) {
        // Unset (-1) is treated as the first menu.
        if (position == -1) position = 0;
        boolean show_focus =
                !getViewBinding().fslMenus.isInTouchMode() && getViewBinding().fslMenus.hasFocus();
        // The highlight is re-applied even when the index is unchanged, which is how focus changes
        // restyle it.
        menuAdapter.setSelection(position, show_focus);
        if (selectedMenu == position) {
            return;
        }
        selectedMenu = position;
        getViewBinding().fslMenus.setSelection(position);
        // The load is deferred. If the selection moves from menu 2 to 3 to 4 before a run fires,
        // that run reads selectedMenu and loads menu 4.
        selectDelayTask.start(true);
    }

    @Override
    public void showWarning(int errorCode, String errorMsg) {
        // Failures still pass through refreshContent, so the spinner closes and the empty or
        // no-network layer appears when no items are held.
        refreshContent();
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        refreshContent();
    }

    public void refreshContent() {
        dismissProgressDialog();
        if (contentAdapter.getCount() > 0) {
            hideStateLayer();
            showContentList();
            // Back-to-top is shown only when the items exceed one page. For example, 16 items show
            // it and 15 hide it.
            getViewBinding().ivBackTop.setVisibility(contentAdapter.getCount() > pageSize ? View.VISIBLE : View.INVISIBLE);
        } else {
            hideContentList();
            showEmptyLayer();
            getViewBinding().ivBackTop.setVisibility(View.INVISIBLE);
        }
        // Runs for both outcomes, so focus is restored whether the grid or the empty layer is
        // shown.
        requestDefaultFocus();
    }

    /***
     * 歌曲分类展示控件
     */
    public void showContentList() {
        if (getViewBinding().fsmContent.getVisibility() != View.VISIBLE) {
            getViewBinding().fsmContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item count above which the back-to-top button becomes visible.
     */
    private final int pageSize = 15;

    /***
     * 滚动至列表顶部
     */
    public void scrollListToTop() {
        // Goes through scrollListDown with 2. The override below sends that call to the base with
        // the content grid.
        scrollListDown(getViewBinding().fsmContent, 2);
    }

    // 始终作用于内容列表
    @Override
    public void scrollListDown(AbsListView list, int position) {
        // The list and position arguments are ignored; the base always receives the grid and 2.
        super.scrollListDown(getViewBinding().fsmContent, 2);
    }

    // 始终作用于内容列表
    @Override
    public void scrollListUp(AbsListView list, int position) {
        super.scrollListUp(getViewBinding().fsmContent, 2);
    }

    @Override
    public void onListScrolled(AbsListView list, int firstVisibleItem, int totalItemCount) {
        super.onListScrolled(list, firstVisibleItem, totalItemCount);
    }


    /***
     * 隐藏歌曲分类展示控件
     */
    public void hideContentList() {
        if (getViewBinding().fsmContent.getVisibility() != View.INVISIBLE) {
            getViewBinding().fsmContent.setVisibility(View.INVISIBLE);
        }
    }

    /***
     * 隐藏空列表提示
     */
    public void hideStateLayer() {
        getViewBinding().fillLayer.hide();
    }

    /***
     * 显示空列表提示
     */
    public void showEmptyLayer() {
        // With a network connection the empty layer shows the no-data notice; without one it shows
        // the no-network layer.
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.page_empty_order_song));
        } else {
            getViewBinding().fillLayer.showLayerWithNotice(LayerType.NO_NET, null);
        }
    }

    /**
     * 二维码绑定帮助类
     */
    private SubViewQrcodeSmallBinding qrCodeBinding;
    /**
     * Handle for the QR-code load from AppSettings, disposed in onDestroyView.
     */
    private Disposable subscription;


    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Listeners are bound before initArguments, which builds the presenter and may start the
        // menu load.
        bindListeners();
        initArguments();
        loadBackground();
        if (null != qrCodeBinding) {
            subscription = AppSettings.getInstance().loadQrCode(qrCodeBinding.ivQrCode,qrCodeBinding.qrStatus);
        }
    }


    /**
     * 加载背景图
     */
    private void loadBackground() {
        // Loads the sidebar cover only for local audio.
        if (!AppSettings.getInstance().isLocalAudio()) return;
        // Requests a square bitmap of 210 AutoSize mm per side, converted to pixels for this
        // screen.
        AppSettings.getInstance().loadQrBitmap(AutoSizeUtils.mm2px(getContext(), 210.0F), AutoSizeUtils.mm2px(getContext(), 210.0F), new ImageCallBack() {
            @Override
            public void onResult(Bitmap bitmap) {
                // The callback can arrive after the view is gone, so it returns early when the
                // binding or sidebar is null.
                if(getViewBinding() == null || getViewBinding().sidebar == null) return;
                getViewBinding().sidebar.setCoverBitmap(bitmap);
            }
        });
    }

}
