/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class OrderBy {
    private final String column;
    private final boolean ascending;

    public OrderBy(IProperty property, boolean ascending) {
        this.column = property.getQuery();
        this.ascending = ascending;
    }

    public String getQuery() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
