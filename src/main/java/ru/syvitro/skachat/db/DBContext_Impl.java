/*
 * Defines the concrete Room database for schema version 1, with two tables: search_history and
 * downloading_audios. createOpenHelper wraps a RoomOpenHelper, whose delegate creates, drops and
 * validates those tables, in the SQLite helper built by the configured factory. Four places
 * describe the same schema and must change together: the CREATE statements, the TableInfo checks
 * in onValidateSchema, the table names given to the InvalidationTracker and the identity hash.
 * dbActions lazily builds one DBInterface_Impl and returns that same instance on every later call.
 */
package ru.syvitro.skachat.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DBContext_Impl extends DBContext {
  // volatile, so a thread that sees a non-null value in dbActions also sees the fully built
  // instance without taking the lock.
  private volatile DBInterface _dBInterface;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 is the schema version. The two strings that close this call are the
    // identity hashes RoomOpenHelper uses to recognise the schema. The first equals the value
    // createAllTables inserts into room_master_table, so changing one without the other makes
    // stored and expected identities disagree.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT makes uids keep rising after deletions, because SQLite remembers the
        // largest value used. Emptying the table in clearAllTables does not reset it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `query` TEXT)");
        // Unique on query, so two rows cannot share the same text. Several NULL queries can still
        // coexist, since SQLite treats NULLs as distinct in unique indexes.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_search_history_query` ON `search_history` (`query`)");
        // Each column declared NOT NULL here must be marked notNull in onValidateSchema. `from`
        // needs its backticks because FROM is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloading_audios` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `line` INTEGER NOT NULL, `type` INTEGER NOT NULL, `section` INTEGER NOT NULL, `from` TEXT, `trackNumber` INTEGER NOT NULL, `isBlock` INTEGER NOT NULL, `action` TEXT, `id` TEXT, `ownerId` TEXT, `title` TEXT, `artist` TEXT, `albumStr` TEXT, `artistId` TEXT, `artistIds` TEXT, `albumId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `cover` TEXT, `duration` TEXT, `size` TEXT, `cacheFolder` TEXT, `cacheName` TEXT, `bitrate` TEXT, `durationMS` INTEGER NOT NULL, `accessHash` TEXT, `link` TEXT, `playlistStr` TEXT, `artistStr` TEXT, `bitmapCover` TEXT, `isSetBitmap` INTEGER NOT NULL)");
        // room_master_table keeps the identity hash that later opens compare against. INSERT OR
        // REPLACE keeps a single row under the fixed id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'db8c9caf9ba2a2cda35e0f495d8b01b2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration. Both tables are dropped before the callbacks are told, so
        // the callbacks run after the data is gone.
        _db.execSQL("DROP TABLE IF EXISTS `search_history`");
        _db.execSQL("DROP TABLE IF EXISTS `downloading_audios`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database and starts invalidation tracking before the registered callbacks
        // run. A callback that queries or observes tables therefore finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected table description and compares it with what TableInfo.read finds on
        // disk. The column arguments are name, SQL type, notNull, primary-key position (1 for uid,
        // 0 elsewhere) and a default value (none).
        final HashMap<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchHistory.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsSearchHistory.put("query", new TableInfo.Column("query", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(1);
        _indicesSearchHistory.add(new TableInfo.Index("index_search_history_query", true, Arrays.asList("query"), Arrays.asList("ASC")));
        final TableInfo _infoSearchHistory = new TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final TableInfo _existingSearchHistory = TableInfo.read(_db, "search_history");
        // Any difference, such as a missing column, a changed type or a lost index, fails
        // validation. The message shows the expected and found schemas, and the second table is
        // then not checked.
        if (! _infoSearchHistory.equals(_existingSearchHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "search_history(ru.syvitro.skachat.dao.SearchHistory).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory);
        }
        // The capacity of 30 equals the number of columns put below. A column added to the CREATE
        // statement needs its own entry here as well.
        final HashMap<String, TableInfo.Column> _columnsDownloadingAudios = new HashMap<String, TableInfo.Column>(30);
        _columnsDownloadingAudios.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsDownloadingAudios.put("line", new TableInfo.Column("line", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("section", new TableInfo.Column("section", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("from", new TableInfo.Column("from", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("trackNumber", new TableInfo.Column("trackNumber", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("isBlock", new TableInfo.Column("isBlock", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("ownerId", new TableInfo.Column("ownerId", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("albumStr", new TableInfo.Column("albumStr", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("artistId", new TableInfo.Column("artistId", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("artistIds", new TableInfo.Column("artistIds", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("albumId", new TableInfo.Column("albumId", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("playlistId", new TableInfo.Column("playlistId", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("size", new TableInfo.Column("size", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("cacheFolder", new TableInfo.Column("cacheFolder", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("cacheName", new TableInfo.Column("cacheName", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("bitrate", new TableInfo.Column("bitrate", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("durationMS", new TableInfo.Column("durationMS", "INTEGER", true, 0, null, 1));
        _columnsDownloadingAudios.put("accessHash", new TableInfo.Column("accessHash", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("playlistStr", new TableInfo.Column("playlistStr", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("artistStr", new TableInfo.Column("artistStr", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("bitmapCover", new TableInfo.Column("bitmapCover", "TEXT", false, 0, null, 1));
        _columnsDownloadingAudios.put("isSetBitmap", new TableInfo.Column("isSetBitmap", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadingAudios = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadingAudios = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadingAudios = new TableInfo("downloading_audios", _columnsDownloadingAudios, _foreignKeysDownloadingAudios, _indicesDownloadingAudios);
        final TableInfo _existingDownloadingAudios = TableInfo.read(_db, "downloading_audios");
        if (! _infoDownloadingAudios.equals(_existingDownloadingAudios)) {
          return new RoomOpenHelper.ValidationResult(false, "downloading_audios(ru.syvitro.skachat.dao.Audio).\n"
                  + " Expected:\n" + _infoDownloadingAudios + "\n"
                  + " Found:\n" + _existingDownloadingAudios);
        }
        // Reached only when both tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "db8c9caf9ba2a2cda35e0f495d8b01b2", "99d6d51cbb000784eeab27baf1322e8e");
    // Carries the database file name and the callback into a configuration. The factory from the
    // Room configuration then creates the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so observers are notified only for changes to the two
    // listed tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "search_history","downloading_audios");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the database allows main-thread queries, since the
    // deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `search_history`");
      _db.execSQL("DELETE FROM `downloading_audios`");
      super.setTransactionSuccessful();
    } finally {
      // Placed in finally so the transaction is always ended. The checkpoint then moves
      // write-ahead log content into the main file, and its cursor is closed at once because only
      // its side effect matters.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the converter classes that DBInterface_Impl reports as needed for DBInterface.
    _typeConvertersMap.put(DBInterface.class, DBInterface_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list from getAutoMigrations are both
    // empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public DBInterface dbActions() {
    // Double-checked lazy initialisation. The unlocked read serves the common case, and the second
    // null check inside the lock stops two threads from each building an instance.
    if (_dBInterface != null) {
      return _dBInterface;
    } else {
      synchronized(this) {
        if(_dBInterface == null) {
          _dBInterface = new DBInterface_Impl(this);
        }
        return _dBInterface;
      }
    }
  }
}
