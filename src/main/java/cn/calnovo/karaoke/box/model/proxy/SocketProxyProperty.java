package cn.calnovo.karaoke.box.model.proxy;

/**
 * The SOCKS proxy set for this process (system properties socksProxyHost / socksProxyPort).
 */
public class SocketProxyProperty {
    public static String getHost() {
        return System.getProperty("socksProxyHost");
    }

    public static int getPort() {
        try {
            return Integer.parseInt(System.getProperty("socksProxyPort", "1080"));
        } catch (NumberFormatException e) {
            return 1080;
        }
    }
}
