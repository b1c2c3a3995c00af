package cn.calnovo.karaoke.box.model.dao;

/**
 * <p>
 * 表名约束
 */
public class DbCalnovo {
    /**
     * 音乐收藏列表
     */
    public static final String MUSIC_COLLECTION = "music_collection";
    /**
     * 播放历史
     */
    public static final String PLAY_HISTORY = "play_history";
    /**
     * 播放列表
     */
    public static final String PLAY_LIST = "play_list";
    /**
     * 本地音乐数据库 实体
     */
    public static final String MUSIC_INFO = "media_info";
    /**
     * 本地轮播 实体
     */
    public static final String LOOP_INFO = "loop_info";
    /**
     * These names are used as SQL table identifiers. Renaming one points the code at a different,
     * empty table.
     */
    public static final String OFFLINE_VERSION = "offline_version";
    /**
     * 本地跨间切歌依赖数据库
     */
    public static final String MUSIC_IDS = "music_ids";

    /**
     * Schema version of calnovo_db. Changing the columns of an existing table needs this number
     * raised together with a migration.
     */
    public static final int VERSION = 12;

    /**
     * 数据库名称
     */
    public static final String NAME = "calnovo_db";
}
