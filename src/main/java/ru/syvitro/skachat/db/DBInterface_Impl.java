/*
 * Implements DBInterface over two SQLite tables, search_history and downloading_audios, through a
 * RoomDatabase. Inserts go through EntityInsertionAdapter objects that bind an entity's getters to
 * ? positions. Deletes reuse SharedSQLiteStatement objects that are acquired, bound, run and
 * released, and each of the five writes runs inside its own transaction. Reads build a
 * RoomSQLiteQuery, run it with DBUtil.query and turn each row back into an entity, with every
 * Audio row going through one shared cursor converter. Each DBInterface method first calls
 * assertNotSuspendingTransaction, which rejects a call made inside a suspending coroutine
 * transaction.
 */
package ru.syvitro.skachat.db;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.SearchHistory;

/**
 * Written by hand in the shape Room 2.4.x generates for DBInterface, against the tables that
 * DBContext_Impl creates. Every statement takes its values as ? bindings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DBInterface_Impl implements DBInterface {
  // Every statement and transaction in this class runs against this database; the shared
  // statements below are compiled on it when they are first acquired.
  private final RoomDatabase __db;

  // One adapter instance is reused for every search-history insert instead of compiling the INSERT
  // on each call.
  private final EntityInsertionAdapter<SearchHistory> __insertionAdapterOfSearchHistory;

  // Writes all thirty columns of an Audio into downloading_audios in a single statement.
  private final EntityInsertionAdapter<Audio> __insertionAdapterOfAudio;

  // Deletes one search_history row by its uid.
  private final SharedSQLiteStatement __preparedStmtOfRemoveFromSearchHistory;

  // Deletes queued rows by id and ownerId whatever their action, so every action queued for that
  // song goes at once.
  private final SharedSQLiteStatement __preparedStmtOfRemoveDownloadingAudio;

  // Empties downloading_audios only; search_history is left untouched.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public DBInterface_Impl(RoomDatabase __db) {
    this.__db = __db;
    // REPLACE: the unique index on query makes a repeated query replace its old row, so it gets
    // a new uid and comes first again in getSearchHistoryList.
    this.__insertionAdapterOfSearchHistory = new EntityInsertionAdapter<SearchHistory>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns the row a fresh uid; a
        // SearchHistory that still has its default uid of 0 is therefore always inserted as a new
        // row.
        return "INSERT OR REPLACE INTO `search_history` (`uid`,`query`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
        // An entity that has not been stored yet has uid 0, which the nullif in the query maps to
        // NULL.
        stmt.bindLong(1, value.getUid());
        if (value.getQuery() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuery());
        }
      }
    };
    // uid is generated when it is 0 (nullif). bitmapCover is stored as Base64 text.
    this.__insertionAdapterOfAudio = new EntityInsertionAdapter<Audio>(__db) {
      @Override
      public String createQuery() {
        // The column list sets the binding order used in bind: position 1 is uid, 29 is
        // bitmapCover and 30 is isSetBitmap. Adding a column means adding it to this list, one
        // more ?, and a bind call at the matching index; otherwise values land in the wrong
        // columns. With OR REPLACE, an Audio whose non-zero uid is already in the table overwrites
        // that row instead of failing.
        return "INSERT OR REPLACE INTO `downloading_audios` (`uid`,`line`,`type`,`section`,`from`,`trackNumber`,`isBlock`,`action`,`id`,`ownerId`,`title`,`artist`,`albumStr`,`artistId`,`artistIds`,`albumId`,`playlistId`,`cover`,`duration`,`size`,`cacheFolder`,`cacheName`,`bitrate`,`durationMS`,`accessHash`,`link`,`playlistStr`,`artistStr`,`bitmapCover`,`isSetBitmap`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audio value) {
        // A uid of 0 gets the next uid, so a newly queued Audio sorts last in the uid order that
        // the list queries use.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getLine());
        stmt.bindLong(3, value.getType());
        stmt.bindLong(4, value.getSection());
        if (value.getFrom() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFrom());
        }
        stmt.bindLong(6, value.getTrackNumber());
        // SQLite has no boolean type, so isBlock is stored as 1 or 0.
        final int _tmp = value.isBlock() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getAction() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAction());
        }
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getId());
        }
        if (value.getOwnerId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getOwnerId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTitle());
        }
        if (value.getArtist() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getArtist());
        }
        if (value.getAlbumStr() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAlbumStr());
        }
        if (value.getArtistId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getArtistId());
        }
        if (value.getArtistIds() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getArtistIds());
        }
        // albumId and playlistId are primitives and are bound directly; only the String columns
        // need the null check.
        stmt.bindLong(16, value.getAlbumId());
        stmt.bindLong(17, value.getPlaylistId());
        if (value.getCover() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCover());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getDuration());
        }
        if (value.getSize() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSize());
        }
        if (value.getCacheFolder() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getCacheFolder());
        }
        if (value.getCacheName() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getCacheName());
        }
        if (value.getBitrate() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getBitrate());
        }
        stmt.bindLong(24, value.getDurationMS());
        if (value.getAccessHash() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getAccessHash());
        }
        if (value.getLink() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getLink());
        }
        if (value.getPlaylistStr() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getPlaylistStr());
        }
        if (value.getArtistStr() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getArtistStr());
        }
        // The Bitmap is stored as Base64 text from Audio.BitmapConverter; when the converter
        // returns null the column is stored as NULL.
        final String _tmp_1 = Audio.BitmapConverter.fromBitmapToBase64(value.getBitmapCover());
        if (_tmp_1 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, _tmp_1);
        }
        final int _tmp_2 = value.isSetBitmap() ? 1 : 0;
        stmt.bindLong(30, _tmp_2);
      }
    };
    this.__preparedStmtOfRemoveFromSearchHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Its single argument is bound by removeFromSearchHistory.
        final String _query = "DELETE FROM search_history WHERE uid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDownloadingAudio = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQL, id = NULL is never true, so binding a null id or ownerId deletes no rows.
        final String _query = "DELETE FROM downloading_audios WHERE id = ? AND ownerId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloading_audios";
        return _query;
      }
    };
  }

  @Override
  public void addSearchHistory(final SearchHistory searchHistory) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the transaction back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchHistory.insert(searchHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addDownloadingAudio(final Audio audio) {
    // The insert discards the new row id, so the Audio passed in keeps uid 0; the assigned uid
    // only appears on objects read back through the get methods.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAudio.insert(audio);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The int passed is the row's uid (SearchHistory.getUid()).
   */
  @Override
  public void removeFromSearchHistory(final int uid) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a fresh one when another call is holding
    // it; release in finally gives it back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveFromSearchHistory.acquire();
    int _argIndex = 1;
    // A uid that matches no row simply deletes nothing.
    _stmt.bindLong(_argIndex, uid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveFromSearchHistory.release(_stmt);
    }
  }

  @Override
  public void removeDownloadingAudio(final String id, final String ownerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDownloadingAudio.acquire();
    int _argIndex = 1;
    // A null argument is bound as NULL rather than skipped, keeping both parameter positions
    // fixed.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (ownerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDownloadingAudio.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // No arguments are needed; the whole queue is dropped in a single transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  /**
   * Newest first.
   */
  @Override
  public List<SearchHistory> getSearchHistoryList() {
    // Ordering by uid DESC puts the most recently inserted query first, since each insert with uid
    // 0 receives a larger uid: with rows uid 3 "a" and uid 7 "b" the list is ["b", "a"].
    final String _sql = "SELECT * FROM search_history ORDER BY uid DESC";
    // The 0 is the number of ? arguments; the pooled query object is returned by release in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if the table lacks a column, unlike the Audio
      // converter below, which skips columns it cannot find.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "query");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<SearchHistory> _result = new ArrayList<SearchHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchHistory _item;
        final String _tmpQuery;
        if (_cursor.isNull(_cursorIndexOfQuery)) {
          _tmpQuery = null;
        } else {
          _tmpQuery = _cursor.getString(_cursorIndexOfQuery);
        }
        // query goes in through the constructor and uid through setUid, so both fields match the
        // row.
        _item = new SearchHistory(_tmpQuery);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * In queue order.
   */
  @Override
  public List<Audio> getDownloadingAudioList() {
    // Rows inserted with uid 0 get increasing uids, so ascending uid lists the oldest queued Audio
    // first.
    final String _sql = "SELECT * FROM downloading_audios ORDER BY uid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each row goes through the shared converter, so the same mapping serves every Audio query
      // here.
      final List<Audio> _result = new ArrayList<Audio>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Audio _item;
        _item = __entityCursorConverter_ruSyvitroSkachatDaoAudio(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * In queue order: index 0 is the next to process.
   */
  @Override
  public List<Audio> getDownloadingAudioListByAction(final String action) {
    // A null action is bound as NULL, and action = NULL matches no row, so the result is then an
    // empty list.
    final String _sql = "SELECT * FROM downloading_audios WHERE action = ? ORDER BY uid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (action == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, action);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Audio> _result = new ArrayList<Audio>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Audio _item;
        _item = __entityCursorConverter_ruSyvitroSkachatDaoAudio(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The queued row for this song and action, or null when it is not queued.
   */
  @Override
  public Audio getDownloadingAudio(final String id, final String ownerId, final String action) {
    // LIMIT 1 returns at most one row even when the same id, ownerId and action were queued twice
    // under different uids; the row returned is not chosen by uid.
    final String _sql = "SELECT * FROM downloading_audios WHERE id = ? AND ownerId = ? AND action = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (ownerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerId);
    }
    _argIndex = 3;
    if (action == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, action);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Audio _result;
      // moveToFirst is false for an empty result, which is how the null return comes about.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_ruSyvitroSkachatDaoAudio(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: the Bitmap column needs no registered type converter because it is
  // converted inline through Audio.BitmapConverter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds an Audio from the cursor's current row without moving the cursor. Each index is looked
  // up by name with getColumnIndex, which gives -1 for a column the query did not return, and a
  // field is set only when its index is not -1, so such a field keeps Audio's default value. The
  // callers all select *, so all thirty columns are normally present; the lookups run again for
  // each row.
  private Audio __entityCursorConverter_ruSyvitroSkachatDaoAudio(Cursor cursor) {
    final Audio _entity;
    final int _cursorIndexOfUid = CursorUtil.getColumnIndex(cursor, "uid");
    final int _cursorIndexOfLine = CursorUtil.getColumnIndex(cursor, "line");
    final int _cursorIndexOfType = CursorUtil.getColumnIndex(cursor, "type");
    final int _cursorIndexOfSection = CursorUtil.getColumnIndex(cursor, "section");
    final int _cursorIndexOfFrom = CursorUtil.getColumnIndex(cursor, "from");
    final int _cursorIndexOfTrackNumber = CursorUtil.getColumnIndex(cursor, "trackNumber");
    final int _cursorIndexOfIsBlock = CursorUtil.getColumnIndex(cursor, "isBlock");
    final int _cursorIndexOfAction = CursorUtil.getColumnIndex(cursor, "action");
    final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndex(cursor, "ownerId");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(cursor, "title");
    final int _cursorIndexOfArtist = CursorUtil.getColumnIndex(cursor, "artist");
    final int _cursorIndexOfAlbumStr = CursorUtil.getColumnIndex(cursor, "albumStr");
    final int _cursorIndexOfArtistId = CursorUtil.getColumnIndex(cursor, "artistId");
    final int _cursorIndexOfArtistIds = CursorUtil.getColumnIndex(cursor, "artistIds");
    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndex(cursor, "albumId");
    final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndex(cursor, "playlistId");
    final int _cursorIndexOfCover = CursorUtil.getColumnIndex(cursor, "cover");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndex(cursor, "duration");
    final int _cursorIndexOfSize = CursorUtil.getColumnIndex(cursor, "size");
    final int _cursorIndexOfCacheFolder = CursorUtil.getColumnIndex(cursor, "cacheFolder");
    final int _cursorIndexOfCacheName = CursorUtil.getColumnIndex(cursor, "cacheName");
    final int _cursorIndexOfBitrate = CursorUtil.getColumnIndex(cursor, "bitrate");
    final int _cursorIndexOfDurationMS = CursorUtil.getColumnIndex(cursor, "durationMS");
    final int _cursorIndexOfAccessHash = CursorUtil.getColumnIndex(cursor, "accessHash");
    final int _cursorIndexOfLink = CursorUtil.getColumnIndex(cursor, "link");
    final int _cursorIndexOfPlaylistStr = CursorUtil.getColumnIndex(cursor, "playlistStr");
    final int _cursorIndexOfArtistStr = CursorUtil.getColumnIndex(cursor, "artistStr");
    final int _cursorIndexOfBitmapCover = CursorUtil.getColumnIndex(cursor, "bitmapCover");
    final int _cursorIndexOfIsSetBitmap = CursorUtil.getColumnIndex(cursor, "isSetBitmap");
    // Fields are filled through setters, so every stored column needs a matching setter on Audio.
    _entity = new Audio();
    if (_cursorIndexOfUid != -1) {
      final int _tmpUid;
      _tmpUid = cursor.getInt(_cursorIndexOfUid);
      _entity.setUid(_tmpUid);
    }
    if (_cursorIndexOfLine != -1) {
      final int _tmpLine;
      _tmpLine = cursor.getInt(_cursorIndexOfLine);
      _entity.setLine(_tmpLine);
    }
    if (_cursorIndexOfType != -1) {
      final int _tmpType;
      _tmpType = cursor.getInt(_cursorIndexOfType);
      _entity.setType(_tmpType);
    }
    if (_cursorIndexOfSection != -1) {
      final int _tmpSection;
      _tmpSection = cursor.getInt(_cursorIndexOfSection);
      _entity.setSection(_tmpSection);
    }
    if (_cursorIndexOfFrom != -1) {
      final String _tmpFrom;
      // For String columns a NULL cell is turned into null explicitly before the setter is called.
      if (cursor.isNull(_cursorIndexOfFrom)) {
        _tmpFrom = null;
      } else {
        _tmpFrom = cursor.getString(_cursorIndexOfFrom);
      }
      _entity.setFrom(_tmpFrom);
    }
    if (_cursorIndexOfTrackNumber != -1) {
      final int _tmpTrackNumber;
      _tmpTrackNumber = cursor.getInt(_cursorIndexOfTrackNumber);
      _entity.setTrackNumber(_tmpTrackNumber);
    }
    if (_cursorIndexOfIsBlock != -1) {
      final boolean _tmpIsBlock;
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfIsBlock);
      // Any non-zero stored value reads as true.
      _tmpIsBlock = _tmp != 0;
      _entity.setBlock(_tmpIsBlock);
    }
    if (_cursorIndexOfAction != -1) {
      final String _tmpAction;
      if (cursor.isNull(_cursorIndexOfAction)) {
        _tmpAction = null;
      } else {
        _tmpAction = cursor.getString(_cursorIndexOfAction);
      }
      _entity.setAction(_tmpAction);
    }
    if (_cursorIndexOfId != -1) {
      final String _tmpId;
      if (cursor.isNull(_cursorIndexOfId)) {
        _tmpId = null;
      } else {
        _tmpId = cursor.getString(_cursorIndexOfId);
      }
      _entity.setId(_tmpId);
    }
    if (_cursorIndexOfOwnerId != -1) {
      final String _tmpOwnerId;
      if (cursor.isNull(_cursorIndexOfOwnerId)) {
        _tmpOwnerId = null;
      } else {
        _tmpOwnerId = cursor.getString(_cursorIndexOfOwnerId);
      }
      _entity.setOwnerId(_tmpOwnerId);
    }
    if (_cursorIndexOfTitle != -1) {
      final String _tmpTitle;
      if (cursor.isNull(_cursorIndexOfTitle)) {
        _tmpTitle = null;
      } else {
        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
      }
      _entity.setTitle(_tmpTitle);
    }
    if (_cursorIndexOfArtist != -1) {
      final String _tmpArtist;
      if (cursor.isNull(_cursorIndexOfArtist)) {
        _tmpArtist = null;
      } else {
        _tmpArtist = cursor.getString(_cursorIndexOfArtist);
      }
      _entity.setArtist(_tmpArtist);
    }
    if (_cursorIndexOfAlbumStr != -1) {
      final String _tmpAlbumStr;
      if (cursor.isNull(_cursorIndexOfAlbumStr)) {
        _tmpAlbumStr = null;
      } else {
        _tmpAlbumStr = cursor.getString(_cursorIndexOfAlbumStr);
      }
      _entity.setAlbumStr(_tmpAlbumStr);
    }
    if (_cursorIndexOfArtistId != -1) {
      final String _tmpArtistId;
      if (cursor.isNull(_cursorIndexOfArtistId)) {
        _tmpArtistId = null;
      } else {
        _tmpArtistId = cursor.getString(_cursorIndexOfArtistId);
      }
      _entity.setArtistId(_tmpArtistId);
    }
    if (_cursorIndexOfArtistIds != -1) {
      final String _tmpArtistIds;
      if (cursor.isNull(_cursorIndexOfArtistIds)) {
        _tmpArtistIds = null;
      } else {
        _tmpArtistIds = cursor.getString(_cursorIndexOfArtistIds);
      }
      _entity.setArtistIds(_tmpArtistIds);
    }
    if (_cursorIndexOfAlbumId != -1) {
      final long _tmpAlbumId;
      _tmpAlbumId = cursor.getLong(_cursorIndexOfAlbumId);
      _entity.setAlbumId(_tmpAlbumId);
    }
    if (_cursorIndexOfPlaylistId != -1) {
      final long _tmpPlaylistId;
      _tmpPlaylistId = cursor.getLong(_cursorIndexOfPlaylistId);
      _entity.setPlaylistId(_tmpPlaylistId);
    }
    if (_cursorIndexOfCover != -1) {
      final String _tmpCover;
      if (cursor.isNull(_cursorIndexOfCover)) {
        _tmpCover = null;
      } else {
        _tmpCover = cursor.getString(_cursorIndexOfCover);
      }
      _entity.setCover(_tmpCover);
    }
    if (_cursorIndexOfDuration != -1) {
      final String _tmpDuration;
      if (cursor.isNull(_cursorIndexOfDuration)) {
        _tmpDuration = null;
      } else {
        _tmpDuration = cursor.getString(_cursorIndexOfDuration);
      }
      _entity.setDuration(_tmpDuration);
    }
    if (_cursorIndexOfSize != -1) {
      final String _tmpSize;
      if (cursor.isNull(_cursorIndexOfSize)) {
        _tmpSize = null;
      } else {
        _tmpSize = cursor.getString(_cursorIndexOfSize);
      }
      _entity.setSize(_tmpSize);
    }
    if (_cursorIndexOfCacheFolder != -1) {
      final String _tmpCacheFolder;
      if (cursor.isNull(_cursorIndexOfCacheFolder)) {
        _tmpCacheFolder = null;
      } else {
        _tmpCacheFolder = cursor.getString(_cursorIndexOfCacheFolder);
      }
      _entity.setCacheFolder(_tmpCacheFolder);
    }
    if (_cursorIndexOfCacheName != -1) {
      final String _tmpCacheName;
      if (cursor.isNull(_cursorIndexOfCacheName)) {
        _tmpCacheName = null;
      } else {
        _tmpCacheName = cursor.getString(_cursorIndexOfCacheName);
      }
      _entity.setCacheName(_tmpCacheName);
    }
    if (_cursorIndexOfBitrate != -1) {
      final String _tmpBitrate;
      if (cursor.isNull(_cursorIndexOfBitrate)) {
        _tmpBitrate = null;
      } else {
        _tmpBitrate = cursor.getString(_cursorIndexOfBitrate);
      }
      _entity.setBitrate(_tmpBitrate);
    }
    if (_cursorIndexOfDurationMS != -1) {
      final long _tmpDurationMS;
      _tmpDurationMS = cursor.getLong(_cursorIndexOfDurationMS);
      _entity.setDurationMS(_tmpDurationMS);
    }
    if (_cursorIndexOfAccessHash != -1) {
      final String _tmpAccessHash;
      if (cursor.isNull(_cursorIndexOfAccessHash)) {
        _tmpAccessHash = null;
      } else {
        _tmpAccessHash = cursor.getString(_cursorIndexOfAccessHash);
      }
      _entity.setAccessHash(_tmpAccessHash);
    }
    if (_cursorIndexOfLink != -1) {
      final String _tmpLink;
      if (cursor.isNull(_cursorIndexOfLink)) {
        _tmpLink = null;
      } else {
        _tmpLink = cursor.getString(_cursorIndexOfLink);
      }
      _entity.setLink(_tmpLink);
    }
    if (_cursorIndexOfPlaylistStr != -1) {
      final String _tmpPlaylistStr;
      if (cursor.isNull(_cursorIndexOfPlaylistStr)) {
        _tmpPlaylistStr = null;
      } else {
        _tmpPlaylistStr = cursor.getString(_cursorIndexOfPlaylistStr);
      }
      _entity.setPlaylistStr(_tmpPlaylistStr);
    }
    if (_cursorIndexOfArtistStr != -1) {
      final String _tmpArtistStr;
      if (cursor.isNull(_cursorIndexOfArtistStr)) {
        _tmpArtistStr = null;
      } else {
        _tmpArtistStr = cursor.getString(_cursorIndexOfArtistStr);
      }
      _entity.setArtistStr(_tmpArtistStr);
    }
    if (_cursorIndexOfBitmapCover != -1) {
      final Bitmap _tmpBitmapCover;
      final String _tmp_1;
      if (cursor.isNull(_cursorIndexOfBitmapCover)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = cursor.getString(_cursorIndexOfBitmapCover);
      }
      // The Base64 text is decoded through the same converter the insert used, so both directions
      // must keep one encoding; a NULL cell hands null to the converter.
      _tmpBitmapCover = Audio.BitmapConverter.fromBase64ToBitmap(_tmp_1);
      _entity.setBitmapCover(_tmpBitmapCover);
    }
    if (_cursorIndexOfIsSetBitmap != -1) {
      final boolean _tmpIsSetBitmap;
      final int _tmp_2;
      _tmp_2 = cursor.getInt(_cursorIndexOfIsSetBitmap);
      _tmpIsSetBitmap = _tmp_2 != 0;
      // isSetBitmap comes back from its 1 or 0 in the same way as isBlock.
      _entity.setSetBitmap(_tmpIsSetBitmap);
    }
    return _entity;
  }
}
