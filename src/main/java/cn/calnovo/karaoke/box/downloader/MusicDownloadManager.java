/*
 * Downloads queued songs to local storage one at a time. enqueue adds songs to an
 * insertion-ordered map keyed by serial number and calls downloadNext only when the queue was
 * empty; downloadNext starts the head through MusicDownloader with this class's own callback. Each
 * report goes through handleDownloadState, which posts EventBus sync and state events, updates the
 * song's down state in memory and in CollectionCache, and on error or completion drops the entry
 * and starts the next. Public entry points are synchronized, but the callback path takes no lock.
 */
package cn.calnovo.karaoke.box.downloader;

import android.text.TextUtils;

import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.model.event.EventDownloadState;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;

import com.danikula.videocache.strategy.Strategy;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音乐下载管理
 */
public class MusicDownloadManager {

    // 待下载音乐
    private final LinkedHashMap<String, MusicListInfoBean.MusicInfo> pendingMusic = new LinkedHashMap<>();

    private final ConcurrentHashMap<String, String> pathMap = new ConcurrentHashMap<>();

    private int lastPercent = 0; // 上次进度百分比

    private final EventDownloadSync syncEvent = new EventDownloadSync(DownloadType.MUSIC);

    private long lastUpdateTime = 0;

    private boolean running = false;

    private static MusicDownloadManager instance;

    /**
     * Created on first call, without locking.
     */
    public static MusicDownloadManager getInstance() {
        if(instance == null) {
            instance = new MusicDownloadManager();
        }
        return instance;
    }

    /**
     * Set by checkStorage and cleared by any download error.
     */
    private boolean hasStorage = true;

    private final c.c.a.c.a callback = new c.c.a.c.a() {
        @Override
        public boolean b() {
            // Unlike the DownCallbackImpl from createCallback, this callback returns false here.
            return false;
        }

        @Override
        public void a(String url, String fileName, String filePath,
                String saveDir, String metaData, int downloadState, int percentSize, long downloadSpeed, Exception error) {
            // handleDownloadState uses the report's url argument as the song's serial number for
            // lookup and queue removal.
            handleDownloadState(url, percentSize, downloadState, filePath, error);
        }
    };

    private void startDownload(String id, String pathBySave, String url) {
        MusicDownloader.getInstance().buildPathWithCallback(id, pathBySave, url, callback);
    }

    /**
     * 下载队列中的第一首歌曲
     */
    private void downloadNext() {
        // An empty queue ends the chain of downloads until enqueue starts it again.
        if (pendingMusic.isEmpty()) return;

        // LinkedHashMap iterates in insertion order, so the head is the oldest song still queued.
        Map.Entry<String, MusicListInfoBean.MusicInfo> next = pendingMusic.entrySet().iterator().next();
        MusicListInfoBean.MusicInfo musicInfo = next.getValue();

        // If the song is already downloading, it stays at the head and its finish moves on. If no
        // device is available or the store path is empty, nothing starts. The entry is then
        // dropped and the next one is tried.
        if (checkStorage(musicInfo.getSerialNo())) {
            CreatePlayInfo playInfo = new CreatePlayInfo(musicInfo.getSerialNo(), null, true, Strategy.With);
            String pathBySave = MusicFileManager.getInstance().getStorePath(playInfo.getSerialNo());
            if (!TextUtils.isEmpty(pathBySave)) {
                startDownload(playInfo.getSerialNo(), pathBySave, playInfo.getSerialNo());
                return;
            }
        } else if (MusicDownloader.getInstance().isCached(musicInfo.getSerialNo())) {
            return;
        }
        // Each skipped entry is removed before recursing, so the recursion ends once a download
        // starts, the head is already running, or the queue empties; three songs with no storage
        // device empty the queue in three calls.
        pendingMusic.remove(next.getKey());
        downloadNext();
    }

