/*
 * DBFlow model adapter that maps TablePlayList onto the `play_list` table. It binds fields to the
 * insert, update and delete SQL and to ContentValues, reads rows back from a cursor, and supplies
 * the creation SQL. serialNo is the primary key, and every condition and WHERE clause is built on
 * it. Both date columns go through one SqlDateConverter taken from the DatabaseHolder when the
 * adapter is built. A null topTime is written as 0 rather than NULL, and the read path mirrors
 * that.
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
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.sql.Date;

public final class TablePlayList_Table extends ModelAdapter<TablePlayList> {
  public static final Property<String> serialNo = new Property<String>(TablePlayList.class, "serialNo");

  /**
   * The converter getter looks up this adapter's instance through FlowManager and returns its
   * converter, so the static property never holds a converter of its own.
   */
  public static final TypeConvertedProperty<Long, Date> addTime = new TypeConvertedProperty<Long, Date>(TablePlayList.class, "addTime",
    true,
    new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((TablePlayList_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterSqlDateConverter;
    }
  });

  public static final TypeConvertedProperty<Long, Date> topTime = new TypeConvertedProperty<Long, Date>(TablePlayList.class, "topTime",
    true,
    new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((TablePlayList_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterSqlDateConverter;
    }
  });

  public static final Property<String> programSetID = new Property<String>(TablePlayList.class, "programSetID");

  public static final Property<String> programSetName = new Property<String>(TablePlayList.class, "programSetName");

  /**
   * The order here matches bind positions 1 to 5 in the insert and update SQL.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{serialNo,addTime,topTime,programSetID,programSetName};

  /**
   * Non-unique index named index_play_sort over addTime then topTime, for queries that sort the
   * play list by those times.
   */
  public static final IndexProperty<TablePlayList> index_index_play_sort = new IndexProperty<TablePlayList>("index_play_sort", false, TablePlayList.class, addTime, topTime);

  /**
   * Shared by addTime and topTime on every bind and load path; it is set once in the constructor.
   */
  private final SqlDateConverter global_typeConverterSqlDateConverter;

  public TablePlayList_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast needs the holder's converter registered for java.sql.Date to be a SqlDateConverter;
    // any other type fails here with ClassCastException.
    global_typeConverterSqlDateConverter = (SqlDateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<TablePlayList> getModelClass() {
    return TablePlayList.class;
  }

  @Override
  public final String getTableName() {
    return "`play_list`";
  }

  /**
   * Positions are offset by start so a caller can bind into a larger statement. For example, with
   * start 0, serialNo goes to 1 and programSetName to 5, in the column order of
   * getCompiledStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement,
      TablePlayList model, int start) {
    String serialNoValue = null;
    if (model.serialNo != null) {
      serialNoValue = model.serialNo;
    }
    if (serialNoValue != null) {
      databaseStatement.bindString(1 + start, serialNoValue);
    } else {
      databaseStatement.bindNull(1 + start);
    }
    // A null addTime stays SQL NULL, unlike topTime below.
    Long addTimeValue = null;
    if (model.addTime != null) {
      addTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.addTime);
    }
    if (addTimeValue != null) {
      databaseStatement.bindNumber(2 + start, addTimeValue);
    } else {
      databaseStatement.bindNull(2 + start);
    }
    Long topTimeValue = null;
    if (model.topTime != null) {
      topTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.topTime);
    }
    if (topTimeValue != null) {
      databaseStatement.bindNumber(3 + start, topTimeValue);
    } else {
      // A null topTime is stored as 0, so rows written here never hold NULL in topTime.
      databaseStatement.bindLong(3 + start, 0);
    }
    String programSetIDValue = null;
    if (model.programSetID != null) {
      programSetIDValue = model.programSetID;
    }
    if (programSetIDValue != null) {
      databaseStatement.bindString(4 + start, programSetIDValue);
    } else {
      databaseStatement.bindNull(4 + start);
    }
    String programSetNameValue = null;
    if (model.programSetName != null) {
      programSetNameValue = model.programSetName;
    }
    if (programSetNameValue != null) {
      databaseStatement.bindString(5 + start, programSetNameValue);
    } else {
      databaseStatement.bindNull(5 + start);
    }
  }

  /**
   * Parameters 1 to 5 fill the SET list and parameter 6 fills WHERE `serialNo`=?. Both come from
   * model.serialNo, so an update never changes a row's key.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement,
      TablePlayList model) {
    String serialNoValue = null;
    if (model.serialNo != null) {
      serialNoValue = model.serialNo;
    }
    if (serialNoValue != null) {
      databaseStatement.bindString(1, serialNoValue);
    } else {
      databaseStatement.bindNull(1);
    }
    Long addTimeValue = null;
    if (model.addTime != null) {
      addTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.addTime);
    }
    if (addTimeValue != null) {
      databaseStatement.bindNumber(2, addTimeValue);
    } else {
      databaseStatement.bindNull(2);
    }
    Long topTimeValue = null;
    if (model.topTime != null) {
      topTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.topTime);
    }
    if (topTimeValue != null) {
      databaseStatement.bindNumber(3, topTimeValue);
    } else {
      databaseStatement.bindLong(3, 0);
    }
    String programSetIDValue = null;
    if (model.programSetID != null) {
      programSetIDValue = model.programSetID;
    }
    if (programSetIDValue != null) {
      databaseStatement.bindString(4, programSetIDValue);
    } else {
      databaseStatement.bindNull(4);
    }
    String programSetNameValue = null;
    if (model.programSetName != null) {
      programSetNameValue = model.programSetName;
    }
    if (programSetNameValue != null) {
      databaseStatement.bindString(5, programSetNameValue);
    } else {
      databaseStatement.bindNull(5);
    }
    String whereSerialNoValue = null;
    if (model.serialNo != null) {
      whereSerialNoValue = model.serialNo;
    }
    if (whereSerialNoValue != null) {
      databaseStatement.bindString(6, whereSerialNoValue);
    } else {
      databaseStatement.bindNull(6);
    }
  }

  /**
   * Only the key is bound, matching the single placeholder in getDeleteStatementQuery.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement,
      TablePlayList model) {
    String serialNoValue = null;
    if (model.serialNo != null) {
      serialNoValue = model.serialNo;
    }
    if (serialNoValue != null) {
      databaseStatement.bindString(1, serialNoValue);
    } else {
      databaseStatement.bindNull(1);
    }
  }

  /**
   * Keys are backtick-quoted column names, and topTime falls back to 0L just as in the statement
   * binds.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, TablePlayList model) {
    String serialNoValue = null;
    if (model.serialNo != null) {
      serialNoValue = model.serialNo;
    }
    values.put("`serialNo`", serialNoValue);
    Long addTimeValue = null;
    if (model.addTime != null) {
      addTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.addTime);
    }
    values.put("`addTime`", addTimeValue);
    Long topTimeValue = null;
    if (model.topTime != null) {
      topTimeValue = global_typeConverterSqlDateConverter.getDBValue(model.topTime);
    }
    values.put("`topTime`", topTimeValue != null ? topTimeValue : 0L);
    String programSetIDValue = null;
    if (model.programSetID != null) {
      programSetIDValue = model.programSetID;
    }
    values.put("`programSetID`", programSetIDValue);
    String programSetNameValue = null;
    if (model.programSetName != null) {
      programSetNameValue = model.programSetName;
    }
    values.put("`programSetName`", programSetNameValue);
  }

  /**
   * A row exists when a count of rows matching getPrimaryConditionClause, that is serialNo equal
   * to model.serialNo, has data.
   */
  @Override
  public final boolean exists(TablePlayList model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(TablePlayList.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * A column that is missing (index -1) or NULL is still handed to the converter: addTime gets the
   * converter's value for null, and topTime gets its value for 0L, the same 0 the bind methods
   * write.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, TablePlayList model) {
    model.serialNo = cursor.getStringOrDefault("serialNo");
    int index_addTime =  cursor.getColumnIndex("addTime");
    if(index_addTime != -1 && !cursor.isNull(index_addTime)) {
      model.addTime = global_typeConverterSqlDateConverter.getModelValue(cursor.getLong(index_addTime));
    } else {
      model.addTime = global_typeConverterSqlDateConverter.getModelValue(null);
    }
    int index_topTime =  cursor.getColumnIndex("topTime");
    if(index_topTime != -1 && !cursor.isNull(index_topTime)) {
      model.topTime = global_typeConverterSqlDateConverter.getModelValue(cursor.getLong(index_topTime));
    } else {
      model.topTime = global_typeConverterSqlDateConverter.getModelValue(0L);
    }
    model.programSetID = cursor.getStringOrDefault("programSetID");
    model.programSetName = cursor.getStringOrDefault("programSetName");
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TablePlayList model) {
    // Used by exists(); a null serialNo goes straight into the eq condition.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(serialNo.eq(model.serialNo));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // serialNo is the primary key, so inserting a second row with the same serialNo hits a
    // constraint conflict.
    return "CREATE TABLE IF NOT EXISTS `play_list`(`serialNo` TEXT, `addTime` INTEGER, `topTime` INTEGER, `programSetID` TEXT, `programSetName` TEXT, PRIMARY KEY(`serialNo`))";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `play_list` SET `serialNo`=?,`addTime`=?,`topTime`=?,`programSetID`=?,`programSetName`=? WHERE `serialNo`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `play_list`(`serialNo`,`addTime`,`topTime`,`programSetID`,`programSetName`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `play_list` WHERE `serialNo`=?";
  }

  @Override
  public final TablePlayList newInstance() {
    return new TablePlayList();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets both "serialNo" and "`serialNo`" match a case; any other name throws
    // IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`serialNo`": {
        return serialNo;
      }
      case "`addTime`": {
        return addTime;
      }
      case "`topTime`": {
        return topTime;
      }
      case "`programSetID`": {
        return programSetID;
      }
      case "`programSetName`": {
        return programSetName;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
