/*
 * Maps an integer filter type to a matcher delegate and to a localized display name. The
 * constructor fills a registry of delegate classes keyed by type. getFor builds a delegate from
 * that registry through its no-argument constructor, and falls back to one shared default delegate
 * when no class is registered or construction fails. getNameFor resolves string resources through
 * a memo keyed by resource id. onTrimMemory empties the memo and the delegate cache, and later
 * calls fill them again.
 */
package com.brabetia.spamhound.filtering;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;
import android.util.SparseArray;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.filtering.delegates.ContainsMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.ContainsUrlMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.DefaultMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.EndsWithMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.EqualsMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.FilterMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.RegexMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.StartsWithMatcherDelegate;
import com.brabetia.spamhound.filtering.delegates.WildcardMatcherDelegate;

public class FilterMatcherFactory {

    private static final String TAG = "FilterMatcherFactory";

    /**
     * Resolved display names keyed by string resource id, filled lazily by getString.
     */
    private final SparseArray<String> resCache = new SparseArray<>();

    /**
     * Filled only in the constructor; a type with no entry, such as TYPE_NONE (-1) or any unknown
     * int, reads back as null.
     */
    private final SparseArray<Class<? extends FilterMatcherDelegate>> delegateRegistry = new SparseArray<>();
    private final SparseArray<FilterMatcherDelegate> delegateCache = new SparseArray<>();
    /**
     * Created once and handed out for every type without a usable delegate, so all such callers
     * share this one object.
     */
    private final FilterMatcherDelegate fallbackDelegate;

    private final Context appContext;

    public FilterMatcherFactory(@NonNull Context context) {
        // Keeping the application context avoids holding on to a shorter-lived context passed in
        // by the caller.
        appContext = context.getApplicationContext();
        fallbackDelegate = new DefaultMatcherDelegate();
        registerDelegates();
    }

    private void registerDelegates() {
        delegateRegistry.put(FilterType.TYPE_CONTAINS, ContainsMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_EQUALS, EqualsMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_STARTS_WITH, StartsWithMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_ENDS_WITH, EndsWithMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_REGULAR_EXPRESSION, RegexMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_WILDCARD, WildcardMatcherDelegate.class);
        delegateRegistry.put(FilterType.TYPE_CONTAINS_URL, ContainsUrlMatcherDelegate.class);
    }

    @NonNull
    public FilterMatcherDelegate getFor(@FilterType int type) {
        // A cached delegate for this type is returned directly without consulting the registry.
        FilterMatcherDelegate delegate = delegateCache.get(type);
        if (delegate == null) {
            Class<? extends FilterMatcherDelegate> delegateClass = delegateRegistry.get(type);
            // unregistered types (e.g. TYPE_NONE) use the fallback delegate
            if (delegateClass != null) {
                try {
                    // Requires an accessible no-argument constructor; for example, type 4
                    // (TYPE_REGULAR_EXPRESSION) yields a new RegexMatcherDelegate.
                    delegate = delegateClass.newInstance();
                } catch (IllegalAccessException | InstantiationException e) {
                    // After a failure, delegate stays null and the fallback is returned below, so
                    // callers never receive null.
                    Log.e(TAG, "error instantiating delegate for: " + type, e);
                }
            }
        }
        // For example, getFor(-1) finds neither a cache nor a registry entry and gets
        // fallbackDelegate.
        return delegate == null ? fallbackDelegate : delegate;
    }

    /**
     * Returns an empty string rather than null for types without a name.
     */
    public String getNameFor(@FilterType int type) {
        switch (type) {
            case FilterType.TYPE_CONTAINS:
                return getString(R.string.filter_type_contains);
            case FilterType.TYPE_CONTAINS_URL:
                return getString(R.string.filter_type_contains_url);
            case FilterType.TYPE_ENDS_WITH:
                return getString(R.string.filter_type_ends_with);
            case FilterType.TYPE_EQUALS:
                return getString(R.string.filter_type_equals);
            case FilterType.TYPE_REGULAR_EXPRESSION:
                return getString(R.string.filter_type_regular_expression);
            case FilterType.TYPE_STARTS_WITH:
                return getString(R.string.filter_type_starts_with);
            case FilterType.TYPE_WILDCARD:
                return getString(R.string.filter_type_wildcard);
            default:
                return "";
        }
    }

    /**
     * Only the first request for an id reads the resource; later requests reuse the stored string
     * until onTrimMemory clears it.
     */
    private String getString(@StringRes int resId) {
        String name = resCache.get(resId);
        if (name == null) {
            name = appContext.getString(resId);
            resCache.put(resId, name);
        }
        return name;
    }

    /**
     * Calls made after this still work; they read the resources again and fill the caches afresh.
     */
    public void onTrimMemory() {
        resCache.clear();
        delegateCache.clear();
    }
}
