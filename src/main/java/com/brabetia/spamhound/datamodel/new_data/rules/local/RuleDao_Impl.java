/*
 * Reads and writes the rules and filters tables on one shared RoomDatabase, implementing RuleDao.
 * Writes go through insert adapters, an update adapter or shared prepared statements, and each
 * write runs inside its own transaction. The LiveData readers register a weak invalidation
 * observer on the rules table on their first compute, so any later write to rules reruns their
 * query. The Single readers query only when subscribed and release their pooled statement in
 * finalize; getRule queries at once and releases after reading. Booleans are stored as 0 or 1
 * integers and are read back as non-zero.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class RuleDao_Impl extends RuleDao {
  /**
   * The database that every statement, cursor query and transaction in this class runs against.
   */
  private final RoomDatabase __db;

  /**
   * Writes a full rule row. Because of INSERT OR REPLACE, saving a rule whose id already exists
   * replaces that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRuleEntity;

  /**
   * Updates one existing rule row, matched by its id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRuleEntity;

  /**
   * Writes filter rows with INSERT OR REPLACE, so a filter whose id already exists is overwritten.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFilterEntity;

  /**
   * Shared statement reused across calls through acquire and release, so the SQL is not recompiled
   * on every delete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRuleFilters;

  /**
   * Shared statement for toggling one rule's active flag, reused through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateActiveStatus;

  public RuleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRuleEntity = new EntityInsertionAdapter<RuleEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here sets the bind indices 1 to 8 in bind below. Adding or moving a
        // column means changing both places together.
        return "INSERT OR REPLACE INTO `rules`(`id`,`isActive`,`name`,`ruleType`,`senderCaseSensitive`,`senderFilterType`,`bodyCaseSensitive`,`bodyFilterType`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEntity value) {
        // A null id binds SQL NULL instead of throwing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp_2;
        // Stores booleans as integers, true as 1 and false as 0. The readers below decode them by
        // testing != 0.
        _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(2, _tmp_2);
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getRuleType());
        final int _tmp_5;
        _tmp_5 = value.isSenderCaseSensitive() ? 1 : 0;
        stmt.bindLong(5, _tmp_5);
        stmt.bindLong(6, value.getSenderFilterType());
        final int _tmp_7;
        _tmp_7 = value.isBodyCaseSensitive() ? 1 : 0;
        stmt.bindLong(7, _tmp_7);
        stmt.bindLong(8, value.getBodyFilterType());
      }
    };
    this.__updateAdapterOfRuleEntity = new EntityDeletionOrUpdateAdapter<RuleEntity>(__db) {
      @Override
      public String createQuery() {
        // There are nine placeholders. Indices 1 to 8 set every column, including id itself, and
        // index 9 is the id in the WHERE clause.
        return "UPDATE OR ABORT `rules` SET `id` = ?,`isActive` = ?,`name` = ?,`ruleType` = ?,`senderCaseSensitive` = ?,`senderFilterType` = ?,`bodyCaseSensitive` = ?,`bodyFilterType` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp_2;
        _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(2, _tmp_2);
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getRuleType());
        final int _tmp_5;
        _tmp_5 = value.isSenderCaseSensitive() ? 1 : 0;
        stmt.bindLong(5, _tmp_5);
        stmt.bindLong(6, value.getSenderFilterType());
        final int _tmp_7;
        _tmp_7 = value.isBodyCaseSensitive() ? 1 : 0;
        stmt.bindLong(7, _tmp_7);
        stmt.bindLong(8, value.getBodyFilterType());
        // The same id is bound for SET and for WHERE, so the key stays unchanged. A rule whose id
        // matches no row updates nothing. OR ABORT stops the statement if it breaks a constraint.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getId());
        }
      }
    };
    this.__insertionAdapterOfFilterEntity = new EntityInsertionAdapter<FilterEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indices 1 to 4 below: id, ruleId, fieldType, pattern.
        return "INSERT OR REPLACE INTO `filters`(`id`,`ruleId`,`fieldType`,`pattern`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FilterEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // ruleId ties the filter to its rule. A null ruleId binds SQL NULL.
        if (value.getRuleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRuleId());
        }
        stmt.bindLong(3, value.getFieldType());
        if (value.getPattern() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPattern());
        }
      }
    };
    this.__preparedStmtOfDeleteRuleFilters = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every filter row of one rule. The ruleId is bound on each use.
        final String _query = "DELETE FROM filters WHERE ruleId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateActiveStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only isActive and leaves the rest of the rule row as it was.
        final String _query = "UPDATE rules SET isActive = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  void saveRuleWithFilters(RuleEntity rule) {
    // @Transaction: the rule row and its filters change together or not at all.
    __db.beginTransaction();
    try {
      // The parent class supplies the steps. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back every step. A transaction opened on the same thread
      // inside these steps nests and commits only with this one.
      super.saveRuleWithFilters(rule);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so it always runs. It commits only if
      // setTransactionSuccessful was reached, and otherwise rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<RuleEntity>> getRulesLiveData() {
    final String _sql = "SELECT * FROM rules";
    // The statement is acquired once here and reused by every recompute. It goes back to the pool
    // only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<RuleEntity>>() {
      private Observer _observer;

      @Override
      protected List<RuleEntity> compute() {
        // The observer is created lazily on the first compute. The null check stops it from being
        // registered again on later recomputes.
        if (_observer == null) {
          _observer = new Observer("rules") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate marks the value stale so compute runs again, queries again and posts a
              // fresh list.
              invalidate();
            }
          };
          // addWeakObserver holds the observer weakly, so the tracker alone does not keep this
          // LiveData alive. The _observer field keeps the observer reachable for as long as the
          // LiveData is.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per query. A missing column throws here,
          // before the row loop starts.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
          final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
          final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
          final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
          final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
          // The list is sized to the row count. An empty table gives an empty list, never null.
          final List<RuleEntity> _result = new ArrayList<RuleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RuleEntity _item;
            _item = new RuleEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final boolean _tmpIsActive;
            final int _tmp_IsActive;
            _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
            // Any non-zero value reads as true: 1 gives true and 0 gives false.
            _tmpIsActive = _tmp_IsActive != 0;
            _item.setActive(_tmpIsActive);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpRuleType;
            _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            _item.setRuleType(_tmpRuleType);
            final boolean _tmpSenderCaseSensitive;
            final int _tmp_SenderCaseSensitive;
            _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
            _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
            _item.setSenderCaseSensitive(_tmpSenderCaseSensitive);
            final int _tmpSenderFilterType;
            _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
            _item.setSenderFilterType(_tmpSenderFilterType);
            final boolean _tmpBodyCaseSensitive;
            final int _tmp_BodyCaseSensitive;
            _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
            _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
            _item.setBodyCaseSensitive(_tmpBodyCaseSensitive);
            final int _tmpBodyFilterType;
            _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
            _item.setBodyFilterType(_tmpBodyFilterType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or a setter throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned only when this object is collected, because every
        // recompute needs it bound and ready.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<RuleEntity>> getRulesLiveData(int ruleType) {
    final String _sql = "SELECT * FROM rules WHERE rules.ruleType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The type is bound once, so every recompute filters on the same value.
    _statement.bindLong(_argIndex, ruleType);
    return new ComputableLiveData<List<RuleEntity>>() {
      private Observer _observer;

      @Override
      protected List<RuleEntity> compute() {
        if (_observer == null) {
          // The observer watches the whole rules table, so a change to a rule of another type
          // still triggers a new query. That query returns the same filtered list.
          _observer = new Observer("rules") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
          final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
          final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
          final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
          final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
          final List<RuleEntity> _result = new ArrayList<RuleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RuleEntity _item;
            _item = new RuleEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final boolean _tmpIsActive;
            final int _tmp_IsActive;
            _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_IsActive != 0;
            _item.setActive(_tmpIsActive);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpRuleType;
            _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            _item.setRuleType(_tmpRuleType);
            final boolean _tmpSenderCaseSensitive;
            final int _tmp_SenderCaseSensitive;
            _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
            _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
            _item.setSenderCaseSensitive(_tmpSenderCaseSensitive);
            final int _tmpSenderFilterType;
            _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
            _item.setSenderFilterType(_tmpSenderFilterType);
            final boolean _tmpBodyCaseSensitive;
            final int _tmp_BodyCaseSensitive;
            _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
            _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
            _item.setBodyCaseSensitive(_tmpBodyCaseSensitive);
            final int _tmpBodyFilterType;
            _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
            _item.setBodyFilterType(_tmpBodyFilterType);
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
    }.getLiveData();
  }

  @Override
  public LiveData<RuleEntity> getRuleLiveData(String ruleId) {
    final String _sql = "SELECT * FROM rules WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL. Because id = NULL is never true in SQL, the LiveData then yields
    // null.
    if (ruleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ruleId);
    }
    return new ComputableLiveData<RuleEntity>() {
      private Observer _observer;

      @Override
      protected RuleEntity compute() {
        if (_observer == null) {
          _observer = new Observer("rules") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
          final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
          final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
          final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
          final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
          final RuleEntity _result;
          // Only the first row is read. If several rows matched, the rest would be ignored.
          if(_cursor.moveToFirst()) {
            _result = new RuleEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.setId(_tmpId);
            final boolean _tmpIsActive;
            final int _tmp_IsActive;
            _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_IsActive != 0;
            _result.setActive(_tmpIsActive);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final int _tmpRuleType;
            _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            _result.setRuleType(_tmpRuleType);
            final boolean _tmpSenderCaseSensitive;
            final int _tmp_SenderCaseSensitive;
            _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
            _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
            _result.setSenderCaseSensitive(_tmpSenderCaseSensitive);
            final int _tmpSenderFilterType;
            _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
            _result.setSenderFilterType(_tmpSenderFilterType);
            final boolean _tmpBodyCaseSensitive;
            final int _tmp_BodyCaseSensitive;
            _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
            _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
            _result.setBodyCaseSensitive(_tmpBodyCaseSensitive);
            final int _tmpBodyFilterType;
            _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
            _result.setBodyFilterType(_tmpBodyFilterType);
          } else {
            // No match gives null instead of an exception, unlike getRulesCountSingle.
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
    }.getLiveData();
  }

  @Override
  public Single<List<RuleEntity>> getRulesSingle() {
    final String _sql = "SELECT * FROM rules";
    // The statement is built now but reused by every subscription. It is released only when the
    // Callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<RuleEntity>>() {
      @Override
      public List<RuleEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
          final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
          final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
          final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
          final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
          final List<RuleEntity> _result = new ArrayList<RuleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RuleEntity _item;
            _item = new RuleEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final boolean _tmpIsActive;
            final int _tmp_IsActive;
            _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_IsActive != 0;
            _item.setActive(_tmpIsActive);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpRuleType;
            _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            _item.setRuleType(_tmpRuleType);
            final boolean _tmpSenderCaseSensitive;
            final int _tmp_SenderCaseSensitive;
            _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
            _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
            _item.setSenderCaseSensitive(_tmpSenderCaseSensitive);
            final int _tmpSenderFilterType;
            _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
            _item.setSenderFilterType(_tmpSenderFilterType);
            final boolean _tmpBodyCaseSensitive;
            final int _tmp_BodyCaseSensitive;
            _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
            _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
            _item.setBodyCaseSensitive(_tmpBodyCaseSensitive);
            final int _tmpBodyFilterType;
            _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
            _item.setBodyFilterType(_tmpBodyFilterType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Tied to collection of the Callable, not to the end of a subscription, so the statement
        // stays bound across repeated subscribes.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<RuleEntity>> getRulesSingle(int ruleType) {
    final String _sql = "SELECT * FROM rules WHERE rules.ruleType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The type is bound before the Single is created, so every subscription queries with this same
    // value.
    _statement.bindLong(_argIndex, ruleType);
    return Single.fromCallable(new Callable<List<RuleEntity>>() {
      @Override
      public List<RuleEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
          final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
          final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
          final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
          final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
          final List<RuleEntity> _result = new ArrayList<RuleEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RuleEntity _item;
            _item = new RuleEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final boolean _tmpIsActive;
            final int _tmp_IsActive;
            _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_IsActive != 0;
            _item.setActive(_tmpIsActive);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpRuleType;
            _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
            _item.setRuleType(_tmpRuleType);
            final boolean _tmpSenderCaseSensitive;
            final int _tmp_SenderCaseSensitive;
            _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
            _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
            _item.setSenderCaseSensitive(_tmpSenderCaseSensitive);
            final int _tmpSenderFilterType;
            _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
            _item.setSenderFilterType(_tmpSenderFilterType);
            final boolean _tmpBodyCaseSensitive;
            final int _tmp_BodyCaseSensitive;
            _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
            _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
            _item.setBodyCaseSensitive(_tmpBodyCaseSensitive);
            final int _tmpBodyFilterType;
            _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
            _item.setBodyFilterType(_tmpBodyFilterType);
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
  public Single<Integer> getRulesCountSingle(int ruleType) {
    final String _sql = "SELECT count(*) FROM rules WHERE ruleType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ruleType);
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // count(*) always returns exactly one row, so moveToFirst succeeds. The null branches
          // can only be reached if that cell is NULL.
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
          // A null result fails the Single with EmptyResultSetException, because a Single cannot
          // emit null. A type with no rules still emits 0. For example, three rows of type 2 give
          // 3.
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
  public void saveRule(RuleEntity rule) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfRuleEntity.insert(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRule(RuleEntity rule) {
    __db.beginTransaction();
    try {
      __updateAdapterOfRuleEntity.handle(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveRuleFilters(List<FilterEntity> filters) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfFilterEntity.insert(filters);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RuleEntity getRule(String ruleId) {
    final String _sql = "SELECT * FROM rules WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ruleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ruleId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
      final int _cursorIndexOfSenderCaseSensitive = _cursor.getColumnIndexOrThrow("senderCaseSensitive");
      final int _cursorIndexOfSenderFilterType = _cursor.getColumnIndexOrThrow("senderFilterType");
      final int _cursorIndexOfBodyCaseSensitive = _cursor.getColumnIndexOrThrow("bodyCaseSensitive");
      final int _cursorIndexOfBodyFilterType = _cursor.getColumnIndexOrThrow("bodyFilterType");
      final RuleEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new RuleEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final boolean _tmpIsActive;
        final int _tmp_IsActive;
        _tmp_IsActive = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_IsActive != 0;
        _result.setActive(_tmpIsActive);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final int _tmpRuleType;
        _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
        _result.setRuleType(_tmpRuleType);
        final boolean _tmpSenderCaseSensitive;
        final int _tmp_SenderCaseSensitive;
        _tmp_SenderCaseSensitive = _cursor.getInt(_cursorIndexOfSenderCaseSensitive);
        _tmpSenderCaseSensitive = _tmp_SenderCaseSensitive != 0;
        _result.setSenderCaseSensitive(_tmpSenderCaseSensitive);
        final int _tmpSenderFilterType;
        _tmpSenderFilterType = _cursor.getInt(_cursorIndexOfSenderFilterType);
        _result.setSenderFilterType(_tmpSenderFilterType);
        final boolean _tmpBodyCaseSensitive;
        final int _tmp_BodyCaseSensitive;
        _tmp_BodyCaseSensitive = _cursor.getInt(_cursorIndexOfBodyCaseSensitive);
        _tmpBodyCaseSensitive = _tmp_BodyCaseSensitive != 0;
        _result.setBodyCaseSensitive(_tmpBodyCaseSensitive);
        final int _tmpBodyFilterType;
        _tmpBodyFilterType = _cursor.getInt(_cursorIndexOfBodyFilterType);
        _result.setBodyFilterType(_tmpBodyFilterType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is used only once here, so it goes back to the pool right after the cursor
      // closes, unlike in the Single and LiveData readers.
      _statement.release();
    }
  }

  @Override
  public Single<List<FilterEntity>> getRuleFiltersSingle(String ruleId) {
    final String _sql = "SELECT * FROM filters WHERE ruleId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ruleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ruleId);
    }
    return Single.fromCallable(new Callable<List<FilterEntity>>() {
      @Override
      public List<FilterEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfRuleId = _cursor.getColumnIndexOrThrow("ruleId");
          final int _cursorIndexOfFieldType = _cursor.getColumnIndexOrThrow("fieldType");
          final int _cursorIndexOfPattern = _cursor.getColumnIndexOrThrow("pattern");
          final List<FilterEntity> _result = new ArrayList<FilterEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FilterEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpRuleId;
            _tmpRuleId = _cursor.getString(_cursorIndexOfRuleId);
            final int _tmpFieldType;
            _tmpFieldType = _cursor.getInt(_cursorIndexOfFieldType);
            final String _tmpPattern;
            _tmpPattern = _cursor.getString(_cursorIndexOfPattern);
            // FilterEntity is built through its four-argument constructor rather than through
            // setters. Its values come in column order: id, ruleId, fieldType, pattern.
            _item = new FilterEntity(_tmpId,_tmpRuleId,_tmpFieldType,_tmpPattern);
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
  public void deleteRules(String... ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM rules WHERE id IN(");
    final int _inputSize = ids.length;
    // Adds one placeholder per id, so three ids give IN(?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call because its text depends on how many ids there are.
    // It is not taken from the shared pool.
    SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      // Bind indices start at 1 and advance once per id, so the nth id fills the nth placeholder.
      // A null element binds SQL NULL and matches no row.
      _argIndex ++;
    }
    // Binding happens before the transaction opens. Only the execution itself is inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRuleFilters(String ruleId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRuleFilters.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (ruleId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ruleId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing the statement in finally, after endTransaction, returns it to the shared pool
      // even when the delete throws.
      __preparedStmtOfDeleteRuleFilters.release(_stmt);
    }
  }

  @Override
  public void updateActiveStatus(String ruleId, boolean isActiveNow) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateActiveStatus.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = isActiveNow ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      // Index 1 was isActive. Index 2 is the id in the WHERE clause.
      _argIndex = 2;
      if (ruleId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ruleId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing the statement in finally lets the next call reuse it even when the update
      // throws.
      __preparedStmtOfUpdateActiveStatus.release(_stmt);
    }
  }
}
