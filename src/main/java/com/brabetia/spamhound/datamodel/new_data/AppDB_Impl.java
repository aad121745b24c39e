/*
 * Builds and opens the Room database at schema version 7 with five tables: labels, rules, filters
 * (children of rules), conversation_labels (children of labels) and statistics. createOpenHelper
 * passes a RoomOpenHelper delegate to the SQLite helper factory from the configuration. The
 * delegate creates the tables on a new file, checks each table against its expected version 7
 * shape after a migration, and turns on foreign keys and change tracking on every open. The DAO
 * getters build one DAO of each kind on first use, all sharing this database, and clearAllTables
 * empties every table in one transaction.
 */
package com.brabetia.spamhound.datamodel.new_data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelDao;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelDao_Impl;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelDao;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelDao_Impl;
import com.brabetia.spamhound.datamodel.new_data.rules.local.RuleDao;
import com.brabetia.spamhound.datamodel.new_data.rules.local.RuleDao_Impl;
import com.brabetia.spamhound.datamodel.new_data.statistics.local.StatisticsDao;
import com.brabetia.spamhound.datamodel.new_data.statistics.local.StatisticsDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclass of AppDB that supplies the open helper, the invalidation tracker, table clearing and
 * the four DAO instances.
 */
@SuppressWarnings("unchecked")
public class AppDB_Impl extends AppDB {
  /**
   * Filled on the first getLabelsDao call; volatile so a thread that reads it without the lock
   * still sees a fully built instance.
   */
  private volatile LabelDao _labelDao;

  /**
   * Same lazy cache, filled by getRulesDao.
   */
  private volatile RuleDao _ruleDao;

  /**
   * Same lazy cache, filled by getConversationLabelDao.
   */
  private volatile ConversationLabelDao _conversationLabelDao;

