/*
 * Single-method contract for handing an implementer a Cursor of contacts.
 */
package com.brabetia.spamhound.interfaces;

import android.database.Cursor;

public interface BaseContactsDelegate {
    void setContacts(Cursor contacts);
}
