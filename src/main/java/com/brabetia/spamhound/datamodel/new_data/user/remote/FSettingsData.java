/*
 * Realtime Database model for one user's filter flags. On read, stored keys map onto the fields
 * through @PropertyName. On write, toMap uses the same Fields names, so a saved node reads back
 * into the same fields.
 */
package com.brabetia.spamhound.datamodel.new_data.user.remote;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys in a stored node that match no field are skipped instead of failing the read.
 */
@IgnoreExtraProperties
public class FSettingsData {

    private static class Fields {
        private static final String FIELD_BLOCK_LINKS = "blockLinks";
        private static final String FIELD_BLOCK_SHORT_NUMBERS = "blockShortPhoneNumbers";
        private static final String FIELD_AUTO_DELETE_SPAM = "autoDeleteSpam";
    }
    @PropertyName(Fields.FIELD_BLOCK_LINKS)
    private boolean blockLinks;
    @PropertyName(Fields.FIELD_BLOCK_SHORT_NUMBERS)
    private boolean blockShortPhoneNumbers;
    @PropertyName(Fields.FIELD_AUTO_DELETE_SPAM)
    private boolean autoDeleteSpam;

    /**
     * Firebase needs this no-arg constructor to create the object before it fills the fields on
     * read.
     */
    public FSettingsData()  {
    }

    public FSettingsData(boolean blockLinks, boolean blockShortPhoneNumbers, boolean autoDeleteSpam) {
        this.blockLinks = blockLinks;
        this.blockShortPhoneNumbers = blockShortPhoneNumbers;
        this.autoDeleteSpam = autoDeleteSpam;
    }

    public boolean isBlockLinks() {
        return blockLinks;
    }

    public void setBlockLinks(boolean blockLinks) {
        this.blockLinks = blockLinks;
    }

    public boolean isBlockShortPhoneNumbers() {
        return blockShortPhoneNumbers;
    }

    public void setBlockShortPhoneNumbers(boolean blockShortPhoneNumbers) {
        this.blockShortPhoneNumbers = blockShortPhoneNumbers;
    }

    public void setAutoDeleteSpam(boolean autoDeleteSpam) {
       this.autoDeleteSpam = autoDeleteSpam;
    }

    public boolean isAutoDeleteSpam() {
        return autoDeleteSpam;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(3);
        map.put(Fields.FIELD_BLOCK_LINKS, blockLinks);
        map.put(Fields.FIELD_BLOCK_SHORT_NUMBERS, blockShortPhoneNumbers);
        map.put(Fields.FIELD_AUTO_DELETE_SPAM, autoDeleteSpam);
        return map;
    }
}
