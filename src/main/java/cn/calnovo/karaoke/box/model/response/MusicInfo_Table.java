/*
 * Maps the MusicInfo model to the SQLite table `media_info` for DBFlow: static Property fields
 * name the 28 columns, and the adapter supplies the CREATE, INSERT, UPDATE and DELETE SQL and the
 * binders that fill their placeholders. The column order is shared by ALL_COLUMN_PROPERTIES, both
 * SQL column lists, every bind index and the ContentValues keys, so a column added or moved must
 * change in all of them together. Rows are keyed by serial_no alone, through
 * getPrimaryConditionClause, which exists and the UPDATE and DELETE statements rely on.
 * java.sql.Date values pass through one SqlDateConverter held by the adapter instance and reached
 * by the static down_time property.
 */
package cn.calnovo.karaoke.box.model.response;

import android.content.ContentValues;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.SqlDateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.sql.Date;

/**
 * Adapter for one table; the library gets it through FlowManager by model class, and the down_time
 * converter lookup below depends on that.
 */
public final class MusicInfo_Table extends ModelAdapter<MusicInfo> {
    /**
     * Primary Key
     */
    public static final Property<String> serial_no = new Property<String>(MusicInfo.class, "serial_no");
    /**
     * Each Property names one column and is used in typed queries, for example play_times.eq(3) in
     * a where clause.
     */
    public static final Property<Integer> play_times = new Property<Integer>(MusicInfo.class, "play_times");
    public static final Property<Integer> cryptType = new Property<Integer>(MusicInfo.class, "cryptType");
    public static final Property<Integer> mediaSrc = new Property<Integer>(MusicInfo.class, "mediaSrc");
    public static final Property<Integer> mediaIsFavorite = new Property<Integer>(MusicInfo.class, "mediaIsFavorite");
    public static final Property<Integer> mediaIsUnlike = new Property<Integer>(MusicInfo.class, "mediaIsUnlike");
    public static final Property<String> ottPic = new Property<String>(MusicInfo.class, "ottPic");
    public static final Property<String> types = new Property<String>(MusicInfo.class, "types");
    public static final Property<Integer> hd = new Property<Integer>(MusicInfo.class, "hd");
    public static final Property<Integer> org = new Property<Integer>(MusicInfo.class, "org");
    public static final Property<Integer> acc = new Property<Integer>(MusicInfo.class, "acc");
    public static final Property<String> name_norm = new Property<String>(MusicInfo.class, "name_norm");
    public static final Property<String> file_mark = new Property<String>(MusicInfo.class, "file_mark");
    public static final Property<String> language_norm = new Property<String>(MusicInfo.class, "language_norm");
    public static final Property<Integer> volume = new Property<Integer>(MusicInfo.class, "volume");
    public static final Property<Float> hot = new Property<Float>(MusicInfo.class, "hot");
    public static final Property<Integer> version = new Property<Integer>(MusicInfo.class, "version");
    public static final Property<String> actors_name = new Property<String>(MusicInfo.class, "actors_name");
    public static final Property<String> actors_abbr = new Property<String>(MusicInfo.class, "actors_abbr");
    public static final Property<String> actors_type = new Property<String>(MusicInfo.class, "actors_type");
    public static final Property<String> actors_no = new Property<String>(MusicInfo.class, "actors_no");
    public static final Property<Integer> down_state = new Property<Integer>(MusicInfo.class, "down_state");
    public static final Property<String> abbr_norm = new Property<String>(MusicInfo.class, "abbr_norm");
    public static final Property<Integer> charge = new Property<Integer>(MusicInfo.class, "charge");
    /**
     * The converter is not resolved when this static field is set: the getter fetches it from the
     * registered adapter instance the first time the property needs to turn a Date into its stored
     * Long or back.
     */
    public static final TypeConvertedProperty<Long, Date> down_time = new TypeConvertedProperty<Long, Date>(MusicInfo.class, "down_time", true,
            new TypeConvertedProperty.TypeConverterGetter() {
                @Override
                public TypeConverter getTypeConverter(Class<?> modelClass) {
                    // The cast holds because FlowManager returns the instance of this class
                    // registered for the model class.
                    MusicInfo_Table adapter = (MusicInfo_Table) FlowManager.getInstanceAdapter(modelClass);
                    return adapter.global_typeConverterSqlDateConverter;
                }
            });

