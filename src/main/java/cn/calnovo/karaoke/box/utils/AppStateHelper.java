package cn.calnovo.karaoke.box.utils;

/**
 * The app's run state as a number. Nothing in the app sets a state yet, so getState() stays 0
 * ("none"), and the update screen takes the expected MD5 from the cached config.
 */
public class AppStateHelper {
    private static final AppStateHelper instance = new AppStateHelper();
    private int state;

    public static AppStateHelper getInstance() {
        return instance;
    }

    public int getState() {
        return state;
    }
}
