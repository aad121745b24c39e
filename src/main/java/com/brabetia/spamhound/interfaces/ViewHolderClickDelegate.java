/*
 * Item click callback from a view holder that passes the view and its position.
 */
package com.brabetia.spamhound.interfaces;

import android.view.View;

public interface ViewHolderClickDelegate {
    void onItemClick(View v, int position);
}
