package com.brabetia.spamhound.util;

/**
 * Text helpers for label names and for phone-number filters.
 */
public class TextUtil {
    private static final String PHONE_CHARS = "\\+?[0-9 ().\\-]+";
    private static final int MIN_PHONE_DIGITS = 7;

    private TextUtil() {
    }

    /**
     * Trims and joins lines and runs of whitespace into single spaces; null gives "".
     */
    public static String normalizeSingleLine(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /**
     * A full phone number: digits with the usual separators, at least 7 digits.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.trim().matches(PHONE_CHARS) && countDigits(text) >= MIN_PHONE_DIGITS;
    }

    /**
     * A short number (service code): digits only, fewer than 7.
     */
    public static boolean isShortNumberOnlyNumber(String text) {
        return text != null && text.matches("[0-9]{1," + (MIN_PHONE_DIGITS - 1) + "}");
    }

    /**
     * The number in the form senders are stored in (ParticipantData.getFromRawPhoneBySimLocale).
     */
    public static String normalizePhone(String phone) {
        String canonical = PhoneUtils.getDefault().getCanonicalBySystemLocale(phone.trim());
        return canonical == null || canonical.isEmpty() ? phone : canonical;
    }

    private static int countDigits(String text) {
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        return digits;
    }
}
