package com.brabetia.spamhound.datamodel.new_data.rules.remote.entity;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Realtime Database model of one filter inside a rule's sender or body list.
 */
@IgnoreExtraProperties
public class FFilterData {
    private String pattern;

    public FFilterData() {
    }

    public FFilterData(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isEmpty() {
        return pattern == null || pattern.trim().isEmpty();
    }
}
