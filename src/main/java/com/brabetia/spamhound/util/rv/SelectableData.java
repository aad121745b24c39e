/*
 * Pairs a fixed item reference with a mutable selected flag, so a list row's selection can be
 * toggled in place without replacing its data.
 */
package com.brabetia.spamhound.util.rv;

/**
 * Wraps a list item with its selection state.
 */
public class SelectableData<T> {

    private final T data;
    private boolean selected;

    public SelectableData(T data, boolean selected) {
        this.data = data;
        this.selected = selected;
    }

    public T getData() {
        return data;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
