package cn.calnovo.karaoke.box.utils;

/**
 * The build's function switches: payment is on, and songs play from the network rather than
 * from local audio.
 */
public class SwitchConfig {
    private static final SwitchConfig instance = new SwitchConfig();
    private boolean payEnabled = true;
    private boolean localAudioEnabled = false;

    public static SwitchConfig getInstance() {
        return instance;
    }

    public boolean isPayEnabled() {
        return payEnabled;
    }

    public boolean isLocalAudioEnabled() {
        return localAudioEnabled;
    }
}
