/*
 * DBFlow model adapter that maps TableMusicCollection's serialNo and updateTime to
 * music_collection. It writes the date as a number through a SqlDateConverter and reads it back
 * the same way. The converter is taken from the DatabaseHolder when the adapter is built and kept
 * in a field. The static updateTime property reaches that same field by looking up this adapter
 * through FlowManager. The primary-key clause on serialNo serves exists, update and delete.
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
 * Maps TableMusicCollection to music_collection (DbCalnovo), as the DBFlow annotation processor generates it; serialNo is
 * the primary key.
 */
public final class TableMusicCollection_Table extends ModelAdapter<TableMusicCollection> {
  public static final Property<String> serialNo = new Property<String>(TableMusicCollection.class, "serialNo");

  /**
   * Type-converted property for queries on updateTime. Its getter fetches the Date converter
   * lazily from the registered adapter instance, because a static field cannot reach the instance
   * converter directly.
   */
  public static final TypeConvertedProperty<Long, Date> updateTime = new TypeConvertedProperty<Long, Date>(TableMusicCollection.class, "updateTime", true,
    new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      // The cast holds only while FlowManager returns this adapter class for modelClass.
      return ((TableMusicCollection_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterSqlDateConverter;
    }
  });

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{serialNo,updateTime};

  private final SqlDateConverter global_typeConverterSqlDateConverter;

  public TableMusicCollection_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The holder's converter for java.sql.Date is cast to SqlDateConverter; every bind and load
    // below relies on it being set here.
    global_typeConverterSqlDateConverter = (SqlDateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<TableMusicCollection> getModelClass() {
    return TableMusicCollection.class;
  }

  @Override
  public final String getTableName() {
    return "`music_collection`";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, TableMusicCollection model, int start) {
    databaseStatement.bindStringOrNull(1 + start, model.serialNo);
    // A null updateTime binds SQL NULL instead of going through the converter; otherwise the Date
    // is stored as its Long millisecond value.
    databaseStatement.bindNumberOrNull(2 + start, model.updateTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.updateTime) : null);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, TableMusicCollection model) {
    databaseStatement.bindStringOrNull(1, model.serialNo);
    databaseStatement.bindNumberOrNull(2, model.updateTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.updateTime) : null);
    // Parameter 3 is the WHERE key, so the row is found by the model's current serialNo and both
    // columns are rewritten.
    databaseStatement.bindStringOrNull(3, model.serialNo);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, TableMusicCollection model) {
    databaseStatement.bindStringOrNull(1, model.serialNo);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TableMusicCollection model) {
    values.put("`serialNo`", model.serialNo);
    // Same null guard as the statement binding, for inserts that go through ContentValues.
    values.put("`updateTime`", model.updateTime != null ? global_typeConverterSqlDateConverter.getDBValue(model.updateTime) : null);
  }

  @Override
  public final boolean exists(TableMusicCollection model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(TableMusicCollection.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TableMusicCollection model) {
    model.serialNo = cursor.getStringOrDefault("serialNo");
    int index_updateTime = cursor.getColumnIndex("updateTime");
    // A missing column (index -1) or a NULL cell passes null to the converter, which gives a null
    // Date; for example, a row stored without updateTime loads with updateTime null.
    model.updateTime = global_typeConverterSqlDateConverter.getModelValue(index_updateTime != -1 && !cursor.isNull(index_updateTime) ? cursor.getLong(index_updateTime) : null);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TableMusicCollection model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(serialNo.eq(model.serialNo));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // updateTime is stored as INTEGER, matching the Long the converter produces.
    return "CREATE TABLE IF NOT EXISTS `music_collection`(`serialNo` TEXT, `updateTime` INTEGER, PRIMARY KEY(`serialNo`))";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `music_collection` SET `serialNo`=?,`updateTime`=? WHERE `serialNo`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `music_collection`(`serialNo`,`updateTime`) VALUES (?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `music_collection` WHERE `serialNo`=?";
  }

  @Override
  public final TableMusicCollection newInstance() {
    return new TableMusicCollection();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Both quoted and plain column names are accepted; unknown names throw
    // IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`serialNo`": {
        return serialNo;
      }
      case "`updateTime`": {
        return updateTime;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
