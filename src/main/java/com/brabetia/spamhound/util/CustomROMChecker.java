package com.brabetia.spamhound.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Detects vendor ROMs that need extra permission steps.
 */
public class CustomROMChecker {

    private static final String MIUI_VERSION_PROPERTY = "ro.miui.ui.version.name";

    /**
     * True on MIUI: its version property is set, or the maker is Xiaomi.
     */
    public static boolean isMiUi() {
        return !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_PROPERTY))
                || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getSystemProperty(final String name) {
        try {
            final Process process = Runtime.getRuntime().exec(new String[] {"getprop", name});
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                return reader.readLine();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
