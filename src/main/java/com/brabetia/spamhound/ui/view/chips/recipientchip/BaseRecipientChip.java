package com.brabetia.spamhound.ui.view.chips.recipientchip;

import com.brabetia.spamhound.ui.view.chips.RecipientEntry;

/**
 * A recipient shown as a chip in the recipient field.
 */
public interface BaseRecipientChip {

    RecipientEntry getEntry();
}
