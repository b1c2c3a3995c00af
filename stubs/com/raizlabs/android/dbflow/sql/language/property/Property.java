/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.OrderBy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A column and the conditions on it. */
public class Property<T> implements IProperty<Property<T>> {
    private final Class<?> table;
    private final String column;
    private final boolean qualified;

    public Property(Class<?> table, String columnName) {
        this(table, QueryBuilder.quoteIfNeeded(columnName), false);
    }

    private Property(Class<?> table, String column, boolean qualified) {
        this.table = table;
        this.column = column;
        this.qualified = qualified;
    }

    /** The column named with its table, for queries over joined tables. */
    public Property<T> withTable() {
        return qualified ? this : new Property<T>(table, FlowManager.getTableName(table) + "." + column, true);
    }

    @Override
    public String getQuery() {
        return column;
    }

    @Override
    public Class<?> getTable() {
        return table;
    }

    /** The value as stored; a type-converted property converts it. */
    protected Object toDatabase(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
    }

    private Operator<T> op(String operation, Object value) {
        return new Operator<>(column, operation, toDatabase(value), null);
    }

    public Operator<T> is(T value) {
        return op("=", value);
    }

    public Operator<T> eq(T value) {
        return op("=", value);
    }

    /** This column equals another column. */
    public Operator<T> eq(IProperty other) {
        return new Operator<>(column, "=", other, null);
    }

    public Operator<T> isNot(T value) {
        return op("!=", value);
    }

    public Operator<T> notEq(T value) {
        return op("!=", value);
    }

    public Operator<T> greaterThan(T value) {
        return op(">", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return op(">=", value);
    }

    public Operator<T> lessThan(T value) {
        return op("<", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return op("<=", value);
    }

    public Operator<T> like(String value) {
        return new Operator<>(column, "LIKE", value, null);
    }

    public Operator<T> isNull() {
        return new Operator<>(column, "IS NULL", null, null);
    }

    public Operator<T> isNotNull() {
        return new Operator<>(column, "IS NOT NULL", null, null);
    }

    private Operator<T> in(String operation, Collection<T> values) {
        List<Object> converted = new ArrayList<>();
        for (T value : values) {
            converted.add(toDatabase(value));
        }
        return new Operator<>(column, operation, null, converted);
    }

    public Operator<T> in(Collection<T> values) {
        return in("IN", values);
    }

    @SafeVarargs
    public final Operator<T> in(T first, T... rest) {
        List<T> values = new ArrayList<>();
        values.add(first);
        values.addAll(Arrays.asList(rest));
        return in("IN", values);
    }

    public Operator<T> notIn(Collection<T> values) {
        return in("NOT IN", values);
    }

    public OrderBy asc() {
        return new OrderBy(this, true);
    }

    public OrderBy desc() {
        return new OrderBy(this, false);
    }
}
