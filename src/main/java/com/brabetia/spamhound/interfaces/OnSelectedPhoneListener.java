package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.ui.adapter.model.Contact;

public interface OnSelectedPhoneListener {
    /**
     * TYPE_ADDED and TYPE_REMOVED are the values passed as type to onSelectedPhone.
     */
    int TYPE_ADDED = 0;
    int TYPE_REMOVED = 1;
    void onSelectedPhone(Contact resultContact, int type);
}
