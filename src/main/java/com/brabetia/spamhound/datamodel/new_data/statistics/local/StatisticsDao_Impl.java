/*
 * Implements StatisticsDao on a RoomDatabase with prepared SQL. Each write runs inside a
 * transaction that is marked successful only after the statement runs, so an exception rolls the
 * write back. The read path binds its arguments once and hands a Callable to RxRoom, which runs it
 * on subscription and again whenever the statistics table is invalidated.
 */
package com.brabetia.spamhound.datamodel.new_data.statistics.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StatisticsDao_Impl implements StatisticsDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfStatisticsEntity;
    private final SharedSQLiteStatement __preparedStmtOfClearStatistics;
    public StatisticsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Binds the entity to the insert; parameters are 1-based and follow the column order in
        // the query.
        this.__insertionAdapterOfStatisticsEntity = new EntityInsertionAdapter<StatisticsEntity>(__db) {
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns the next row id. Any other
                // id is used as given and, with OR REPLACE, overwrites an existing row with that
                // id. A new entity has id 0 and so gets an assigned id.
                return "INSERT OR REPLACE INTO `statistics`(`id`,`ruleType`,`sentTimestamp`) VALUES (nullif(?, 0),?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, StatisticsEntity value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getRuleType());
                stmt.bindLong(3, value.getSentTimestamp());
            }
        };
        // One compiled DELETE statement is reused across calls: acquire hands it out and release
        // returns it.
        this.__preparedStmtOfClearStatistics = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM statistics";
                return _query;
            }
        };
    }

    @Override
    public void saveStatistics(StatisticsEntity statisticsEntity) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfStatisticsEntity.insert(statisticsEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clearStatistics() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearStatistics.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after the transaction ends, including when execution throws, so the shared
            // statement becomes available again.
            __preparedStmtOfClearStatistics.release(_stmt);
        }
    }

    @Override
    public Flowable<List<StatisticsEntity>> getStatisticsCountFlowable(int ruleType, long dateTime) {
        final String _sql = "SELECT * FROM statistics WHERE ruleType = ? AND sentTimestamp > ?";
        // Acquires a pooled query with two bind arguments. It is kept for every re-run of the
        // Callable and released only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ruleType);
        _argIndex = 2;
        _statement.bindLong(_argIndex, dateTime);
        // The table-name array tells RxRoom which table's invalidations trigger a new emission.
        return RxRoom.createFlowable(__db, new String[]{"statistics"}, new Callable<List<StatisticsEntity>>() {
            @Override
            public List<StatisticsEntity> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Column indexes are resolved once per run; a missing column throws instead of
                    // reading the wrong data.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfRuleType = _cursor.getColumnIndexOrThrow("ruleType");
                    final int _cursorIndexOfSentTimestamp = _cursor.getColumnIndexOrThrow("sentTimestamp");
                    final List<StatisticsEntity> _result = new ArrayList<StatisticsEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final StatisticsEntity _item;
                        final int _tmpRuleType;
                        _tmpRuleType = _cursor.getInt(_cursorIndexOfRuleType);
                        final long _tmpSentTimestamp;
                        _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                        // The constructor takes only the rule type and timestamp, so the id is set
                        // separately from its own column.
                        _item = new StatisticsEntity(_tmpRuleType,_tmpSentTimestamp);
                        final Integer _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even if mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query only when the Callable is garbage-collected, since
                // every emission reuses the same bound statement.
                _statement.release();
            }
        });
    }
}
