/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/** A SELECT or DELETE on one table, run with its values bound as parameters. */
public abstract class BaseModelQueriable<T> {
    protected final Class<T> table;

    protected BaseModelQueriable(Class<T> table) {
        this.table = table;
    }

    public Class<T> getTable() {
        return table;
    }

    /** Writes the SQL, adding each value to args. */
    protected abstract void appendQuery(StringBuilder query, List<Object> args);

    protected abstract boolean isCount();

    public String getQuery() {
        StringBuilder query = new StringBuilder();
        appendQuery(query, new ArrayList<>());
        return query.toString();
    }

    private DatabaseWrapper db() {
        return FlowManager.getWritableDatabaseForTable(table);
    }

    private FlowCursor query(DatabaseWrapper wrapper) {
        StringBuilder query = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendQuery(query, args);
        String[] values = new String[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            // Each argument is bound as text from String.valueOf, so a Boolean becomes "true".
            // DBFlow writes values into the SQL and turns a Boolean into 1 or 0.
            values[i] = arg == null ? null : String.valueOf(arg);
        }
        return wrapper.rawQuery(query.toString(), values);
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> list = new ArrayList<>();
        FlowCursor cursor = query(db());
        try {
            while (cursor.moveToNext()) {
                list.add(adapter.loadFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public T querySingle() {
        List<T> list = queryList();
        return list.isEmpty() ? null : list.get(0);
    }

    public long count() {
        return count(db());
    }

    public long count(DatabaseWrapper wrapper) {
        FlowCursor cursor = query(wrapper);
        try {
            if (isCount()) {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            }
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public boolean hasData() {
        return count() > 0;
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return count(wrapper) > 0;
    }

    /** Runs a statement that returns no rows (DELETE). */
    public void execute() {
        execute(db());
    }

    public void execute(DatabaseWrapper wrapper) {
        StringBuilder query = new StringBuilder();
        List<Object> args = new ArrayList<>();
        appendQuery(query, args);
        wrapper.execSQL(query.toString(), args.toArray());
    }

    public AsyncQuery<T> async() {
        return new AsyncQuery<>(this);
    }
}
