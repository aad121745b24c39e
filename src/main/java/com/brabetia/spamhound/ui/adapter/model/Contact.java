package com.brabetia.spamhound.ui.adapter.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact with its name, photo uri and phone numbers.
 */
public class Contact {

    private final String mName;
    private final Uri mUri;
    private final List<Phone> mPhones;

    public Contact(String name, Uri uri, List<Phone> phones) {
        mName = name;
        mUri = uri;
        mPhones = new ArrayList<>(phones);
    }

    public Contact(Contact contact) {
        this(contact.mName, contact.mUri, contact.mPhones);
    }

    public String getName() {
        return mName;
    }

    public Uri getUri() {
        return mUri;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    /**
     * Leaves this contact with the given number only.
     */
    public void setPhone(Phone phone) {
        mPhones.clear();
        mPhones.add(phone);
    }
}