    public static final Property<Integer> is_hot = new Property<Integer>(MusicInfo.class, "is_hot");
    public static final Property<Integer> support_score = new Property<Integer>(MusicInfo.class, "support_score");
    public static final Property<Integer> prelude_time = new Property<Integer>(MusicInfo.class, "prelude_time");

    /**
     * Static fields are set in the order they are written, so this array must come after every
     * property it lists, or those entries would be null. Its order matches the INSERT column list,
     * which puts serial_no eleventh, not first.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{
            play_times,
            cryptType,
            mediaSrc,
            mediaIsFavorite,
            mediaIsUnlike,
            ottPic,
            types,
            hd,
            org,
            acc,
            serial_no,
            name_norm,
            file_mark,
            language_norm,
            volume,
            hot,
            version,
            actors_name,
            actors_abbr,
            actors_type,
            actors_no,
            down_state,
            abbr_norm,
            charge,
            down_time,
            is_hot,
            support_score,
            prelude_time};

    /**
     * Converts between the Date held in the model and the INTEGER stored in `down_time`, and is
     * used by all four binders and by loadFromCursor.
     */
    private final SqlDateConverter global_typeConverterSqlDateConverter;

    public MusicInfo_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The cast needs the converter registered for java.sql.Date in the holder to be a
        // SqlDateConverter.
        global_typeConverterSqlDateConverter = (SqlDateConverter) holder.getTypeConverterForClass(Date.class);
    }

    /**
     * Builds the WHERE clause that picks a row out by its key, as in serial_no = "abc".
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(MusicInfo model) {
        OperatorGroup clause = OperatorGroup.clause();
        // The key has only one column, so a single equality condition is enough; a null serial
        // number gives a condition that matches no stored key.
        clause.and(serial_no.eq(model.getSerialNo()));
        return clause;
    }

    /**
     * Maps a column name to its Property and accepts names with or without backticks.
     */
    @Override
    public final Property getProperty(String columnName) {
        // Backticks are added when missing, so "hot" and "`hot`" both become "`hot`" and reach the
        // same case; the match stays case-sensitive.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`play_times`":
                return play_times;
            case "`cryptType`":
                return cryptType;
            case "`mediaSrc`":
                return mediaSrc;
            case "`mediaIsFavorite`":
                return mediaIsFavorite;
            case "`mediaIsUnlike`":
                return mediaIsUnlike;
            case "`ottPic`":
                return ottPic;
            case "`types`":
                return types;
            case "`hd`":
                return hd;
            case "`org`":
                return org;
            case "`acc`":
                return acc;
            case "`serial_no`":
                return serial_no;
            case "`name_norm`":
                return name_norm;
            case "`file_mark`":
                return file_mark;
            case "`language_norm`":
                return language_norm;
            case "`volume`":
                return volume;
            case "`hot`":
                return hot;
            case "`version`":
                return version;
            case "`actors_name`":
                return actors_name;
            case "`actors_abbr`":
                return actors_abbr;
            case "`actors_type`":
                return actors_type;
            case "`actors_no`":
                return actors_no;
            case "`down_state`":
                return down_state;
            case "`abbr_norm`":
                return abbr_norm;
            case "`charge`":
                return charge;
            case "`down_time`":
                return down_time;
            case "`is_hot`":
                return is_hot;
            case "`support_score`":
                return support_score;
            case "`prelude_time`":
                return prelude_time;
            default:
                // An unknown name, such as a column of another table, ends in an exception and
                // never in null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final String getUpdateStatementQuery() {
        // The 28 SET placeholders follow the insert order, and the 29th placeholder, in the WHERE
        // clause, takes the key, so a row is found by the serial number the model already carries.
        return "UPDATE `media_info` SET `play_times`=?,`cryptType`=?,`mediaSrc`=?,`mediaIsFavorite`=?,`mediaIsUnlike`=?,`ottPic`=?,`types`=?,`hd`=?,`org`=?,`acc`=?,`serial_no`=?,`name_norm`=?,`file_mark`=?,`language_norm`=?,`volume`=?,`hot`=?,`version`=?,`actors_name`=?,`actors_abbr`=?,`actors_type`=?,`actors_no`=?,`down_state`=?,`abbr_norm`=?,`charge`=?,`down_time`=?,`is_hot`=?,`support_score`=?,`prelude_time`=? WHERE `serial_no`=?";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The 28 placeholders match bind indexes 1 to 28 in bindToInsertStatement.
        return "INSERT INTO `media_info`(`play_times`,`cryptType`,`mediaSrc`,`mediaIsFavorite`,`mediaIsUnlike`,`ottPic`,`types`,`hd`,`org`,`acc`,`serial_no`,`name_norm`,`file_mark`,`language_norm`,`volume`,`hot`,`version`,`actors_name`,`actors_abbr`,`actors_type`,`actors_no`,`down_state`,`abbr_norm`,`charge`,`down_time`,`is_hot`,`support_score`,`prelude_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // The single placeholder is filled by bindToDeleteStatement with the model's serial
        // number.
        return "DELETE FROM `media_info` WHERE `serial_no`=?";
    }

    /**
     * Fills the INSERT placeholders; start shifts every index, so with start 0 the values go to 1
     * through 28 (SQLite counts from 1), and with start 1 they go to 2 through 29.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, MusicInfo model, int start) {
        // Some columns are read from fields and others from getters; each must write to the index
        // its column has in the SQL.
        statement.bindLong(1 + start, model.playTimes);
        statement.bindLong(2 + start, model.cryptType);
        statement.bindLong(3 + start, model.mediaSrc);
        statement.bindLong(4 + start, model.getMediaIsFavorite());
        statement.bindLong(5 + start, model.getMediaIsUnlike());
        statement.bindStringOrNull(6 + start, model.getOttPic());
        statement.bindStringOrNull(7 + start, model.getTypes());
        statement.bindLong(8 + start, model.getHd());
        statement.bindLong(9 + start, model.getOrg());
        statement.bindLong(10 + start, model.getAcc());
        // The key is bound in its column-list position, eleventh, and not first.
        statement.bindStringOrNull(11 + start, model.getSerialNo());
        statement.bindStringOrNull(12 + start, model.getNameNorm());
        statement.bindStringOrNull(13 + start, model.getFileMark());
        statement.bindStringOrNull(14 + start, model.getLanguageNorm());
        statement.bindLong(15 + start, model.getVolume());
        // The float is widened to double for the REAL column and comes back through
        // getFloatOrDefault when loaded.
        statement.bindDouble(16 + start, model.getHot());
        statement.bindLong(17 + start, model.getVersion());
        statement.bindStringOrNull(18 + start, model.getActorsName());
        statement.bindStringOrNull(19 + start, model.getActorsAbbr());
        statement.bindStringOrNull(20 + start, model.getActorsType());
        statement.bindStringOrNull(21 + start, model.getActorsNo());
        statement.bindLong(22 + start, model.mDownState);
        statement.bindStringOrNull(23 + start, model.getAbbrNorm());
        statement.bindLong(24 + start, model.getCharge());
        Date date = model.mDownloadTime;
        // A null download time binds SQL NULL; otherwise the converter turns the Date into the
        // Long stored in `down_time`.
        statement.bindNumberOrNull(25 + start, date != null ? global_typeConverterSqlDateConverter.getDBValue(date) : null);
        statement.bindLong(26 + start, model.is_hot);
        statement.bindLong(27 + start, model.getSupportScore());
        statement.bindLong(28 + start, model.getPreludeTime());
    }

    /**
     * Fills the UPDATE statement with fixed indexes and no start offset: 1 to 28 for the SET list,
     * then 29 for the WHERE key.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, MusicInfo model) {
        statement.bindLong(1, model.playTimes);
        statement.bindLong(2, model.cryptType);
        statement.bindLong(3, model.mediaSrc);
        statement.bindLong(4, model.getMediaIsFavorite());
        statement.bindLong(5, model.getMediaIsUnlike());
        statement.bindStringOrNull(6, model.getOttPic());
        statement.bindStringOrNull(7, model.getTypes());
        statement.bindLong(8, model.getHd());
        statement.bindLong(9, model.getOrg());
        statement.bindLong(10, model.getAcc());
        // The same serial number goes into the SET list here and into the WHERE clause at index
        // 29, so the key column is rewritten with the value it already has.
        statement.bindStringOrNull(11, model.getSerialNo());
        statement.bindStringOrNull(12, model.getNameNorm());
        statement.bindStringOrNull(13, model.getFileMark());
        statement.bindStringOrNull(14, model.getLanguageNorm());
        statement.bindLong(15, model.getVolume());
        statement.bindDouble(16, model.getHot());
        statement.bindLong(17, model.getVersion());
        statement.bindStringOrNull(18, model.getActorsName());
        statement.bindStringOrNull(19, model.getActorsAbbr());
        statement.bindStringOrNull(20, model.getActorsType());
        statement.bindStringOrNull(21, model.getActorsNo());
        statement.bindLong(22, model.mDownState);
        statement.bindStringOrNull(23, model.getAbbrNorm());
        statement.bindLong(24, model.getCharge());
        Date date = model.mDownloadTime;
        statement.bindNumberOrNull(25, date != null ? global_typeConverterSqlDateConverter.getDBValue(date) : null);
        statement.bindLong(26, model.is_hot);
        statement.bindLong(27, model.getSupportScore());
        statement.bindLong(28, model.getPreludeTime());
        // Binds the WHERE key; without it the UPDATE would leave its last placeholder empty.
        statement.bindStringOrNull(29, model.getSerialNo());
    }

    /**
     * Binds the key to the DELETE statement's only placeholder.
     */
    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, MusicInfo model) {
        statement.bindStringOrNull(1, model.getSerialNo());
    }

    /**
     * Writes the same 28 values as the insert binder into ContentValues, keyed by backtick-quoted
     * column names; null strings go in as null.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, MusicInfo model) {
        values.put("`play_times`", model.playTimes);
        values.put("`cryptType`", model.cryptType);
        values.put("`mediaSrc`", model.mediaSrc);
        values.put("`mediaIsFavorite`", model.getMediaIsFavorite());
        values.put("`mediaIsUnlike`", model.getMediaIsUnlike());
        values.put("`ottPic`", model.getOttPic());
        values.put("`types`", model.getTypes());
        values.put("`hd`", model.getHd());
        values.put("`org`", model.getOrg());
        values.put("`acc`", model.getAcc());
        values.put("`serial_no`", model.getSerialNo());
        values.put("`name_norm`", model.getNameNorm());
        values.put("`file_mark`", model.getFileMark());
        values.put("`language_norm`", model.getLanguageNorm());
        values.put("`volume`", model.getVolume());
        values.put("`hot`", model.getHot());
        values.put("`version`", model.getVersion());
        values.put("`actors_name`", model.getActorsName());
        values.put("`actors_abbr`", model.getActorsAbbr());
        values.put("`actors_type`", model.getActorsType());
        values.put("`actors_no`", model.getActorsNo());
        values.put("`down_state`", model.mDownState);
        values.put("`abbr_norm`", model.getAbbrNorm());
        values.put("`charge`", model.getCharge());
        Date date = model.mDownloadTime;
        // The Date goes through the same converter as in the statement binders, so both insert
        // paths store the same Long for a given time.
        values.put("`down_time`", date != null ? global_typeConverterSqlDateConverter.getDBValue(date) : null);
        values.put("`is_hot`", model.is_hot);
        values.put("`support_score`", model.getSupportScore());
        values.put("`prelude_time`", model.getPreludeTime());
    }

    /**
     * Reads columns by name, not by position, so a cursor over only some columns still loads; a
     * missing or null column gives the cursor's default, 0 where it is passed explicitly.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, MusicInfo model) {
        model.playTimes = cursor.getIntOrDefault("play_times", 0);
        model.cryptType = cursor.getIntOrDefault("cryptType", 0);
        model.mediaSrc = cursor.getIntOrDefault("mediaSrc", 0);
        model.setMediaIsFavorite(cursor.getIntOrDefault("mediaIsFavorite", 0));
        model.setMediaIsUnlike(cursor.getIntOrDefault("mediaIsUnlike", 0));
        model.setOttPic(cursor.getStringOrDefault("ottPic"));
        model.setTypes(cursor.getStringOrDefault("types"));
        // The one-argument form falls back to the cursor's own default for a missing or null
        // column.
        model.setHd(cursor.getIntOrDefault("hd"));
        model.setOrg(cursor.getIntOrDefault("org"));
        model.setAcc(cursor.getIntOrDefault("acc"));
        model.setSerialNo(cursor.getStringOrDefault("serial_no"));
        model.setNameNorm(cursor.getStringOrDefault("name_norm"));
        model.setFileMark(cursor.getStringOrDefault("file_mark"));
        model.setLanguageNorm(cursor.getStringOrDefault("language_norm"));
        model.setVolume(cursor.getIntOrDefault("volume"));
        model.setHot(cursor.getFloatOrDefault("hot"));
        model.setVersion(cursor.getIntOrDefault("version"));
        model.setActorsName(cursor.getStringOrDefault("actors_name"));
        model.setActorsAbbr(cursor.getStringOrDefault("actors_abbr"));
        model.setActorsType(cursor.getStringOrDefault("actors_type"));
        model.setActorsNo(cursor.getStringOrDefault("actors_no"));
        model.mDownState = cursor.getIntOrDefault("down_state");
        model.setAbbrNorm(cursor.getStringOrDefault("abbr_norm"));
        model.setCharge(cursor.getIntOrDefault("charge"));
        // getColumnIndex returns -1 when the cursor has no `down_time` column.
        int columnIndex = cursor.getColumnIndex("down_time");
        // When the column is missing or NULL, null is handed to the converter; otherwise the
        // stored Long is turned back into a Date.
        model.mDownloadTime = columnIndex != -1 && !cursor.isNull(columnIndex) ? global_typeConverterSqlDateConverter.getModelValue(cursor.getLong(columnIndex)) : global_typeConverterSqlDateConverter.getModelValue(null);
        model.is_hot = cursor.getIntOrDefault("is_hot");
        model.setSupportScore(cursor.getIntOrDefault("support_score", 0));
        model.setPreludeTime(cursor.getIntOrDefault("prelude_time", 0));
    }

    /**
     * Reports whether a row with the model's serial number is stored, by counting rows that match
     * the key clause through the given wrapper.
     */
    @Override
    public final boolean exists(MusicInfo model, DatabaseWrapper wrapper) {
        // hasData is true when the count query finds at least one matching row.
        return SQLite.selectCountOf()
                .from(MusicInfo.class).where(getPrimaryConditionClause(model))
                .hasData(wrapper);
    }

    /**
     * Returns the shared static array itself, so callers must not change its entries.
     */
    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes a repeat call do nothing, which also means an existing table is not
        // changed to match a changed column list; `hot` is REAL and `down_time` holds the
        // converter's Long as INTEGER.
        return "CREATE TABLE IF NOT EXISTS `media_info`(`play_times` INTEGER, `cryptType` INTEGER, `mediaSrc` INTEGER, `mediaIsFavorite` INTEGER, `mediaIsUnlike` INTEGER, `ottPic` TEXT, `types` TEXT, `hd` INTEGER, `org` INTEGER, `acc` INTEGER, `serial_no` TEXT, `name_norm` TEXT, `file_mark` TEXT, `language_norm` TEXT, `volume` INTEGER, `hot` REAL, `version` INTEGER, `actors_name` TEXT, `actors_abbr` TEXT, `actors_type` TEXT, `actors_no` TEXT, `down_state` INTEGER, `abbr_norm` TEXT, `charge` INTEGER, `down_time` INTEGER, `is_hot` INTEGER, `support_score` INTEGER, `prelude_time` INTEGER, PRIMARY KEY(`serial_no`))";
    }

    @Override
    public final Class<MusicInfo> getModelClass() {
        return MusicInfo.class;
    }

    @Override
    public final String getTableName() {
        // The table is `media_info`, not the model's class name, and is returned with its
        // backticks.
        return "`media_info`";
    }

    @Override
    public final MusicInfo newInstance() {
        // Gives the library an empty model for loadFromCursor to fill.
        return new MusicInfo();
    }

    /**
     * Written after serial_no so that the static property is set before this index refers to it;
     * false makes the index non-unique, and the PRIMARY KEY keeps serial_no values apart.
     */
    public static final IndexProperty<MusicInfo> index_index_serial_no = new IndexProperty<>("index_serial_no", false, MusicInfo.class, serial_no);
    /**
     * Non-unique index over three columns in this order, which SQLite can use for lookups that fix
     * down_state, alone or together with abbr_norm and then charge.
     */
    public static final IndexProperty<MusicInfo> index_index_local = new IndexProperty<>("index_local", false, MusicInfo.class, down_state, abbr_norm, charge);
}
