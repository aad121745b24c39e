/*
 * Reports a chosen FlagEnum value, or that the flag selection was cleared.
 */
package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;

public interface OnFlagSelectedListener {
    void onFlagSelected(FlagEnum flag);
    void onFlagCleared();
}
