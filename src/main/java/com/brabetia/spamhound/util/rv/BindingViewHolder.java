/*
 * View holder that inflates its item layout with the parent's context without attaching it, since
 * RecyclerView attaches item views itself, then lets ButterKnife bind the subclass's annotated
 * fields to that view.
 */
package com.brabetia.spamhound.util.rv;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class BindingViewHolder extends RecyclerView.ViewHolder {

    public BindingViewHolder(@LayoutRes int layoutId, ViewGroup parent) {
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    private BindingViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
