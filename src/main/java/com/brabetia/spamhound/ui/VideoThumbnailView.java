package com.brabetia.spamhound.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.MessagePartData;

/**
 * A video part: the first frame of the video (loaded by Glide) under a play mark.
 */
public class VideoThumbnailView extends FrameLayout {
    private final ImageView mThumbnail;

    public VideoThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mThumbnail = new ImageView(context);
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mThumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final TextView playMark = new TextView(context);
        playMark.setText(R.string.convui_video_play);
        addView(playMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void setSource(final MessagePartData part, final boolean incomingMessage) {
        Glide.with(mThumbnail).load(part.getContentUri()).into(mThumbnail);
    }
}
