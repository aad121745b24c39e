/*
 * Lets a host set the in-chats flag and read or clear the selected chip strings.
 */
package com.brabetia.spamhound.interfaces;

import java.util.ArrayList;

public interface SearchFragmentDelegate {
    void setInChatViews(boolean isInChats);

    void clearChips();

    ArrayList<String> getSelectedChips();
}
