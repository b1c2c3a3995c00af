package com.calnovo.ndk;

/**
 * Stand-in for the native key library (a JNI .so, not served by a registry). The real one hands
 * out the app id, the RSA public key for header values, the signing key and the keys of the
 * encrypted files; here each is a fixed value of this build (the RSA key is one made for it), so
 * that signing, header encryption and the encrypted caches do their work against the local server.
 */
public class CalnovoEncrypt {
    public static String getAppIdKey() {
        return "karaoke-box-local";
    }

    public static String getRsaKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43Hdk0apoc4msJMZBOdKJJoLzFDWI561Njx5eWGMS0uCDS1oBIRQvcC+EJVwu"
                + "/nQQGpNo6lCY460gNhIvood8gKKniuDOLoBI3uquDhPvi0R65ZLrw30CtOYVA4OjLBo/iX7wKktM2AQ6mkEi/Ds6y+H1/e0533vE4S48nEG3/wIDAQAB";
    }

    public static String getAppKey() {
        return "karaoke-box-sign";
    }

    public static String getEpgdataKey() {
        return "karaoke-box-cache";
    }

    public static String getSharedKey() {
        return "karaoke-box-device";
    }
}
