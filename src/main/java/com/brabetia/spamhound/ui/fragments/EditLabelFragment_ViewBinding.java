/*
 * Binds the views of an EditLabelFragment's layout to the fragment's fields and later clears them.
 * The constructor looks each view up by id inside the source view, casts it to the field's type
 * and assigns it to the target. unbind nulls the same seven fields so the fragment stops holding
 * the views. Each binding can be unbound once only.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class EditLabelFragment_ViewBinding implements Unbinder {
	/**
	 * Fragment whose fields are filled; it is set to null by unbind, which marks the binding as
	 * cleared.
	 */
	private EditLabelFragment target;

	@UiThread
	public EditLabelFragment_ViewBinding(EditLabelFragment target, View source) {
		this.target = target;

		// Each lookup is required: the quoted field name is used in the error raised when the id
		// is missing or the view has another type.
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.edit_label_recycler, "field 'mRecyclerView'", RecyclerView.class);
		target.llCreateNewLabel = Utils.findRequiredViewAsType(source, R.id.llCreateNewLabel, "field 'llCreateNewLabel'", LinearLayout.class);
		target.llCreateNewLabelActive = Utils.findRequiredViewAsType(source, R.id.llCreateNewLabelActive, "field 'llCreateNewLabelActive'", LinearLayout.class);
		target.etCreateNewLabel = Utils.findRequiredViewAsType(source, R.id.etCreateNewLabel, "field 'etCreateNewLabel'", EditText.class);
		target.imgSaveCreateNewLabel = Utils.findRequiredViewAsType(source, R.id.imgSaveCreateNewLabel, "field 'imgSaveCreateNewLabel'", ImageView.class);
		target.imgCancelCreateNewLabel = Utils.findRequiredViewAsType(source, R.id.imgCancelCreateNewLabel, "field 'imgCancelCreateNewLabel'", ImageView.class);
		target.create_text_input_wrapper = Utils.findRequiredViewAsType(source, R.id.create_text_input_wrapper, "field 'create_text_input_wrapper'", TextInputLayout.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		EditLabelFragment target = this.target;
		// A second unbind finds the target already null and throws instead of silently doing
		// nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// The reference is dropped before the fields are cleared, so a later call fails at the
		// check above.
		this.target = null;

		target.mRecyclerView = null;
		target.llCreateNewLabel = null;
		target.llCreateNewLabelActive = null;
		target.etCreateNewLabel = null;
		target.imgSaveCreateNewLabel = null;
		target.imgCancelCreateNewLabel = null;
		target.create_text_input_wrapper = null;
	}
}
