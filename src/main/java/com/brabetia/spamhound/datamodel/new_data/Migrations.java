/*
 * Holds the schema migration from version 6 to version 7 as SQL statements. After it runs,
 * AppDB_Impl's validateMigration compares every table with the version 7 shape.
 */
package com.brabetia.spamhound.datamodel.new_data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;
import android.support.annotation.NonNull;

/**
 * Room schema migrations.
 */
public class Migrations {

    /**
     * Version 7 adds the statistics table and keeps only the eight rule columns of RuleEntity;
     * every other table and index is created if it is missing.
     */
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`id` TEXT NOT NULL, `labelName` TEXT, PRIMARY KEY(`id`))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_labels_labelName` ON `labels` (`labelName`)");
            // rules is rebuilt by copy and rename, because SQLite's ALTER TABLE can't drop
            // columns; any version 6 column other than these eight is lost.
            database.execSQL("CREATE TABLE `rules_new` (`id` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `name` TEXT, `ruleType` INTEGER NOT NULL, `senderCaseSensitive` INTEGER NOT NULL, `senderFilterType` INTEGER NOT NULL, `bodyCaseSensitive` INTEGER NOT NULL, `bodyFilterType` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // Needs all eight columns in the version 6 rules table; if one is missing, the INSERT
            // fails and the migration stops.
            database.execSQL("INSERT INTO `rules_new` (`id`,`isActive`,`name`,`ruleType`,`senderCaseSensitive`,`senderFilterType`,`bodyCaseSensitive`,`bodyFilterType`) SELECT `id`,`isActive`,`name`,`ruleType`,`senderCaseSensitive`,`senderFilterType`,`bodyCaseSensitive`,`bodyFilterType` FROM `rules`");
            database.execSQL("DROP TABLE `rules`");
            database.execSQL("ALTER TABLE `rules_new` RENAME TO `rules`");
            // filters is created after the rename so that its foreign key refers to the rebuilt
            // rules table; IF NOT EXISTS leaves an existing filters table untouched.
            database.execSQL("CREATE TABLE IF NOT EXISTS `filters` (`id` TEXT NOT NULL, `ruleId` TEXT NOT NULL, `fieldType` INTEGER NOT NULL, `pattern` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`ruleId`) REFERENCES `rules`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_filters_ruleId` ON `filters` (`ruleId`)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `conversation_labels` (`conversationId` TEXT NOT NULL, `labelId` TEXT NOT NULL, PRIMARY KEY(`conversationId`, `labelId`), FOREIGN KEY(`labelId`) REFERENCES `labels`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_labels_labelId` ON `conversation_labels` (`labelId`)");
            // statistics is new in version 7 and starts empty.
            database.execSQL("CREATE TABLE IF NOT EXISTS `statistics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleType` INTEGER NOT NULL, `sentTimestamp` INTEGER NOT NULL)");
        }
    };
}
