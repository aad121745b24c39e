/*
 * Connects the seven view fields of ContactListItemView to their child views by id and disconnects
 * them again. The constructor looks each id up in source and casts it to the field's type, failing
 * with a message that names the field when a view is missing or of another type. unbind nulls
 * every field and may run once; a second call throws.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.ContactIconView;

public class ContactListItemView_ViewBinding implements Unbinder {
  private ContactListItemView target;

  @UiThread
  public ContactListItemView_ViewBinding(ContactListItemView target) {
    // With one argument the target view itself is searched for its children.
    this(target, target);
  }

  @UiThread
  public ContactListItemView_ViewBinding(ContactListItemView target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.item_contact_name, "field 'title'", TextView.class);
    target.phone = Utils.findRequiredViewAsType(source, R.id.item_contact_phone, "field 'phone'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.item_contact_type, "field 'type'", TextView.class);
    target.photo = Utils.findRequiredViewAsType(source, R.id.item_contact_photo, "field 'photo'", ContactIconView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.item_contact_header, "field 'header'", TextView.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.item_contact_parent, "field 'parent'", RelativeLayout.class);
    target.mCheckMark = Utils.findRequiredViewAsType(source, R.id.item_contact_checkmark, "field 'mCheckMark'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactListItemView target = this.target;
    // The target field doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.phone = null;
    target.type = null;
    target.photo = null;
    target.header = null;
    target.parent = null;
    target.mCheckMark = null;
  }
}
