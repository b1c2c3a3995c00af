/*
 * Carries one page of a song list from the server: paging counters plus two lists of MusicInfo,
 * the main result and the recommendations. MusicInfo is a DBFlow BaseModel that mixes server
 * metadata with local playback, download and selection state. It sorts by a random-play timestamp
 * and uses serialNo as its comparison key. Its actor getters fall back to joining the nested
 * ActorInfo list with "/". The nested migration classes each add one column to the MusicInfo
 * table.
 */
package cn.calnovo.karaoke.box.model.response;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.calnovo.karaoke.box.model.lang.ICompare;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.io.Serializable;
import java.sql.Date;
import java.util.List;

/**
 * 服务器返回 歌曲集合数据
 */
public class MusicListInfoBean implements Serializable {

    /**
     * Paging values are stored exactly as deserialized or set; nothing here checks them against
     * each other, such as currentPage lying within pageCount or endIndex following startIndex.
     */
    private int pageCount;
    private String unit;
    private boolean lastPage;
    private int nextPage;
    private int startIndex;
    private boolean firstPage;
    private int pageSize;
    private int currentPage;
    private int previousPage;
    private int totalCount;
    private int endIndex;
    /**
     * Both lists may be null when the server omits them, and the getters return the same list
     * objects, so a caller that edits a list changes this bean.
     */
    private List<MusicInfo> result;
    private List<MusicInfo> recommend;//推荐

