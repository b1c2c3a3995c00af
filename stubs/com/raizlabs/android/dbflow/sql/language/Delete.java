/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

/** Deletes every row of tables. */
public final class Delete {
    private Delete() {
    }

    public static <T> void table(Class<T> table) {
        SQLite.delete(table).execute();
    }

    public static void tables(Class<?>... tables) {
        for (Class<?> table : tables) {
            table(table);
        }
    }
}
