/*
 * Looks up the filter row's text layout, pattern field and delete icon inside a source view and
 * stores them into the fields of a FiltersAdapter.FilterViewHolder, and clears those fields again
 * in unbind. Construction binds, and unbind may run once afterwards.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.FilterEditText;

public class FiltersAdapter$FilterViewHolder_ViewBinding implements Unbinder {
  private FiltersAdapter.FilterViewHolder target;

  @UiThread
  public FiltersAdapter$FilterViewHolder_ViewBinding(FiltersAdapter.FilterViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws with the quoted field name if the id is missing from source or the view
    // is not of the given class, so a holder is never left with some of these fields unset.
    target.filterLay = Utils.findRequiredViewAsType(source, R.id.filterContentLay, "field 'filterLay'", TextInputLayout.class);
    target.filterEt = Utils.findRequiredViewAsType(source, R.id.filterContentEt, "field 'filterEt'", FilterEditText.class);
    target.deleteFilterIv = Utils.findRequiredViewAsType(source, R.id.deleteFilterIv, "field 'deleteFilterIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FiltersAdapter.FilterViewHolder target = this.target;
    // The target is nulled on the first call, so any second unbind reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterLay = null;
    target.filterEt = null;
    target.deleteFilterIv = null;
  }
}
