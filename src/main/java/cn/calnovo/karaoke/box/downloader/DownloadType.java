package cn.calnovo.karaoke.box.downloader;

/**
 * What a downloader fetches; typeName names its download worker.
 */
public enum DownloadType {
    MUSIC("music"),
    APK("apk"),
    FILE("file");

    public final String typeName;

    DownloadType(String typeName) {
        this.typeName = typeName;
    }
}
