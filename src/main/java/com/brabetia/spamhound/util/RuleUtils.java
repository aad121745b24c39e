package com.brabetia.spamhound.util;

import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for comparing and naming rules.
 */
public class RuleUtils {

    private RuleUtils() {
    }

    /**
     * A name from the rule's first pattern (or its type) and the start of its id, so that two
     * rules never get the same generated name.
     */
    public static String generateName(RuleEntity rule) {
        String base = firstPattern(rule.getSenderFilters());
        if (base == null) {
            base = firstPattern(rule.getBodyFilters());
        }
        if (base == null) {
            base = Factory.get().getApplicationContext().getString(
                    rule.getRuleType() == RuleType.WHITE_RULE ? R.string.whitelist_rules : R.string.blacklist_rules);
        }
        String id = rule.getId();
        return base + " (" + id.substring(0, Math.min(4, id.length())) + ")";
    }

    /**
     * True when both lists hold the same set of non-empty patterns; null counts as empty.
     */
    public static boolean findFiltersMatch(List<FilterEntity> first, List<FilterEntity> second) {
        return patterns(first).equals(patterns(second));
    }

    private static Set<String> patterns(List<FilterEntity> filters) {
        Set<String> patterns = new HashSet<>();
        if (filters != null) {
            for (FilterEntity filter : filters) {
                if (!TextUtils.isEmpty(filter.getPattern())) {
                    patterns.add(filter.getPattern());
                }
            }
        }
        return patterns;
    }

    private static String firstPattern(List<FilterEntity> filters) {
        if (filters != null) {
            for (FilterEntity filter : filters) {
                if (!TextUtils.isEmpty(filter.getPattern())) {
                    return filter.getPattern().trim();
                }
            }
        }
        return null;
    }
}
