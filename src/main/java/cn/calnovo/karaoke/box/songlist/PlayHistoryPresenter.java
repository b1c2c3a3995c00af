/*
 * Drives a multi-column list of play history and turns item clicks into ordering, starring or
 * deleting songs. The adapter is built once over a CopyOnWriteArrayList and is refilled from
 * PlayHistoryLoader whenever an EventPlayHistoryUpdate arrives. An online order first checks the
 * song's serial number against the server on an IO thread. An empty answer posts an
 * EventOrderSong, and a non-empty one shows a dialog whose button deletes the song from history.
 * The presenter registers on EventBus when it is constructed. Callers must pair it with dispose()
 * for pending checks and unregisterBus() for events.
 */
package cn.calnovo.karaoke.box.songlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.model.MusicCheckBean;
import cn.calnovo.karaoke.box.model.dao.TablePlayHistory;
import cn.calnovo.karaoke.box.model.dao.TablePlayHistory_Table;
import cn.calnovo.karaoke.box.model.event.EventOrderListSong;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventPlayHistoryUpdate;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.event.EventStarChanged;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.mvp.RequestView;
import cn.calnovo.karaoke.box.observer.ActionObserver;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayHistoryLoader;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.calnovo.ui.dialog.UniversalDialog;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class PlayHistoryPresenter implements FocusStateMultiColumnView.ItemInnerClickListener {

    /**
     * Holds the pending server-check subscriptions so that dispose() can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FragmentManager fragmentManager;
    private FocusStateMultiColumnView listView;
    private RequestView listener;

    /**
     * The same list instance is handed to the adapter. Reloads therefore clear and refill it in
     * place instead of replacing it, so the adapter keeps seeing the current data.
     */
    private List<MusicListInfoBean.MusicInfo> songs;
    private MusicsAdapter adapter;

    private int listType;

    private Context context;

    public PlayHistoryPresenter(FocusStateMultiColumnView listView, int listType, RequestView listener,
        FragmentManager fragmentManager, Context context) {
        this.listView = listView;
        this.listType = listType;
        this.listener = listener;
        this.fragmentManager = fragmentManager;
        this.context = context;
        // Subscriber methods can fire as soon as registration happens, so initAdapter runs right
        // after it within the same constructor.
        EventBus.getDefault().register(this);
        initAdapter();
    }

    private void refreshAdapter(){
        if(adapter != null){
            adapter.notifyDataSetHasChanged();
        }
    }
    /**
     * v1 is the clicked button's view id and pos is an index into the adapter's data; both are
     * kept for dispatchOrder once the check returns.
     */
    private void orderSong(final int v1,final int pos) {

        final MusicListInfoBean.MusicInfo info = (MusicListInfoBean.MusicInfo) adapter.getData().get(pos);
        if (info != null) {
            // The finally block makes the source emit exactly once. If the request throws, check
            // stays null and reaches onNext, where TextUtils.isEmpty(null) is true, so the song is
            // still ordered.
            Disposable d = Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> e) {
                    String check = null;
                    try {
                        check = fetchServerSerial(new MusicCheckBean(new String[]{info.getSerialNo()}));
                    } catch (Exception err) {
                        err.printStackTrace();
                    } finally {
                        e.onNext(check);
                    }
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new ActionObserver<String>() {
                    @Override
                    public void onNext(String serial) {
                        // An empty result means the server returned no entries, and the order goes
                        // ahead. Any returned serial is treated as a failed check.
                        if (TextUtils.isEmpty(serial)) {
                            dispatchOrder(v1, info);
                        } else {
                            showCheckFailedDialog(info.getSerialNo());
                        }
                    }
                });
            disposables.add(d);
        }
    }

    /**
     * The top-play button posts a TOP_PLAY order and the add button posts a plain order; any other
     * id posts nothing.
     */
    private void dispatchOrder(int id, MusicListInfoBean.MusicInfo info) {
        switch (id) {
            case R.id.fiv_song_playtop:
                EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, info));
                break;
            case R.id.fiv_song_add:
                EventBus.getDefault().post(new EventOrderSong(info));
                break;
        }
    }
    /**
     * 向服务器校验歌曲serialNo
     *
     * @return 服务器返回的第一个serialNo，没有则返回空串
     */
    private String fetchServerSerial(MusicCheckBean checkBean)
        throws IOException {
        // Starting from an empty array means a null body, or an empty data string, yields "".
        String[] result = new String[0];
        // Retrofit's execute() blocks the calling thread, so callers must be off the main thread,
        // as orderSong is on Schedulers.io(). IOException propagates to the caller.
        Response<KaraokeData> response = BoxApi.getInstance().getApiService().checkUsable(checkBean)
            .execute();
        if (response.body() != null) {
            KaraokeData data = response.body();
            if (!TextUtils.isEmpty(data.getData())) {
                // The data field is parsed as a JSON array and each element is turned into a
                // string. For example, data ["A1","B2"] gives the result "A1", and [] gives "".
                JSONArray array = JSON.parseArray(data.getData());
                result = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    result[i] = array.get(i).toString();
                }
            }
        }
        return result.length == 0 ? "" : result[0];
    }

    private void deleteHistory(String serialNo) {
        // DBFlow runs the delete on a background transaction. The reload is requested immediately
        // after it is queued.
        SQLite.delete(TablePlayHistory.class)
            .where(TablePlayHistory_Table.serialNo.is(serialNo))
            .async()
            .execute();
        PlayHistoryLoader.getInstance().reload();
    }
    private void initAdapter() {
        songs = new CopyOnWriteArrayList<>();
        adapter = new MusicsAdapter(listView.getContext(), songs, MusicsAdapter.SongList.HISTORY);
        adapter.setStateInnerViewFocus(true);
        adapter.setFollowStateInnerFocus(true);
        listView.setAdapter(adapter);
        listView.setOnItemInnerClickListener(this);
    }

    /**
     * Acknowledging the failed-check dialog removes that song from history; the dialog and view
     * arguments are not used.
     */
    private void onDeleteConfirmed(String serialNo, UniversalDialog dialog, View view) {
        deleteHistory(serialNo);
    }

    /**
     * The list is refilled from the loader's current history, and then the view is told that
     * loading has finished.
     */
    private void reloadHistory() {
        songs.clear();
        songs.addAll(PlayHistoryLoader.getInstance().getHistory());
        finishLoading();
    }

    /**
     * The loading state is cleared first, the rows are redrawn next, and success is reported last.
     */
    private void finishLoading() {
        listener.onRequestPrepared(false);
        adapter.notifyDataSetHasChanged();
        listener.onRequestSuccess();
    }
    private void showCheckFailedDialog(String serialNo) {
        // A single-button dialog under the tag "nonetwork". Its button both closes the notice and
        // triggers the history delete for the song.
        UniversalDialog dialog = new UniversalDialog.Builder(fragmentManager, "nonetwork")
            .setTitleRes(R.string.notitce)
            .setContentRes(R.string.media_examine_check_failed)
            .setAnimStyle(5)
            .addButton(new UniversalDialog.ButtonConfig()
                .setTextRes(R.string.known)
                .setRequestFocus(true)
                .setListener((dialog1, view) -> onDeleteConfirmed(serialNo, dialog1, view)))
            .build();
        dialog.showDialog();
    }

    /**
     * 预定前30首歌曲
     */
    public void orderVisibleSongs(Context context) {
        // Emptiness is judged by the view's item count, while the 30-song cap below is based on
        // the songs list.
        int songCnt = listView.getCount();
        if (songCnt == 0) {
            ToastHelper.getInstance().showBottomText(context, R.string.page_empty_order_song);
            return;
        }

        List<MusicListInfoBean.MusicInfo> orders = new CopyOnWriteArrayList<>();
        // For example, with 45 history songs only the first 30 are considered. Any of those whose
        // serial is already in NormalPlayQueue is skipped, and if all 30 are queued, a toast
        // appears instead of an event.
        int maxOrders = Math.min(songs.size(), 30);
        for (MusicListInfoBean.MusicInfo song : songs.subList(0, maxOrders)) {
            if (!NormalPlayQueue.getInstance().containsSerialNo(song.getSerialNo())) {
                orders.add(song);
            }
        }

        if (orders.isEmpty()) {
            EventPoster.showToastResId(R.string.toast_all_added);
        } else {
            EventPoster.postEvent(new EventOrderListSong(orders));
        }
    }

    /**
     * The two eventListUpdate overloads are told apart by EventBus through their parameter's event
     * type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdate(EventPlayHistoryUpdate eventUpdate) {
        reloadHistory();
    }

    /**
     * A play-list change only redraws the rows; the history itself is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdate(EventPlayListUpdate eventUpdate) {
        if (eventUpdate.isNormal()) {
            refreshAdapter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventStar(EventStarChanged eventStarChanged) {
        if (listView == null) {
            return;
        }

        // Only the first entry with a matching serial is updated, and the whole list is then
        // redrawn.
        for (MusicListInfoBean.MusicInfo item : adapter.getData()) {
            if (item.getSerialNo().equals(eventStarChanged.musicInfo.getSerialNo())) {
                item.setMediaIsFavorite(eventStarChanged.isStar ? 1 : 0);
                break;
            }
        }

        adapter.notifyDataSetHasChanged();
    }

    public List<MusicListInfoBean.MusicInfo> getSongs() {
        // Never returns null, so callers can iterate the result without checking it.
        return songs == null ? new ArrayList<>() : songs;
    }

    public boolean isAdapterEmpty() {
        // Reports false, not true, when no adapter exists yet.
        return adapter != null && adapter.isEmpty();
    }


    @Override
    public void onItemInnerClick(AdapterView<?> parent, View parentView, int position, long id, View v1) {
        // A click on the row itself orders the song directly, skipping both the network test and
        // the server check.
        if(v1 == null){//点击歌曲本身=点歌
            EventOrderSong en = new EventOrderSong((MusicListInfoBean.MusicInfo) adapter.getItem(position));
            EventBus.getDefault().post(en);
            return;
        }

        MusicListInfoBean.MusicInfo info = (MusicListInfoBean.MusicInfo) parent.getItemAtPosition(position);
        if (info == null) {
            return;
        }

        switch (v1.getId()) {
            // This empty block falls through into the add case, so top-play and add share the same
            // network branch and keep their own view id.
            case R.id.fiv_song_playtop: {//顶
            }
            case R.id.fiv_song_add: {//点歌
                // When offline with a known context, the order is dispatched locally without a
                // server check. When online, or when context is null (online is then false, but
                // context!=null fails), it goes through orderSong with the server check.
                boolean online = context == null ? false : NetworkUtil.isNetworkAvailable(context);
                if (context!=null && !online) {//如果没网不走网络点歌
                    dispatchOrder(v1.getId(),(MusicListInfoBean.MusicInfo) adapter.getData().get(position));
                } else {
                    orderSong(v1.getId(),position);
                }
            }
            break;
            case R.id.fiv_song_star:{//收藏
                MusicOperationUtils.starSongOnView(v1, info);
            }
            break;
            case R.id.fiv_song_delete:{
                // The delete button removes the entry at once, without any confirmation dialog.
                deleteHistory(info.getSerialNo());
            }
            break;
        }

    }

    /**
     * 准备并重新加载播放历史
     */
    public void prepareAndReset() {
        // The view is put into a preparing state before the reload. finishLoading clears that
        // state when refreshed history is applied through reloadHistory.
        listener.onRequestPrepared(true);
        PlayHistoryLoader.getInstance().reload();
    }

    public void dispose() {
        // clear() disposes every pending check but leaves the composite usable for later orders.
        disposables.clear();
    }

    public void unregisterBus() {
        // Kept separate from dispose(), so subscriptions and event registration can be released at
        // different moments.
        EventBus.getDefault().unregister(this);
    }
}
