/*
 * Shows a RecyclerView strip of message attachment previews and picks a layout and holder for each
 * item from its content type. Images load through Glide, video and audio use their own views, and
 * pending attachments appear as sized placeholders. getItemViewType decides the type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder back to
 * that type, so the three switches must stay in step. Each item's click, long click and close
 * button report to the listener passed in at construction.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.MessagePartData;
import com.brabetia.spamhound.datamodel.data.PendingAttachmentData;
import com.brabetia.spamhound.mmslib.ContentType;
import com.brabetia.spamhound.ui.AudioAttachmentView;
import com.brabetia.spamhound.ui.VideoThumbnailView;
import com.brabetia.spamhound.util.UiUtils;
import com.brabetia.spamhound.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPreviewAdapter
        extends RecyclerView.Adapter<AttachmentPreviewAdapter.AttachmentViewHolder> {

  /**
   * View type ids returned by getItemViewType and switched on in both create and bind.
   */
  private static final int TYPE_IMAGE = 0;
  private static final int TYPE_VIDEO = 1;
  private static final int TYPE_AUDIO = 2;
  private static final int TYPE_PENDING = 3;

  /**
   * The constructor replaces this initial list with the caller's list and does not copy it, so any
   * change to that list must be followed by a notify call.
   */
  private List<MessagePartData> mAttachments = new ArrayList<>();
  private OnAttachmentClickListener mClickListener;

  public AttachmentPreviewAdapter(List<MessagePartData> list, OnAttachmentClickListener clickListener) {
    mAttachments = list;
    mClickListener = clickListener;
  }

  @Override
  public AttachmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View root;

    switch (viewType) {
      case TYPE_VIDEO:
        root = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.attachment_single_video, viewGroup, false);
        return new VideoViewHolder(root);

      case TYPE_AUDIO:
        root = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.attachment_single_audio, viewGroup, false);
        return new AudioViewHolder(root);

      case TYPE_PENDING:
        root = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.attachment_pending_item, viewGroup, false);
        return new PendingViewHolder(root);

      case TYPE_IMAGE:
        root = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.attachment_single_image, viewGroup, false);
        return new ImageViewHolder(root);
      // getItemViewType only returns the four types above, so this branch is never reached.
      default:
        return null;
    }
  }

  @Override
  public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
    MessagePartData data = mAttachments.get(holder.getAdapterPosition());
    switch (holder.getItemViewType()) {
      case TYPE_IMAGE:
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

        // Clearing first cancels any load still pending on a recycled view, so an older image
        // cannot land on top of the new one.
        Glide.with(imageViewHolder.mImage)
                .clear(imageViewHolder.mImage);
        Glide.with(imageViewHolder.mImage)
                .load(getAttachmentPreviewSrc(data))
                .apply(new RequestOptions().transforms(
                        new CenterCrop(),
                        new RoundedCorners(16)))
                .into(imageViewHolder.mImage);
        break;
      case TYPE_VIDEO:
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

        videoViewHolder.mVideoThumbnailView.setSource(data, false);
        break;
      case TYPE_AUDIO:
        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;

        audioViewHolder.mAudioAttachmentView.bindMessagePartData(data, false, false);
        break;
      case TYPE_PENDING:
        PendingViewHolder pendingViewHolder = (PendingViewHolder) holder;
        ViewGroup.LayoutParams params = pendingViewHolder.mPendingAttachment.getLayoutParams();
        Context context = holder.itemView.getContext();
        int size = context.getResources().getDimensionPixelSize(R.dimen.pending_attachment_size);
        // -1 means the size is unknown, so fall back to the default size
        int width = data.getWidth();
        // Example: for data sized -1 by 200, the width becomes the pending_attachment_size
        // dimension and the height stays 200.
        params.width = width == -1 ? size : width;
        int height = data.getHeight();
        params.height = height == -1 ? size : height;
        break;
    }

    // Captured at each bind, so the listeners always report the item bound here; a rebind replaces
    // them.
    MessagePartData attachment = mAttachments.get(holder.getAdapterPosition());
    // Click and long click both go through onAttachmentClick with the item's on-screen bounds, and
    // the boolean tells them apart. For a long click, the returned value tells Android whether the
    // press was consumed.
    holder.itemView.setOnClickListener(v -> mClickListener.onAttachmentClick(attachment, UiUtils.getMeasuredBoundsOnScreen(holder.itemView), false));
    holder.itemView.setOnLongClickListener(v -> mClickListener.onAttachmentClick(attachment, UiUtils.getMeasuredBoundsOnScreen(holder.itemView), true));
    holder.mClose.setOnClickListener(v -> mClickListener.onAttachmentClose(attachment));
  }

  @Override
  public int getItemCount() {
    return mAttachments.size();
  }

  @Nullable
  private Object getAttachmentPreviewSrc(MessagePartData messageData) {
    Uri contentUri = messageData.getContentUri();

    if (ContentType.isImageType(messageData.getContentType())) {
      String filePathFromUri = UriUtil.getFilePathFromUri(contentUri);

      return filePathFromUri == null ? contentUri : filePathFromUri;
    } else {
      return null;
    }
  }

  @Override
  public int getItemViewType(int position) {
    MessagePartData data = mAttachments.get(position);
    String contentType = data.getContentType();
    // Checked first, so a pending attachment gets the placeholder layout whatever its content
    // type.
    if (data instanceof PendingAttachmentData) {
      return TYPE_PENDING;
    }
    if (ContentType.isImageType(contentType)) {
      return TYPE_IMAGE;
    }
    if (ContentType.isAudioType(contentType)) {
      return TYPE_AUDIO;
    }
    if (ContentType.isVideoType(contentType)) {
      return TYPE_VIDEO;
    }

    // The base adapter returns 0, which equals TYPE_IMAGE, so any other content type uses the
    // image layout and gets a null preview source.
    return super.getItemViewType(position);
  }

  /**
   * Base holder for every layout, so each item layout must contain attachment_close_button.
   */
  public class AttachmentViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.attachment_close_button)
    ImageView mClose;

    public AttachmentViewHolder(View v) {
      super(v);
      // ButterKnife picks the binding for the holder's runtime class, so subclass fields are bound
      // by this call as well.
      ButterKnife.bind(this, v);
    }
  }

  public class ImageViewHolder extends AttachmentViewHolder {

    @BindView(R.id.attachment_image_view)
    ImageView mImage;

    @BindView(R.id.caption)
    TextView mCaption;

    public ImageViewHolder(View v) {
      super(v);
      ButterKnife.bind(this, v);
    }
  }

  public class VideoViewHolder extends AttachmentViewHolder {

    @BindView(R.id.attachment_video_thumbnail)
    VideoThumbnailView mVideoThumbnailView;

    /**
     * Relies on the bind call in the base constructor to fill mVideoThumbnailView.
     */
    public VideoViewHolder(View v) {
      super(v);
    }
  }

  public class AudioViewHolder extends AttachmentViewHolder {
    @BindView(R.id.audio_attachment_view)
    AudioAttachmentView mAudioAttachmentView;

    public AudioViewHolder(View v) {
      super(v);
    }
  }

  public class PendingViewHolder extends AttachmentViewHolder {

    @BindView(R.id.pending_item_view)
    ImageView mPendingAttachment;

    public PendingViewHolder(View v) {
      super(v);
    }
  }

  /**
   * Receives item events; onAttachmentClose fires from the close button of any item type.
   */
  public interface OnAttachmentClickListener {
    boolean onAttachmentClick(MessagePartData attachment, Rect bounds, boolean longClick);

    void onAttachmentClose(MessagePartData attachment);
  }
}