    private void handleDownloadState(String id, int percent, int state, String path, Exception e) {
        // The error path resets progress and clears hasStorage. It drops the failed entry and
        // moves on to the next one.
        if (e != null) { // 下载异常
            lastPercent = 0;
            hasStorage = false;
            updateDownState(PlayerManager.getInstance().findBySerialNo(id), state);
            // 取消当前的任务
            if (MusicDownloader.getInstance().isCached(id)) {
                MusicDownloader.getInstance().cancel(id);
            }
            postSyncEvent(id, state, percent, path, e);
            // Removal by id happens before downloadNext, so the failed song is not picked again.
            pendingMusic.remove(id);
            downloadNext();
            return;
        }

        // Statuses 100 and 3 end a download; anything else is progress.
        if (state != 100 && state != 3) {
            // Progress is posted at 0 or when more than 10 points above lastPercent: with
            // lastPercent 0, a report of 5 is dropped and one of 11 is posted.
            if (percent == 0 || percent - lastPercent > 10) {
                postSyncEvent(id, state, percent, path, e);
            }
        } else {
            lastPercent = 0;
            File file = new File(path);
            // 排除未完成的临时文件和过小的文件
            if (!file.getName().contains("tmp") && file.length() >= 50 * 1024L) {
                // The queue entry is dropped before state is posted, so the following downloadNext
                // sees the next song at the head.
                MusicListInfoBean.MusicInfo musicInfo = PlayerManager.getInstance().findBySerialNo(id);
                removeFromQueue(musicInfo);
                updateDownState(musicInfo, state);
                // This is recorded as cached before postSyncEvent runs. Files under 51200 bytes
                // do not reach here, so postStateEvent keeps the file.
                CollectionCache.addCachedFile(file.getName());
                MusicFileManager.getInstance().updateStorageInfoListData();
                postSyncEvent(id, state, percent, path, e);
            } else if (!file.getName().contains("tmp")) {
                // postStateEvent deletes a file under 51200 bytes and reports it as failed.
                pendingMusic.remove(id);
                postSyncEvent(id, state, percent, path, e);
            }
            // 开始下载下一个歌曲
            downloadNext();
        }
    }

    /**
     * 检查存储空间
     */
    private boolean checkStorage(String id) {
        // An id the engine already holds returns false, so downloadNext never starts it a second
        // time.
        if (MusicDownloader.getInstance().isCached(id)) return false;

        // 更新当前的存储信息
        MusicFileManager.getInstance().updateStorageInfoListData();
        // A storage device is required; null from getAvailableMaxTotalDevice means none can take
        // the file.
        hasStorage = MusicFileManager.getInstance().getAvailableMaxTotalDevice() != null;
        return hasStorage;
    }

    /**
     * 从队列中删除
     */
    private void removeFromQueue(MusicListInfoBean.MusicInfo musicInfo) {
        // A song PlayerManager cannot find is ignored here.
        if (musicInfo == null) return;
        pendingMusic.remove(musicInfo.getSerialNo());
    }

    /**
     * 更新下载状态
     */
    private void updateDownState(MusicListInfoBean.MusicInfo musicInfo, int state) {
        // musicInfo must be non-null; the state goes both to the in-memory song and to
        // CollectionCache.
        musicInfo.mDownState = state;
        // 更新当前的状态
        CollectionCache.updateDownState(musicInfo.getSerialNo(), state);
    }


    /**
     * 处理发送事件的逻辑
     */
    private void postSyncEvent(String musicId, int downStatus, int downProgress, String filePath, Exception error) {

        // A state event goes out only when the status differs from the one last stored in the
        // shared sync event.
        if (syncEvent.downStatus != downStatus) {
            postStateEvent(musicId, downStatus, filePath, error);
        }
        // postStateEvent deletes a finished file under 51200 bytes; it is then reported as failed.
        if (downStatus == 3 && !new File(filePath).exists()) {
            downStatus = -1;
        }

        // 1.更新当前属性
        syncEvent.id = musicId;
        // This one sync object is reused for every song and report, so subscribers see it
        // overwritten.
        syncEvent.downStatus = downStatus;
        syncEvent.setDownProgress(downProgress);
        syncEvent.fileAddress = filePath;

        // 2.上传本地下载事件
        if (syncEvent.mDownloadType == DownloadType.MUSIC && syncEvent.downStatus == 3) {
            long mp3Size = new File(filePath).length();
            TrackManager.getInstance().trackEvent(TrackType.media_download, syncEvent.id, String.valueOf(1), String.valueOf(mp3Size));
        }

        // 3.发送同步消息
        EventBus.getDefault().post(syncEvent);
    }

