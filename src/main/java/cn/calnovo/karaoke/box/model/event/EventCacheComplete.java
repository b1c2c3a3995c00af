package cn.calnovo.karaoke.box.model.event;

import java.io.File;

/**
 * A song file is fully cached; eTag is the checksum the server gave for it.
 */
public class EventCacheComplete {
    public File file;
    public String eTag;

    public EventCacheComplete(File file, String eTag) {
        this.file = file;
        this.eTag = eTag;
    }

    public boolean isValid() {
        return file != null && eTag != null && eTag.length() > 0;
    }
}
