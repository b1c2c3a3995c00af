package cn.calnovo.karaoke.box.downloader;

/**
 * What a download is for. Each type has its own download engine, named by typeName.
 */
public enum DownloadType {
    MUSIC("music"),
    FILE("file"),
    APK("apk");

    public final String typeName;

    DownloadType(String typeName) {
        this.typeName = typeName;
    }
}
