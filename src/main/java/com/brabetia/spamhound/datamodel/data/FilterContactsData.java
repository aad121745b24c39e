/*
 * Builds an in-memory copy of a phone-number cursor with repeated contacts left out. The source
 * cursor is rewound and read row by row, and kept rows are copied column by column into a new
 * cursor that uses the same projection.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.brabetia.spamhound.util.ContactUtil;

import java.util.HashSet;
import java.util.Set;

public class FilterContactsData {
    
    public static Cursor getUnique(Cursor listPhoneNumbers) {
        
        MatrixCursor cursor = new MatrixCursor(ContactUtil.PhoneQuery.PROJECTION);
        final Set<String> displayNames = new HashSet<>();
        final Set<String> phoneNumbers = new HashSet<>();

        // Rewinds to before the first row so the loop sees every row, whatever position the caller
        // left the cursor at.
        listPhoneNumbers.moveToPosition(-1);
        while (listPhoneNumbers.moveToNext()) {
            final String name = listPhoneNumbers.getString(1);
            // Compare numbers without brackets, whitespace and dashes
            final String number = listPhoneNumbers.getString(3).replaceAll("[()\\s-]+", "");
            
            // A row is dropped only when its name matches some earlier kept row and its number
            // matches some earlier kept row, not necessarily the same one; after keeping (A, X)
            // and (B, Y), the row (A, Y) is dropped.
            if (!(displayNames.contains(name) && phoneNumbers.contains(number))) {

                // Copies columns 0 through 7 with their own types, so the projection must have at
                // least eight columns in this layout.
                Object[] contact = new Object[ContactUtil.PhoneQuery.PROJECTION.length];
                contact[7] = listPhoneNumbers.getLong(7);
                contact[0] = listPhoneNumbers.getLong(0);
                contact[6] = listPhoneNumbers.getString(6);
                contact[1] = listPhoneNumbers.getString(1);
                contact[2] = listPhoneNumbers.getString(2);
                contact[3] = listPhoneNumbers.getString(3);
                contact[4] = listPhoneNumbers.getInt(4);
                contact[5] = listPhoneNumbers.getString(5);
                
                displayNames.add(name);
                phoneNumbers.add(number);
                cursor.addRow(contact);
                
            }
            
        }
        
        return cursor;

    }
    
}
