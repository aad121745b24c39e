package com.brabetia.spamhound.datamodel.new_data.rules.extra;

/**
 * Use this annotation to specify which type of Rule you want to work with.
 */
public @interface RuleType {
    /**
     * WHITE rule type value
     */
    int WHITE_RULE = 0;

    /**
     * BLACK rule type value
     */
    int BLACK_RULE = 1;
}
