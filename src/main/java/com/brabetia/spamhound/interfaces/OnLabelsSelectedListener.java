/*
 * Reports the full list of selected labels at once, or that the label selection was cleared.
 */
package com.brabetia.spamhound.interfaces;

import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;

import java.util.ArrayList;

public interface OnLabelsSelectedListener {
    void onLabelsSelected(ArrayList<LabelEntity> labelsSelected);

    void onClearLabels();
}
