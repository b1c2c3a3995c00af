package cn.calnovo.karaoke.box.model.proxy;

/**
 * The HTTP proxy set for this process (system properties http.proxyHost / http.proxyPort).
 */
public class ProxyProperty {
    public static String getHost() {
        return System.getProperty("http.proxyHost");
    }

    public static int getPort() {
        try {
            return Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
            return 80;
        }
    }
}
