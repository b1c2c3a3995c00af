/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language.property;

/** A column of a table. */
public interface IProperty<P extends IProperty> {
    /** The quoted column name. */
    String getQuery();

    Class<?> getTable();
}
