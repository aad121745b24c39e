package com.brabetia.spamhound.util;

import android.content.Context;
import android.util.TypedValue;

import com.brabetia.spamhound.R;

public class MetricUtils {
    /**
     * Height of the action bar from the theme's actionBarSize, or 0 when the theme gives none.
     */
    public static int getActionBarHeight(final Context context) {
        final TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data,
                    context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
