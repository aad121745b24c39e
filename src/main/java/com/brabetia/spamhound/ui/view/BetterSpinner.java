/*
 * Turns an auto-complete field into a drop-down picker: text can't be typed, a tap opens the whole
 * adapter list, and a picked item's text is shown without filtering the list.
 */
package com.brabetia.spamhound.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A drop-down field: it is not editable, opens its full list when tapped and shows the picked
 * item's text without filtering the list by it.
 */
public class BetterSpinner extends AppCompatAutoCompleteTextView {

    public BetterSpinner(Context context) {
        super(context);
        init();
    }

    public BetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With no key listener the field ignores typing but can still be clicked.
        setKeyListener(null);
        setCursorVisible(false);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so showDropDown lists every item even when the text is empty.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so no cursor or selection handling runs; only a finger lift on
        // an enabled view counts as a click.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (getAdapter() != null) {
            showDropDown();
        }
        return handled;
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The false argument sets the text without starting a filter, so the next opening still
        // lists all items.
        setText(text, false);
    }
}
