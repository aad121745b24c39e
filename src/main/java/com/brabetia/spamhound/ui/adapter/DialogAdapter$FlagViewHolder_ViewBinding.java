/*
 * Fills the three view fields of DialogAdapter.FlagViewHolder by looking up the text, check box
 * and flag icon ids inside the row view, and clears them on unbind. findRequiredViewAsType throws
 * if a view is missing or has another type, so the row layout must contain all three ids with
 * matching widget types.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class DialogAdapter$FlagViewHolder_ViewBinding implements Unbinder {
  private DialogAdapter.FlagViewHolder target;

  @UiThread
  public DialogAdapter$FlagViewHolder_ViewBinding(DialogAdapter.FlagViewHolder target,
      View source) {
    this.target = target;

    target.mText = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'mText'", TextView.class);
    target.mCheck = Utils.findRequiredViewAsType(source, R.id.check_box, "field 'mCheck'", CheckBox.class);
    target.mImageViewIcon = Utils.findRequiredViewAsType(source, R.id.flag_icon, "field 'mImageViewIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogAdapter.FlagViewHolder target = this.target;
    // A second unbind fails here, because the first one set target to null before clearing the
    // holder's fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mCheck = null;
    target.mImageViewIcon = null;
  }
}
