package cn.calnovo.karaoke.box.api;

/**
 * Only URLs containing one of the first three addresses are signed. preEpgBaseUrl is not checked.
 */
public class ApiUrls {
    public static String ottBaseUrl = "https://portal.example/ott/";// 服务器默认地址配置

    public static String ddnsBaseUrl = "https://ddns.example/";    // 获取备用地址地址配置

    public static String serverBaseUrl = "http://203.0.113.10:35700/";

    public static String preEpgBaseUrl = "http://backend-storage.example/download/pre_epg/"; // 获取预加载EPG服务器

    // The server address setting: the system property karaoke.server (this machine's local
    // server by default) replaces the addresses above before any request is made.
    static {
        String server = System.getProperty("karaoke.server", "http://127.0.0.1:8090/");
        String base = server.endsWith("/") ? server : server + "/";
        ottBaseUrl = base + "ott/";
        ddnsBaseUrl = base + "ddns/";
        serverBaseUrl = base + "srv/";
        preEpgBaseUrl = base + "pre_epg/";
    }
}
