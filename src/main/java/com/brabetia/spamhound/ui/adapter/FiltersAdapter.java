/*
 * Shows a list of FilterEntity patterns as editable rows with a delete icon, and reports pattern
 * edits and delete clicks to an AdapterCallbacks held through a SoftReference. Each bind first
 * detaches the TextWatcher this adapter previously added to the row's EditText (tracked in
 * boundWatchers), sets the new text, then attaches a watcher tied to the item now shown.
 * setFilterType stores a type that every bind hands to the row's FilterEditText, and rebinds all
 * rows so it takes effect.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.ui.view.FilterEditText;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.adapter.TextWatcherAdapter;
import com.brabetia.spamhound.util.rv.BasicRecyclerViewAdapter;
import com.brabetia.spamhound.util.rv.BindingViewHolder;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

public class FiltersAdapter
    extends BasicRecyclerViewAdapter<FilterEntity, FiltersAdapter.FilterViewHolder> {

    public interface AdapterCallbacks {

        void onFilterContentChanged(FilterEntity item, String newContent);

        void onDeleteFilterClicked(FilterEntity item);
    }

    /**
     * Holds the single watcher this adapter added to each EditText, so it can be removed when the
     * view is rebound. Weak keys let entries disappear along with their EditText.
     */
    private final Map<EditText, TextWatcher> boundWatchers = new WeakHashMap<>();

    /**
     * Only a SoftReference is kept, so the callbacks object may be cleared; each use goes through
     * CommonUtils.runIfNotNullRef with the reference itself.
     */
    private final Reference<AdapterCallbacks> callbacks;
    private final boolean useDarkTheme;
    @FilterType
    private int filterType = FilterType.TYPE_NONE;

    public FiltersAdapter(boolean useDarkTheme, AdapterCallbacks callbacks) {
        setHasStableIds(true);
        this.callbacks = new SoftReference<>(callbacks);
        this.useDarkTheme = useDarkTheme;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the hash code of the entity's id, which setHasStableIds(true) in the
        // constructor depends on staying the same for an item across updates.
        return getItem(position).getId().hashCode();
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(parent, useDarkTheme);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        // Must come before setText: the old watcher would otherwise see the new pattern and report
        // it as edited content of the item the row showed before. Attaching the new watcher only
        // after setText keeps the initial text from being reported too.
        unbindWatcher(holder);
        FilterEntity item = getItem(holder.getAdapterPosition());
        holder.filterEt.setText(item.getPattern());
        // The icon is shown only when there are at least two filters; with one row it is GONE, so
        // the last filter cannot be deleted from here.
        holder.deleteFilterIv.setVisibility(getItemCount() > 1 ? View.VISIBLE : View.GONE);
        holder.deleteFilterIv.setOnClickListener(v ->
            CommonUtils.runIfNotNullRef(callbacks, input ->
                input.onDeleteFilterClicked(item)));
        bindWatcher(holder, new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                CommonUtils.runIfNotNullRef(callbacks, input ->
                    input.onFilterContentChanged(item, s.toString()));
            }
        });
        holder.filterEt.setFilterType(filterType);
        holder.filterEt.setSkipEmpty(true);
        // The constructor disables the hint animation; it is switched back on in a posted task
        // that runs after this bind, so setting the initial text does not animate the hint.
        holder.filterLay.post(() ->
            holder.filterLay.setHintAnimationEnabled(true));
    }

    private void bindWatcher(FilterViewHolder holder, TextWatcher watcher) {
        boundWatchers.put(holder.filterEt, watcher);
        holder.filterEt.addTextChangedListener(watcher);
    }

    private void unbindWatcher(FilterViewHolder holder) {
        TextWatcher watcher = boundWatchers.remove(holder.filterEt);
        if (watcher != null)
            holder.filterEt.removeTextChangedListener(watcher);
    }

    public void setFilterType(@FilterType int filterType) {
        this.filterType = filterType;
        // Rebinding every row is what passes the new type to each FilterEditText.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FilterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    static class FilterViewHolder extends BindingViewHolder {

        @BindView(R.id.filterContentLay)
        TextInputLayout filterLay;
        @BindView(R.id.filterContentEt)
        FilterEditText filterEt;
        @BindView(R.id.deleteFilterIv)
        ImageView deleteFilterIv;

        /**
         * The dark or light row layout is chosen once, at creation time, from the flag passed to
         * the adapter.
         */
        FilterViewHolder(ViewGroup parent, boolean darkTheme) {
            super(darkTheme ? R.layout.item_filter_input_dark : R.layout.item_filter_input, parent);
            filterLay.setHintAnimationEnabled(false);
        }
    }
}
