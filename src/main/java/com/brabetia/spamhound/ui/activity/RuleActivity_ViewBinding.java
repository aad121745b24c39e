/*
 * Connects RuleActivity's annotated view fields and click methods to views found under a root
 * view, and undoes this in unbind. The one-argument constructor uses the window's decor view as
 * the root. Each lookup throws if the id is missing or the view has the wrong type, naming the
 * field or method in the message.
 */
package com.brabetia.spamhound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.BetterSpinner;

/**
 * The activity's layout must already be set before construction, since every lookup below requires
 * its view and throws if the id is absent.
 */
public class RuleActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; unbind checks it to detect a second call.
   */
  private RuleActivity target;
  /**
   * These six fields keep the views that got click listeners, so unbind can detach those listeners
   * after the activity's own fields are cleared.
   */
  private View viewAddFromContactsRuleBtn;
  private View viewFragmentRuleBodyTitle;
  private View viewActivityRuleSenderTitle;
  private View viewFeedbackBtn;
  private View viewActivateRuleBtn;
  private View viewDeleteRuleBtn;

  @UiThread
  public RuleActivity_ViewBinding(RuleActivity target) {
    // Passing the decor view makes the whole window the search root, so ids anywhere in the
    // activity's content are found.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The source can be any view that contains all the ids. Fields are assigned in this order, so a
   * failed lookup part-way leaves the earlier fields already set.
   */
  @UiThread
  public RuleActivity_ViewBinding(final RuleActivity target, View source) {
    this.target = target;

    View view;
    // The view is found once and then cast, so the same instance both fills the field and receives
    // the listener. The message names both field and method, so a missing id points at both.
    view = Utils.findRequiredView(source, R.id.addFromContactsRuleBtn, "field 'addFromContactsRuleBtn' and method 'onAddFromContactsBtnClick'");
    target.addFromContactsRuleBtn = Utils.castView(view, R.id.addFromContactsRuleBtn, "field 'addFromContactsRuleBtn'", Button.class);
    viewAddFromContactsRuleBtn = view;
    // DebouncingOnClickListener passes only the first of several rapid clicks to doClick, so a
    // double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Within this binding only this button calls onAddFromContactsBtnClick, so no view is
        // passed.
        target.onAddFromContactsBtnClick();
      }
    });
    // Fields without a click method are found and type-checked in one call; a wrong type throws
    // here rather than leaving a bad cast for later.
    target.cardFromContactsRule = Utils.findRequiredViewAsType(source, R.id.cardFromContact, "field 'cardFromContactsRule'", CardView.class);
    target.spaceFromContactsRule = Utils.findRequiredViewAsType(source, R.id.spaceFromContact, "field 'spaceFromContactsRule'", Space.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.activity_rule_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTitleEditText = Utils.findRequiredViewAsType(source, R.id.activity_rule_title_edittext, "field 'mTitleEditText'", EditText.class);
    target.mParentlayout = Utils.findRequiredViewAsType(source, R.id.activity_rule_parent_layout, "field 'mParentlayout'", ViewGroup.class);
    // The body and sender titles both route to onClickAddRule and pass the clicked view, so the
    // handler receives which of the two was tapped.
    view = Utils.findRequiredView(source, R.id.fragment_rule_body_title, "field 'mBodyTitle' and method 'onClickAddRule'");
    target.mBodyTitle = Utils.castView(view, R.id.fragment_rule_body_title, "field 'mBodyTitle'", TextView.class);
    viewFragmentRuleBodyTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the view this listener is attached to, the body title TextView.
        target.onClickAddRule(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_rule_sender_title, "field 'mSenderTitle' and method 'onClickAddRule'");
    target.mSenderTitle = Utils.castView(view, R.id.activity_rule_sender_title, "field 'mSenderTitle'", TextView.class);
    viewActivityRuleSenderTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddRule(p0);
      }
    });
    target.senderFiltersRecyclerView = Utils.findRequiredViewAsType(source, R.id.activity_rule_sender_view_pager, "field 'senderFiltersRecyclerView'", RecyclerView.class);
    target.bodyFiltersRecyclerView = Utils.findRequiredViewAsType(source, R.id.activity_rule_body_view_pager, "field 'bodyFiltersRecyclerView'", RecyclerView.class);
    target.bodyFilterTypeSpinner = Utils.findRequiredViewAsType(source, R.id.bodyFilterTypeSpinner, "field 'bodyFilterTypeSpinner'", BetterSpinner.class);
    target.senderFilterTypeSpinner = Utils.findRequiredViewAsType(source, R.id.senderFilterTypeSpinner, "field 'senderFilterTypeSpinner'", BetterSpinner.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.activity_rule_scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.mTitleInputText = Utils.findRequiredViewAsType(source, R.id.activity_rule_title_input, "field 'mTitleInputText'", TextInputLayout.class);
    target.senderCaseSensitiveSwitch = Utils.findRequiredViewAsType(source, R.id.senderCaseSensitiveSwitch, "field 'senderCaseSensitiveSwitch'", SwitchCompat.class);
    target.bodyCaseSensitiveSwitch = Utils.findRequiredViewAsType(source, R.id.bodyCaseSensitiveSwitch, "field 'bodyCaseSensitiveSwitch'", SwitchCompat.class);
    target.additionalButtonsLayout = Utils.findRequiredViewAsType(source, R.id.additionalButtonsLayout, "field 'additionalButtonsLayout'", ViewGroup.class);
    target.cardViewName = Utils.findRequiredViewAsType(source, R.id.activity_rule_card_view_name, "field 'cardViewName'", CardView.class);
    target.cardViewSender = Utils.findRequiredViewAsType(source, R.id.activity_rule_card_view_sender, "field 'cardViewSender'", CardView.class);
    target.cardViewBody = Utils.findRequiredViewAsType(source, R.id.activity_rule_card_view_body, "field 'cardViewBody'", CardView.class);
    target.progressIndicator = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressIndicator'", ProgressBar.class);
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.contentContainer, "field 'contentContainer'", ViewGroup.class);
    // The three action buttons below follow the same pattern, each calling a handler that takes no
    // arguments.
    view = Utils.findRequiredView(source, R.id.feedbackBtn, "field 'feedbackBtn' and method 'onFeedbackBtnClick'");
    target.feedbackBtn = Utils.castView(view, R.id.feedbackBtn, "field 'feedbackBtn'", Button.class);
    viewFeedbackBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.activateRuleBtn, "field 'activateRuleBtn' and method 'onActivateBtnClick'");
    target.activateRuleBtn = Utils.castView(view, R.id.activateRuleBtn, "field 'activateRuleBtn'", Button.class);
    viewActivateRuleBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActivateBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.deleteRuleBtn, "field 'deleteRuleBtn' and method 'onDeleteBtnClick'");
    target.deleteRuleBtn = Utils.castView(view, R.id.deleteRuleBtn, "field 'deleteRuleBtn'", Button.class);
    viewDeleteRuleBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteBtnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RuleActivity target = this.target;
    // A second unbind throws, so callers must unbind exactly once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target marks this binding as used up for the check above.
    this.target = null;

    // Nulling the fields lets the activity drop its references to the view tree, so any use of
    // them after unbind fails with a NullPointerException instead of touching stale views.
    target.addFromContactsRuleBtn = null;
    target.cardFromContactsRule = null;
    target.spaceFromContactsRule = null;
    target.mToolbar = null;
    target.mTitleEditText = null;
    target.mParentlayout = null;
    target.mBodyTitle = null;
    target.mSenderTitle = null;
    target.senderFiltersRecyclerView = null;
    target.bodyFiltersRecyclerView = null;
    target.bodyFilterTypeSpinner = null;
    target.senderFilterTypeSpinner = null;
    target.scrollView = null;
    target.mTitleInputText = null;
    target.senderCaseSensitiveSwitch = null;
    target.bodyCaseSensitiveSwitch = null;
    target.additionalButtonsLayout = null;
    target.cardViewName = null;
    target.cardViewSender = null;
    target.cardViewBody = null;
    target.progressIndicator = null;
    target.contentContainer = null;
    target.feedbackBtn = null;
    target.activateRuleBtn = null;
    target.deleteRuleBtn = null;

    // Each listener is an anonymous class holding the target activity, so removing it from the
    // view breaks that link; the view fields are then nulled as well.
    viewAddFromContactsRuleBtn.setOnClickListener(null);
    viewAddFromContactsRuleBtn = null;
    viewFragmentRuleBodyTitle.setOnClickListener(null);
    viewFragmentRuleBodyTitle = null;
    viewActivityRuleSenderTitle.setOnClickListener(null);
    viewActivityRuleSenderTitle = null;
    viewFeedbackBtn.setOnClickListener(null);
    viewFeedbackBtn = null;
    viewActivateRuleBtn.setOnClickListener(null);
    viewActivateRuleBtn = null;
    viewDeleteRuleBtn.setOnClickListener(null);
    viewDeleteRuleBtn = null;
  }
}
