/*
 * Shared action identifiers, a filter limit, a sync interval and a tag string.
 */
package com.brabetia.spamhound.util;

public class Constants {

    public static final int ACTION_DOWNLOAD_LABELS_ID   = 102;
    public static final int ACTION_DOWNLOAD_RULES_ID    = 103;
    public static final int ACTION_DOWNLOAD_SETTINGS_ID = 104;

    public static final int MAX_FILTERS_SIZE = 10;

    /**
     * 30 * 1000 is computed in int arithmetic, giving 30000, and then widened to long.
     */
    public static final long DEFAULT_SYNC_INTERVAL = 30 * 1000;

    public static final String TEST_TAG = "SPAM_TEST";
}
