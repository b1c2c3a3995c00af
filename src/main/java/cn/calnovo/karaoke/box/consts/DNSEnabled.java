package cn.calnovo.karaoke.box.consts;

/**
 * The player's HTTP-DNS switch as the server sends it (httpdnsEnabled) and takes it back.
 */
public enum DNSEnabled {
    ENABLE("1"),
    DISABLE("0");

    public final String value;

    DNSEnabled(String value) {
        this.value = value;
    }
}
