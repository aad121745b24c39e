package com.brabetia.spamhound.datamodel.data;

import android.net.Uri;

/**
 * An attachment picked for the draft whose content is still being loaded; it is shown as pending
 * in the attachment strip until it is replaced by a ready part.
 */
public class PendingAttachmentData extends MessagePartData {

    public PendingAttachmentData(final String contentType, final Uri contentUri) {
        super(null, contentType, contentUri, -1, -1, true);
    }
}
