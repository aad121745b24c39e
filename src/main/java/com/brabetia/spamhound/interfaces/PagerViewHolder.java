/*
 * A pager page that creates its view inside a container, destroys it, and saves or restores its
 * state.
 */
package com.brabetia.spamhound.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface PagerViewHolder extends PersistentInstanceState {
    View getView(ViewGroup container);

    View destroyView();
}
