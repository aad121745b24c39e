/*
 * Binds SMSFilterFragment's annotated view fields by id from the inflated layout, and routes
 * clicks on the action button to onClickAddRule through a DebouncingOnClickListener. Each lookup
 * throws if its view is missing or has the wrong type. unbind nulls the fields and removes the
 * click listener; it can run only once.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class SMSFilterFragment_ViewBinding implements Unbinder {
  private SMSFilterFragment target;

  /**
   * Holds the action button so unbind can remove its click listener after the fragment's field is
   * nulled.
   */
  private View view2131362073;

  @UiThread
  public SMSFilterFragment_ViewBinding(final SMSFilterFragment target, View source) {
    this.target = target;

    View view;
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.fragment_sms_filter_pager, "field 'mViewPager'", ViewPager.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_sms, "field 'mToolbar'", Toolbar.class);
    target.mRevealView = Utils.findRequiredView(source, R.id.reveal, "field 'mRevealView'");
    target.mRevealBackgroundView = Utils.findRequiredView(source, R.id.revealBackground, "field 'mRevealBackgroundView'");
    // One lookup serves both the field and the click binding, so the error message names both.
    view = Utils.findRequiredView(source, R.id.fragment_filter_action_button, "field 'mActionButton' and method 'onClickAddRule'");
    target.mActionButton = Utils.castView(view, R.id.fragment_filter_action_button, "field 'mActionButton'", FloatingActionButton.class);
    view2131362073 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddRule();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SMSFilterFragment target = this.target;
    // A null target means unbind has already run, so a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mViewPager = null;
    target.mToolbar = null;
    target.mRevealView = null;
    target.mRevealBackgroundView = null;
    target.mActionButton = null;

    view2131362073.setOnClickListener(null);
    view2131362073 = null;
  }
}
