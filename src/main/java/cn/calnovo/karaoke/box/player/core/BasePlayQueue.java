/*
 * Base play queue that keeps a copy-on-write list of MusicInfo, the current entry, the play model,
 * the track and a repeat flag. next(model) picks the next current entry: SINGLE keeps it, ORDER
 * removes the finished one, and RECYCLE hands it to the onPlayListAdd hook before moving on. Each
 * removal posts an EventPlayListUpdate tagged with this queue's dispatcher type. Subclasses fill
 * playList directly and override the empty hooks onPlayListAdd, onPlayListChanged, onInfoInserted
 * and onSerialNoPlayed.
 */
package cn.calnovo.karaoke.box.player.core;

import cn.calnovo.karaoke.box.playback.PlaybackController;
import cn.calnovo.karaoke.box.model.dao.TablePlayList;
import cn.calnovo.karaoke.box.model.dao.TablePlayList_Table;
import cn.calnovo.karaoke.box.model.event.EventPlayListUpdate;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.downloader.MusicDownloadManager;
import cn.calnovo.karaoke.box.storage.CollectionCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePlayQueue implements PlaybackController {

    private PlayModel playModel;
    private PlayTrack playTrack;

    /**
     * Package-private so subclasses in this package fill it directly; the copy-on-write list lets
     * other threads iterate while entries are added or removed.
     */
    List<MusicInfo> playList = null;
    /**
     * Read by ORDER only when one entry is left: if set, that entry plays again instead of being
     * removed.
     */
    private boolean repeatFlag = false;
    private MusicInfo currentInfo;
    private PlayDispatcherType dispatcherType;

    BasePlayQueue(PlayDispatcherType type, PlayModel model, PlayTrack track) {
        this.dispatcherType = type;
        this.playModel = model;
        this.playTrack = track;
        playList = new CopyOnWriteArrayList<>();
    }

    private void removeAt(int index) {
        playList.remove(index);
        // Each single removal is announced at once, so listeners see every removal.
        postPlayListUpdate();
    }

    @Override
    public PlayModel getPlayModel() {
        return playModel;
    }

    @Override
    public PlayModel switchPlayModel() {

        PlayModel model;
        // Cycles ORDER to SINGLE to RECYCLE and back to ORDER.
        switch (getPlayModel()) {
            case ORDER:
                model = PlayModel.SINGLE;
                break;
            case SINGLE:
                model = PlayModel.RECYCLE;
                break;
            case RECYCLE:
            default:
                model = PlayModel.ORDER;
                break;
        }
        setPlayModel(model);
        return model;
    }

    @Override
    public void setPlayModel(PlayModel model) {
        this.playModel = model;
    }

    @Override
    public MusicInfo findBySerialNo(String serialNo) {

        if (playList == null) {
            return null;
        }
        for (MusicInfo info : playList) {
            if (info.serialNoEquals(serialNo)) {
                return info;
            }
        }

        return null;
    }


    @Override
    public List<MusicInfo> getPlayList() {
        return playList;
    }

    @Override
    public MusicInfo getCurrentMusicInfo() {
        return currentInfo;
    }

    @Override
    public PlayTrack switchTrack() {

        // Toggles between the two tracks and returns the new one.
        switch (playTrack) {
            case ORIGINAL:
                playTrack = PlayTrack.ACCOMPANY;
                break;
            case ACCOMPANY:
                playTrack = PlayTrack.ORIGINAL;
                break;
        }
        return playTrack;
    }

    @Override
    public MusicInfo getNextInfo() {

        if (playList == null) {
            return null;
        }

        // Returns the first entry whose serial number differs from the current one, or the head
        // when there is no current entry. With [A, B, C] and current A it returns B; with current
        // B it returns A; with only the current entry it returns null.
        for (MusicInfo musicInfo : playList) {
            if (currentInfo == null) {
                return musicInfo;
            } else {
                // 从播放列表中顺序抓取音乐
                if (!musicInfo.serialNoEquals(currentInfo.getSerialNo())) {
                    return musicInfo;
                }
            }
        }
        return null;
    }

    @Override
    public PlayTrack getCurrentTrack() {
        // 判断原唱伴唱是否有效
        if (playTrack != null && currentInfo != null) {
            // Refreshes the track index on the shared constant before handing it out.
            playTrack.checkIndex(currentInfo);
        }
        return playTrack;
    }

    @Override
    public MusicInfo next(PlayModel model) {
        // Locks the queue so two callers cannot interleave a removal with the choice of the next
        // entry.
        synchronized (this) {

            // An empty or missing list returns null without touching currentInfo.
            if (model == null || playList == null || playList.size() == 0) {
                return null;
            }

            switch (model) {
                case SINGLE:
                    // 单曲循环
                    if (currentInfo == null) {
                        // SINGLE picks the head once, then keeps returning the same entry.
                        currentInfo = playList.get(0);
                    }
                    return currentInfo;
                case ORDER:

                    // ORDER removes the finished entry from memory and from the stored table,
                    // unless it is the last one and repeat is set. With [A, B] and current A, A is
                    // removed and B becomes current.
                    if (currentInfo != null) {
                        if (playList.size() == 1) {
                            if (isRepeat()) {
                                return currentInfo;
                            } else {
                                // 清空单个
                                remove(currentInfo.getSerialNo());
                                currentInfo = null;
                            }
                        } else {
                            // 清空单个
                            remove(currentInfo.getSerialNo());
                            currentInfo = null;
                        }
                    }

                    // 检查元素的个数
                    if (playList.size() > 0) {
                        currentInfo = getNextInfo();
                        return currentInfo;
                    }
                    break;
                case RECYCLE:
                    // 循环播放
                    if (currentInfo != null) {

                        // A single entry repeats under RECYCLE whatever the repeat flag says.
                        if (playList.size() == 1) {
                            // 重复播放
                            return currentInfo;
                        }
                        //放入 并追加到最后
                        TablePlayList list = new TablePlayList(currentInfo.getSerialNo());

                        list.musicInfo = currentInfo;
                        list.programSetID = currentInfo.getProgramSetID();
                        list.programSetName = currentInfo.getProgramSetName();

                        onPlayListAdd(list);
                    }
                    currentInfo = getNextInfo();
                    return currentInfo;

            }

        }
        return null;
    }

    public void clear() {
        // Empties the list without posting an update or clearing currentInfo.
        if (playList != null) {
            playList.clear();
        }
    }

    /**
     * 取消播放
     */
    public void remove(String serialNo) {

        // Only the first matching entry is removed; it is passed to MusicDownloadManager.play
        // before removal.
        for (int i = 0; i < playList.size(); i++) {
            if (playList.get(i).serialNoEquals(serialNo)) {
                MusicInfo info = playList.get(i);
                MusicDownloadManager.getInstance().play(info);
                removeAt(i);
                break;
            }
        }
        // Stored rows with this serial number are deleted even when none was found in memory.
        CollectionCache.delete(TablePlayList.class, TablePlayList_Table.serialNo.is(serialNo));
    }

    protected void reset() {
        // Calls resetDefaults first, which subclasses override, then drops the current entry and
        // the list without posting an update.
        resetDefaults();
        currentInfo = null;
        if (playList != null) {
            playList.clear();
        }
    }

    public boolean hasPlayList() {
        return playList != null && playList.size() > 0;
    }


    /**
     * 监听列表添加
     */
    public void onPlayListAdd(TablePlayList tablePlayList) {

    }

    /**
     * 是否包含
     */
    public boolean containsSerialNo(String serialNO) {
        // Linear scan by serial number; a missing list counts as not contained.
        if (playList == null) {
            return false;
        }
        for (MusicInfo info : playList) {
            if (info.serialNoEquals(serialNO)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRepeat() {
        return repeatFlag;
    }

    protected void postPlayListUpdate() {
        // The event carries the dispatcher type so listeners can tell which queue changed.
        EventPoster.postEvent(new EventPlayListUpdate(dispatcherType));
    }


    /**
     * 播放列表变化监听
     */
    public void onPlayListChanged() {
    }

    public void resetDefaults() {
        // Defaults are ORDER play, the original track and no current entry.
        this.playModel = PlayModel.ORDER;
        this.playTrack = PlayTrack.ORIGINAL;
        this.currentInfo = null;
    }

    protected void setCurrentInfo(MusicInfo info) {
        this.currentInfo = info;
    }

    public void setRepeat(boolean flag) {
        this.repeatFlag = flag;
    }

    public void setPlayTrack(PlayTrack track) {
        this.playTrack = track;
    }

    /**
     * Hook for an entry inserted from outside; empty here.
     */
    public void onInfoInserted(MusicInfo info) {
    }

    /**
     * Hook for a serial number that has just been played; empty here.
     */
    public void onSerialNoPlayed(String serialNo) {

    }
}
