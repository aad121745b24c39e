/*
 * Operations a fragment calls on its host: add or replace fragments, set titles, select drawer or
 * footer drawer items by identifier, control the toolbar, report the current item position and
 * open search.
 */
package com.brabetia.spamhound.interfaces;

import android.support.v4.app.Fragment;

/**
 * Base methods that change the host activity's UI elements
 */

public interface BaseFragmentDelegate {
    void attachDefaultToolbar();
    void addFragment(Fragment fragment);
    void setTitle(String title);
    void setDrawerItemByIdentity(long id);
    void setSelectDrawerItemByIdentity(long id);
    void setSelectFooterDrawerItemByIdentity(long id);
    /**
     * Replacing a fragment also supplies the title for the toolbar.
     */
    void replaceFragment(Fragment fragment, String titleToolbar);
    void hideToolbar();
    long getCurrentPositionItem();
    void getOpenSearch();
}
