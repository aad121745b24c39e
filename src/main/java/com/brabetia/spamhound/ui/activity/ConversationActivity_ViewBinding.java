/*
 * Binds the activity's parentView field to the container view by id, searching the window's decor
 * view when no source view is given; findRequiredViewAsType fails if the view is missing or of
 * another type. unbind clears the field and the stored target, and calling it a second time throws
 * IllegalStateException.
 */
package com.brabetia.spamhound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class ConversationActivity_ViewBinding implements Unbinder {
    private ConversationActivity target;

    @UiThread
    public ConversationActivity_ViewBinding(ConversationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ConversationActivity_ViewBinding(ConversationActivity target, View source) {
        this.target = target;

        target.parentView = Utils.findRequiredViewAsType(source, R.id.conversation_and_compose_container, "field 'parentView'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ConversationActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parentView = null;
    }
}
