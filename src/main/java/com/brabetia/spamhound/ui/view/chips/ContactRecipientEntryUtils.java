package com.brabetia.spamhound.ui.view.chips;

import android.provider.ContactsContract.DisplayNameSources;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Text and kind of a recipient entry as the contact lists show it.
 */
public class ContactRecipientEntryUtils {

    /**
     * Contact id of an entry made from typed text that matches no contact.
     */
    private static final long CONTACT_ID_SENDTO_DESTINATION = -1000;

    public static RecipientEntry constructSendToDestinationEntry(String destination) {
        return new RecipientEntry(destination, DisplayNameSources.STRUCTURED_NAME, destination, 0, "",
                CONTACT_ID_SENDTO_DESTINATION, null, 0, null, true);
    }

    /**
     * The contact's name, or the formatted destination when the entry has no name of its own.
     */
    public static CharSequence getDisplayNameForContactList(RecipientEntry entry) {
        if (isAvatarAndNumberOnlyContact(entry) || isSendToDestinationContact(entry)) {
            return formatDestination(entry);
        }
        return entry.getDisplayName();
    }

    public static CharSequence formatDestination(RecipientEntry entry) {
        final String destination = entry.getDestination();
        if (TextUtils.isEmpty(destination)) {
            return destination;
        }
        final String formatted = PhoneNumberUtils.formatNumber(destination,
                Locale.getDefault().getCountry());
        return formatted != null ? formatted : destination;
    }

    public static boolean isAvatarAndNumberOnlyContact(RecipientEntry entry) {
        return TextUtils.isEmpty(entry.getDisplayName())
                || TextUtils.equals(entry.getDisplayName(), entry.getDestination());
    }

    public static boolean isSendToDestinationContact(RecipientEntry entry) {
        return entry.getContactId() == CONTACT_ID_SENDTO_DESTINATION;
    }
}
