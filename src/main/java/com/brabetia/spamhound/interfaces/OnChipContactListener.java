/*
 * Notified when the list of chip strings changes or when a contact chip is added.
 */
package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.ui.adapter.model.Contact;

import java.util.List;

public interface OnChipContactListener {
    void onChipsChanged(List<String> chips);

    void onChipAdded(Contact contact);
}
