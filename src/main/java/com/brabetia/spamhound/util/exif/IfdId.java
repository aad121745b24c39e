package com.brabetia.spamhound.util.exif;

/**
 * The IFD types, which are used to specify the kind of the IFD.
 */
public interface IfdId {
    int TYPE_IFD_0 = 0;
    int TYPE_IFD_1 = 1;
    int TYPE_IFD_EXIF = 2;
    int TYPE_IFD_INTEROPERABILITY = 3;
    int TYPE_IFD_GPS = 4;
    /**
     * Count of the IFD kinds above, one past the highest id, so it can size arrays indexed by id.
     */
    int TYPE_IFD_COUNT = 5;
}
