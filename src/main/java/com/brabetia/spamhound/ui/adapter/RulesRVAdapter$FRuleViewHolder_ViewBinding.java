/*
 * Finds the rule row's title, check image, sender and body texts and parent layout inside a source
 * view and assigns them to a RulesRVAdapter.FRuleViewHolder, then nulls all five fields in unbind.
 * Unbind can run once per binding.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class RulesRVAdapter$FRuleViewHolder_ViewBinding implements Unbinder {
  private RulesRVAdapter.FRuleViewHolder target;

  @UiThread
  public RulesRVAdapter$FRuleViewHolder_ViewBinding(RulesRVAdapter.FRuleViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws, naming the quoted field, if the id is absent or the view has
    // another class.
    target.title = Utils.findRequiredViewAsType(source, R.id.item_rule_title_text, "field 'title'", TextView.class);
    target.checkImage = Utils.findRequiredViewAsType(source, R.id.item_rule_check_image, "field 'checkImage'", ImageView.class);
    target.senderText = Utils.findRequiredViewAsType(source, R.id.item_rule_sender_text, "field 'senderText'", TextView.class);
    target.bodyText = Utils.findRequiredViewAsType(source, R.id.item_rule_body_text, "field 'bodyText'", TextView.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.item_rule_parent_layout, "field 'parentLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied locally and the field is nulled before the holder fields are cleared,
    // so a repeated call hits the IllegalStateException instead of clearing twice.
    RulesRVAdapter.FRuleViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.checkImage = null;
    target.senderText = null;
    target.bodyText = null;
    target.parentLayout = null;
  }
}
