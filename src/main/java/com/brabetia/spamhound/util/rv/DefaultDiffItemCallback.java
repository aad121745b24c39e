/*
 * Diff callback that reports every old and new item as different, so each list update replaces all
 * rows.
 */
package com.brabetia.spamhound.util.rv;

import android.support.v7.util.DiffUtil;

public class DefaultDiffItemCallback<T> extends DiffUtil.ItemCallback<T> {

    @Override
    public boolean areItemsTheSame(T oldItem, T newItem) {
        return false;
    }

    @Override
    public boolean areContentsTheSame(T oldItem, T newItem) {
        return false;
    }
}
