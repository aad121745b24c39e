/*
 * FlexboxLayout that always starts as a wrapping row. All three constructors lead to the
 * three-argument one, which applies row direction and wrapping after the superclass has read any
 * XML attributes, so these two settings replace values given in layout XML.
 */
package com.brabetia.spamhound.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

/**
 * FlexboxLayout that lays its children out in a row and wraps them onto new lines.
 */

public class LineWrapLayout extends FlexboxLayout {
    public LineWrapLayout(Context context) {
        this(context, null);
    }

    public LineWrapLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineWrapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults() {
        setFlexDirection(FlexDirection.ROW);
        setFlexWrap(FlexWrap.WRAP);
    }
}
