/*
 * Offers a static install hook taking the Application, whose body does no work.
 */
package com.brabetia.spamhound;

import android.app.Application;

public class StethoUtils {
    public static void install(final Application application) {
    }
}
