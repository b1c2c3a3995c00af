/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.Collection;
import java.util.List;

/** column OPERATION ?, or IN (?, ...), or IS [NOT] NULL. */
public class Operator<T> implements SQLOperator {
    private final String column;
    private final String operation;
    private final Object value;
    private final Collection<?> values;

    public Operator(String column, String operation, Object value, Collection<?> values) {
        this.column = column;
        this.operation = operation;
        this.value = value;
        this.values = values;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        query.append(column).append(' ');
        if (values != null) {
            query.append(operation).append(" (");
            int i = 0;
            for (Object v : values) {
                query.append(i++ == 0 ? "?" : ",?");
                args.add(v);
            }
            query.append(')');
        } else if (value == null && ("=".equals(operation) || "!=".equals(operation))) {
            query.append("=".equals(operation) ? "IS NULL" : "IS NOT NULL");
        } else if (value instanceof IProperty) {
            query.append(operation).append(' ').append(((IProperty) value).getQuery());
        } else if (operation.endsWith("NULL")) {
            query.append(operation);
        } else {
            // Each value goes to args as a bound parameter here, while DBFlow writes the escaped
            // value straight into the SQL text.
            query.append(operation).append(" ?");
            args.add(value);
        }
    }
}
