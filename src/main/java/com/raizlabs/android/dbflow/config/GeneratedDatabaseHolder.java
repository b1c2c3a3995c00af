package com.raizlabs.android.dbflow.config;

import cn.calnovo.karaoke.box.model.dao.DbCalnovo_Database;

import com.raizlabs.android.dbflow.converter.SqlDateConverter;

import java.sql.Date;

/**
 * The project's DBFlow holder, as the annotation processor generates it: the type converters and
 * the databases. FlowManager.init loads it by name.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    typeConverters.put(Date.class, new SqlDateConverter());
    new DbCalnovo_Database(this);
  }
}
