/*
 * Connects a ContactsFragment to its inflated layout by looking up each of the five view fields by
 * id in the source view. It also routes clicks on the start-conversation layout to the fragment's
 * onClickConversation. unbind undoes this once: it clears the fields and removes the click
 * listener.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class ContactsFragment_ViewBinding implements Unbinder {
  private ContactsFragment target;

  /**
   * Kept so unbind can detach the click listener from the same view it was set on.
   */
  private View view2131361843;

  @UiThread
  public ContactsFragment_ViewBinding(final ContactsFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with a message naming the field if the id is missing or the view
    // has another type.
    target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.activity_create_parent, "field 'mParentLayout'", CoordinatorLayout.class);
    target.mAllContactList = Utils.findRequiredViewAsType(source, R.id.activity_create_all_contact_list, "field 'mAllContactList'", RecyclerView.class);
    target.mTopContactsList = Utils.findRequiredViewAsType(source, R.id.activity_create_fav_contact_list, "field 'mTopContactsList'", RecyclerView.class);
    target.mTopHeaderText = Utils.findRequiredViewAsType(source, R.id.activity_create_fav_contact_header, "field 'mTopHeaderText'", TextView.class);
    // One view serves as both a field and a click target, so it is found once and then cast
    // separately for the field.
    view = Utils.findRequiredView(source, R.id.activity_create_start_conversation, "field 'mStartGroupLayout' and method 'onClickConversation'");
    target.mStartGroupLayout = Utils.castView(view, R.id.activity_create_start_conversation, "field 'mStartGroupLayout'", LinearLayout.class);
    view2131361843 = view;
    // The debouncing listener drops rapid repeat clicks before they reach the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickConversation(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsFragment target = this.target;
    // A second unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mParentLayout = null;
    target.mAllContactList = null;
    target.mTopContactsList = null;
    target.mTopHeaderText = null;
    target.mStartGroupLayout = null;

    // Removing the listener stops the view from keeping the fragment reachable through the
    // listener's captured target.
    view2131361843.setOnClickListener(null);
    view2131361843 = null;
  }
}
