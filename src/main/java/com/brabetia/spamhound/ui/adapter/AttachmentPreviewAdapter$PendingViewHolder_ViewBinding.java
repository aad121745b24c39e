/*
 * Binds the placeholder image of a pending attachment holder; onBindViewHolder later resizes it
 * through its layout params.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class AttachmentPreviewAdapter$PendingViewHolder_ViewBinding extends AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding {
  private AttachmentPreviewAdapter.PendingViewHolder target;

  @UiThread
  public AttachmentPreviewAdapter$PendingViewHolder_ViewBinding(
      AttachmentPreviewAdapter.PendingViewHolder target, View source) {
    super(target, source);
    this.target = target;

    // Throws if pending_item_view is missing or is not an ImageView.
    target.mPendingAttachment = Utils.findRequiredViewAsType(source, R.id.pending_item_view, "field 'mPendingAttachment'", ImageView.class);
  }

  @Override
  public void unbind() {
    AttachmentPreviewAdapter.PendingViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPendingAttachment = null;

    // Clears the close button through the parent binding after the local field has been nulled.
    super.unbind();
  }
}
