/*
 * Links the views of a FeedbackFragment layout to its fields and unlinks them. The constructor
 * looks up each view by id and requires it to exist with the expected type, failing at bind time
 * otherwise; unbind nulls those fields and the target, so a second unbind throws.
 */
package com.brabetia.spamhound.ui.fragments.about;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.SendFeedbackButton;

public class FeedbackFragment_ViewBinding implements Unbinder {
  private FeedbackFragment target;

  @UiThread
  public FeedbackFragment_ViewBinding(FeedbackFragment target, View source) {
    this.target = target;

    target.bSend = Utils.findRequiredViewAsType(source, R.id.bSend, "field 'bSend'", SendFeedbackButton.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
    target.etFeedback = Utils.findRequiredViewAsType(source, R.id.etFeedback, "field 'etFeedback'", EditText.class);
    target.inputLayoutName = Utils.findRequiredViewAsType(source, R.id.input_layout_name, "field 'inputLayoutName'", TextInputLayout.class);
    target.inputLayoutFeedback = Utils.findRequiredViewAsType(source, R.id.input_layout_Feedback, "field 'inputLayoutFeedback'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields marks this binding as used, which the null check above
    // relies on.
    this.target = null;

    target.bSend = null;
    target.etName = null;
    target.etFeedback = null;
    target.inputLayoutName = null;
    target.inputLayoutFeedback = null;
  }
}
