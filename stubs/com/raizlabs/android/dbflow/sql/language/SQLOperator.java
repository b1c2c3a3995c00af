/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/** A condition that writes itself as SQL, its values going to args as bound parameters. */
public interface SQLOperator {
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
