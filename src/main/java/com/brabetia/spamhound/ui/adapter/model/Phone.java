package com.brabetia.spamhound.ui.adapter.model;

/**
 * One phone number of a contact with its type label.
 */
public class Phone {

    private final String mNumber;
    private final String mType;

    public Phone(String number, String type) {
        mNumber = number;
        mType = type;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getType() {
        return mType;
    }
}