    /**
     * 处理发送事件的逻辑
     */

    private void postStateEvent(String musicId, int downStatus, String filePath, Exception error) {
        //构造下载状态事件
        EventDownloadState state = new EventDownloadState(DownloadType.MUSIC, musicId, downStatus, filePath);
        if (-1 == downStatus && error != null && "下载的文件校验异常".equals(error.getMessage())) {
            state.message = error.getMessage();
        }

        // 4.1 避免歌曲下载不完成的情况
        if (state.downStatus == 3 && state.mDownloadType == DownloadType.MUSIC) {
            try {
                File file = new File(filePath);
                long s = file.length();
                // 50 * 1024 = 51200 bytes; a 30000-byte finished file is deleted and reported with
                // status -1 and the length-too-short message.
                if (s < 50 * 1024L) {
                    file.delete();
                    state.downStatus = -1;
                    state.message =  DownloadFailConvert.DOWNLOAD_FILE_LENGTH_NOT_ENOUGH.getErrorMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 4、上报下载状态
        EventBus.getDefault().post(state);

        // 5.上传异常的下载事件
        if (state.downStatus == -1) {
            if (state.mDownloadType == DownloadType.MUSIC) {
                // A failure without the kept message is tracked as unKnow.
                String message = state.message == null ? "unKnow" : state.message;
                DownloadFailConvert downloadFailConvert = DownloadFailConvert.convert(message);
                TrackManager.getInstance().trackEvent(TrackType.song_download_error, state.musicId, downloadFailConvert.getCode(), downloadFailConvert.getErrorMessage());
            }
        }
    }


    
    /**
     * Queues an ordered song for download to a local file, unless it has one; the first song
     * queued starts at once, the others follow as each download finishes.
     */
    public synchronized void enqueue(MusicListInfoBean.MusicInfo info) {
        // Null songs, songs with no serial number and songs that already have a play path are
        // ignored.
        if (info == null || TextUtils.isEmpty(info.getSerialNo())
                || !TextUtils.isEmpty(MusicFileManager.getInstance().getPlayPath(info.getSerialNo()))) {
            return;
        }
        // A non-empty queue means a download is already running and will call downloadNext when it
        // ends.
        boolean idle = pendingMusic.isEmpty();
        // Re-adding a queued serial number replaces its value but keeps its place in the order.
        pendingMusic.put(info.getSerialNo(), info);
        if (idle) {
            downloadNext();
        }
    }

    public synchronized void enqueueAll(List<MusicListInfoBean.MusicInfo> info) {
        // A null list is ignored; each element goes through enqueue's checks, and the monitor lock
        // is reentrant.
        if (info == null) return;
        for (MusicListInfoBean.MusicInfo musicInfo : info) {
            enqueue(musicInfo);
        }
    }

    /**
     * Drops the queue and stops the running downloads.
     */
    public synchronized void clearQueue() {
        pendingMusic.clear();
        // reset calls the engine's m and then d.
        MusicDownloader.getInstance().reset();
    }

    /**
     * The song is played or taken off the list: its download is dropped, and the next one starts.
     */
    public synchronized void play(MusicListInfoBean.MusicInfo mCurrentMusic) {
        // Only songs still queued are handled; null or unqueued songs return without touching the
        // engine.
        if (mCurrentMusic == null || pendingMusic.remove(mCurrentMusic.getSerialNo()) == null) {
            return;
        }
        MusicDownloader.getInstance().cancel(mCurrentMusic.getSerialNo());
        // If the removed song was not the head, downloadNext finds the head already in the engine
        // and returns.
        downloadNext();
    }
}
