/*
 * Popup that lists the song play queue in a grid, driven by a PlayListPresenter that loads songs
 * and reports back through the ListCountListener callbacks. On show it focuses the first item, has
 * the presenter register and reload, and wires the grid's click and focus listeners. The presenter
 * then calls onRequestPrepared to show the loading view and onRequestSuccess to switch between the
 * grid and an empty notice. Page-turn and song-pick events arrive over EventBus, are handled here,
 * then cancelled so lower-priority subscribers do not also act on them. dismiss() releases the
 * presenter before the base class closes the window.
 */
package cn.calnovo.karaoke.box.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.mvp.playlist.ListCountListener;
import cn.calnovo.karaoke.box.songlist.PlayListPresenter;
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyLayerContent;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.karaoke.box.voice.model.TurnPageBean;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放队列窗口
 */
public class PlayListPopup extends AutoDismissPopup implements ListCountListener {

    private ImageView    pageDownButton;     // 向下翻页按钮
    private ProgressView loadingView;        // 数据加载提示
    private UniformFillLayer noticeLayer;       // 空数据和错误提示
    private FocusStateMultiColumnView musicGrid;         // 歌曲列表
    private PlayListPresenter listController; // 数据处理器

    private BaseFragment fragment;

    public PlayListPopup(Context context, BaseFragment fragment) {
        super(context, R.layout.widget_play_list);
        this.fragment = fragment;
        initViews();
    }

    /**
     * 列表向上翻页
     */
    private void exitToFragment() {
        if (musicGrid != null && fragment != null) {
            // Scrolls through the fragment by a step of 4, the same step the page-down button and
            // hideToFragment use.
            fragment.scrollListUp(musicGrid, 4);
        }
    }

    /**
     * 隐藏载入提示
     */
    private void cancelTimer() {
        loadingView.hide();
    }

    /**
     * init listener and find view by id
     */
    private void initViews() {
        // The content view is the EventDispatchLayout built by the base constructor, so these ids
        // are looked up in widget_play_list.
        musicGrid = getContentView().findViewById(R.id.fsm_content);
        noticeLayer = getContentView().findViewById(R.id.uf_notice);
        loadingView = getContentView().findViewById(R.id.pv_loading);
        musicGrid.setOnFocusChangeListener(this);
        setupFocusNavigation();
        // The presenter must exist before onShown, which calls into it on every show.
        listController = new PlayListPresenter(musicGrid, this);
        pageDownButton = getContentView().findViewById(R.id.fragment_down_page_iv);
        pageDownButton.setOnClickListener(view -> onPageDownClicked(view));
    }

    private void setupFocusNavigation() {
        // Pointing every D-pad direction back at the grid keeps focus from leaving it for other
        // views in the window.
        musicGrid.setNextFocusUpId(musicGrid.getId());
        musicGrid.setNextFocusDownId(musicGrid.getId());
        musicGrid.setNextFocusLeftId(musicGrid.getId());
        musicGrid.setNextFocusRightId(musicGrid.getId());
    }

    private void onPageDownClicked(View view) {
        fragment.scrollListDown(musicGrid,4);
    }

    /**
     * focus first item in list
     */
    private void focusFirstItem() {
        musicGrid.setFocusable(true);
        musicGrid.setFocusableInTouchMode(true);
        // setSelection(0) after requestFocus moves the highlight to the first song.
        musicGrid.requestFocus();
        musicGrid.setSelection(0);
    }

    private void attachListToWindow() {
        if (musicGrid != null && listController != null) {
            // Set again on every show. Item clicks inside the grid go to the presenter.
            musicGrid.setOnItemInnerClickListener(listController);
            musicGrid.setOnFocusChangeListener(this);
        }
    }

    /**
     * 列表内容更新完成回调
     */
    private void onContentUpdated() {

    }

    /**
     * update list content
     */
    private void updateContent() {
        // Despite its name, cancelTimer only hides the loading view.
        cancelTimer();
        // check if list is empty
        if (listController.isAdapterEmpty()) {
            hideList();
            showFillNotice();//const view notice: empty , error
            pageDownButton.setVisibility(View.INVISIBLE);
        } else {
            hideNotice();
            showList();
            // Example: 8 songs make the page-down button visible, while 7 leave it invisible.
            if (listController.getSongs().size() > 7)//列表超过7首才显示向下翻页按钮
                pageDownButton.setVisibility(View.VISIBLE);
            else pageDownButton.setVisibility(View.INVISIBLE);
        }
        onContentUpdated();
    }

