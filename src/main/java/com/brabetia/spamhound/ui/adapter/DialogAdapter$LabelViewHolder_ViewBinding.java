/*
 * Fills the text and check box fields of DialogAdapter.LabelViewHolder from the row view and
 * clears them on unbind; each lookup is required, so a layout missing either id fails when the
 * holder is built.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class DialogAdapter$LabelViewHolder_ViewBinding implements Unbinder {
  private DialogAdapter.LabelViewHolder target;

  @UiThread
  public DialogAdapter$LabelViewHolder_ViewBinding(DialogAdapter.LabelViewHolder target,
      View source) {
    this.target = target;

    target.mText = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'mText'", TextView.class);
    target.mCheck = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'mCheck'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogAdapter.LabelViewHolder target = this.target;
    // Guards against unbinding twice: after the first call target is null and this throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mCheck = null;
  }
}
