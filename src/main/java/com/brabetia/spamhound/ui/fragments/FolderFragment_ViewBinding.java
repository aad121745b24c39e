/*
 * Connects FolderFragment's list and empty-text fields to the views with matching ids in an
 * inflated layout. The constructor fills both and fails if a view is missing or of the wrong type;
 * unbind sets both fields to null and may run only once.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class FolderFragment_ViewBinding implements Unbinder {
	private FolderFragment target;

	@UiThread
	public FolderFragment_ViewBinding(FolderFragment target, View source) {
		this.target = target;

		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_folder_recycler, "field 'mRecyclerView'", RecyclerView.class);
		target.mEmptyTextView = Utils.findRequiredViewAsType(source, R.id.fragment_folder_tv_empty, "field 'mEmptyTextView'", TextView.class);
	}

	@Override
	@CallSuper public void unbind() {
		FolderFragment target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Dropping the target first makes any second unbind throw instead of touching the fragment
		// again.
		this.target = null;

		target.mRecyclerView = null;
		target.mEmptyTextView = null;
	}
}
