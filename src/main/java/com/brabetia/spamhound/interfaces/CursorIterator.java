/*
 * Steps through database messages one by one, reporting position and count; close ends it.
 */
package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.datamodel.DatabaseMessages;

public interface CursorIterator {
    DatabaseMessages.DatabaseMessage next();
    int getPosition();
    int getCount();
    void close();
}
