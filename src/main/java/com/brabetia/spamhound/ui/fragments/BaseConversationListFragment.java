/*
 * Base of the fragments that list conversations. The hosting activity sets itself as the host,
 * which the lists ask about selection and tell about clicks.
 */
package com.brabetia.spamhound.ui.fragments;

import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.ui.activity.MainActivity;

public abstract class BaseConversationListFragment extends BaseFragment {

    protected ConversationListFragmentHost mHost;

    public void setHost(ConversationListFragmentHost host) {
        mHost = host;
    }

    /**
     * Asks the main screen to show its search view again after the list changed under it.
     */
    protected void updateSearchView() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateSearchView();
        }
    }

    public abstract void updateUI();

    public abstract void updateSearchUI();

    public abstract void onItemUpdated(int position);
}
