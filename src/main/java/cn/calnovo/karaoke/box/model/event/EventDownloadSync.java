package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.downloader.DownloadType;

/**
 * Progress of the current download of one DownloadType; the same instance is posted again on
 * every callback.
 */
public class EventDownloadSync {
    public DownloadType mDownloadType;
    public String id;
    public int downStatus;
    public int downProgress;
    public String fileAddress;

    public EventDownloadSync(DownloadType downloadType) {
        this.mDownloadType = downloadType;
    }

    public int getDownProgress() {
        return downProgress;
    }

    public void setDownProgress(int downProgress) {
        this.downProgress = downProgress;
    }
}
