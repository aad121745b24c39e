/*
 * Abstract base for RecyclerView adapters built on ListAdapter, whose items are held by a
 * BindingViewHolder; the no-argument constructor diffs with DefaultDiffItemCallback, while the
 * others accept a custom callback or an AsyncDifferConfig.
 */
package com.brabetia.spamhound.util.rv;

import android.support.annotation.NonNull;
import android.support.v7.recyclerview.extensions.AsyncDifferConfig;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;

public abstract class BasicRecyclerViewAdapter<DataType, ViewHolder extends BindingViewHolder>
        extends ListAdapter<DataType, ViewHolder> {

    public BasicRecyclerViewAdapter() {
        this(new DefaultDiffItemCallback());
    }

    public BasicRecyclerViewAdapter(@NonNull DiffUtil.ItemCallback<DataType> diffCallback) {
        super(diffCallback);
    }

    public BasicRecyclerViewAdapter(@NonNull AsyncDifferConfig<DataType> config) {
        super(config);
    }
}
