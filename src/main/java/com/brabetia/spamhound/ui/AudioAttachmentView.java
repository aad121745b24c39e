/*
 * Plays one audio part. The first tap creates and prepares a MediaPlayer for the bound part, and
 * later taps pause and resume it. The player is released when another part is bound or the view
 * leaves the window.
 */
package com.brabetia.spamhound.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.MessagePartData;

import java.io.IOException;

/**
 * An audio part with a play/pause button that plays the part's content through MediaPlayer.
 */
public class AudioAttachmentView extends LinearLayout {
    private final Button mPlayButton;
    private MessagePartData mPart;
    /**
     * Null until the first play; when set, it is prepared for mPart and keeps its position across
     * pauses.
     */
    private MediaPlayer mMediaPlayer;

    public AudioAttachmentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPlayButton = new Button(context);
        mPlayButton.setText(R.string.convui_audio_play);
        mPlayButton.setOnClickListener(v -> togglePlayback());
        addView(mPlayButton);
    }

    public void bindMessagePartData(final MessagePartData part, final boolean incoming,
                                    final boolean showAsSelected) {
        // Compared by reference: binding the same object again keeps playback, while a different
        // object with the same uri still releases it.
        if (mPart != part) {
            releasePlayer();
        }
        mPart = part;
        setActivated(showAsSelected);
    }

    private void togglePlayback() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayButton.setText(R.string.convui_audio_play);
            return;
        }
        if (mMediaPlayer == null) {
            // With no part or no content uri, the tap does nothing.
            if (mPart == null || mPart.getContentUri() == null) {
                return;
            }
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(getContext(), mPart.getContentUri());
                // prepare() blocks until the player is ready; on failure the player is released
                // and the button stays on play.
                mMediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                releasePlayer();
                return;
            }
            // Only the label resets on completion; the player is kept, so the next start() plays
            // from the beginning.
            mMediaPlayer.setOnCompletionListener(mp -> mPlayButton.setText(R.string.convui_audio_play));
        }
        mMediaPlayer.start();
        mPlayButton.setText(R.string.convui_audio_pause);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPlayButton.setText(R.string.convui_audio_play);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }
}
