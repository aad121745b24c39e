/*
 * Wires the four buttons of TutorialSignIn's layout to its click methods; only listeners are
 * bound, no fields. Lookups use the decor view when no root is given and throw, naming the method,
 * if an id is missing. unbind clears the target and removes every listener, and throws if called a
 * second time.
 */
package com.brabetia.spamhound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class TutorialSignIn_ViewBinding implements Unbinder {
  private TutorialSignIn target;

  /**
   * The four view fields hold, in order, the Facebook, Twitter, Google and skip buttons, so unbind
   * can detach each listener.
   */
  private View view2131362337;

  private View view2131362339;

  private View view2131362338;

  private View view2131362345;

  @UiThread
  public TutorialSignIn_ViewBinding(TutorialSignIn target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TutorialSignIn_ViewBinding(final TutorialSignIn target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.signInFbBtn, "method 'onSignInWithFbClick'");
    view2131362337 = view;
    // Each listener is a DebouncingOnClickListener, so a rapid repeat click is dropped before
    // reaching the activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignInWithFbClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.signInTwBtn, "method 'onSignInWithTwitterClick'");
    view2131362339 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignInWithTwitterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.signInGoogleBtn, "method 'onSignInWithGoogleClick'");
    view2131362338 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignInWithGoogleClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.skipBtn, "method 'onSkipClick'");
    view2131362345 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialSignIn target = this.target;
    // The target is cleared before the listeners are removed; a repeated call hits this check
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Removing the listeners drops the views' references to the activity held through the
    // anonymous classes.
    view2131362337.setOnClickListener(null);
    view2131362337 = null;
    view2131362339.setOnClickListener(null);
    view2131362339 = null;
    view2131362338.setOnClickListener(null);
    view2131362338 = null;
    view2131362345.setOnClickListener(null);
    view2131362345 = null;
  }
}
