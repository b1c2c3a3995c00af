/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.List;

/** "SELECT ... FROM table" or "DELETE FROM table". */
public class From<T> extends BaseModelQueriable<T> {
    private final String head;
    private final boolean count;

    From(String head, boolean count, Class<T> table) {
        super(table);
        this.head = head;
        this.count = count;
    }

    @Override
    protected void appendQuery(StringBuilder query, List<Object> args) {
        query.append(head).append(" FROM ").append(FlowManager.getTableName(table));
    }

    @Override
    protected boolean isCount() {
        return count;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(this).andAll(conditions);
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        return new Where<>(this).orderBy(property, ascending);
    }

    public Where<T> orderBy(OrderBy orderBy) {
        return new Where<>(this).orderBy(orderBy);
    }

    public Where<T> limit(int count) {
        return new Where<>(this).limit(count);
    }
}
