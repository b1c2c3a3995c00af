/*
 * DBFlow model adapter for TablePlayHistory that stores serialNo as TEXT and playTime as an
 * INTEGER produced by a SqlDateConverter, and rebuilds models from cursors. The adapter keeps the
 * converter it got from the DatabaseHolder at construction. The static playTime property looks up
 * this adapter through FlowManager to use that same converter. serialNo is the only key, so a song
 * has at most one history row, and exists, update and delete all match on it.
 */
package cn.calnovo.karaoke.box.model.dao;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.SqlDateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.sql.Date;

/**
 * Maps TablePlayHistory to play_history (DbCalnovo), as the DBFlow annotation processor generates it; serialNo is
 * the primary key.
 */
public final class TablePlayHistory_Table extends ModelAdapter<TablePlayHistory> {
  public static final Property<String> serialNo = new Property<String>(TablePlayHistory.class, "serialNo");

  /**
   * Queries on playTime use the converter fetched lazily from the adapter instance, since the
   * static property cannot hold the instance field.
   */
  public static final TypeConvertedProperty<Long, Date> playTime = new TypeConvertedProperty<Long, Date>(TablePlayHistory.class, "playTime", true,
    new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      // Throws ClassCastException if FlowManager's adapter for modelClass is not this class.
      return ((TablePlayHistory_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterSqlDateConverter;
    }
  });

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{serialNo,playTime};

  private final SqlDateConverter global_typeConverterSqlDateConverter;

  public TablePlayHistory_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Must be set before any bind or load runs; those methods use the converter without checking
    // it for null.
    global_typeConverterSqlDateConverter = (SqlDateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<TablePlayHistory> getModelClass() {
    return TablePlayHistory.class;
  }

  @Override
  public final String getTableName() {
    return "`play_history`";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, TablePlayHistory model, int start) {
    databaseStatement.bindStringOrNull(1 + start, model.serialNo);
    // A null playTime binds NULL; otherwise the converter turns the Date into its millisecond
    // count, so a Date at epoch plus 1000 ms binds 1000.
    databaseStatement.bindNumberOrNull(2 + start, model.playTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.playTime) : null);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, TablePlayHistory model) {
    databaseStatement.bindStringOrNull(1, model.serialNo);
    databaseStatement.bindNumberOrNull(2, model.playTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.playTime) : null);
    // Order follows getUpdateStatementQuery: serialNo and playTime fill SET at 1 and 2, then the
    // key fills WHERE at 3.
    databaseStatement.bindStringOrNull(3, model.serialNo);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, TablePlayHistory model) {
    databaseStatement.bindStringOrNull(1, model.serialNo);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TablePlayHistory model) {
    values.put("`serialNo`", model.serialNo);
    // The ContentValues path mirrors the statement binding, including the null check on playTime.
    values.put("`playTime`", model.playTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.playTime) : null);
  }

  @Override
  public final boolean exists(TablePlayHistory model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(TablePlayHistory.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TablePlayHistory model) {
    model.serialNo = cursor.getStringOrDefault("serialNo");
    int index_playTime = cursor.getColumnIndex("playTime");
    // When the cursor lacks playTime (index -1) or holds NULL, the converter receives null and
    // playTime loads as null instead of a long being read.
    model.playTime = global_typeConverterSqlDateConverter.getModelValue(index_playTime != -1 && !cursor.isNull(index_playTime) ? cursor.getLong(index_playTime) : null);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TablePlayHistory model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(serialNo.eq(model.serialNo));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // One row per serialNo: replaying a song must update its row, because inserting the same key
    // again violates the primary key.
    return "CREATE TABLE IF NOT EXISTS `play_history`(`serialNo` TEXT, `playTime` INTEGER, PRIMARY KEY(`serialNo`))";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `play_history` SET `serialNo`=?,`playTime`=? WHERE `serialNo`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `play_history`(`serialNo`,`playTime`) VALUES (?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `play_history` WHERE `serialNo`=?";
  }

  @Override
  public final TablePlayHistory newInstance() {
    return new TablePlayHistory();
  }

  @Override
  public final Property getProperty(String columnName) {
    // A plain name such as playTime is quoted to `playTime` before matching; any name not in this
    // table throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`serialNo`": {
        return serialNo;
      }
      case "`playTime`": {
        return playTime;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
