/*
 * Validates the field's text on every edit and whenever the filter type or the skip-empty flag
 * changes, using the matcher that Factory's filter matcher factory returns for the current type.
 * The result appears as the error of the nearest TextInputLayout ancestor. When there is no such
 * ancestor, nothing is checked.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.util.adapter.TextWatcherAdapter;

/**
 * Filter pattern field that checks its text against the matcher of its filter type while the
 * user types, and shows the error on the enclosing TextInputLayout.
 */
public class FilterEditText extends TextInputEditText {

    @FilterType
    private int filterType = FilterType.TYPE_NONE;

    /**
     * When true, empty text counts as valid without asking the matcher.
     */
    private boolean skipEmpty;

    public FilterEditText(Context context) {
        super(context);
        init();
    }

    public FilterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        });
    }

    public void setFilterType(@FilterType int filterType) {
        this.filterType = filterType;
        validate();
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
        validate();
    }

    private void validate() {
        TextInputLayout layout = findTextInputLayout();
        // Before the field sits inside a TextInputLayout, there is nowhere to show an error, so
        // validation is skipped.
        if (layout == null) return;

        String text = getText() == null ? "" : getText().toString();
        // For example, with skipEmpty true "" is valid, while with skipEmpty false "" goes to the
        // matcher for filterType, which is TYPE_NONE until it is set.
        boolean valid = (skipEmpty && TextUtils.isEmpty(text))
                || Factory.get().getFilterMatcherFactory().getFor(filterType).isValid(text);
        CharSequence error = valid ? null : getContext().getString(R.string.rulesui_invalid_pattern);
        // The error is set only when it changes, so the same error is not set again on every
        // keystroke.
        if (!TextUtils.equals(error, layout.getError())) {
            layout.setError(error);
        }
    }

    /**
     * Walks up every ancestor rather than only the direct parent, because the direct parent need
     * not be the TextInputLayout itself.
     */
    private TextInputLayout findTextInputLayout() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