    /**
     * on popup show
     */
    private void onShown() {
        // Posted so focusing runs on a later pass of the message queue, after the window has been
        // shown.
        getContentView().post(() -> focusFirstItem());
        // Registration is ensured on each show because dismiss() releases the presenter.
        listController.ensureRegistered();
        listController.reloadSongs();
    }

    private void showLoading() {
        loadingView.show();
    }

    /**
     * 列表向下翻页
     */
    private void hideToFragment() {
        if (musicGrid != null && fragment != null) {
            fragment.scrollListDown(musicGrid, 4);
        }
    }

    /**
     * 翻季节
     */
    private void onSeasonsPage(int page) {
    }

    public void hideList() {
        if (musicGrid.getVisibility() != View.INVISIBLE)
            musicGrid.setVisibility(View.INVISIBLE);
    }

    public void hideNotice() {
        noticeLayer.hide();
    }

    @Override
    public void dismiss() {
        // The 30-second auto-dismiss also calls this override, so the presenter is released on
        // every dismissal.
        listController.release();
        super.dismiss();
    }

    @Override
    public void onCountChanged(int count) {

    }

    /**
     * Priority 1 runs this ahead of default-priority subscribers. POSTING mode is required by
     * EventBus for cancelEventDelivery.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void eventMediaSeasons(MediaSeasonsBean bean) {
        if (bean == null)
            return;
        // position is 1-based, since the item used is position - 1. Example: with 10 songs,
        // position 10 picks the last item and 11 is ignored.
        if (bean.position > musicGrid.getAdapter().getCount())
            // 位置超出列表，不处理
            return;

        if (bean.topPlay) {
            // 点播置顶
            EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, (MusicListInfoBean.MusicInfo) ((MusicsAdapter) musicGrid.getAdapter()).getItem(bean.position - 1)));
            // Dismissal is posted to the grid so it runs after this event dispatch returns.
            musicGrid.post(this::dismiss);
        } else {
            // 普通点播
            EventBus.getDefault().post(new EventOrderSong((MusicListInfoBean.MusicInfo) ((MusicsAdapter) musicGrid.getAdapter()).getItem(bean.position - 1)));
        }

        EventBus.getDefault().cancelEventDelivery(bean);
    }

    /**
     * 翻页
     *
     * @param bean 翻页信息
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void eventTurnPage(TurnPageBean bean) {
        if (bean == null) return;

        // A positive page scrolls the grid down by 4, and zero or a negative page scrolls it up.
        // Season pages go to onSeasonsPage.
        if (bean.seasons) {
            onSeasonsPage(bean.page);
        } else if (bean.page > 0) {
            hideToFragment();
        } else {
            exitToFragment();
        }

        EventBus.getDefault().cancelEventDelivery(bean);
    }

    /**
     * 数据请求失败
     *
     * @param e Error
     */
    @Override
    public void onRequestFailed(int code, String e) {

    }

    /**
     * 数据请求准备
     *
     */
    @Override
    public void onRequestPrepared(boolean byAction) {
        // updateContent hides this loading view again once data arrives.
        showLoading();
    }

    /**
     * 数据请求成功
     *
     */
    @Override
    public void onRequestSuccess() {
        updateContent();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        // The base show runs first: it starts the dismiss timer and clears focusedView. Then the
        // list is reloaded and the listeners are attached.
        onShown();
        attachListToWindow();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        onShown();
        attachListToWindow();
    }

    public void refreshPlayList() {
        if (listController != null) {
            // Delegates to the presenter's updatePlayingState without reloading the song list
            // here.
            listController.updatePlayingState();
        }
    }

    /**
     * 显示列表
     */
    public void showList() {
        if (musicGrid.getVisibility() != View.VISIBLE)
            musicGrid.setVisibility(View.VISIBLE);

    }

    /**
     * 显示空内容
     */
    public void showFillNotice() {
        // Uses the empty-order-song string from the notice layer's own context.
        noticeLayer.setLayerContent(new EmptyLayerContent(0, noticeLayer.getContext().getString(R.string.page_empty_order_song)));
    }

}
