/*
 * Offers the fixed filter types in TYPES, in that order, as Integer items of an ArrayAdapter, and
 * replaces each Integer's default text with the name the registered Factory's FilterMatcherFactory
 * gives that type. Its Filter always hands back the full array, so typing in an auto-complete
 * field never narrows the list, and a picked row is written into the field as its name rather than
 * its number.
 */
package com.brabetia.spamhound.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.filtering.FilterType;

/**
 * Lists the filter types by name for the rule spinners; the item id of each row is its filter
 * type, and the list is never filtered by the typed text.
 */
public class FilterTypesArrayAdapter extends ArrayAdapter<Integer> {

    /**
     * The order here is the order of the rows on screen.
     */
    private static final Integer[] TYPES = {
            FilterType.TYPE_CONTAINS,
            FilterType.TYPE_EQUALS,
            FilterType.TYPE_STARTS_WITH,
            FilterType.TYPE_ENDS_WITH,
            FilterType.TYPE_REGULAR_EXPRESSION,
            FilterType.TYPE_WILDCARD,
            FilterType.TYPE_CONTAINS_URL
    };

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Ignores the constraint, null or empty included, and reports all seven types.
            FilterResults results = new FilterResults();
            results.values = TYPES;
            results.count = TYPES.length;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The values from performFiltering are not copied into the adapter; the rows shown
            // stay TYPES.
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Used when an auto-complete field fills its text from a chosen row.
            return getName((Integer) resultValue);
        }
    };

    public FilterTypesArrayAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, TYPES);
    }

    @Override
    public long getItemId(int position) {
        // Unboxes the Integer, so the id is the filter type value itself, independent of the row's
        // position.
        return getItem(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // super fills text1 with the Integer's own text; this replaces it with the display name.
        view.setText(getName(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getName(getItem(position)));
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    private static String getName(@FilterType int type) {
        // Needs the Factory registered; get() returns null before that and this call then throws.
        return Factory.get().getFilterMatcherFactory().getNameFor(type);
    }
}
