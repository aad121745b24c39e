/*
 * Binds the conversation fragment's list, divider, no-reply text, snackbar parent and compose view
 * from the fragment's view; findRequiredViewAsType fails if a view is missing or of another type.
 */
package com.brabetia.spamhound.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.ComposeMessageView;

/**
 * The binding keeps its target only so that unbind can null the target's fields.
 */
public class ConversationFragment_ViewBinding implements Unbinder {
    private ConversationFragment target;

    @UiThread
    public ConversationFragment_ViewBinding(ConversationFragment target, View source) {
        this.target = target;

        // The quoted field names appear only in the exception message when a lookup fails, so a
        // layout without these ids fails at bind time instead of leaving a null field.
        target.mConversationRecycler = Utils.findRequiredViewAsType(source, R.id.conversation_recycler, "field 'mConversationRecycler'", RecyclerView.class);
        target.mDivider = Utils.findRequiredView(source, R.id.conversation_divider, "field 'mDivider'");
        target.mNoReplyView = Utils.findRequiredViewAsType(source, R.id.conversation_no_reply_notification, "field 'mNoReplyView'", TextView.class);
        target.parentView = Utils.findRequiredView(source, R.id.conversation_parent, "field 'parentView'");
        target.mComposeMessageView = Utils.findRequiredViewAsType(source, R.id.conversation_compose_view, "field 'mComposeMessageView'", ComposeMessageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ConversationFragment target = this.target;
        // A second unbind throws; BaseFragment avoids this by dropping its Unbinder after the
        // first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields releases the fragment's references to the destroyed view hierarchy.
        target.mConversationRecycler = null;
        target.mDivider = null;
        target.mNoReplyView = null;
        target.parentView = null;
        target.mComposeMessageView = null;
    }
}
