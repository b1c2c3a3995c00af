/* Stand-in for DBFlow (com.raizlabs.android.dbflow), on Android SQLite: only the members this project calls. */
package com.raizlabs.android.dbflow.converter;

import java.sql.Date;

/** java.sql.Date stored as its milliseconds. */
public class SqlDateConverter extends TypeConverter<Long, Date> {
    @Override
    public Long getDBValue(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date getModelValue(Long data) {
        return data == null ? null : new Date(data);
    }
}
