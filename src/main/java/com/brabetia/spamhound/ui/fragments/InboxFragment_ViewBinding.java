/*
 * Connects InboxFragment's list, floating button and progress bar fields to the views with
 * matching ids in an inflated layout. The constructor fills all three and fails if any view is
 * missing or of the wrong type. unbind sets them to null so later code sees null instead of stale
 * views, and a second call throws.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class InboxFragment_ViewBinding implements Unbinder {
	private InboxFragment target;

	@UiThread
	public InboxFragment_ViewBinding(InboxFragment target, View source) {
		this.target = target;

		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.inbox_recycler, "field 'mRecyclerView'", RecyclerView.class);
		target.fab = Utils.findRequiredViewAsType(source, R.id.inbox_fab, "field 'fab'", FloatingActionButton.class);
		target.mLoaderProgressBar = Utils.findRequiredViewAsType(source, R.id.inbox_loader_progressbar, "field 'mLoaderProgressBar'", ProgressBar.class);
	}

	@Override
	@CallSuper public void unbind() {
		InboxFragment target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Clearing the target first makes the check above reject any later call.
		this.target = null;

		target.mRecyclerView = null;
		target.fab = null;
		target.mLoaderProgressBar = null;
	}
}
