/*
 * Binds the video thumbnail view of a video preview holder, adding to the close button that the
 * parent binding has already bound.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.VideoThumbnailView;

public class AttachmentPreviewAdapter$VideoViewHolder_ViewBinding extends AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding {
  private AttachmentPreviewAdapter.VideoViewHolder target;

  @UiThread
  public AttachmentPreviewAdapter$VideoViewHolder_ViewBinding(
      AttachmentPreviewAdapter.VideoViewHolder target, View source) {
    // The parent constructor runs first, so a missing close button fails before the thumbnail
    // lookup happens.
    super(target, source);
    this.target = target;

    target.mVideoThumbnailView = Utils.findRequiredViewAsType(source, R.id.attachment_video_thumbnail, "field 'mVideoThumbnailView'", VideoThumbnailView.class);
  }

  @Override
  public void unbind() {
    AttachmentPreviewAdapter.VideoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoThumbnailView = null;

    // Ends in the parent's unbind, which nulls mClose.
    super.unbind();
  }
}
