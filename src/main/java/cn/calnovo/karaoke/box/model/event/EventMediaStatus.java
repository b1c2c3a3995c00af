/*
 * Event carrying one int media status that has no setter and can only be read through
 * getMediaStatus.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventMediaStatus {
    private int mediaStatus;

    public EventMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }
}
