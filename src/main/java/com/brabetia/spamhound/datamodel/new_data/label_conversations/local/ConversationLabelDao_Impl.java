/*
 * Implements ConversationLabelDao with Room's statement helpers. Each write runs in its own
 * transaction on the shared RoomDatabase. Reads build a RoomSQLiteQuery with bound arguments and
 * turn each cursor row into a ConversationLabelJoin. The Flowable reads register
 * conversation_labels with RxRoom, so writes made here or elsewhere make them query again.
 */
package com.brabetia.spamhound.datamodel.new_data.label_conversations.local;

import android.arch.persistence.db.SupportSQLiteStatement;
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
public class ConversationLabelDao_Impl implements ConversationLabelDao {
  /**
   * The database shared with the other DAOs; it supplies transactions, queries and change
   * notifications.
   */
  private final RoomDatabase __db;

  /**
   * Holds the prepared INSERT and binds one join's two columns into it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConversationLabelJoin;

  /**
   * One compiled DELETE, reused across calls through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteConversationLabels;

  public ConversationLabelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversationLabelJoin = new EntityInsertionAdapter<ConversationLabelJoin>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting an existing (conversationId, labelId) pair replaces the row
        // with an identical one instead of failing on the primary key.
        return "INSERT OR REPLACE INTO `conversation_labels`(`conversationId`,`labelId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConversationLabelJoin value) {
        // Parameters are 1-based: 1 is conversationId and 2 is labelId, in the order of the column
        // list above.
        if (value.getConversationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getConversationId());
        }
        if (value.getLabelId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLabelId());
        }
      }
    };
    this.__preparedStmtOfDeleteConversationLabels = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM conversation_labels WHERE conversationId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(ConversationLabelJoin join) {
    // The transaction makes the insert one unit and lets the invalidation tracker report the
    // change to conversation_labels when it ends.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConversationLabelJoin.insert(join);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteConversationLabels(String conversationId) {
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversationLabels.acquire();
    __db.beginTransaction();
    try {
      if (conversationId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, conversationId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteConversationLabels.release(_stmt);
    }
  }

  @Override
  public List<String> getConversationLabelIdsSync(String conversationId) {
    final String _sql = "SELECT labelId FROM conversation_labels WHERE conversationId = ?";
    // Takes a pooled query sized for one argument; release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (conversationId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, conversationId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The cursor count sizes the list up front; a conversation with no joins yields an empty
      // list, not null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Index 0 is labelId, the only selected column.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flowable<List<ConversationLabelJoin>> queryAll() {
    final String _sql = "SELECT * FROM conversation_labels";
    // Zero arguments, as the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom re-runs call() whenever conversation_labels is invalidated, emitting the whole table
    // each time.
    return RxRoom.createFlowable(__db, new String[]{"conversation_labels"}, new Callable<List<ConversationLabelJoin>>() {
      @Override
      public List<ConversationLabelJoin> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once per run, before the row loop.
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfLabelId = _cursor.getColumnIndexOrThrow("labelId");
          final List<ConversationLabelJoin> _result = new ArrayList<ConversationLabelJoin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConversationLabelJoin _item;
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpLabelId;
            _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
            _item = new ConversationLabelJoin(_tmpConversationId,_tmpLabelId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object lives as long as the Flowable can re-run, so it is returned to the pool
      // only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<ConversationLabelJoin>> getJoinsWithLabels(String... labelIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM conversation_labels WHERE labelId IN(");
    // One placeholder per id: for ids a, b and c the SQL ends in IN(?,?,?) and the argument count
    // is 3.
    final int _inputSize = labelIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Binding starts at 1 and follows the array order, so the i-th id fills the i-th placeholder.
    int _argIndex = 1;
    for (String _item : labelIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Re-queries with the same bound ids on each change to conversation_labels.
    return RxRoom.createFlowable(__db, new String[]{"conversation_labels"}, new Callable<List<ConversationLabelJoin>>() {
      @Override
      public List<ConversationLabelJoin> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfLabelId = _cursor.getColumnIndexOrThrow("labelId");
          final List<ConversationLabelJoin> _result = new ArrayList<ConversationLabelJoin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConversationLabelJoin _item;
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpLabelId;
            _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
            _item = new ConversationLabelJoin(_tmpConversationId,_tmpLabelId);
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
  public Single<List<ConversationLabelJoin>> getJoinsWithLabelsSingle(String... labelIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM conversation_labels WHERE labelId IN(");
    final int _inputSize = labelIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : labelIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The query runs on each subscription, on the thread of whichever scheduler subscribes, and is
    // not re-run on later changes.
    return Single.fromCallable(new Callable<List<ConversationLabelJoin>>() {
      @Override
      public List<ConversationLabelJoin> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfLabelId = _cursor.getColumnIndexOrThrow("labelId");
          final List<ConversationLabelJoin> _result = new ArrayList<ConversationLabelJoin>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConversationLabelJoin _item;
            final String _tmpConversationId;
            _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            final String _tmpLabelId;
            _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
            _item = new ConversationLabelJoin(_tmpConversationId,_tmpLabelId);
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
}
