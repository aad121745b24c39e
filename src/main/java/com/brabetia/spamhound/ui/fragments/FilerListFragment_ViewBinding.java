/*
 * Binds the four views of a FilerListFragment's layout to the fragment's fields and later clears
 * them. The constructor finds each view by id and casts it to the field's type. unbind nulls those
 * fields so the fragment stops holding the views, and it can succeed only once.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class FilerListFragment_ViewBinding implements Unbinder {
	/**
	 * Set to null by unbind; a null value means the binding was already cleared.
	 */
	private FilerListFragment target;

	@UiThread
	public FilerListFragment_ViewBinding(FilerListFragment target, View source) {
		this.target = target;

		// Any missing or wrongly typed view fails here; the quoted field name appears in the
		// error.
		target.progressIndicator = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressIndicator'", ProgressBar.class);
		target.contentContainer = Utils.findRequiredViewAsType(source, R.id.contentContainer, "field 'contentContainer'", FrameLayout.class);
		target.mNoRulesText = Utils.findRequiredViewAsType(source, R.id.fragment_filter_error_text, "field 'mNoRulesText'", TextView.class);
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_filter_recycler, "field 'mRecyclerView'", RecyclerView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		FilerListFragment target = this.target;
		// A repeated unbind throws rather than clearing the fields again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.progressIndicator = null;
		target.contentContainer = null;
		target.mNoRulesText = null;
		target.mRecyclerView = null;
	}
}
