/*
 * Receives download progress reports and republishes them over EventBus. Every report updates and
 * posts one reusable sync event, and a separate state event goes out first whenever the status
 * differs from the last one stored. A finished music file under 51200 bytes is deleted and
 * reported as a failure, and music failures and completions are also sent to TrackManager.
 */
package cn.calnovo.karaoke.box.downloader;

import cn.calnovo.karaoke.box.model.event.EventDownloadState;
import cn.calnovo.karaoke.box.model.event.EventDownloadSync;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.track.TrackType;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class DownCallbackImpl implements c.c.a.c.a {

    private int lastProgress = -1;
    private DownloadType downloadType;
    private boolean cacheEnabled = false;
    private EventDownloadSync syncEvent;

    DownCallbackImpl(boolean cacheEnabled, DownloadType downloadType) {
        this.cacheEnabled = cacheEnabled;
        this.downloadType = downloadType;
        syncEvent = new EventDownloadSync(downloadType);
    }

    /**
     * createCallback in AbstractDownloader passes true here.
     */
    @Override
    public boolean b() {
        return cacheEnabled;
    }

    @Override
    public void a(String url, String fileName, String filePath,
            String basePath, String metaData, int downStatus, int percentSize, long downLoadSpeed, Exception error) {
        lastProgress = percentSize;
        postSyncEvent(metaData, downStatus, percentSize, filePath, error);

        if(downStatus == -1) {
            com.orhanobut.logger.Logger.e("DownCallbackImpl-->postDownStateEvent:异常\t" + error);
        }
    }

    private void postStateEvent(String metaData, int downStatus, String filePath, Exception error) {
        EventDownloadState state = new EventDownloadState(downloadType, metaData, downStatus, filePath);
        // Only this one error message is kept; any other error leaves message null, which is later
        // tracked as unKnow.
        if (-1 == downStatus && error != null && "下载的文件校验异常".equals(error.getMessage())) {
            state.message = error.getMessage();
        }

        if (state.downStatus == 3 && state.mDownloadType == DownloadType.MUSIC) {
            try {
                File file = new File(filePath);
                long s = file.length();
                // 50 * 1024 = 51200 bytes: a 40000-byte finished file is deleted, and the state
                // event then reports -1 with the length-too-short message.
                if (s < 50 * 1024L) {
                    file.delete();
                    state.downStatus = -1;
                    state.message =  DownloadFailConvert.DOWNLOAD_FILE_LENGTH_NOT_ENOUGH.getErrorMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The state event is posted before failure tracking, carrying the possibly rewritten
        // status.
        EventBus.getDefault().post(state);

        if (state.downStatus == -1) {
            if (state.mDownloadType == DownloadType.MUSIC) {
                String message = state.message == null ? "unKnow" : state.message;
                DownloadFailConvert downloadFailConvert = DownloadFailConvert.convert(message);
                TrackManager.getInstance().trackEvent(TrackType.song_download_error, state.musicId, downloadFailConvert.getCode(), downloadFailConvert.getErrorMessage());
            }
        }
    }

    private void postSyncEvent(String metaData, int downStatus, int progress, String filePath, Exception error){

        // Status changes are detected against the shared sync event, so a run of same-status
        // progress reports posts only sync events.
        if(syncEvent.downStatus != downStatus) {
            postStateEvent(metaData, downStatus, filePath, error);
        }

        syncEvent.id = metaData;
        syncEvent.downStatus = downStatus;
        syncEvent.setDownProgress(progress);
        syncEvent.fileAddress = filePath;

        if (syncEvent.mDownloadType == DownloadType.MUSIC && syncEvent.downStatus == 3) {
            long mp3Size = new File(filePath).length();
            TrackManager.getInstance().trackEvent(TrackType.media_download, syncEvent.id, String.valueOf(1),String.valueOf(mp3Size));
        }

        // The same object is posted every time, so subscribers see its fields overwritten by later
        // reports.
        EventBus.getDefault().post(syncEvent);
    }
}
