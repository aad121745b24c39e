/*
 * Lists the six conversation flags, each with the numeric id that is stored, a colour resource and
 * a name resource, and looks a flag up by its id.
 */
package com.brabetia.spamhound.datamodel.new_data.flag;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.brabetia.spamhound.R;

/**
 * The flags a conversation can carry; the id is stored in conversations.flag_id, where 0 means no
 * flag.
 */
public enum FlagEnum {
    /**
     * These ids are what gets persisted, so changing or reusing one changes the flag shown for
     * conversations already saved with it.
     */
    RED(1, R.color.flag_red, R.string.flag_red),
    ORANGE(2, R.color.flag_orange, R.string.flag_orange),
    YELLOW(3, R.color.flag_yellow, R.string.flag_yellow),
    GREEN(4, R.color.flag_green, R.string.flag_green),
    BLUE(5, R.color.flag_blue, R.string.flag_blue),
    PURPLE(6, R.color.flag_purple, R.string.flag_purple);

    private final int flagId;
    @ColorRes
    private final int colorRes;
    @StringRes
    private final int nameRes;

    FlagEnum(int flagId, @ColorRes int colorRes, @StringRes int nameRes) {
        this.flagId = flagId;
        this.colorRes = colorRes;
        this.nameRes = nameRes;
    }

    public int getFlagId() {
        return flagId;
    }

    @ColorRes
    public int getColorRes() {
        return colorRes;
    }

    @StringRes
    public int getNameRes() {
        return nameRes;
    }

    /**
     * Null for 0 (no flag) and for unknown ids.
     */
    public static FlagEnum fromId(int flagId) {
        // Linear scan over the six values: fromId(3) returns YELLOW, while fromId(0) and fromId(7)
        // return null, so callers must handle null.
        for (FlagEnum flag : values()) {
            if (flag.flagId == flagId) {
                return flag;
            }
        }
        return null;
    }
}
