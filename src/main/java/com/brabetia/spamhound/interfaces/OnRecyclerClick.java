/*
 * Click callback that passes the clicked view and its position.
 */
package com.brabetia.spamhound.interfaces;

import android.view.View;

public interface OnRecyclerClick {
    void onClick(View view, int position);
}
