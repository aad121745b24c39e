/*
 * Mutable holder for the three local filter flags; LocalUserDataProvider caches one instance and
 * patches it in place through the setters.
 */
package com.brabetia.spamhound.datamodel.new_data.user.local;

public class UserSettings {

    private boolean blockLinks;
    private boolean blockShortPhoneNumbers;
    private boolean autoDeleteSpam;

    /**
     * Leaves all three flags false.
     */
    public UserSettings() {
    }

    public UserSettings(boolean blockLinks, boolean blockShortPhoneNumbers, boolean autoDeleteSpam) {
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

    public boolean isAutoDeleteSpam() {
        return autoDeleteSpam;
    }

    public void setAutoDeleteSpam(boolean isAutoDeleteSpam) {
        this.autoDeleteSpam = isAutoDeleteSpam;
    }

    /**
     * Preference keys under which LocalUserDataProvider reads and writes each flag; changing a
     * value makes settings stored under the old key read back as the default false.
     */
    public static class Fields {
        public static final String FIELD_BLOCK_LINKS = "com.brabetia.spamhound.preference.block_containing_links";
        public static final String FIELD_BLOCK_SHORT_NUMBERS = "com.brabetia.spamhound.preference.block_from_short_numbers";
        public static final String FIELD_AUTO_DELETE_SPAM = "com.brabetia.spamhound.preference.automatically_delete_spam_messages";
    }
}
