package cn.calnovo.karaoke.box.model.event;

/**
 * A cached file whose checksum did not match; eTag is the recorded checksum.
 */
public class EventDealInvalidFile {
    public String fileName;
    public String eTag;

    public EventDealInvalidFile(String fileName, String eTag) {
        this.fileName = fileName;
        this.eTag = eTag;
    }

    public boolean isValid() {
        return fileName != null && fileName.length() > 0;
    }
}
