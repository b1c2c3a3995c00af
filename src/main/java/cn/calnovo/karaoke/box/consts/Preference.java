/*
 * String keys for values kept in PreferenceStore, each equal to its own constant name. Changing a
 * key's text points reads at a different entry, so values saved under the old text stop being
 * found. Not every stored key is listed here: RecorderManager builds its dongle effect keys at run
 * time from a prefix plus the dongle's protocol version.
 */
package cn.calnovo.karaoke.box.consts;

/**
 * Keys of the values kept in PreferenceStore.
 */
public final class Preference {
    /**
     * Holds constants only and is never instantiated.
     */
    private Preference() {
    }

    public static final String AMBIENCE_RANK_ID = "AMBIENCE_RANK_ID";
    public static final String AMBIENCE_RANK_NAME = "AMBIENCE_RANK_NAME";
    public static final String AMBIENCE_TYPE = "AMBIENCE_TYPE";
    public static final String CDN_PUSH_INFO = "CDN_PUSH_INFO";
    public static final String CLEAN_LAST_TIME = "CLEAN_LAST_TIME";
    public static final String CONTROL_FUC = "CONTROL_FUC";
    public static final String DEVICE_HARD_INFO = "DEVICE_HARD_INFO";
    public static final String FORBIDDEN_FUC = "FORBIDDEN_FUC";
    public static final String HEART_RATE_FEATURE_ENABLED = "HEART_RATE_FEATURE_ENABLED";
    public static final String HEART_RATE_LAST_DEVICE_ADDRESS = "HEART_RATE_LAST_DEVICE_ADDRESS";
    public static final String HEART_RATE_LAST_DEVICE_NAME = "HEART_RATE_LAST_DEVICE_NAME";
    public static final String HEART_RATE_MINI_PROGRAM_USER_UUID = "HEART_RATE_MINI_PROGRAM_USER_UUID";
    public static final String HIDE_FULL_PLAYER_QR = "HIDE_FULL_PLAYER_QR";
    public static final String HIDE_FULL_PLAYER_QR_DATE = "HIDE_FULL_PLAYER_QR_DATE";
    public static final String HTTP_DNS_ENABLED = "HTTP_DNS_ENABLED";
    public static final String HTTP_DNS_SWITCH = "HTTP_DNS_SWITCH";
    public static final String NUMBER_LIMIT_DATA = "NUMBER_LIMIT_DATA";
    public static final String PAYMENT_BACK_IMG = "PAYMENT_BACK_IMG";
    public static final String USER_DECODE_MODE = "USER_DECODE_MODE";
    public static final String USER_DNS_MODE = "USER_DNS_MODE";
    public static final String USER_INFO = "USER_INFO";
    public static final String USER_SURFACE_MODE = "USER_SURFACE_MODE";
}
