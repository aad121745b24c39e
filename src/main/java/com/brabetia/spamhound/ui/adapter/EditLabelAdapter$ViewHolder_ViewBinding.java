/*
 * Connects the seven fields of EditLabelAdapter.ViewHolder to views in the item layout. These are
 * the label text and its preview container, the edit container with its text field, the delete and
 * save icons, and the TextInputLayout that shows errors. Every lookup is required, so a layout
 * missing an id fails when the holder is made. unbind nulls all the fields and fails if it is
 * called a second time.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class EditLabelAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EditLabelAdapter.ViewHolder target;

  @UiThread
  public EditLabelAdapter$ViewHolder_ViewBinding(EditLabelAdapter.ViewHolder target, View source) {
    this.target = target;

    // The description string names the field in the exception thrown when the view is missing or
    // has another type.
    target.tvLabel = Utils.findRequiredViewAsType(source, R.id.tvLabel, "field 'tvLabel'", TextView.class);
    target.llPreView = Utils.findRequiredViewAsType(source, R.id.llPreView, "field 'llPreView'", LinearLayout.class);
    target.llEditView = Utils.findRequiredViewAsType(source, R.id.llEditView, "field 'llEditView'", LinearLayout.class);
    target.etLabel = Utils.findRequiredViewAsType(source, R.id.etLabel, "field 'etLabel'", EditText.class);
    target.imgLabelDelete = Utils.findRequiredViewAsType(source, R.id.imgLabelDelete, "field 'imgLabelDelete'", ImageView.class);
    target.imgLabelSave = Utils.findRequiredViewAsType(source, R.id.imgLabelSave, "field 'imgLabelSave'", ImageView.class);
    target.mNameWrapper = Utils.findRequiredViewAsType(source, R.id.rename_dialog_wrapper, "field 'mNameWrapper'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditLabelAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLabel = null;
    target.llPreView = null;
    target.llEditView = null;
    target.etLabel = null;
    target.imgLabelDelete = null;
    target.imgLabelSave = null;
    target.mNameWrapper = null;
  }
}
