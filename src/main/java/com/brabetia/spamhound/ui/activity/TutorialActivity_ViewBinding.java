/*
 * Connects TutorialActivity's annotated view fields and click methods to views found under a root
 * view, and undoes this in unbind. The one-argument constructor uses the window's decor view as
 * the root. Each lookup throws if the id is missing or the view has the wrong type, naming the
 * field or method in the message.
 */
package com.brabetia.spamhound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  /**
   * Kept only so unbind can detach the skip button's listener.
   */
  private View view2131361904;

  /**
   * Kept only so unbind can detach the next button's listener.
   */
  private View view2131361903;

  @UiThread
  public TutorialActivity_ViewBinding(TutorialActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    View view;
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.ll_tutorial_main, "field 'mMainLayout'", LinearLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_tutorial_image, "field 'mImage'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_tutorial_title, "field 'mTitle'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.tv_tutorial_desc, "field 'mDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_tutorial_skip, "field 'mSkip' and method 'skipTutorial'");
    target.mSkip = Utils.castView(view, R.id.btn_tutorial_skip, "field 'mSkip'", Button.class);
    view2131361904 = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before they reach skipTutorial.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipTutorial(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tutorial_next, "field 'mNext' and method 'nextPage'");
    target.mNext = Utils.castView(view, R.id.btn_tutorial_next, "field 'mNext'", Button.class);
    view2131361903 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextPage(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialActivity target = this.target;
    // unbind may run only once; a second call finds target cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainLayout = null;
    target.mImage = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mSkip = null;
    target.mNext = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // listener classes.
    view2131361904.setOnClickListener(null);
    view2131361904 = null;
    view2131361903.setOnClickListener(null);
    view2131361903 = null;
  }
}
