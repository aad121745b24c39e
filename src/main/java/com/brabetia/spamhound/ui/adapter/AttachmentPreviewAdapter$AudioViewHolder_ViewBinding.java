/*
 * Binds the audio attachment view of an audio preview holder, adding to the close button that the
 * parent binding has already bound.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.AudioAttachmentView;

public class AttachmentPreviewAdapter$AudioViewHolder_ViewBinding extends AttachmentPreviewAdapter$AttachmentViewHolder_ViewBinding {
  private AttachmentPreviewAdapter.AudioViewHolder target;

  @UiThread
  public AttachmentPreviewAdapter$AudioViewHolder_ViewBinding(
      AttachmentPreviewAdapter.AudioViewHolder target, View source) {
    super(target, source);
    // Kept in a field of its own because the parent's target field is private and typed to the
    // base holder.
    this.target = target;

    target.mAudioAttachmentView = Utils.findRequiredViewAsType(source, R.id.audio_attachment_view, "field 'mAudioAttachmentView'", AudioAttachmentView.class);
  }

  @Override
  public void unbind() {
    AttachmentPreviewAdapter.AudioViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAudioAttachmentView = null;

    // The parent then clears mClose and runs its own already-cleared check.
    super.unbind();
  }
}
