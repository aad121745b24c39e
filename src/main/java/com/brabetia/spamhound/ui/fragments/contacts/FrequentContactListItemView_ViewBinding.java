/*
 * Assigns FrequentContactListItemView's five child-view fields by looking up their ids in a source
 * view. The one-argument constructor uses the item view itself as the source. unbind clears those
 * fields again and may run only once.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.ContactIconView;

public class FrequentContactListItemView_ViewBinding implements Unbinder {
  private FrequentContactListItemView target;

  @UiThread
  public FrequentContactListItemView_ViewBinding(FrequentContactListItemView target) {
    // The item view acts as both the target of the fields and the hierarchy that is searched.
    this(target, target);
  }

  @UiThread
  public FrequentContactListItemView_ViewBinding(FrequentContactListItemView target, View source) {
    this.target = target;

    // Each lookup requires that the id exists and the view has the stated type; otherwise it fails
    // with a message naming the field.
    target.photo = Utils.findRequiredViewAsType(source, R.id.item_top_contact_photo, "field 'photo'", ContactIconView.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.item_top_contact_parent, "field 'parent'", LinearLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.item_top_contact_name, "field 'name'", TextView.class);
    target.number = Utils.findRequiredViewAsType(source, R.id.item_top_contact_number, "field 'number'", TextView.class);
    target.mCheckMark = Utils.findRequiredViewAsType(source, R.id.item_top_contact_checkmark, "field 'mCheckMark'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrequentContactListItemView target = this.target;
    // A repeated unbind throws, because the first unbind already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the item view's references to its children.
    target.photo = null;
    target.parent = null;
    target.name = null;
    target.number = null;
    target.mCheckMark = null;
  }
}
