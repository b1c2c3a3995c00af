package cn.calnovo.karaoke.box.player.core;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;

import java.util.List;

/**
 * The ambience queue: a song list played in the background, in list order and round again, with
 * no song removed. A song picked with playAt is the one the next call of next() returns.
 */
public class SongListPlayQueue extends BasePlayQueue {

    private static volatile SongListPlayQueue instance;

    private int pendingIndex = -1;

    private SongListPlayQueue() {
        super(PlayDispatcherType.SongList, PlayModel.ORDER, PlayTrack.ORIGINAL);
    }

    public static SongListPlayQueue getInstance() {
        if (instance == null) {
            synchronized (SongListPlayQueue.class) {
                if (instance == null) {
                    instance = new SongListPlayQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the list and starts again from its first song.
     */
    public void setSongList(List<MusicInfo> list) {
        setCurrentInfo(null);
        pendingIndex = -1;
        updatePlayList(list);
    }

    /**
     * Replaces the list's rows and keeps the current song.
     */
    public void updatePlayList(List<MusicInfo> list) {
        clear();
        if (list != null) {
            playList.addAll(list);
        }
        postPlayListUpdate();
    }

    public void playAt(int position) {
        if (position >= 0 && position < playList.size()) {
            pendingIndex = position;
        }
    }

    @Override
    public synchronized MusicInfo next(PlayModel model) {
        if (playList.isEmpty()) {
            return null;
        }
        MusicInfo current = getCurrentMusicInfo();
        int index;
        if (pendingIndex >= 0 && pendingIndex < playList.size()) {
            index = pendingIndex;
        } else if (current == null) {
            index = 0;
        } else if (model == PlayModel.SINGLE) {
            return current;
        } else {
            index = (playList.indexOf(current) + 1) % playList.size();
        }
        pendingIndex = -1;
        setCurrentInfo(playList.get(index));
        return getCurrentMusicInfo();
    }

    /**
     * Ends ambience playback: the list is emptied, so no queue switch picks it again.
     */
    public void stop() {
        pendingIndex = -1;
        setCurrentInfo(null);
        clear();
        postPlayListUpdate();
    }

    /**
     * Plays the song list again when one is loaded. Returns true when ambience plays afterwards.
     */
    public boolean resume() {
        PlayerManager manager = PlayerManager.getInstance();
        if (!hasPlayList() || !manager.isInitialized()) {
            return false;
        }
        if (manager.getDispatcherType() != PlayDispatcherType.SongList) {
            if (!manager.switchDispatcher(this, true, false)) {
                return false;
            }
            manager.replayCurrentModel();
        } else if (!manager.isPlaying()) {
            manager.replayCurrentModel();
        }
        return true;
    }
}
