/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;
import java.util.List;

/** "SELECT ... FROM table" or "DELETE FROM table". */
public class From<T> extends BaseModelQueriable<T> {
    private final String head;
    private final boolean count;
    private final List<String> joins = new ArrayList<>();
    private final List<SQLOperator> joinConditions = new ArrayList<>();

    From(String head, boolean count, Class<T> table) {
        super(table);
        this.head = head;
        this.count = count;
    }

    @Override
    protected void appendQuery(StringBuilder query, List<Object> args) {
        String tableName = FlowManager.getTableName(table);
        query.append(joins.isEmpty() || !"SELECT *".equals(head) ? head : "SELECT " + tableName + ".*")
                .append(" FROM ").append(tableName);
        for (int i = 0; i < joins.size(); i++) {
            query.append(" INNER JOIN ").append(joins.get(i)).append(" ON ");
            joinConditions.get(i).appendConditionToQuery(query, args);
        }
    }

    /** INNER JOIN of another table; on() gives its condition. */
    public Join<T> innerJoin(Class<?> joinTable) {
        return new Join<>(this, FlowManager.getTableName(joinTable));
    }

    public static final class Join<T> {
        private final From<T> from;
        private final String joinTable;

        Join(From<T> from, String joinTable) {
            this.from = from;
            this.joinTable = joinTable;
        }

        public From<T> on(SQLOperator... conditions) {
            from.joins.add(joinTable);
            from.joinConditions.add(OperatorGroup.clause(conditions));
            return from;
        }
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
