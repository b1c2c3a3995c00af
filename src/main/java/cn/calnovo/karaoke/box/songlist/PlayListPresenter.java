/*
 * Shows the normal play queue in a multi-column list and keeps it in step through EventBus events.
 * A normal EventPlayListUpdate copies NormalPlayQueue's list into the adapter and reports the new
 * count. EventStarChanged updates favourite flags, and EventDownloadSync patches the download
 * indicator of the affected on-screen row in place. Clicks play, prioritise, star or remove songs
 * through PlayerManager and NormalPlayQueue, and each prioritise or remove also records a tracking
 * event. After every refresh, updatePlayingState is posted to the list so that, once layout has
 * finished, the first row's play animation matches the player.
 */
package cn.calnovo.karaoke.box.songlist;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.adapter.MusicsAdapter;
import cn.calnovo.karaoke.box.downloader.DownloadType;
import cn.calnovo.karaoke.box.fragment.PlayerFragment;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.event.EventStarChanged;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.mvp.playlist.ListCountListener;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.core.NormalPlayQueue;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.MusicOperationUtils;
import cn.calnovo.track.TrackType;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayListPresenter implements FocusStateMultiColumnView.ItemInnerClickListener{

    /**
     * Both singletons are fetched once when the presenter is created and reused afterwards.
     */
    private PlayerManager playbackManager = PlayerManager.getInstance();
    private NormalPlayQueue playListManager = NormalPlayQueue.getInstance();


    private ListCountListener listener;
    private FocusStateMultiColumnView listView;

    private List<MusicInfo> songs;
    private MusicsAdapter adapter;

    private Disposable disposable;

    public PlayListPresenter(FocusStateMultiColumnView listView, ListCountListener listener) {
        this.listView = listView;
        this.listener = listener;
        EventBus.getDefault().register(this);
        initAdapter();
    }

    /**
     * Null input is ignored, and the song that is currently playing is never removed. Any other
     * song is removed from the queue by serial number and tracked as song_delete.
     */
    private void removeSong(MusicInfo musicInfo) {
        if (musicInfo == null) {
            return;
        }

        MusicInfo current = NormalPlayQueue.getInstance().getCurrentMusicInfo();
        if (current != null && current.getSerialNo().equals(musicInfo.getSerialNo())) {
            return;
        }
        playListManager.remove(musicInfo.getSerialNo());

        //删除歌曲track
        TrackManager.getInstance().trackEvent(TrackType.song_delete, musicInfo.getSerialNo());
    }

    private void initAdapter() {
        songs = new CopyOnWriteArrayList<>();
        adapter = new MusicsAdapter(listView.getContext(), songs, MusicsAdapter.SongList.PLAY);
        adapter.setStateInnerViewFocus(true);
        adapter.setFollowStateInnerFocus(true);
        listView.setAdapter(adapter);
        listView.setOnItemInnerClickListener(this);
    }

    /**
     * If a different song is current, the target is played by its serial. If the target is already
     * current, or nothing is current, the player page opens instead, but only when the list's
     * context is a BaseActivity.
     */
    private void playSong(MusicInfo targetSong) {

        MusicInfo current = playbackManager.getCurrentMusicInfo();
        //与当前歌曲不同则播放该歌曲，否则打开播放页
        if (current != null && !current.serialNoEquals(targetSong.getSerialNo())) {
            playbackManager.playSerialNo(targetSong.getSerialNo());
        } else {
            if (listView.getContext() instanceof BaseActivity) {
                BaseActivity ma = (BaseActivity) listView.getContext();
                ma.openPage(PlayerFragment.class);
            }
        }
    }

    /**
     * Posting defers the animation update until after the list has laid out its new children,
     * since updatePlayingState looks them up among the child views.
     */
    private void finishRefresh() {
        adapter.notifyDataSetHasChanged();
        listener.onRequestSuccess();
        //释放布局之后，刷新播放动画的状态
        listView.post(this::updatePlayingState);
    }

    /**
     * 设置为优先播放
     */
    private void setTop(MusicInfo musicInfo) {
        //如果音乐已经标记为优先播放，当前就不再重复标记
        MusicInfo nextPrior = NormalPlayQueue.getInstance().getNextInfo();
        // If the song is already next in line, a toast appears and the method returns, so no
        // tracking event is sent.
        if (nextPrior != null && nextPrior.serialNoEquals(musicInfo.getSerialNo())) {
            EventPoster.showToastResId(R.string.song_priority_updated);
            return;
        }

        // Prioritisation goes through the queue's onSerialNoPlayed. A toast naming the song
        // follows, and the tracking event is recorded last.
        NormalPlayQueue.getInstance().onSerialNoPlayed(musicInfo.getSerialNo());
        EventPoster.showToastResIdWithText(R.string.song_priority_update, musicInfo.getNameNorm());
        //顶歌track
        TrackManager.getInstance().trackEvent(TrackType.song_settop, musicInfo.getSerialNo());
    }

    public List<MusicInfo> getSongs() {
        return songs == null ? new ArrayList<>() : songs;
    }

    public boolean isAdapterEmpty() {
        return adapter != null && adapter.isEmpty();
    }

    /**
     * The count is reported before the adapter is redrawn, and the list is refilled in place so
     * the adapter keeps the same instance.
     */
    public void reloadSongs() {
        songs.clear();
        List<MusicInfo> playList= NormalPlayQueue.getInstance().getPlayList();
        songs.addAll(playList);
        listener.onCountChanged(songs.size());
        finishRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventListUpdate(EventPlayListUpdate eventUpdate) {
        if (eventUpdate.isNormal()) {
            reloadSongs();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventStar(EventStarChanged eventStarChanged) {

        if (listView == null) {
            return;
        }

        // Only the first entry with a matching serial is updated before the full redraw.
        for (MusicInfo item : adapter.getData()) {
            if (item.getSerialNo().equals(eventStarChanged.musicInfo.getSerialNo())) {
                item.setMediaIsFavorite(eventStarChanged.isStar ? 1 : 0);
                break;
            }
        }

        adapter.notifyDataSetHasChanged();
    }

    /**
     * Only the first row is checked. When that song is current, the on-screen child whose
     * song-name tag matches its serial is looked up. Playing shows the animated state icon and
     * hides the play button, and otherwise the reverse. Any exception along the way is logged and
     * swallowed.
     */
    public void updatePlayingState() {
        try {
            PlayAdvise config = PlayerManager.getInstance().getPlayerState();
            if (listView.getAdapter().getCount() > 0 && config != null) {
                MusicInfo songInfo = (MusicInfo) ((MusicsAdapter) listView.getAdapter()).getItem(0);
                if (PlayerManager.getInstance().isCurrentMusic(songInfo)) {
                    ImageView playingState = null;
                    View playState = null;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        String id = (String) listView.getChildAt(i).findViewById(R.id.tv_song_name).getTag();
                        if (songInfo.serialNoEquals(id)) {
                            playingState = (ImageView) listView.getChildAt(i).findViewById(R.id.iv_player_state);
                            playState = listView.getChildAt(i).findViewById(R.id.fiv_song_play);
                            break;
                        }
                    }
                    // The first row may be scrolled off screen, or not laid out yet, so no child
                    // matches and nothing is changed.
                    if (playingState == null || playState == null) {
                        return;
                    }
                    if (PlayerManager.getInstance().isPlaying()) {
                        playingState.setVisibility(View.VISIBLE);
                        playState.setVisibility(View.GONE);
                        playingState.clearAnimation();
                        ((AnimationDrawable) playingState.getDrawable()).start();
                    } else {
                        playingState.setVisibility(View.GONE);
                        playState.setVisibility(View.VISIBLE);
                        playingState.clearAnimation();
                    }
                }
            }
        } catch (Exception e) {
            com.orhanobut.logger.Logger.d(e.toString());
        }
    }

    /**
     * Guards re-registration, because EventBus throws if the same subscriber is registered twice.
     */
    public void ensureRegistered() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void release() {
        if (disposable != null) {
            disposable.dispose();
        }

        EventBus.getDefault().unregister(this);
    }


    /**
     * These remember the row views that last showed download progress. When progress moves to
     * another row, the previous row can then be reset.
     */
    private TextView downStateView;
    private ProgressBar downProgressBar;

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventDownloadProgress(EventDownloadSync en){
        // Events are ignored when they have no id, are not music downloads, or concern a song that
        // is not in the queue.
        if (TextUtils.isEmpty(en.id)) {
            return;
        }
        if (en.mDownloadType == DownloadType.MUSIC) {
            if(listView != null&& listView.getAdapter() != null){
                if (listView.getAdapter().getCount() == 0) {
                    return;
                }

                if(NormalPlayQueue.getInstance().findBySerialNo(en.id) == null){
                    return;
                }

                // predicate becomes the adapter index of the matching song. The download status
                // and percent are stored on the model even when its row is not visible.
                int predicate = -1;
                for (int i =0 ; i < listView.getAdapter().getCount();i++) {
                    MusicInfo cur = (MusicInfo)adapter.getItem(i);
                    if (cur.serialNoEquals(en.id)) {
                        predicate = i;
                        cur.mDownState = en.downStatus;
                        cur.downPercent = en.downProgress;
                        break;
                    }
                }

                // For rows outside the visible range, only the model is updated and no view is
                // touched.
                if (predicate == -1  ||predicate < listView.getFirstVisiblePosition() || predicate > listView.getLastVisiblePosition()) {
                    return;
                }
                // Child views are indexed from the first visible row. For example, with first
                // visible 4 and predicate 6, the child at index 2 is used.
                int idx = predicate - listView.getFirstVisiblePosition();
                View cacheItem = listView.getChildAt(idx);
                String id = (String) cacheItem.findViewById(R.id.tv_song_name).getTag();
                // The tag comparison confirms that the recycled child is still bound to this song
                // before drawing on it.
                boolean needUpdate = en.id.equals(id);
                if (needUpdate) {
                    // Status 3 rebinds the whole row through the adapter, reusing the cached view,
                    // instead of patching the progress views.
                    if (en.downStatus == 3) {
                        adapter.getView(predicate, cacheItem, listView);
                        return;
                    }
                    TextView downState = cacheItem.findViewById(R.id.tv_song_down_state);
                    ProgressBar downProgressBar = cacheItem.findViewById(R.id.tv_song_down_progress);
                    if (this.downStateView != null && this.downProgressBar != null) {
                        // When progress moves to a different row, the previously tracked row is
                        // first redrawn with status 3 at 100 before the new row's views are
                        // remembered.
                        if (downProgressBar != this.downProgressBar) {
                            adapter.showDownloadState(this.downStateView, this.downProgressBar, 3, 100);
                        }
                    }
                    this.downStateView = downState;
                    this.downProgressBar = downProgressBar;
                    adapter.showDownloadState(downState, downProgressBar, en.downStatus, en.downProgress);
                }
            }
        }
    }

    @Override
    public void onItemInnerClick(AdapterView<?> parent, View parentView, int position, long id, View v) {
        MusicInfo info = (MusicInfo) parent.getItemAtPosition(position);
        // A click on the row itself plays the current song, which opens the player page because it
        // is already current; any other song is prioritised.
        if (v == null) {//点击歌曲本身：当前歌曲则播放，否则置顶
            if (PlayerManager.getInstance().isCurrentMusic(info)) {//当前音乐
                playSong(info);
            } else {
                setTop(info);
            }
            return;
        }
        switch (v.getId()) {
            // The state icon and the play button both route to playSong.
            case R.id.iv_player_state:
            case R.id.fiv_song_play: {
                playSong(info);
            }
            break;
            case R.id.fiv_song_top: {//顶
                setTop(info);
            }
            break;
            case R.id.fiv_song_star: {//收藏
                MusicOperationUtils.starSongOnView(v, info);
            }
            break;
            case R.id.fiv_song_delete:{
                // Removal is ignored for the song that is currently playing.
                removeSong(info);
            }
        }
    }

}
