package com.brabetia.spamhound.datamodel.new_data.rules.extra;

/**
 * Use this annotation to specify which type of field you want to set.
 */
public @interface FieldType {
    /**
     * Sender field type value
     */
    int FIELD_SENDER = 0;

    /**
     * Body field type value
     */
    int FIELD_BODY = 1;
}
