/*
 * Host callbacks for a contact list: item clicks with view and position, per-contact selection
 * state, and whether group mode is on.
 */
package com.brabetia.spamhound.interfaces;

import android.view.View;

import com.brabetia.spamhound.ui.fragments.contacts.ContactListItemData;

public interface ContactListHostInterface {
    void onContactListItemClicked(ContactListItemData data, View view, int position);
    boolean isContactSelected(ContactListItemData data);
    boolean isGroupMode();
}
