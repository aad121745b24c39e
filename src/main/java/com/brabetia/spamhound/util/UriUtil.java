package com.brabetia.spamhound.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;

/**
 * Conversions between files and uris.
 */
public class UriUtil {

    /**
     * The path of a file uri, or null for other schemes.
     */
    public static String getFilePathFromUri(final Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static Uri getUriForResourceFile(final String path) {
        return path == null ? null : Uri.fromFile(new File(path));
    }
}
