package cn.calnovo.karaoke.box.consts;

/**
 * Buttons that lead to the payment page; the payment page is told which one (JUMP_FROM).
 */
public final class ConstPageButton {
    public static final String LOCK_SONG = "lock_song";
    public static final String PURCHASE_RECORD = "purchase_record";

    private ConstPageButton() {
    }

    /**
     * The code of a button on a page: the page code and the button name, as "0033_lock_song".
     */
    public static String getPageButtonCode(String pageCode, String button) {
        return pageCode + "_" + button;
    }
}
