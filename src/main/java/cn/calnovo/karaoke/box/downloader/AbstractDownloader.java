/*
 * Base for downloaders that each own one engine, obtained by the download type's name with a
 * thread count of 1 unless one is given. Construction sets the type, creates the engine and then
 * calls setupEngine, so subclass configuration runs inside the superclass constructor, before
 * subclass fields are initialised. The remaining public methods forward to the engine.
 */
package cn.calnovo.karaoke.box.downloader;

public abstract class AbstractDownloader {

    private c.c.a.c.b_2 engine;
    private DownloadType downloadType;

    AbstractDownloader(DownloadType downloadType) {
        this.downloadType = downloadType;
        initEngine(downloadType.typeName, 1);
    }

    AbstractDownloader(DownloadType downloadType, int maxThread) {
        this.downloadType = downloadType;
        initEngine(downloadType.typeName, maxThread);
    }


    private void initEngine(String workerName, int maxThread) {
        engine = c.c.a.c.b_2.h(workerName);
        engine.o(maxThread);
        setupEngine();
    }

    abstract void setupEngine();

    /**
     * Each call gives a new callback with caching enabled and this downloader's type.
     */
    public c.c.a.c.a createCallback() {
        return new DownCallbackImpl(true, downloadType );
    }

    public String buildPath(String auth, String id, String type) {
        return engine.e(createCallback(), auth, id, type);
    }

    public String buildPathWithCallback(String auth, String id, String type, c.c.a.c.a callback) {
        return engine.e(callback, auth, id, type);
    }

    c.c.a.c.b_2 getEngine() {
        return engine;
    }

    public boolean isCached(String meta) {
        return engine.l(meta);
    }

    public boolean isPending(String meta) {
        return engine.k(meta);
    }

    public void reset() {
        engine.m();
        engine.d();
    }

    public void cancel(String auth) {
        if (engine.j() > 0) {
            engine.c(auth);
        }
    }

    public void release() {
        engine.d();
    }


}