    public int getCurrentPage() {
        return currentPage;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getNextPage() {
        return nextPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public List<MusicInfo> getRecommend() {
        return recommend;
    }

    /**
     * Each item is a DBFlow BaseModel, so it can be saved to the database, and Serializable, so it
     * can be passed whole. The fields below without comments carry server data; the public fields
     * without getters hold local UI and download state.
     */
    public static class MusicInfo extends BaseModel implements ICompare, Comparable<MusicInfo>, Serializable {

        /**
         * Values for charge: 0 and 1 act as a non-VIP/VIP flag, while -1024 is chosen far outside
         * that pair so the limited-free case can't be mistaken for either.
         */
        public static final int CHARGE_NOT_VIP = 0;
        public static final int CHARGE_VIP = 1;

        public static final int CHARGE_FREE = -1024;//限免

        /**
         * COLLECTED is the value isCollected compares mediaIsFavorite with; IS_HOT is the marker
         * value stored in is_hot.
         */
        public static final int COLLECTED = 1;//已收藏
        public static final int IS_HOT = 1;//是否是热门 1热门 0不是热门

        private TargetBean target;

        /**
         * Starts at 0 for each new object and only grows through playTimesAdd; nothing here resets
         * it.
         */
        public int playTimes = 0;

        /**
         * Defaults to 1 for new objects; stored in the cryptType column that MigrationEncryptType
         * adds to existing tables.
         */
        public int cryptType = 1;
        private String id;
        private String ns;
        private String image;
        private String ottPic;
        private String type;

        private String bcolor;

        private int search;
        private String name;

        private String rankId;
        private String types;
        private String group;
        private int hd;

        private int org;
        private int acc;

        /**
         * getSerialNo turns null or empty into "", so compareKey and serialNoEquals never see null
         * from this field.
         */
        private String serialNo;//唯一标识

        private String mark;
        private String nameNorm;
        private String fileMark;
        private String languageNorm;

        private int volume;
        private float hot;
        private int version;

        private int charge;           //是否收费

        private int preludeTime;      //前奏时间

        private String actorsName;    //所有歌手名字 分隔符 /
        private String actorsAbbr;    //所有歌手对应简拼 分隔符 /
        private String actorsType;    //所有歌手对应类型 分隔符 /
        private String actorsNo;      //所有歌手对应编号 分隔符 /

        private String posterImg;     //歌手头像

        private String ottActorPic;   //云端歌手头像

        /**
         * Public, mutable state written directly by callers rather than through setters; only
         * mDownloadTime, downPercent, mDownState and the play-list flags appear in toString.
         */
        public Date mDownloadTime;//下载时间
        public boolean useAbsolutePath = false;//是否使用绝对路径
        public boolean inPlayList = false;//是否在播放列表中
        public boolean isCurrentPlay = false;
        public boolean isSelected = false;
        public int playing;

        /**
         * Starts at -1, so it can be told apart from a progress value of 0.
         */
        public int downPercent = -1;//下载百分比
        public int mDownState = 0;//下载状态

        private String abbrNorm;    //歌名简拼

        public int is_hot;          //1 表示热门
        private List<ActorInfo> actor;

        public int isNew;           //1表示新增

        /* 是否已收藏*/
        private int mediaIsFavorite = 0;//1已收藏

        /**
         * Defaults to 1 and is kept in the mediaSrc column that MigrationMediaSrc adds.
         */
        public int mediaSrc = 1;//歌曲来源

        private int mediaIsUnlike;//1不喜欢

        /**
         * isScore is true only when this is exactly 1; 0 and any other value mean scoring is off.
         */
        private int supportScore = 0;//是否支持评分

        /**
         * Stays 0 until toggleRandomPlayTimes runs, so songs never stamped sort before any stamped
         * ones in compareTo.
         */
        private long randomPlayTime;//播放时间戳 在当前播放页随机播放时使用

        public String videoAbsolutePath;//网络歌曲视频地址

        public MusicInfo() {}

        /**
         * Stamps the wall-clock time in milliseconds; two songs stamped within the same
         * millisecond get equal values and compare as 0.
         */
        public void toggleRandomPlayTimes() {
            randomPlayTime = System.currentTimeMillis();
        }

        /**
         * Package-private so compareTo can read the other item's stamp.
         */
        long getRandomPlayTime() {
            return randomPlayTime;
        }

        /**
         * Sorts ascending by randomPlayTime. It uses explicit comparisons instead of subtracting,
         * because casting a long difference to int can overflow and flip the sign. Example: this
         * 1000, other 2000 gives -1; equal stamps give 0.
         */
        @Override
        public int compareTo(@NonNull MusicInfo musicInfo) {
            long selfTime = this.randomPlayTime;
            long otherTime = musicInfo.getRandomPlayTime();
            return selfTime < otherTime ? -1 : (selfTime == otherTime ? 0 : 1);
        }

        /*用于数据库比较 主键之类*/
        @Override
        public String compareKey() {
            // The key is the serial number, or "" when it is unset, so every item without a serial
            // number shares the same key "".
            return getSerialNo();
        }

        /*用模型数据比较*/
        @Override
        public Object compareValue() {
            // Every item returns the same empty string, so comparing by value never tells two
            // items apart.
            return "";
        }

        public boolean serialNoEquals(String otherSerialNo) {
            // Cannot throw on a missing serial number because getSerialNo returns "" instead of
            // null. A null argument gives false, and "" matches an item whose serialNo is unset.
            return getSerialNo().equals(otherSerialNo);
        }

        /**
         * Null becomes "" so callers can use the result directly; an empty string is returned as
         * it is.
         */
        public String getPosterImg() {
            if (posterImg == null) {
                return "";
            }
            return posterImg;
        }

        /**
         * Same null-to-"" rule as getPosterImg.
         */
        public String getOttActorPic() {
            if (ottActorPic == null) {
                return "";
            }
            return ottActorPic;
        }

        public void setPosterImg(String posterImg) {
            this.posterImg = posterImg;
        }

        public int getPreludeTime() {
            return preludeTime;
        }

        public String getAbbrNorm() {
            return abbrNorm;
        }

        public void setAbbrNorm(String abbrNorm) {
            this.abbrNorm = abbrNorm;
        }

        public boolean isCollected() {
            return mediaIsFavorite == COLLECTED;
        }

        public int getSupportScore() {
            return supportScore;
        }

        public boolean isScore() {
            return supportScore == 1;
        }

        /**
         * 播放次数自增
         * */
        public void playTimesAdd() {
            playTimes++;
        }

        public String getMark() {
            return mark;
        }

        public void setMark(String mark) {
            this.mark = mark;
        }

        public void setSupportScore(int supportScore) {
            this.supportScore = supportScore;
        }

        public void setOttActorPic(String ottActorPic) {
            this.ottActorPic = ottActorPic;
        }

        public void setPreludeTime(int preludeTime) {
            this.preludeTime = preludeTime;
        }


        public String getNs() {
            return ns;
        }

        public void setNs(String ns) {
            this.ns = ns;
        }

        /**
         * A stored non-empty actorsName wins. Otherwise the name is rebuilt from the actor list's
         * nameNorm values, which gives null when that list is null or empty.
         */
        public String getActorsName() {
            if (!TextUtils.isEmpty(actorsName)) {
                return actorsName;
            }
            return dealActorInfo("actors");
        }

        /**
         * Joins one field of each ActorInfo with "/", choosing the field by key: "actors" uses
         * nameNorm, "no" uses actorNo, "abbr" uses abbrNorm and "type" uses actorTypeNorm.
         * Example: actors with nameNorm A and B build "A/B/", which is trimmed to "A/B". A null
         * field is appended as the text "null". An unknown key skips every entry and returns "". A
         * null or empty list returns null.
         */
        private String dealActorInfo(String type) {
            List<ActorInfo> actor = getActor();
            if (actor != null && actor.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (ActorInfo actorInfo : actor) {
                    String temp;
                    switch (type) {
                        case "actors":
                            temp = actorInfo.getNameNorm();
                            break;
                        case "no":
                            temp = actorInfo.getActorNo();
                            break;
                        case "abbr":
                            temp = actorInfo.getAbbrNorm();
                            break;
                        case "type":
                            temp = actorInfo.getActorTypeNorm();
                            break;
                        default:
                            continue;
                    }
                    builder.append(temp).append("/");
                }
                // Only the single trailing separator added by the loop is removed; the check keeps
                // deleteCharAt from running on an empty builder.
                String temp = builder.toString();
                if (!TextUtils.isEmpty(temp) && temp.endsWith("/")) {
                    builder.deleteCharAt(builder.length() - 1);//去除最后的分隔符 "/"
                }
                return builder.toString();
            }
            return null;
        }

        public void setActorsName(String actorsName) {
            this.actorsName = actorsName;
        }

        /**
         * Same fallback as getActorsName, rebuilt from each actor's abbrNorm.
         */
        public String getActorsAbbr() {
            if (!TextUtils.isEmpty(actorsAbbr)) {
                return actorsAbbr;
            }
            return dealActorInfo("abbr");
        }

        public void setActorsAbbr(String actorsAbbr) {
            this.actorsAbbr = actorsAbbr;
        }

        /**
         * Same fallback, rebuilt from each actor's actorTypeNorm.
         */
        public String getActorsType() {
            if (!TextUtils.isEmpty(actorsType)) {
                return actorsType;
            }
            return dealActorInfo("type");
        }

        public void setActorsType(String actorsType) {
            this.actorsType = actorsType;
        }

        /**
         * Same fallback, rebuilt from each actor's actorNo.
         */
        public String getActorsNo() {
            if (!TextUtils.isEmpty(actorsNo)) {
                return actorsNo;
            }
            return dealActorInfo("no");
        }

        public void setActorsNo(String actorsNo) {
            this.actorsNo = actorsNo;
        }

        public float getHot() {
            return hot;
        }

        public void setHot(float hot) {
            this.hot = hot;
        }

        public int getCharge() {
            return charge;
        }

        public void setCharge(int charge) {
            this.charge = charge;
        }

        public String getLanguageNorm() {
            return languageNorm;
        }

        public void setLanguageNorm(String languageNorm) {
            this.languageNorm = languageNorm;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOttPic() {
            return ottPic;
        }

        public void setOttPic(String ottPic) {
            this.ottPic = ottPic;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getBcolor() {
            return bcolor;
        }

        public void setBcolor(String bcolor) {
            this.bcolor = bcolor;
        }

        public int getSearch() {
            return search;
        }

        public void setSearch(int search) {
            this.search = search;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRankId() {
            return rankId;
        }

        public void setRankId(String rankId) {
            this.rankId = rankId;
        }

        public String getTypes() {
            return types;
        }

        public void setTypes(String types) {
            this.types = types;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public TargetBean getTarget() {
            return target;
        }

        public void setTarget(TargetBean target) {
            this.target = target;
        }

        public int getHd() {
            return hd;
        }

        public void setHd(int hd) {
            this.hd = hd;
        }

        public int getOrg() {
            return org;
        }

        public void setOrg(int org) {
            this.org = org;
        }

        public int getAcc() {
            return acc;
        }

        public void setAcc(int acc) {
            this.acc = acc;
        }

        /**
         * Null and empty both come back as "", so callers never need a null check on the serial
         * number.
         */
        public String getSerialNo() {
            return TextUtils.isEmpty(serialNo) ? "" : serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public String getNameNorm() {
            return nameNorm;
        }

        public void setNameNorm(String nameNorm) {
            this.nameNorm = nameNorm;
        }

        /**
         * Same null/empty-to-"" rule as getSerialNo.
         */
        public String getFileMark() {
            return TextUtils.isEmpty(fileMark) ? "" : fileMark;
        }

        public void setFileMark(String fileMark) {
            this.fileMark = fileMark;
        }

        public int getVolume() {
            return volume;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getMediaIsFavorite() {
            return mediaIsFavorite;
        }

        public void setMediaIsFavorite(int mediaIsFavorite) {
            this.mediaIsFavorite = mediaIsFavorite;
        }

        public int getMediaIsUnlike() {
            return mediaIsUnlike;
        }

        public void setMediaIsUnlike(int mediaIsUnlike) {
            this.mediaIsUnlike = mediaIsUnlike;
        }

        public List<ActorInfo> getActor() {
            return actor;
        }

        public void setActor(List<ActorInfo> actor) {
            this.actor = actor;
        }

        public int getIs_hot() {
            return is_hot;
        }

        public void setIs_hot(int is_hot) {
            this.is_hot = is_hot;
        }

        /**
         * Same null/empty-to-"" rule; programSetName below behaves the same way.
         */
        public String getProgramSetID() {
            return TextUtils.isEmpty(programSetID) ? "" : programSetID;
        }

        public void setProgramSetID(String programSetID) {
            this.programSetID = programSetID;
        }

        public String getProgramSetName() {
            return TextUtils.isEmpty(programSetName) ? "" : programSetName;
        }

        public void setProgramSetName(String programSetName) {
            this.programSetName = programSetName;
        }

        private String programSetID;//连续剧ID

        private String programSetName;//连续剧名

        @Override
        public String toString() {
            // Nested target and actor values print through their own toString. cryptType,
            // mediaSrc, supportScore, preludeTime, the favorite-unlike flag and the program-set
            // fields are not included.
            return "MusicInfo{" + "playTimes=" + playTimes + ", useAbsolutePath=" + useAbsolutePath
                    + ", videoAbsolutePath='" + videoAbsolutePath + '\'' + ", inPlayList=" + inPlayList + ", isCurrentPlay="
                    + isCurrentPlay + ", downPercent=" + downPercent + ", randomPlayTime=" + randomPlayTime + ", id='" + id + '\''
                    + ", ns='" + ns + '\'' + ", image='" + image + '\'' + ", ottPic='" + ottPic + '\'' + ", type='" + type + '\''
                    + ", bcolor='" + bcolor + '\'' + ", search=" + search + ", name='" + name + '\'' + ", rankId='" + rankId + '\''
                    + ", types='" + types + '\'' + ", group='" + group + '\'' + ", target=" + target + ", hd=" + hd + ", org=" + org
                    + ", acc=" + acc + ", serialNo='" + serialNo + '\'' + ", nameNorm='" + nameNorm + '\'' + ", fileMark='"
                    + fileMark + '\'' + ", languageNorm='" + languageNorm + '\'' + ", volume=" + volume + ", hot=" + hot + ", version="
                    + version + ", actorsName='" + actorsName + '\'' + ", actorsAbbr='" + actorsAbbr + '\'' + ", actorsType='"
                    + actorsType + '\'' + ", actorsNo='" + actorsNo + '\'' + ", mDownState=" + mDownState + ", abbrNorm='" + abbrNorm
                    + '\'' + ", charge=" + charge + ", mDownloadTime=" + mDownloadTime + ", is_hot=" + is_hot + ", actor=" + actor
                    + ", isNew=" + isNew + ", mediaIsFavorite=" + mediaIsFavorite + '}';
        }


        /**
         * Wraps the single display string the server sends as the song's target.
         */
        public static class TargetBean implements Serializable {

            /* 歌曲名*/
            private String display;

            public String getDisplay() {
                return display;
            }

            public void setDisplay(String display) {
                this.display = display;
            }

            @Override
            public String toString() {
                return "TargetBean{" + "display='" + display + '\'' + '}';
            }
        }

        /**
         * Supplies the four per-actor values that dealActorInfo joins into the slash-separated
         * actor strings of MusicInfo.
         */
        public static class ActorInfo extends BaseModel implements Serializable {
            private String actorNo;
            private String nameNorm;
            private String actorTypeNorm;
            private String abbrNorm;

            public String getActorNo() {
                return actorNo;
            }

            public void setActorNo(String actorNo) {
                this.actorNo = actorNo;
            }

            public String getNameNorm() {
                return nameNorm;
            }

            public void setNameNorm(String nameNorm) {
                this.nameNorm = nameNorm;
            }

            public String getActorTypeNorm() {
                return actorTypeNorm;
            }

            public void setActorTypeNorm(String actorTypeNorm) {
                this.actorTypeNorm = actorTypeNorm;
            }

            public String getAbbrNorm() {
                return abbrNorm;
            }

            public void setAbbrNorm(String abbrNorm) {
                this.abbrNorm = abbrNorm;
            }

            @Override
            public String toString() {
                return "ActorInfo{" + "actorNo='" + actorNo + '\'' + ", nameNorm='" + nameNorm + '\'' + ", actorTypeNorm='"
                        + actorTypeNorm + '\'' + ", abbrNorm='" + abbrNorm + '\'' + '}';
            }
        }

        public static class MigrationVersion10 extends BaseMigration {

            @Override
            public void migrate(@NonNull DatabaseWrapper database) {

            }
        }

        /**
         * Adds the INTEGER column support_score to the existing MusicInfo table. addColumn is
         * called in onPreMigrate so the column is queued before DBFlow runs the ALTER TABLE
         * statements.
         */
        public static class MigrationSupportScore extends AlterTableMigration<MusicInfo> {

            public MigrationSupportScore(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // The column name must match the name the table definition uses for supportScore,
                // or reads and writes will miss it.
                addColumn(SQLiteType.INTEGER,"support_score");
            }
        }

        public static class MigrationPreludeTime extends AlterTableMigration<MusicInfo> {

            public MigrationPreludeTime(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // Adds the INTEGER column prelude_time for preludeTime; the name must match the
                // table's column for that field.
                addColumn(SQLiteType.INTEGER,"prelude_time");
            }
        }

        public static class MigrationMediaIsFavorite extends AlterTableMigration<MusicInfo> {

            public MigrationMediaIsFavorite(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // Adds mediaIsFavorite as INTEGER so the favorite flag can be stored in tables
                // created before it existed.
                addColumn(SQLiteType.INTEGER,"mediaIsFavorite");
            }
        }

        public static class MigrationMediaIsUnlike extends AlterTableMigration<MusicInfo> {

            public MigrationMediaIsUnlike(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // Adds the INTEGER column mediaIsUnlike for the dislike flag.
                addColumn(SQLiteType.INTEGER,"mediaIsUnlike");
            }
        }

        public static class MigrationMediaSrc extends AlterTableMigration<MusicInfo> {

            public MigrationMediaSrc(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // Adds the INTEGER column mediaSrc; existing rows get no value from this step,
                // while new objects default to 1 in Java.
                addColumn(SQLiteType.INTEGER,"mediaSrc");
            }
        }

        public static class MigrationEncryptType extends AlterTableMigration<MusicInfo> {

            public MigrationEncryptType(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // Adds the INTEGER column cryptType, which holds the value that defaults to 1 on
                // new objects.
                addColumn(SQLiteType.INTEGER,"cryptType");
            }
        }

        public static class MigrationOttPic extends AlterTableMigration<MusicInfo> {

            public MigrationOttPic(Class<MusicInfo> table) {
                super(table);
            }

            @Override
            public void onPreMigrate() {
                // TEXT rather than INTEGER because ottPic holds a string.
                addColumn(SQLiteType.TEXT,"ottPic");
            }
        }
    }


    public int getStartIndex() {
        return startIndex;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /**
     * Returns the page's main song list as given; it may be null or empty, and the same object is
     * shared with the caller.
     */
    public List<MusicInfo> getResult() {
        return result;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPreviousPage(int previousPage) {
        this.previousPage = previousPage;
    }

    public void setRecommend(List<MusicInfo> recommend) {
        this.recommend = recommend;
    }

    public void setResult(List<MusicInfo> result) {
        this.result = result;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Prints paging values and result; the recommend list is not included.
        return "MusicListInfoBean{" + "pageCount=" + pageCount + ", unit='" + unit + '\'' + ", lastPage=" + lastPage + ", nextPage="
                + nextPage + ", startIndex=" + startIndex + ", totalCount=" + totalCount + ", pageSize=" + pageSize + ", firstPage="
                + firstPage + ", endIndex=" + endIndex + ", currentPage=" + currentPage + ", previousPage=" + previousPage + ", result="
                + result + '}';
    }
}
