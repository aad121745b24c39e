/*
 * Implements LabelDao against a RoomDatabase. Each write runs inside beginTransaction,
 * setTransactionSuccessful and endTransaction, so it either commits as a whole or rolls back. Each
 * read acquires a RoomSQLiteQuery, binds its arguments, and maps cursor rows to LabelEntity by
 * column index. Flowable reads go through RxRoom.createFlowable, which re-runs the stored callable
 * when the labels table changes, so their statement lives until finalize. Blocking reads release
 * their statement in finally as soon as the cursor is closed.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class LabelDao_Impl implements LabelDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLabelEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLabelEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public LabelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds the id into slot 1 and the name into slot 2, writing SQL NULL for a null
    // field. With OR ABORT, a row that breaks a constraint aborts the statement, and the exception
    // leaves insert before the transaction is marked successful.
    this.__insertionAdapterOfLabelEntity = new EntityInsertionAdapter<LabelEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `labels`(`id`,`labelName`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLabelName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabelName());
        }
      }
    };
    // The id is bound twice: slots 1 and 2 set the columns, and slot 3 is the WHERE key. A label
    // is therefore matched by its own current id, and an update can change the name but cannot
    // move a row to a new id.
    this.__updateAdapterOfLabelEntity = new EntityDeletionOrUpdateAdapter<LabelEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `labels` SET `id` = ?,`labelName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLabelName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabelName());
        }
        if (value.getId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId());
        }
      }
    };
    // One compiled DELETE is shared by every delete call; acquire and release hand it out and take
    // it back.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM labels WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(LabelEntity... labels) {
    // endTransaction commits only if setTransactionSuccessful was reached. If any label in the
    // array fails, none of them are stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLabelEntity.insert(labels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(LabelEntity label) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLabelEntity.handle(label);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String labelId) {
    // The statement is acquired before the transaction starts and released in finally only after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      if (labelId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, labelId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public Flowable<List<LabelEntity>> getLabels() {
    final String _sql = "SELECT * FROM labels ORDER BY labelName";
    // No arguments are bound. The statement is released in finalize, not after the first run,
    // because the Flowable may re-run the query on every table change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells RxRoom which invalidations re-run the callable; changes to other
    // tables do not make this stream emit.
    return RxRoom.createFlowable(__db, new String[]{"labels"}, new Callable<List<LabelEntity>>() {
      @Override
      public List<LabelEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once per run, and getColumnIndexOrThrow fails fast if the
          // result has no such column.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLabelName = _cursor.getColumnIndexOrThrow("labelName");
          // The list is sized from the row count so that adding rows does not grow it.
          final List<LabelEntity> _result = new ArrayList<LabelEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LabelEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpLabelName;
            _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
            _item = new LabelEntity(_tmpId,_tmpLabelName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<LabelEntity>> getLabels(String... ids) {
    // The IN list gets one placeholder per id, so the SQL text depends on ids.length. Example:
    // three ids give "IN(?,?,?)" and bind indexes 1 to 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM labels WHERE id IN(");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY labelName");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite bind indexes start at 1, so index i + 1 holds ids[i], and a null id is bound as NULL.
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The arguments are bound once, before the Flowable is built, and each re-run reuses the same
    // bound statement.
    return RxRoom.createFlowable(__db, new String[]{"labels"}, new Callable<List<LabelEntity>>() {
      @Override
      public List<LabelEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLabelName = _cursor.getColumnIndexOrThrow("labelName");
          final List<LabelEntity> _result = new ArrayList<LabelEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LabelEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpLabelName;
            _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
            _item = new LabelEntity(_tmpId,_tmpLabelName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<LabelEntity> getLabelsSync(String... ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM labels WHERE id IN(");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY labelName");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // Built the same way as the Flowable id-list query, but it runs right away on the calling
    // thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Nothing keeps this statement after the query, so it is released in finally right after the
    // cursor is closed.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLabelName = _cursor.getColumnIndexOrThrow("labelName");
      final List<LabelEntity> _result = new ArrayList<LabelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LabelEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabelName;
        _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
        _item = new LabelEntity(_tmpId,_tmpLabelName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LabelEntity findLabelWithName(String name) {
    final String _sql = "SELECT * FROM labels WHERE labelName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLabelName = _cursor.getColumnIndexOrThrow("labelName");
      final LabelEntity _result;
      // Only the first row is read; if there is none, null is returned rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabelName;
        _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
        _result = new LabelEntity(_tmpId,_tmpLabelName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<Integer> getLabelsCountByName(String labelName) {
    final String _sql = "SELECT count(*) FROM labels WHERE labelName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (labelName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, labelName);
    }
    // Unlike createFlowable, Single.fromCallable runs once and does not observe the table, so a
    // later change to the labels does not re-count.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // count(*) always yields one row, so the null path is reached only if the cursor is
          // empty or the value is NULL. Either case is reported as EmptyResultSetException,
          // because a Single cannot emit null.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<LabelEntity> getLabel(String labelId) {
    // The query matches on id, and when no row matches, call returns null.
    final String _sql = "SELECT * FROM labels WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (labelId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, labelId);
    }
    // The callable re-reads this single row each time the labels table changes, including writes
    // that touch other labels.
    return RxRoom.createFlowable(__db, new String[]{"labels"}, new Callable<LabelEntity>() {
      @Override
      public LabelEntity call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLabelName = _cursor.getColumnIndexOrThrow("labelName");
          final LabelEntity _result;
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpLabelName;
            _tmpLabelName = _cursor.getString(_cursorIndexOfLabelName);
            _result = new LabelEntity(_tmpId,_tmpLabelName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
