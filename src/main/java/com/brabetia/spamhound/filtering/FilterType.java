package com.brabetia.spamhound.filtering;

import android.support.annotation.IntDef;

/**
 * Type of filter.
 */
@IntDef({
        // Every value listed here that has no registered delegate class, such as TYPE_NONE, gets
        // the fallback matcher from the factory.
        FilterType.TYPE_NONE,
        FilterType.TYPE_CONTAINS,
        FilterType.TYPE_EQUALS,
        FilterType.TYPE_STARTS_WITH,
        FilterType.TYPE_ENDS_WITH,
        FilterType.TYPE_REGULAR_EXPRESSION,
        FilterType.TYPE_WILDCARD,
        FilterType.TYPE_CONTAINS_URL
})
public @interface FilterType {

    /** No filter type. */
    int TYPE_NONE = -1;
    /** Filter of this type will match if the message contains specified pattern. */
    int TYPE_CONTAINS = 0;
    /** Filter of this type will match if the message equals to the specified pattern. */
    int TYPE_EQUALS = 1;
    /** Filter of this type will match if the message starts with the specified pattern. */
    int TYPE_STARTS_WITH = 2;
    /** Filter of this type will match if the message ends with the specified pattern. */
    int TYPE_ENDS_WITH = 3;
    /** Filter of this type will match if specified pattern matches SMS message as regex. */
    int TYPE_REGULAR_EXPRESSION = 4;
    /** Filter of this type will match if specified pattern matches SMS message as a wildcard pattern. */
    int TYPE_WILDCARD = 5;
    /** Filter of this type will match if specified SMS message contains url. */
    int TYPE_CONTAINS_URL = 6;
}
