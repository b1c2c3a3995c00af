/*
 * Event reporting one download's status change, with its type, music ID, status code and file
 * path. The constructor leaves message null, so it has to be set separately.
 */
package cn.calnovo.karaoke.box.model.event;

import cn.calnovo.karaoke.box.downloader.DownloadType;

/**
 * A download changed its status (-1 failed, 3 finished).
 */
public class EventDownloadState {
    public DownloadType mDownloadType;
    public String musicId;
    public int downStatus;
    public String filePath;
    public String message;

    public EventDownloadState(DownloadType downloadType, String musicId, int downStatus, String filePath) {
        this.mDownloadType = downloadType;
        this.musicId = musicId;
        this.downStatus = downStatus;
        this.filePath = filePath;
    }
}
