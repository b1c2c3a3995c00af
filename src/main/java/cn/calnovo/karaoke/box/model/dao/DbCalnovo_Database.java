/*
 * Registers calnovo_db's migrations and model adapters with DBFlow, and reports the database's
 * class, name and version from DbCalnovo. The constructor does all registration in one pass:
 * migrations first, then one adapter per table. Each adapter is built with the shared holder and
 * this definition.
 */
package cn.calnovo.karaoke.box.model.dao;

import cn.calnovo.karaoke.box.model.response.MusicInfo_Table;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;

/**
 * The calnovo_db database (DbCalnovo), as the DBFlow annotation processor generates it: its tables
 * and its migrations. The column migrations are registered at the current version; a column that a
 * table already has is not added again.
 */
public final class DbCalnovo_Database extends DatabaseDefinition {
  public DbCalnovo_Database(DatabaseHolder holder) {
    // The version 10 migration is registered under an explicit number, while all the column
    // migrations below sit at DbCalnovo.VERSION.
    addMigration(10, new MusicInfo.MigrationVersion10());
    // The MusicInfo and TablePlayList column migrations share the current version, so they are all
    // registered against that one version in the order added here.
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationEncryptType(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationOttPic(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationMediaSrc(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationMediaIsFavorite(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationMediaIsUnlike(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationSupportScore(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new MusicInfo.MigrationPreludeTime(MusicInfo.class));
    addMigration(DbCalnovo.VERSION, new TablePlayList.MigrationProgramSet(TablePlayList.class));
    // Each adapter gets the holder so that date columns can take their SqlDateConverter from it.
    addModelAdapter(new MusicInfo_Table(holder, this), holder);
    addModelAdapter(new TablePlayList_Table(holder, this), holder);
    addModelAdapter(new TablePlayHistory_Table(holder, this), holder);
    addModelAdapter(new TableLoopInfo_Table(holder, this), holder);
    addModelAdapter(new TableMusicCollection_Table(holder, this), holder);
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return DbCalnovo.class;
  }

  @Override
  public final String getDatabaseName() {
    return DbCalnovo.NAME;
  }

  @Override
  public final int getDatabaseVersion() {
    return DbCalnovo.VERSION;
  }
}
