package cn.calnovo.karaoke.box.consts;

/**
 * Page codes, as the server, push messages, launch requests and tracking name the app's pages,
 * and the fragment each one opens. Fragments are named by class name, so a page whose class is
 * not in this build converts to a null class.
 */
public enum ConstPage {
    HOME("0001", "cn.calnovo.karaoke.box.fragment.HomeFragment"),
    PLAYER("0002", "cn.calnovo.karaoke.box.fragment.PlayerFragment"),
    PLAY_LIST("0004", "cn.calnovo.karaoke.box.fragment.PlayListFragment"),
    CAMPAIGN("0011", "cn.calnovo.karaoke.box.fragment.CampaignFragment"),
    SINGER_CATEGORY("0017", "cn.calnovo.karaoke.box.fragment.ActorCategoryFragment", "singer_catagory"),
    MUSIC_CATEGORY("0019", "cn.calnovo.karaoke.box.fragment.MusicCategoryFragment", "cat"),
    RECOMMEND("0024", "cn.calnovo.karaoke.box.fragment.RecommendFragment", "recommend"),
    RANK("0023", "cn.calnovo.karaoke.box.fragment.RecommendFragment", "rank"),
    MUSIC_STAR("0033", "cn.calnovo.karaoke.box.fragment.MusicStarFragment"),
    MINE_PAY("MINE_PAY", "cn.calnovo.karaoke.box.fragment.PaymentFragment"),
    FREE_GET_VIP("FREE_GET_VIP", "cn.calnovo.karaoke.box.fragment.FreeGetVipFragment"),
    SEARCH("SEARCH", "cn.calnovo.karaoke.box.fragment.MusicSearchFragment"),
    SONG_LIST_STAR("SONG_LIST_STAR", "cn.calnovo.karaoke.box.fragment.SongListStarFragment"),
    PURCHASE_RECORD("PURCHASE_RECORD", "cn.calnovo.karaoke.box.fragment.PurchaseRecordFragment"),
    VIP_TRANSFER("VIP_TRANSFER", "cn.calnovo.karaoke.box.fragment.VipTransferFragment"),
    VIDEO("VIDEO", "cn.calnovo.karaoke.box.fragment.CommonVideoFragment");

    private final String code;
    private final String className;
    /** The namespace of the home album a list page opens on (as MainActivity.eventPage gives it), or null. */
    private final String albumNs;

    ConstPage(String code, String className) {
        this(code, className, null);
    }

    ConstPage(String code, String className, String albumNs) {
        this.code = code;
        this.className = className;
        this.albumNs = albumNs;
    }

    public String getAlbumNs() {
        return albumNs;
    }

    public String getCode() {
        return code;
    }

    /**
     * The fragment class of this page, or null when it is not in this build.
     */
    public Class getClazz() {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The page with this code, or null for an unknown code.
     */
    public static ConstPage convert(String code) {
        for (ConstPage page : values()) {
            if (page.code.equals(code)) {
                return page;
            }
        }
        return null;
    }

    /**
     * The code of the page shown by this class, or "" when it has none.
     */
    public static String classToPageCode(Class<?> clazz) {
        if (clazz != null) {
            for (ConstPage page : values()) {
                if (page.className.equals(clazz.getName())) {
                    return page.code;
                }
            }
        }
        return "";
    }
}
