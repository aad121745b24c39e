package com.brabetia.spamhound.util.adapter;

/**
 * Accepts one value and returns nothing.
 */
public interface Consumer<T> {
    void accept(T t);
}
