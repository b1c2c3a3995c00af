/*
 * DBFlow model adapter that binds TableLoopInfo's single serialNo column to insert, update and
 * delete statements, reads rows back from cursors, and supplies the SQL for loop_info. The
 * primary-key clause from getPrimaryConditionClause drives exists, and serialNo alone is the WHERE
 * key of update and delete.
 */
package cn.calnovo.karaoke.box.model.dao;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps TableLoopInfo to loop_info (DbCalnovo), as the DBFlow annotation processor generates it; serialNo is
 * the primary key.
 */
public final class TableLoopInfo_Table extends ModelAdapter<TableLoopInfo> {
  /**
   * Column property used by queries and by the primary-key clause; its name must match the column
   * named in the SQL strings below.
   */
  public static final Property<String> serialNo = new Property<String>(TableLoopInfo.class, "serialNo");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{serialNo};

  public TableLoopInfo_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<TableLoopInfo> getModelClass() {
    return TableLoopInfo.class;
  }

  @Override
  public final String getTableName() {
    return "`loop_info`";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, TableLoopInfo model, int start) {
    // start offsets the parameter index; with start 0, serialNo binds to parameter 1 of the
    // INSERT.
    databaseStatement.bindStringOrNull(1 + start, model.serialNo);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, TableLoopInfo model) {
    // Parameter 1 is the SET value and parameter 2 the WHERE key of getUpdateStatementQuery; both
    // take the same serialNo, so an update rewrites the key to itself.
    databaseStatement.bindStringOrNull(1, model.serialNo);
    databaseStatement.bindStringOrNull(2, model.serialNo);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, TableLoopInfo model) {
    databaseStatement.bindStringOrNull(1, model.serialNo);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TableLoopInfo model) {
    values.put("`serialNo`", model.serialNo);
  }

  @Override
  public final boolean exists(TableLoopInfo model, DatabaseWrapper wrapper) {
    // Counts rows whose serialNo equals the model's and reports whether any was found.
    return SQLite.selectCountOf().from(TableLoopInfo.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TableLoopInfo model) {
    // getStringOrDefault gives null when the column is absent or NULL, so a partial projection
    // does not throw.
    model.serialNo = cursor.getStringOrDefault("serialNo");
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TableLoopInfo model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(serialNo.eq(model.serialNo));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // The primary key on serialNo makes a second insert of the same serial number fail instead of
    // adding a duplicate row.
    return "CREATE TABLE IF NOT EXISTS `loop_info`(`serialNo` TEXT, PRIMARY KEY(`serialNo`))";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `loop_info` SET `serialNo`=? WHERE `serialNo`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `loop_info`(`serialNo`) VALUES (?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `loop_info` WHERE `serialNo`=?";
  }

  @Override
  public final TableLoopInfo newInstance() {
    return new TableLoopInfo();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Plain names are wrapped in backticks first, so both serialNo and `serialNo` match; any other
    // name throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`serialNo`": {
        return serialNo;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
