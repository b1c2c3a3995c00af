package cn.calnovo.karaoke.box.device;

import java.io.File;

/**
 * The take of the current recording session. A redo starts a new session and drops the file of
 * the take it replaces.
 */
public class RecordSessionHelper {
    private static final RecordSessionHelper INSTANCE = new RecordSessionHelper();

    private File lastTake;

    public static RecordSessionHelper getInstance() {
        return INSTANCE;
    }

    synchronized void setLastTake(File file) {
        lastTake = file;
    }

    public synchronized void reset() {
        if (lastTake != null) {
            lastTake.delete();
            lastTake = null;
        }
    }
}
