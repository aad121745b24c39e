/*
 * Single callback reporting the position of the selected conversation mode.
 */
package com.brabetia.spamhound.interfaces;

public interface OnConversationModeListener {
    void onConversationModeSelected(int modePosition);
}
