package cn.calnovo.karaoke.box.model.lang;

/**
 * Languages the app can show; keyValue is the value sent to the server as the language.
 */
public enum LocalePref {
    ZH_CN("zh_CN"),
    ZH_TW("zh_TW"),
    ZH_HK("zh_HK"),
    EN("en"),
    ES("es");

    public final String keyValue;

    LocalePref(String keyValue) {
        this.keyValue = keyValue;
    }
}
