/*
 * Base fragment for remote-driven song and actor list pages, combining D-pad navigation, a
 * paid-content lock overlay, a collect (star) toggle and song ordering. dispatchKeyEvent repairs
 * an invalid selection, moves focus from the list to the lock prompt, or posts a single load-more
 * request when Down is pressed on the last item. showLockView blocks touch on the list, and
 * hideLockView undoes this once an EventUserInfo arrives and the lock setting is off. Star clicks
 * send a collect request for the stored list id and flip isCollected only when the server replies
 * with status 1. EventBus handlers keep favourite flags and rows in step with changes made
 * elsewhere.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.consts.ConstPageButton;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.fragment.PaymentFragment;
import cn.calnovo.karaoke.box.model.ImageCallBack;
import cn.calnovo.karaoke.box.model.event.EventActorRemove;
import cn.calnovo.karaoke.box.model.event.EventAddPlayList;
import cn.calnovo.karaoke.box.model.event.EventLogin;
import cn.calnovo.karaoke.box.model.event.EventOrderListSong;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.event.EventSongListRemove;
import cn.calnovo.karaoke.box.model.event.EventStarChanged;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;
import cn.calnovo.karaoke.box.voice.model.MediaSeasonsBean;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply the list view and sidebar and may override the lock, side-view and load-more
 * hooks. As the ItemInnerClickListener, this class receives row and inner-button clicks.
 */
public abstract class BaseMusicListFragment<VV extends ViewBinding> extends BaseFragment<VV> implements FocusStateMultiColumnView.ItemInnerClickListener {
    /**
     * Shared with subclasses. Several handlers below return early when it is null.
     */
    protected MusicsAdapter adapter;
    /**
     * Sent with collect requests and with the removal events posted after an uncollect. Stored by
     * setMusicListId.
     */
    private String musicListId;
    /**
     * Chooses between the actor and song-list collect calls, and between their texts and icons.
     */
    private boolean isActor = false;
    /**
     * Current collect state. It decides the request code (2 when collected, 1 otherwise) and
     * changes only after a status-1 reply.
     */
    private boolean isCollected = false;
    /**
     * Limits pending load-more runnables to one. Set when one is posted and cleared after
     * onLoadMore returns.
     */
    private boolean scrollPending = false;
    protected String programSetName;
    protected String programSetId;
    /**
     * When false, applyProgramSetInfo leaves songs untouched, so both program-set fields above are
     * used only when this is true.
     */
    protected boolean attachProgramSet = false;
    /**
     * Assigned by showLockView. While the lock is on, it takes focus from the list on a Down key.
     */
    protected View lockTextView;

    protected abstract AbsListView getListView();

    /**
     * Multiplies by six, for example 2 gives 12.
     */
    public int toItemCount(int scalePageCount) {
        return scalePageCount * 6;
    }

    protected abstract PageSidebar getPageSidebar();


    /**
     * Returns null by default, and hideLockView then does nothing. Subclasses with a lock overlay
     * return it here.
     */
    protected FrameLayout getLockLayout() {
        return null;
    }


    /**
     * Returns null by default. When a subclass returns a view, setListTouchBlocked disables and
     * enables it.
     */
    protected View getSideView() {
        return null;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are inspected. Key-up and all other keys fall through to the base
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            AbsListView listView = getListView();

            // -1 stands for no list or no adapter. The check below also requires an adapter, so
            // this value never triggers the reset.
            int adapterCount = listView != null && listView.getAdapter() != null ? listView.getAdapter().getCount() : -1;
            int selectedPos = listView != null ? listView.getSelectedItemPosition() : -1;
            boolean listFocusV = listView != null && listView.hasFocus();

            // The selection is invalid when the list is empty or points past the end, as after the
            // data shrinks. With 5 items and selection 7, an arrow key resets to 0 and is
            // consumed. With 0 items, nothing is selected and false is returned, so the key is not
            // consumed here.
            if (listFocusV && listView.getAdapter() != null && (adapterCount == 0 || selectedPos >= adapterCount)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (listView instanceof FocusStateMultiColumnView) {
                            ((FocusStateMultiColumnView) listView).setCurrentSelectItemPosition(0);
                        }
                        if (adapterCount > 0) listView.setSelection(0);
                        return adapterCount > 0;
                }
            }

