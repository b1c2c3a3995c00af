package cn.calnovo.karaoke.box.storage;

/**
 * A mounted storage volume: its root path and, when measured, its free bytes.
 */
public class StorageInfo {
    private final String path;
    private long availableSize;

    public StorageInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    @Override
    public String toString() {
        return "StorageInfo{path='" + path + "', available=" + availableSize + '}';
    }
}
