/*
 * Finds the flag image view inside a source view, stores it into
 * SearchViewFlagAdapter.ViewHolder.ivFlag, and nulls it in unbind. The first unbind clears the
 * stored target, so a second one throws IllegalStateException.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class SearchViewFlagAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchViewFlagAdapter.ViewHolder target;

  @UiThread
  public SearchViewFlagAdapter$ViewHolder_ViewBinding(SearchViewFlagAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The lookup throws naming the field if the id is missing or the view is not an ImageView.
    target.ivFlag = Utils.findRequiredViewAsType(source, R.id.ivFlag, "field 'ivFlag'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchViewFlagAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlag = null;
  }
}
