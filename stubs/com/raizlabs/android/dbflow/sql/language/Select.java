/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/** SELECT columns (all when none given) or SELECT COUNT(*). */
public class Select {
    private final IProperty[] properties;
    private final boolean count;

    Select(boolean count, IProperty... properties) {
        this.count = count;
        this.properties = properties;
    }

    public <T> From<T> from(Class<T> table) {
        StringBuilder head = new StringBuilder("SELECT ");
        if (count) {
            head.append("COUNT(*)");
        } else if (properties.length == 0) {
            head.append('*');
        } else {
            for (int i = 0; i < properties.length; i++) {
                head.append(i == 0 ? "" : ",").append(properties[i].getQuery());
            }
        }
        return new From<>(head.toString(), count, table);
    }
}
