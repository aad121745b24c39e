// Stand-in for the MultiContactPicker library: one picked contact with its phone numbers.
package com.wafflecopter.multicontactpicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactResult implements Serializable {

    private final String displayName;
    private final ArrayList<String> phoneNumbers;

    public ContactResult(String displayName, List<String> phoneNumbers) {
        this.displayName = displayName;
        this.phoneNumbers = new ArrayList<>(phoneNumbers);
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
