/*
 * Binds the image and caption views of an image preview holder, after the parent binding has bound
 * the close button.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.brabetia.spamhound.R;

public class AttachmentPreviewAdapter$ImageViewHolder_ViewBinding extends AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding {
  private AttachmentPreviewAdapter.ImageViewHolder target;

  @UiThread
  public AttachmentPreviewAdapter$ImageViewHolder_ViewBinding(
      AttachmentPreviewAdapter.ImageViewHolder target, View source) {
    super(target, source);
    this.target = target;

    // Both lookups throw if the image layout lacks either id, so the caption view must exist in
    // that layout.
    target.mImage = Utils.findRequiredViewAsType(source, R.id.attachment_image_view, "field 'mImage'", ImageView.class);
    target.mCaption = Utils.findRequiredViewAsType(source, R.id.caption, "field 'mCaption'", TextView.class);
  }

  @Override
  public void unbind() {
    AttachmentPreviewAdapter.ImageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mCaption = null;

    // Subclass fields are cleared before the parent clears mClose; calling unbind twice throws at
    // the check above.
    super.unbind();
  }
}
