/*
 * Message part for media chosen from a picker, adding the on-screen rect the item starts from to
 * the base part's text, type, URI, size and draft flag. Each shorter constructor passes on to the
 * full one, with null text or a false draft flag as defaults.
 */
package com.brabetia.spamhound.datamodel.data;

import android.graphics.Rect;
import android.net.Uri;

public class MediaPickerMessagePartData extends MessagePartData {
    private final Rect mStartRect;

    public MediaPickerMessagePartData(final Rect startRect,
            final String contentType, final Uri contentUri,
            final int width, final int height) {
        this(startRect, null, contentType, contentUri, width, height);
    }

    public MediaPickerMessagePartData(final Rect startRect, final String text,
            final String contentType, final Uri contentUri, final int width, final int height) {
        this(startRect, text, contentType, contentUri, width, height, false);
    }

    public MediaPickerMessagePartData(final Rect startRect,
            final String contentType, final Uri contentUri,
            final int width, final int height, final boolean isDraft) {
        this(startRect, null, contentType, contentUri, width, height, isDraft);
    }

    public MediaPickerMessagePartData(final Rect startRect, final String text,
            final String contentType, final Uri contentUri,
            final int width, final int height, final boolean isDraft) {
        super(text, contentType, contentUri, width, height, isDraft);
        mStartRect = startRect;
    }

    public Rect getStartRect() {
        return mStartRect;
    }

    public void setStartRect(final Rect startRect) {
        // Copies the coordinates into the Rect held since construction rather than replacing it.
        // That Rect must therefore be non-null, and any caller holding it sees the change.
        mStartRect.set(startRect);
    }

}
