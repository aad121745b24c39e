package com.brabetia.spamhound.datamodel;

/**
 * Messages as read from the telephony provider.
 */
public class DatabaseMessages {

    public abstract static class DatabaseMessage {
    }
}
