package com.brabetia.spamhound.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager whose scrolling can be switched off, e.g. while a row animates.
 */
public class BlockableLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public BlockableLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
