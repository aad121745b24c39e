/*
 * Holds one gallery grid cell built from a MediaStore images cursor row. bind reads the row's id,
 * path, size and MIME type, or marks the cell as the special document-picker entry when the id is
 * "-1". The getters serve the grid, and constructMessagePartData turns a bound image into a
 * media-picker message part. The object can be bound again to a new row.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.brabetia.spamhound.util.UriUtil;

public class GalleryGridItemData {
    /**
     * The column order here must match the INDEX_ constants below, since bind reads columns by
     * position.
     */
    public static final String[] IMAGE_PROJECTION = {
        Images.Media._ID,                   // 0
        Images.Media.DATA,                  // 1
        Images.Media.WIDTH,                 // 2
        Images.Media.HEIGHT,                // 3
        Images.Media.MIME_TYPE,             // 4
        Images.Media.DATE_MODIFIED,         // 5
    };

    private static final int INDEX_ID             = 0;
    private static final int INDEX_DATA_PATH      = 1;
    private static final int INDEX_WIDTH          = 2;
    private static final int INDEX_HEIGHT         = 3;
    private static final int INDEX_MIME_TYPE      = 4;
    private static final int INDEX_DATE_MODIFIED  = 5;

    /**
     * Projection for an extra row whose only column is the id; an id equal to
     * ID_DOCUMENT_PICKER_ITEM marks the document-picker cell.
     */
    public static final String[] SPECIAL_ITEM_COLUMNS = { Images.Media._ID };
    public static final String ID_DOCUMENT_PICKER_ITEM = "-1";

    private String mPath;
    private String mContentType;
    private boolean mIsDocumentPickerItem;
    public Uri mUri;

    // The width and height of the image itself.
    private int mSourceWidth;
    private int mSourceHeight;

    private int mDesiredWidth;
    private int mDesiredHeight;

    public void bind(final Cursor cursor, int gridWidth, int gridHeight) {
        mIsDocumentPickerItem = TextUtils.equals(cursor.getString(INDEX_ID), ID_DOCUMENT_PICKER_ITEM);

        // The picker cell has no image, so its URI, type and sizes are cleared. mPath and the
        // desired sizes are left as they were from any earlier bind.
        if (mIsDocumentPickerItem) {
            mUri = null;
            mSourceWidth = -1;
            mSourceHeight = -1;
            mContentType = null;
            return;
        }

        int sourceWidth = cursor.getInt(INDEX_WIDTH);
        int sourceHeight = cursor.getInt(INDEX_HEIGHT);

        // A zero or negative size from the media store becomes -1, so a width of 0 is reported as
        // -1.
        if (sourceWidth <= 0) {
            sourceWidth = -1;
        }
        if (sourceHeight <= 0) {
            sourceHeight = -1;
        }
        mContentType = cursor.getString(INDEX_MIME_TYPE);
        mPath = cursor.getString(INDEX_DATA_PATH);
        // The URI is built from the file path, not from the row id.
        mUri = UriUtil.getUriForResourceFile(mPath);
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mDesiredHeight = gridHeight;
        mDesiredWidth = gridWidth;
    }

    public boolean isDocumentPickerItem() {
        return mIsDocumentPickerItem;
    }

    public Uri getImageUri() {
        return mUri;
    }

    public int getDesiredWidth() {
        return mDesiredWidth;
    }

    public int getDesiredHeight() {
        return mDesiredHeight;
    }

    public String getPath() {
        return mPath;
    }

    public int getSourceWidth() {
        return mSourceWidth;
    }

    public int getSourceHeight() {
        return mSourceHeight;
    }

    /**
     * Passes the source image size rather than the desired grid size, along with the rect the
     * picked item starts from on screen.
     */
    public MessagePartData constructMessagePartData(Rect startRect) {
        return new MediaPickerMessagePartData(startRect, mContentType, mUri, mSourceWidth, mSourceHeight);
    }

    public String getContentType() {
        return mContentType;
    }
}
