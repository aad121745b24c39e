/*
 * Splits a contacts cursor into alphabet sections once, in the constructor, and answers the list's
 * fast-scroll queries from two parallel lists. Both lookups clamp out-of-range input instead of
 * failing.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Alphabet sections of a contacts cursor: a new section starts at each row whose display name
 * (column 1) begins with another letter than the row before; names not starting with a letter go
 * under '#'.
 */
public class ContactSectionIndexer implements SectionIndexer {

    /**
     * Section labels and, at the same index, the cursor row where that section starts; starts are
     * ascending.
     */
    private final List<String> mSections = new ArrayList<>();
    private final List<Integer> mSectionStarts = new ArrayList<>();

    public ContactSectionIndexer(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // The caller's cursor position is restored afterwards; moving to -1 first makes moveToNext
        // begin at row 0.
        final int savedPosition = cursor.getPosition();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final String section = getSectionOf(cursor.getString(1));
            // Only the previous section is compared, so on an unsorted cursor "Ann", "Bob", "Al"
            // give sections A, B, A starting at rows 0, 1, 2.
            if (mSections.isEmpty() || !mSections.get(mSections.size() - 1).equals(section)) {
                mSections.add(section);
                mSectionStarts.add(cursor.getPosition());
            }
        }
        cursor.moveToPosition(savedPosition);
    }

    private static String getSectionOf(String name) {
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        return name.substring(0, 1).toUpperCase();
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mSectionStarts.isEmpty()) {
            return 0;
        }
        // Clamps the index: with starts [0, 5, 9], index 7 gives 9 and index -1 gives 0.
        return mSectionStarts.get(Math.max(0, Math.min(sectionIndex, mSectionStarts.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Linear scan for the last start not after the position: with starts [0, 5, 9], position 6
        // gives section 1; positions before the first start, and an empty index, give 0.
        while (section + 1 < mSectionStarts.size() && mSectionStarts.get(section + 1) <= position) {
            section++;
        }
        return section;
    }
}
