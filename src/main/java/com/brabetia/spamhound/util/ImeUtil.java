/*
 * Shows and hides the soft keyboard, and declares how an activity reports keyboard state to its
 * observers (see BaseActivity).
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImeUtil {

    /**
     * Receives true when the keyboard opens and false when it closes.
     */
    public interface ImeStateObserver {
        void onImeStateChanged(boolean imeOpen);
    }

    /**
     * Observers are added and removed in register and unregister pairs, and isImeOpen gives the
     * current state.
     */
    public interface ImeStateHost {
        void onDisplayHeightChanged(int height);
        void registerImeStateObserver(ImeStateObserver observer);
        void unregisterImeStateObserver(ImeStateObserver observer);
        boolean isImeOpen();
    }

    /**
     * One shared instance, created at class load and returned by get().
     */
    private static ImeUtil sInstance = new ImeUtil();

    public static ImeUtil get() {
        return sInstance;
    }

    public void hideImeKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Flag 0 hides the keyboard even when it was opened explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showImeKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Focus is requested first because showSoftInput acts on the view that has input
            // focus.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, 0);
        }
    }
}
