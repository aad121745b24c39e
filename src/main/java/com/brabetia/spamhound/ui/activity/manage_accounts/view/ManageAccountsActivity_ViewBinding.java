/*
 * Connects ManageAccountsActivity's view fields to its layout and sends sign-out button clicks to
 * showSignOutDialog, following ButterKnife's Unbinder contract. The constructor fills the fields
 * and attaches the listener. unbind, called once when the views are no longer needed, clears them
 * again.
 */
package com.brabetia.spamhound.ui.activity.manage_accounts.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class ManageAccountsActivity_ViewBinding implements Unbinder {
  private ManageAccountsActivity target;

  private View view2131362340;

  @UiThread
  public ManageAccountsActivity_ViewBinding(ManageAccountsActivity target) {
    // With no root given, lookups start from the window's decor view, so the activity's content
    // must already be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ManageAccountsActivity_ViewBinding(final ManageAccountsActivity target, View source) {
    this.target = target;

    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.contentContainer, "field 'contentContainer'", ViewGroup.class);
    target.accountsRv = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'accountsRv'", RecyclerView.class);
    // The button is looked up once and serves as both the field and the click target;
    // findRequiredView throws if the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.signOutBtn, "field 'signOutBtn' and method 'showSignOutDialog'");
    target.signOutBtn = Utils.castView(view, R.id.signOutBtn, "field 'signOutBtn'", Button.class);
    // Kept so that unbind can detach the listener later.
    view2131362340 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSignOutDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind finds target already null and throws.
    ManageAccountsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.contentContainer = null;
    target.accountsRv = null;
    target.signOutBtn = null;

    // Removing the listener drops the anonymous listener's reference to the activity.
    view2131362340.setOnClickListener(null);
    view2131362340 = null;
  }
}
