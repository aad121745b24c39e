/*
 * Saves one rule whose filter lists mix a pattern with blank rows through the local rules data
 * source, then reads it back. It checks that only the filter that has a pattern survives the save.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules DAO's save, as the app's rules provider calls it. */
@RunWith(RobolectricTestRunner.class)
public class RuleDaoTest {
    /**
     * The data source writes to the Room database that Factory hands out.
     */
    private final LocalRulesDataSource rules = new LocalRulesDataSource(Factory.get().getRoomDB());

    @Test
    public void emptyFiltersAreNotSaved() {
        RuleEntity rule = RuleEntity.create("ads", RuleType.BLACK_RULE);
        // Two sender rows are given, one with a number and one with an empty pattern; the empty
        // one must be dropped, so the loaded list has size one.
        rule.setSenderFilters(new ArrayList<>(Arrays.asList(
                FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, "+15550100"),
                FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, ""))));
        // This body row is created without any pattern, and it must be dropped too, so the loaded
        // body list is empty.
        rule.setBodyFilters(new ArrayList<>(Arrays.asList(FilterEntity.create(rule.getId(), FieldType.FIELD_BODY))));
        rules.saveRule(rule).blockingAwait();

        // The test expects this rule to be the only one stored, so index 0 is it.
        RuleEntity loaded = rules.getRulesOnce().blockingGet().get(0);
        assertEquals(1, loaded.getSenderFilters().size());
        assertEquals("+15550100", loaded.getSenderFilters().get(0).getPattern());
        assertTrue(loaded.getBodyFilters().isEmpty());
    }
}
