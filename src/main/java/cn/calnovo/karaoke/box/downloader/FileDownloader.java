/*
 * Lazily created singleton for the FILE type that passes 2 as the engine's thread count; its empty
 * setupEngine leaves the engine as created.
 */
package cn.calnovo.karaoke.box.downloader;

public class FileDownloader extends AbstractDownloader {

    private static volatile FileDownloader instance = null;

    private FileDownloader() {
        super(DownloadType.FILE, 2);
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }


    @Override
    void setupEngine() {

    }


}
