/*
 * Holds the app's C2D_MESSAGE permission name as a nested constant.
 */
package com.brabetia.spamhound;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brabetia.spamhound.permission.C2D_MESSAGE";
    }
}
