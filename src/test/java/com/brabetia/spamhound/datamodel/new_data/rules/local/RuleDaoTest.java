package com.brabetia.spamhound.datamodel.new_data.rules.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.database.Cursor;

import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Room rules DAO (RuleDao_Impl in AppDB_Impl's schema) through LocalRulesDataSource.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleDaoTest {
    private AppDB db;
    private LocalRulesDataSource rules;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDB.class)
                .allowMainThreadQueries().build();
        rules = new LocalRulesDataSource(db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static RuleEntity rule(String name, int type, String sender, String body) {
        RuleEntity rule = RuleEntity.create(name, type);
        rule.setSenderFilters(new ArrayList<>(Arrays.asList(
                FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, sender),
                FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, ""))));
        rule.setBodyFilters(new ArrayList<>(Arrays.asList(
                FilterEntity.create(rule.getId(), FieldType.FIELD_BODY, body))));
        rule.setBodyFilterType(4);
        rule.setSenderCaseSensitive(true);
        return rule;
    }

    private int count(String table) {
        Cursor cursor = db.query("SELECT count(*) FROM " + table, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void savedRuleComesBackWithItsNonEmptyFiltersAndColumns() {
        RuleEntity black = rule("ads", RuleType.BLACK_RULE, "+15550100", "win.*");
        rules.saveRule(black).blockingAwait();
        rules.saveRule(rule("friends", RuleType.WHITE_RULE, "+15550111", "hi")).blockingAwait();

        List<RuleEntity> loaded = rules.getRulesOnce(RuleType.BLACK_RULE).blockingGet();
        assertEquals(1, loaded.size());
        RuleEntity r = loaded.get(0);
        assertEquals(black.getId(), r.getId());
        assertEquals("ads", r.getName());
        assertTrue(r.isActive());
        assertTrue(r.isSenderCaseSensitive());
        assertFalse(r.isBodyCaseSensitive());
        assertEquals(4, r.getBodyFilterType());
        assertEquals(1, r.getSenderFilters().size());
        assertEquals("+15550100", r.getSenderFilters().get(0).getPattern());
        assertEquals("win.*", r.getBodyFilters().get(0).getPattern());
        assertEquals(2, rules.getRulesOnce().blockingGet().size());
        assertEquals(Integer.valueOf(1), rules.getRuleCount(RuleType.WHITE_RULE).blockingGet());
    }

    @Test
    public void resavingARuleReplacesItsFiltersAndKeepsOneRow() {
        RuleEntity black = rule("ads", RuleType.BLACK_RULE, "+15550100", "win");
        rules.saveRule(black).blockingAwait();
        black.setName("ads 2");
        black.setBodyFilters(new ArrayList<>());
        rules.saveRule(black).blockingAwait();

        assertEquals(1, count("rules"));
        assertEquals(1, count("filters"));
        RuleEntity loaded = rules.getRulesOnce().blockingGet().get(0);
        assertEquals("ads 2", loaded.getName());
        assertTrue(loaded.getBodyFilters().isEmpty());
        assertEquals(1, loaded.getSenderFilters().size());
    }

    @Test
    public void deletingRulesRemovesTheirFiltersThroughTheForeignKey() {
        RuleEntity a = rule("a", RuleType.BLACK_RULE, "1", "x");
        RuleEntity b = rule("b", RuleType.BLACK_RULE, "2", "y");
        RuleEntity c = rule("c", RuleType.WHITE_RULE, "3", "z");
        for (RuleEntity r : Arrays.asList(a, b, c)) {
            rules.saveRule(r).blockingAwait();
        }
        rules.deleteRules(a.getId(), b.getId()).blockingAwait();

        assertEquals(1, count("rules"));
        assertEquals(2, count("filters"));
        assertNull(db.getRulesDao().getRule(a.getId()));
        assertEquals(c.getId(), db.getRulesDao().getRule(c.getId()).getId());
    }

    @Test
    public void activeStateIsWrittenForTheGivenRuleOnly() {
        RuleEntity a = rule("a", RuleType.BLACK_RULE, "1", "x");
        RuleEntity b = rule("b", RuleType.BLACK_RULE, "2", "y");
        rules.saveRule(a).blockingAwait();
        rules.saveRule(b).blockingAwait();
        rules.changeRuleActiveState(a.getId(), false).blockingAwait();

        assertFalse(db.getRulesDao().getRule(a.getId()).isActive());
        assertTrue(db.getRulesDao().getRule(b.getId()).isActive());
        rules.changeRuleActiveState(a.getId(), true).blockingAwait();
        assertTrue(db.getRulesDao().getRule(a.getId()).isActive());
    }
}
