/*
 * Covers the two ways rules arrive without the editor. Marking a conversation as spam creates a
 * type-1 rule from the conversation's name and participant, and repeating it for the same name
 * adds nothing. RuleContentProvider accepts insert, query, update and delete through a
 * ContentResolver. Conversations are written straight into the app database, and rules are read
 * back through the rules provider. The spam-marking work runs in the background, so the tests poll
 * with until.
 */
package com.brabetia.spamhound.ui.rules;

import static com.brabetia.spamhound.ui.rules.RulesTestSupport.await;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.settle;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.RuleContentProvider;
import com.brabetia.spamhound.datamodel.action.MoveToSpamAction;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.filtering.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

/** Rules that come from elsewhere than the rule editor. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RuleSourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void movingToSpamCreatesTheBlackRuleOnceForItsName() {
        // The row id returned by insert is what markAsSpamed takes, passed as a string.
        long first = conversation("Acme", "+15550100");
        MoveToSpamAction.markAsSpamed(String.valueOf(first));
        // Rule creation happens in the background, so the test waits for the count to reach 1.
        until(() -> rules().size() == 1);
        RuleEntity rule = rules().get(0);
        assertEquals("Acme", rule.getName());
        assertEquals(1, rule.getRuleType());
        // The rule matches the sender exactly, by the conversation's participant "+15550100".
        assertEquals(FilterType.TYPE_EQUALS, rule.getSenderFilterType());
        assertEquals(1, rule.getSenderFilters().size());
        assertEquals("+15550100", rule.getSenderFilters().get(0).getPattern());

        // Same name, different number: no second rule is expected, and the first rule's sender
        // stays "+15550100".
        long second = conversation("Acme", "+15550199");
        MoveToSpamAction.markAsSpamed(String.valueOf(second));
        settle();
        // spam_text being filled with the snippet signals that the second marking has finished.
        // Only after that is the rule count meaningful.
        until(() -> spam(second));
        settle();
        assertEquals(1, rules().size());
        assertEquals("+15550100", rules().get(0).getSenderFilters().get(0).getPattern());
    }

    @Test
    public void ruleContentProviderInsertsQueriesUpdatesAndDeletes() {
        ContentResolver resolver = app.getContentResolver();
        // Each insert returns the item URI with the new row id appended.
        Uri promo = resolver.insert(RuleContentProvider.RULES_URI, rule("Promo", 1));
        Uri bank = resolver.insert(RuleContentProvider.RULES_URI, rule("Bank", 0));
        // Ids grow in insertion order: Bank, inserted second, gets the larger id.
        assertTrue(ContentUris.parseId(bank) > ContentUris.parseId(promo));

        try (Cursor all = resolver.query(RuleContentProvider.RULES_URI, new String[]{"name", "isActive"},
                "ruleType=?", new String[]{"1"}, null)) {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("Promo", all.getString(0));
            // isActive was never supplied, yet Promo reads back as 1.
            assertEquals(1, all.getInt(1));
        }

        ContentValues inactive = new ContentValues();
        inactive.put("isActive", 0);
        assertEquals(1, resolver.update(promo, inactive, null, null));
        // The item URI limits the update to Promo's row, so naming both rules in the selection
        // still changes 1 row.
        assertEquals(1, resolver.update(promo, inactive, "name=? OR name=?", new String[]{"Bank", "Promo"}));
        try (Cursor one = resolver.query(promo, new String[]{"name", "isActive"}, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Promo", one.getString(0));
            assertEquals(0, one.getInt(1));
        }

        // As with update, the item URI limits the delete to Promo, so only Bank remains.
        assertEquals(1, resolver.delete(promo, "name=? OR name=?", new String[]{"Bank", "Promo"}));
        try (Cursor left = resolver.query(RuleContentProvider.RULES_URI, new String[]{"name"}, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("Bank", left.getString(0));
        }
    }

    /**
     * The id is the lowercased name, so "Promo" gets the id "promo".
     */
    private static ContentValues rule(String name, int type) {
        ContentValues values = new ContentValues();
        values.put("id", name.toLowerCase());
        values.put("name", name);
        values.put("ruleType", type);
        return values;
    }

    /**
     * Inserts a conversation row with the given name and participant, the snippet "win a prize"
     * and a fixed sort time of 1000.
     */
    private long conversation(String name, String participant) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("participant_normalized_destination", participant);
        values.put("snippet_text", "win a prize");
        values.put("sort_timestamp", 1000);
        return Factory.get().getDatabase().insert("conversations", null, values);
    }

    private boolean spam(long conversationId) {
        try (Cursor cursor = Factory.get().getDatabase().query("conversations", new String[]{"spam_text"},
                "_id=?", new String[]{String.valueOf(conversationId)}, null, null, null)) {
            // True only when the row exists and its spam_text equals the snippet written by
            // conversation().
            return cursor.moveToFirst() && "win a prize".equals(cursor.getString(0));
        }
    }

    private static List<RuleEntity> rules() {
        return await(Factory.get().getRulesProvider().getRulesOnce());
    }
}
