/*
 * Callback receiving the position of a clicked label or flag.
 */
package com.brabetia.spamhound.widgets.label;

public interface OnMarkItemClick {

    void onLabelClick(int position);
    void onFlagClick(int position);

}
