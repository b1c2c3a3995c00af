package cn.calnovo.karaoke.box.player.advise;

import android.text.TextUtils;

import com.danikula.videocache.strategy.Strategy;

/**
 * What the player is asked to open: the song's serial number, the path it was found at and the
 * path to play (a cache or proxy path may replace it), the cache strategy and an optional disk
 * usage header.
 */
public class CreatePlayInfo {
    private final String serialNo;
    private final String originalPath;
    private final boolean useProxy;
    private String filePath;
    private Strategy strategy;
    private String diskUsage;
    private String diskUsageData;

    public CreatePlayInfo(String serialNo, String path, boolean useProxy, Strategy strategy) {
        this.serialNo = serialNo;
        this.originalPath = path;
        this.filePath = path;
        this.useProxy = useProxy;
        this.strategy = strategy;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    public String getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(String diskUsage) {
        this.diskUsage = diskUsage;
    }

    public String getDiskUsageData() {
        return diskUsageData;
    }

    public void setDiskUsageData(String diskUsageData) {
        this.diskUsageData = diskUsageData;
    }

    public boolean invalidDiskUsage() {
        return TextUtils.isEmpty(diskUsage) || TextUtils.isEmpty(diskUsageData);
    }

    /**
     * Nothing can be played without a serial number and a path.
     */
    public boolean invalid() {
        return TextUtils.isEmpty(serialNo) || TextUtils.isEmpty(filePath);
    }

    @Override
    public String toString() {
        return "CreatePlayInfo{serialNo=" + serialNo + ", filePath=" + filePath + ", originalPath=" + originalPath
                + ", useProxy=" + useProxy + ", strategy=" + strategy + "}";
    }
}