  /**
   * Same lazy cache, filled by getStatisticsDao.
   */
  private volatile StatisticsDao _statisticsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room compares 7 with the file's stored version to choose between create, migrate or plain
    // open; the two strings after the delegate are the identity hash that Room compares with the
    // one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`id` TEXT NOT NULL, `labelName` TEXT, PRIMARY KEY(`id`))");
        // Two labels can't share a labelName, but SQLite treats NULLs as distinct here, so several
        // labels with a null name are still allowed.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_labels_labelName` ON `labels` (`labelName`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `name` TEXT, `ruleType` INTEGER NOT NULL, `senderCaseSensitive` INTEGER NOT NULL, `senderFilterType` INTEGER NOT NULL, `bodyCaseSensitive` INTEGER NOT NULL, `bodyFilterType` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Once foreign keys are enforced, ruleId must name an existing rules.id, and deleting a
        // rule deletes its filters.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `filters` (`id` TEXT NOT NULL, `ruleId` TEXT NOT NULL, `fieldType` INTEGER NOT NULL, `pattern` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`ruleId`) REFERENCES `rules`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Lets lookups and cascades by ruleId use an index instead of scanning all filters.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_filters_ruleId` ON `filters` (`ruleId`)");
        // The composite key lets a conversation carry a given label at most once; only labelId is
        // a foreign key, so conversationId is not checked against any table in this database.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conversation_labels` (`conversationId` TEXT NOT NULL, `labelId` TEXT NOT NULL, PRIMARY KEY(`conversationId`, `labelId`), FOREIGN KEY(`labelId`) REFERENCES `labels`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_labels_labelId` ON `conversation_labels` (`labelId`)");
        // AUTOINCREMENT stops ids from being reused, so ids keep rising even after rows are
        // deleted, including by clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `statistics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleType` INTEGER NOT NULL, `sentTimestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room reads row 42 on open and compares identity_hash with the hash given to
        // RoomOpenHelper; if they differ at the same version, opening fails instead of running
        // against the wrong schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"39edc6a7166e7694dc8683fd1aee8e00\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the five app tables; room_master_table stays, and createAllTables replaces
        // its row when the tables are rebuilt.
        _db.execSQL("DROP TABLE IF EXISTS `labels`");
        _db.execSQL("DROP TABLE IF EXISTS `rules`");
        _db.execSQL("DROP TABLE IF EXISTS `filters`");
        _db.execSQL("DROP TABLE IF EXISTS `conversation_labels`");
        _db.execSQL("DROP TABLE IF EXISTS `statistics`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the callbacks registered on the builder after the tables exist; mCallbacks can be
        // null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker and callbacks run, so the database is usable from inside the
        // onOpen callbacks.
        mDatabase = _db;
        // The filters of a rule and the joins of a label go with their parent row.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking that the InvalidationTracker uses for the tables listed in
        // createInvalidationTracker; the DAOs' Flowable queries re-run when it reports a change.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after a migration: it reads each table with TableInfo.read and compares its columns
      // (type, not-null, primary-key position), foreign keys and indices with what createAllTables
      // would have made; any difference stops the open with an IllegalStateException that shows
      // the expected and the found shape.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLabels = new HashMap<String, TableInfo.Column>(2);
        // Column arguments are name, type affinity, notNull, and position in the primary key,
        // where 0 means not part of the key.
        _columnsLabels.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsLabels.put("labelName", new TableInfo.Column("labelName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLabels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLabels = new HashSet<TableInfo.Index>(1);
        // true marks the index unique, matching CREATE UNIQUE INDEX in createAllTables.
        _indicesLabels.add(new TableInfo.Index("index_labels_labelName", true, Arrays.asList("labelName")));
        final TableInfo _infoLabels = new TableInfo("labels", _columnsLabels, _foreignKeysLabels, _indicesLabels);
        final TableInfo _existingLabels = TableInfo.read(_db, "labels");
        if (! _infoLabels.equals(_existingLabels)) {
          throw new IllegalStateException("Migration didn't properly handle labels(" + "labels" + ").\n"
                  + " Expected:\n" + _infoLabels + "\n"
                  + " Found:\n" + _existingLabels);
        }
        final HashMap<String, TableInfo.Column> _columnsRules = new HashMap<String, TableInfo.Column>(8);
        _columnsRules.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsRules.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0));
        _columnsRules.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsRules.put("ruleType", new TableInfo.Column("ruleType", "INTEGER", true, 0));
        _columnsRules.put("senderCaseSensitive", new TableInfo.Column("senderCaseSensitive", "INTEGER", true, 0));
        _columnsRules.put("senderFilterType", new TableInfo.Column("senderFilterType", "INTEGER", true, 0));
        _columnsRules.put("bodyCaseSensitive", new TableInfo.Column("bodyCaseSensitive", "INTEGER", true, 0));
        _columnsRules.put("bodyFilterType", new TableInfo.Column("bodyFilterType", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRules = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRules = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRules = new TableInfo("rules", _columnsRules, _foreignKeysRules, _indicesRules);
        final TableInfo _existingRules = TableInfo.read(_db, "rules");
        if (! _infoRules.equals(_existingRules)) {
          throw new IllegalStateException("Migration didn't properly handle rules(" + "rules" + ").\n"
                  + " Expected:\n" + _infoRules + "\n"
                  + " Found:\n" + _existingRules);
        }
        final HashMap<String, TableInfo.Column> _columnsFilters = new HashMap<String, TableInfo.Column>(4);
        _columnsFilters.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsFilters.put("ruleId", new TableInfo.Column("ruleId", "TEXT", true, 0));
        _columnsFilters.put("fieldType", new TableInfo.Column("fieldType", "INTEGER", true, 0));
        _columnsFilters.put("pattern", new TableInfo.Column("pattern", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilters = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns, referenced columns; all must equal the FOREIGN KEY clause of the table on disk.
        _foreignKeysFilters.add(new TableInfo.ForeignKey("rules", "CASCADE", "NO ACTION",Arrays.asList("ruleId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFilters = new HashSet<TableInfo.Index>(1);
        _indicesFilters.add(new TableInfo.Index("index_filters_ruleId", false, Arrays.asList("ruleId")));
        final TableInfo _infoFilters = new TableInfo("filters", _columnsFilters, _foreignKeysFilters, _indicesFilters);
        final TableInfo _existingFilters = TableInfo.read(_db, "filters");
        if (! _infoFilters.equals(_existingFilters)) {
          throw new IllegalStateException("Migration didn't properly handle filters(" + "filters" + ").\n"
                  + " Expected:\n" + _infoFilters + "\n"
                  + " Found:\n" + _existingFilters);
        }
        final HashMap<String, TableInfo.Column> _columnsConversationLabels = new HashMap<String, TableInfo.Column>(2);
        _columnsConversationLabels.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 1));
        // Positions 1 and 2 fix the key order as (conversationId, labelId), as in the CREATE
        // statement.
        _columnsConversationLabels.put("labelId", new TableInfo.Column("labelId", "TEXT", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversationLabels = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysConversationLabels.add(new TableInfo.ForeignKey("labels", "CASCADE", "NO ACTION",Arrays.asList("labelId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesConversationLabels = new HashSet<TableInfo.Index>(1);
        _indicesConversationLabels.add(new TableInfo.Index("index_conversation_labels_labelId", false, Arrays.asList("labelId")));
        final TableInfo _infoConversationLabels = new TableInfo("conversation_labels", _columnsConversationLabels, _foreignKeysConversationLabels, _indicesConversationLabels);
        final TableInfo _existingConversationLabels = TableInfo.read(_db, "conversation_labels");
        if (! _infoConversationLabels.equals(_existingConversationLabels)) {
          throw new IllegalStateException("Migration didn't properly handle conversation_labels(" + "conversation_labels" + ").\n"
                  + " Expected:\n" + _infoConversationLabels + "\n"
                  + " Found:\n" + _existingConversationLabels);
        }
        final HashMap<String, TableInfo.Column> _columnsStatistics = new HashMap<String, TableInfo.Column>(3);
        _columnsStatistics.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStatistics.put("ruleType", new TableInfo.Column("ruleType", "INTEGER", true, 0));
        _columnsStatistics.put("sentTimestamp", new TableInfo.Column("sentTimestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatistics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatistics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatistics = new TableInfo("statistics", _columnsStatistics, _foreignKeysStatistics, _indicesStatistics);
        final TableInfo _existingStatistics = TableInfo.read(_db, "statistics");
        if (! _infoStatistics.equals(_existingStatistics)) {
          throw new IllegalStateException("Migration didn't properly handle statistics(" + "statistics" + ").\n"
                  + " Expected:\n" + _infoStatistics + "\n"
                  + " Found:\n" + _existingStatistics);
        }
      }
    }, "39edc6a7166e7694dc8683fd1aee8e00", "39edc6a7166e7694dc8683fd1aee8e00");
    // The callback receives SQLite's create, upgrade and open events and routes them to the
    // delegate above; the file name comes from the Room builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration picks the SQLite implementation that backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables in createAllTables, because observers and Flowable queries
    // subscribe by table name.
    return new InvalidationTracker(this, "labels", "rules", "filters", "conversation_labels", "statistics");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    // Opens or creates the writable database before the transaction starts.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign-key checks are deferred to commit, so the order of the deletes can't fail on a
      // constraint. Children are deleted before their parents, so the parent deletes have nothing
      // left to cascade to.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `conversation_labels`");
      _db.execSQL("DELETE FROM `filters`");
      _db.execSQL("DELETE FROM `labels`");
      _db.execSQL("DELETE FROM `rules`");
      _db.execSQL("DELETE FROM `statistics`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, whether or not the deletes committed; a FULL checkpoint moves
      // write-ahead-log content into the main file before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still has an outer
      // transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LabelDao getLabelsDao() {
    if (_labelDao != null) {
      return _labelDao;
    } else {
      synchronized(this) {
        if(_labelDao == null) {
          _labelDao = new LabelDao_Impl(this);
        }
        return _labelDao;
      }
    }
  }

  @Override
  public RuleDao getRulesDao() {
    if (_ruleDao != null) {
      return _ruleDao;
    } else {
      synchronized(this) {
        if(_ruleDao == null) {
          _ruleDao = new RuleDao_Impl(this);
        }
        return _ruleDao;
      }
    }
  }

  @Override
  public ConversationLabelDao getConversationLabelDao() {
    if (_conversationLabelDao != null) {
      return _conversationLabelDao;
    } else {
      synchronized(this) {
        if(_conversationLabelDao == null) {
          _conversationLabelDao = new ConversationLabelDao_Impl(this);
        }
        return _conversationLabelDao;
      }
    }
  }

  @Override
  public StatisticsDao getStatisticsDao() {
    if (_statisticsDao != null) {
      return _statisticsDao;
    } else {
      synchronized(this) {
        if(_statisticsDao == null) {
          _statisticsDao = new StatisticsDao_Impl(this);
        }
        return _statisticsDao;
      }
    }
  }
}
