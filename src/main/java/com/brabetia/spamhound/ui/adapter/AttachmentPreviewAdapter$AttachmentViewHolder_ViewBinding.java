/*
 * Binds the close button that every attachment preview holder shares. Each holder-specific binding
 * extends this class, calls its constructor first and calls its unbind last.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding implements Unbinder {
  private AttachmentPreviewAdapter.AttachmentViewHolder target;

  @UiThread
  public AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding(
      AttachmentPreviewAdapter.AttachmentViewHolder target, View source) {
    this.target = target;

    // Throws if the inflated item layout lacks attachment_close_button or has a view of another
    // type under that id.
    target.mClose = Utils.findRequiredViewAsType(source, R.id.attachment_close_button, "field 'mClose'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AttachmentPreviewAdapter.AttachmentViewHolder target = this.target;
    // A second unbind throws here instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mClose = null;
  }
}
