package com.brabetia.spamhound.datamodel.media.descriptor;

import android.net.Uri;

/**
 * What to load for a contact avatar: the photo uri and the wanted and source sizes (-1 unknown).
 */
public class ContactImageDescriptor {

    public final Uri uri;
    public final int desiredWidth;
    public final int desiredHeight;
    public final int sourceWidth;
    public final int sourceHeight;

    public ContactImageDescriptor(Uri uri, int desiredWidth, int desiredHeight, int sourceWidth,
                                  int sourceHeight) {
        this.uri = uri;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
