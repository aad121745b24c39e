/*
 * Extends the contacts receiver with a separate top-contacts cursor, list invalidation and
 * toggling group selectability.
 */
package com.brabetia.spamhound.interfaces;

import android.database.Cursor;

public interface ContactsFragmentDelegate extends BaseContactsDelegate {
    void setTopContacts(Cursor topContacts);
    void invalidateLists();
    void changeGroupSelectable(boolean isVisible);

}
