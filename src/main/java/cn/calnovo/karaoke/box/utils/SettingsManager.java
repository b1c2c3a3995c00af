package cn.calnovo.karaoke.box.utils;

/**
 * Where recordings are uploaded: through the box's own API (upload/music), or to the cloud store
 * while its session runs (OssTokenManager).
 */
public class SettingsManager {
    private static final SettingsManager INSTANCE = new SettingsManager();

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public boolean isApiUpload() {
        return !OssTokenManager.getInstance().isDeviceConnected();
    }
}
