package com.brabetia.spamhound.datamodel;

/**
 * Messages as read from the telephony provider.
 */
public class DatabaseMessages {

    public abstract static class DatabaseMessage {
        /**
         * 0 for SMS.
         */
        public abstract int getProtocol();

        public abstract String getUri();

        public abstract long getTimestampInMillis();
    }
}
