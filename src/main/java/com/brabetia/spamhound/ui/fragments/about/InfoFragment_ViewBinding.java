/*
 * Binds InfoFragment to its single clickable view and keeps that view so the listener can be
 * removed later.
 */
package com.brabetia.spamhound.ui.fragments.about;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

/**
 * Connects the tvBrabetia click to onClickLink and disconnects it on unbind.
 */
public class InfoFragment_ViewBinding implements Unbinder {
  private InfoFragment target;

  /**
   * Held only so unbind can detach the listener; without it the view would keep a reference to the
   * fragment.
   */
  private View tvBrabetiaView;

  @UiThread
  public InfoFragment_ViewBinding(final InfoFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tvBrabetia, "method 'onClickLink'");
    tvBrabetiaView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so one tap
    // opens the link once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLink(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    tvBrabetiaView.setOnClickListener(null);
    tvBrabetiaView = null;
  }
}