            // Down has two paths: with the lock enabled it may move to the lock prompt, and
            // without it it may trigger load-more.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                boolean nearEnd = listView != null && isNearListEnd(listView);
                boolean inLock = AppSettings.getInstance().isLockEnabled();

                // Focus jumps to the lock prompt instead of the next row, and the key is consumed
                // so the list does not move as well.
                if (lockTextView != null && listView != null && listFocusV && nearEnd && inLock) {
                    lockTextView.requestFocus();
                    return true;
                }

                // With 10 items and selection 9, load-more is posted. The key is not consumed, so
                // the base dispatch still handles it.
                if (!inLock && listView != null && listFocusV && adapterCount > 0 && selectedPos >= adapterCount - 1) {
                    if (!scrollPending) {
                        scrollPending = true;
                        // Posting runs onLoadMore after this key event is done. The flag stops
                        // repeated key-downs from queuing more runs before the first completes.
                        listView.post(() -> onScrollSettled(listView));
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Any selection at index 2 or later counts once the list has three or more items. With 20
     * items and selection 2 this returns true.
     */
    private boolean isNearListEnd(AbsListView listView) {
        int totalItems = listView.getCount();
        int selectedPos = listView.getSelectedItemPosition();

        int approachThreshold = 3;
        if (totalItems >= approachThreshold && selectedPos >= 2) {
            return true;
        }

        // Shorter lists fall back to a last-item test. The multi-column view compares its own real
        // position instead of the AbsListView selection. With 2 items, selection 1 returns true.
        if (listView instanceof FocusStateMultiColumnView) {
            int realPos = ((FocusStateMultiColumnView) listView).getRealSelectedItemPosition();
            return realPos == totalItems - 1;
        }
        return selectedPos == totalItems - 1;
    }

    /**
     * The flag is cleared only after onLoadMore returns, so another Down can post a new request.
     */
    private void onScrollSettled(AbsListView listView) {
        onLoadMore(listView);
        scrollPending = false;
    }

    /**
     * Called on the UI thread from the posted runnable. It does nothing by default.
     */
    protected void onLoadMore(AbsListView listView) {
        // 子类重写实现
    }

    protected void setListTouchBlocked(boolean block) {
        // This applies only to the multi-column view. Blocking needs touch mode, unblocking does
        // not. Each call replaces the touch listener. Returning true swallows all touches on the
        // list while it is blocked.
        if (getListView() instanceof FocusStateMultiColumnView && (!block || getListView().isInTouchMode())) {
            // The side view is disabled while touch is blocked and enabled again on unblock.
            if (getSideView() != null) {
                getSideView().setEnabled(!block);
            }
            getListView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return block;
                }
            });
        }
    }

    /**
     * Returns with no change when either view is null, the lock setting is off, or the layout has
     * no lockText child. Otherwise the overlay is shown and touch on the list is blocked before
     * the constraints are rebuilt.
     */
    public void showLockView(ConstraintLayout rootView, View lockLayoutView, boolean maximize) {
        if (rootView == null || lockLayoutView == null) return;
        if (!AppSettings.getInstance().isLockEnabled()) return;

        lockTextView = lockLayoutView.findViewById(R.id.lockText);
        if (lockTextView == null) return;

        lockLayoutView.setVisibility(View.VISIBLE);
        setListTouchBlocked(true);

        ConstraintSet constraintSet = new ConstraintSet();
        // The root's current constraints are cloned so that only the lock layout's anchors and
        // height change.
        constraintSet.clone(rootView);

        // Design millimetres are converted to pixels. 336 is kept for the maximized case, and the
        // other case replaces it with 500.
        int lockHeight = AutoSizeUtils.mm2px(getContext(), 336);

        // Not maximized: the overlay is pinned to the top and bottom of fsm_content and gets a
        // nearly opaque background. Maximized: the top anchor is cleared, only the bottom is kept,
        // and the background is more translucent.
        if (!maximize) {
            constraintSet.connect(R.id.lockLayout, ConstraintSet.TOP, R.id.fsm_content, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.lockLayout, ConstraintSet.BOTTOM, R.id.fsm_content, ConstraintSet.BOTTOM, 0);
            lockHeight = AutoSizeUtils.mm2px(getContext(), 500);
            getLockLayout().setBackgroundColor(Color.parseColor("#FE000000"));
        } else {
            constraintSet.clear(R.id.lockLayout, ConstraintSet.TOP);
            constraintSet.connect(R.id.lockLayout, ConstraintSet.BOTTOM, R.id.fsm_content, ConstraintSet.BOTTOM, 0);
            getLockLayout().setBackgroundColor(Color.parseColor("#CC000000"));
        }

        constraintSet.constrainHeight(lockLayoutView.getId(), lockHeight);
        // applyTo writes the edited constraints and height back to rootView.
        constraintSet.applyTo(rootView);

        // Down from the prompt targets the prompt itself, so focus cannot leave it downward.
        lockTextView.setNextFocusDownId(R.id.lockText);

        // Up returns to the list only in the maximized layout.
        if (getListView() != null && maximize) {
            lockTextView.setNextFocusUpId(getListView().getId());
        }

        // Both the container and the prompt open the payment page.
        lockLayoutView.setOnClickListener(v -> openPayment());
        lockTextView.setOnClickListener(v -> openPayment());
    }

    /**
     * Acts only once the lock setting is off and the overlay is visible. This is the reverse of
     * showLockView.
     */
    private void hideLockView() {
        if (AppSettings.getInstance().isLockEnabled()) return;
        if (getLockLayout() == null || getLockLayout().getVisibility() != View.VISIBLE) return;

        // Checked before hiding, because a child of a layout set to GONE no longer keeps focus, so
        // subclasses get a chance to move focus first.
        if (getLockLayout().findViewById(R.id.lockText) != null &&
                getLockLayout().findViewById(R.id.lockText).hasFocus()) {
            onLockFocusLost();
        }

        // Hides the overlay, restores touch on the list, then notifies the subclass.
        getLockLayout().setVisibility(View.GONE);
        setListTouchBlocked(false);
        onLockHidden();
    }

    protected void onLockFocusLost() {
        // 子类重写
    }

    protected void onLockHidden() {
        // 子类重写
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // The sidebar cover is requested after the base lazy init.
        loadMusicListCover();
    }

    /**
     * Does nothing when covers are disabled. The 210 by 210 size is in design millimetres, and the
     * bitmap goes to the sidebar only if one exists when the callback runs.
     */
    private void loadMusicListCover() {
        if (!AppSettings.getInstance().isCoverEnabled()) return;

        AppSettings.getInstance().loadCoverImage(
                AutoSizeUtils.mm2px(getContext(), 210),
                AutoSizeUtils.mm2px(getContext(), 210),
                new ImageCallBack() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (getPageSidebar() != null) {
                            getPageSidebar().setCoverBitmap(bitmap);
                        }
                    }
                }
        );
    }

    /**
     * The id must be set before a star click because the requests read it. setupStarButton finds
     * views through getView, so calling this before the view exists leaves the button hidden and
     * unwired.
     */
    public void setMusicListId(String musicListId) {
        this.musicListId = musicListId;
        setupStarButton();
    }

    /**
     * isActor is read at click time, so setActor can be called after this.
     */
    private void setupStarButton() {
        if (getStarLayout() != null) {
            getStarLayout().setVisibility(View.VISIBLE);
            getStarLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isActor) {
                        favoriteActor();
                    } else {
                        favoriteSongList();
                    }
                }
            });
            // The fragment itself is the focus listener, which the compiler allows only if its
            // base type implements View.OnFocusChangeListener.
            getStarLayout().setOnFocusChangeListener(this);
        }
    }

    public void setActor(boolean actor) {
        isActor = actor;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    private void favoriteActor() {
        // With no network, only a toast is shown and no request is sent.
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.network_lose);
            return;
        }

        // Without a login, no request is sent and the login dialog is asked for instead.
        if (!UserInfoManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new EventLogin());
            return;
        }

        // Sends 2 when already collected and 1 otherwise, together with the logged-in user's uuid.
        BoxApi.getInstance().submitMusicCollect(
                new PostMusicCollect.MusicCollect(musicListId),
                isCollected ? 2 : 1,
                UserInfoManager.getInstance().getUser().uuid
        ).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null body, as with a non-success HTTP response, leaves state and UI unchanged.
                String body = response.body();
                if (body != null) {
                    com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(body);
                    // Status 1 flips the local state and refreshes the button with a toast. Any
                    // other status shows the server's message.
                    if (jsonObject.getInteger("status").intValue() == 1) {
                        isCollected = !isCollected;
                        updateCollectState(isCollected, true);
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance().showBottomText(getContext(), msg);
                    }
                }
            }

            // Failures are ignored, so the button keeps its previous state.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    /**
     * Looks up the three resource ids for the given state. With showToast, an uncollect also posts
     * a removal event carrying musicListId, actor or song-list by isActor.
     */
    public void updateCollectState(boolean collected, boolean showToast) {
        Map<String, Integer> starState = buildStarState(collected);
        int notice = starState.get("notice");
        int text = starState.get("text");
        int iconRes = starState.get("img");

        if (showToast) {
            ToastHelper.getInstance().showBottomText(getContext(), notice);
            if (!collected) {
                if (isActor) {
                    EventBus.getDefault().post(new EventActorRemove(musicListId));
                } else {
                    EventBus.getDefault().post(new EventSongListRemove(musicListId));
                }
            }
        }

        // The text and icon update only when the star button exists. The image view is checked on
        // its own.
        if (getStarButton() != null) {
            if (getStarButton() != null) {
                ((TextView) getStarButton()).setText(text);
            }
            if (getStarImageView() != null) {
                ((ImageView) getStarImageView()).setImageResource(iconRes);
            }
        }
    }

    /**
     * Four cases from isActor and collected. For a song list that is now collected:
     * list_star_succeed, list_star and icon_songlist_star.
     */
    private Map<String, Integer> buildStarState(boolean collected) {
        int notice, text, img;

        if (isActor) {
            if (!collected) {
                notice = R.string.actor_star_cancel;
                text = R.string.actor_un_star;
                img = R.drawable.actor_un_star;
            } else {
                notice = R.string.actor_star_succeed;
                text = R.string.actor_star;
                img = R.drawable.actor_star;
            }
        } else {
            if (!collected) {
                notice = R.string.list_star_cancel;
                text = R.string.list_un_star;
                img = R.drawable.icon_songlist_unstar;
            } else {
                notice = R.string.list_star_succeed;
                text = R.string.list_star;
                img = R.drawable.icon_songlist_star;
            }
        }

        Map<String, Integer> result = new HashMap<>();
        result.put("notice", notice);
        result.put("text", text);
        result.put("img", img);
        return result;
    }

    /**
     * Same flow as favoriteActor but through submitFavoriteCollect. The analytics event is
     * recorded before the request, so it is tracked even when the request fails or is rejected.
     */
    private void favoriteSongList() {
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.network_lose);
            return;
        }

        if (!UserInfoManager.getInstance().isLoggedIn()) {
            EventBus.getDefault().post(new EventLogin());
            return;
        }

        if (isCollected) {
            TrackManager.getInstance().trackEvent(TrackType.song_list_collect_cancel, musicListId);
        } else {
            TrackManager.getInstance().trackEvent(TrackType.song_list_collect, musicListId);
        }

        BoxApi.getInstance().submitFavoriteCollect(
                new PostMusicCollect.MusicCollect(musicListId),
                isCollected ? 2 : 1,
                UserInfoManager.getInstance().getUser().uuid
        ).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String body = response.body();
                if (body != null) {
                    com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(body);
                    if (jsonObject.getInteger("status").intValue() == 1) {
                        isCollected = !isCollected;
                        updateCollectState(isCollected, true);
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance().showBottomText(getContext(), msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    /**
     * These three lookups run on each call and return null before the view is created or after it
     * is destroyed.
     */
    private View getStarButton() {
        return getView() == null ? null : getView().findViewById(R.id.starBtn);
    }

    private View getStarLayout() {
        return getView() == null ? null : getView().findViewById(R.id.starLayout);
    }

    private View getStarImageView() {
        return getView() == null ? null : getView().findViewById(R.id.starImg);
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdate(EventPlayListUpdate event) {
        // Only updates flagged as normal refresh the adapter.
        if (event.isNormal()) {
            adapter.notifyDataSetHasChanged();
        }
    }

    /**
     * Updates the first song with the same serial number and stops there. With visible rows 10 to
     * 17, a match at 12 triggers a refresh. A match at 30 only updates the stored flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventStar(EventStarChanged eventStar) {
        if (getListView() == null) return;
        if (adapter == null || adapter.getData() == null) return;

        boolean needRefresh = false;
        for (int i = 0; i < adapter.getData().size(); i++) {
            MusicListInfoBean.MusicInfo musicInfo = adapter.getData().get(i);
            if (!musicInfo.getSerialNo().equals(eventStar.musicInfo.getSerialNo())) {
                continue;
            }

            musicInfo.setMediaIsFavorite(eventStar.isStar ? 1 : 0);
            if (getListView().getFirstVisiblePosition() <= i && getListView().getLastVisiblePosition() >= i) {
                needRefresh = true;
            }
            break;
        }

        if (needRefresh) {
            adapter.notifyDataSetHasChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUserUpdate(EventUserInfo eventUserInfo) {
        int eventType = eventUserInfo.mEventType;
        // Only these two event types try to hide the lock. hideLockView still does nothing while
        // the lock setting is on.
        if (eventType == 19 || eventType == 20) {
            hideLockView();
        }
    }

    @Override
    public void onItemInnerClick(AdapterView<?> parent, View view, int position, long id, View innerView) {
        // A null inner view means the row itself was clicked, which orders the song. Inner ids
        // other than the three below are ignored.
        if (innerView != null) {
            MusicListInfoBean.MusicInfo musicInfo = (MusicListInfoBean.MusicInfo) adapter.getItem(position);
            switch (innerView.getId()) {
                case R.id.fiv_song_star:
                    MusicOperationUtils.starSongOnView(innerView, musicInfo);
                    break;
                case R.id.fiv_song_add:
                    EventBus.getDefault().post(new EventOrderSong(musicInfo));
                    break;
                case R.id.fiv_song_playtop:
                    EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, musicInfo));
                    break;
                default:
                    break;
            }
        } else {
            EventBus.getDefault().post(new EventOrderSong((MusicListInfoBean.MusicInfo) adapter.getItem(position)));
        }
    }

    /**
     * The given list and step are replaced: this fragment's list is scrolled one step.
     */
    @Override
    public void scrollListDown(AbsListView listView, int step) {
        super.scrollListDown(getListView(), 1);
    }

    /**
     * Forwards with this fragment's own list in place of the one passed in.
     */
    @Override
    public void onListScrolled(AbsListView listView, int firstVisibleItem, int visibleItemCount) {
        super.onListScrolled(getListView(), firstVisibleItem, visibleItemCount);
    }

    /**
     * position counts from 1: position 3 orders adapter item 2. With 10 items, position 10 orders
     * item 9 and position 11 is ignored.
     */
    @Override
    public void onSeasonsLoaded(MediaSeasonsBean json) {
        if (json != null) {
            if (adapter != null) {
                if (json.position > adapter.getCount()) {
                    return;
                }
                if (json.topPlay) {
                    EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, (MusicListInfoBean.MusicInfo) adapter.getItem(json.position - 1)));
                } else {
                    EventBus.getDefault().post(new EventOrderSong((MusicListInfoBean.MusicInfo) adapter.getItem(json.position - 1)));
                }
            }
        }
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    /**
     * As in scrollListDown, this fragment's list is scrolled one step.
     */
    @Override
    public void scrollListUp(AbsListView listView, int step) {
        super.scrollListUp(getListView(), 1);
    }

    /**
     * startIndex is inclusive and endIndex exclusive. Songs already in the normal play queue are
     * skipped. For range 0 to 5 with two songs queued, one event carries the other three. If none
     * remain, a toast is shown instead.
     */
    private void orderSongsInRange(int startIndex, int endIndex) {
        List<MusicListInfoBean.MusicInfo> targetList = new CopyOnWriteArrayList<>();
        List<MusicListInfoBean.MusicInfo> range = adapter.getData().subList(startIndex, endIndex);

        for (MusicListInfoBean.MusicInfo musicInfo : range) {
            if (!NormalPlayQueue.getInstance().containsSerialNo(musicInfo.getSerialNo())) {
                targetList.add(musicInfo);
            }
        }

        if (targetList.isEmpty()) {
            EventPoster.showToastResId(R.string.toast_all_added);
        } else {
            EventPoster.postEvent(new EventOrderListSong(targetList));
        }
    }

    /**
     * The page code comes from this class, or from the parent fragment when this class has none.
     * JUMP_FROM is set only when a code is found, but the payment page opens either way.
     */
    private void openPayment() {
        Bundle bundle = new Bundle();
        String pageCode = ConstPage.classToPageCode(this.getClass());
        if (TextUtils.isEmpty(pageCode) && getParentFragment() != null) {
            pageCode = ConstPage.classToPageCode(getParentFragment().getClass());
        }

        if (!TextUtils.isEmpty(pageCode)) {
            String buttonCode = ConstPageButton.getPageButtonCode(pageCode, ConstPageButton.LOCK_SONG);
            bundle.putString("JUMP_FROM", buttonCode);
        }
        startActivityWithExtras(PaymentFragment.class, bundle);
    }

    public void orderAllVisible() {
        if (adapter == null || getListView() == null) return;

        if (adapter.getCount() == 0) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.page_empty_order_song);
            return;
        }

        // Visible positions are inclusive, hence the +1 below. With first 6 and last 11, songs 6
        // to 11 are ordered.
        int firstPos = getListView().getFirstVisiblePosition();
        int lastPos = getListView().getLastVisiblePosition();

        orderSongsInRange(firstPos, lastPos + 1);
    }

    public void orderFirstSongs(int count) {
        if (adapter == null || getListView() == null) return;

        if (adapter.getCount() == 0) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.page_empty_order_song);
            return;
        }

        // count is clamped to the data size: 20 with 8 songs orders indices 0 to 7.
        int endIndex = Math.min(adapter.getData().size(), count);
        orderSongsInRange(0, endIndex);
    }

    public void addToPlayList(String playlistId, String playlistName) {
        if (adapter == null || getListView() == null) return;

        if (adapter.getCount() == 0) {
            ToastHelper.getInstance().showBottomText(getContext(), R.string.page_empty_order_song);
            return;
        }

        // The program set of the first song is attached when the data has one. The click is then
        // tracked with the page code, or an empty string when none is mapped.
        EventAddPlayList event = new EventAddPlayList(playlistId, playlistName, 1);

        if (!adapter.getData().isEmpty()) {
            MusicListInfoBean.MusicInfo firstSong = adapter.getData().get(0);
            event.programSetID = firstSong.getProgramSetID();
            event.programSetName = firstSong.getProgramSetName();
        }

        EventPoster.postEvent(event);

        String pageCode = ConstPage.classToPageCode(this.getClass());
        if (pageCode == null) pageCode = "";

        TrackManager.getInstance().trackEvent(
                TrackType.button_click,
                pageCode,
                "addPlayList"
        );
    }

    /**
     * Changes the given songs in place. A null list, or attachProgramSet false, leaves everything
     * untouched, and null entries are skipped.
     */
    protected void applyProgramSetInfo(List<MusicListInfoBean.MusicInfo> musicInfoList) {
        if (musicInfoList == null || !attachProgramSet) return;

        for (MusicListInfoBean.MusicInfo musicInfo : musicInfoList) {
            if (musicInfo != null) {
                musicInfo.setProgramSetID(programSetId);
                musicInfo.setProgramSetName(programSetName);
            }
        }
    }
}
