/*
 * Shows two contact lists, a full list in a vertical list and a "top contacts" grid whose column
 * count follows screen orientation, plus a layout that starts picking more contacts when clicked.
 * The host must call setHostInterface before the view is created, because initRecyclers passes the
 * value held at that moment into both adapters. It must also call setModeListener before any
 * click. onViewCreated hides the parent layout and builds both adapters with null cursors. The
 * delegate methods later supply cursors, and setContacts is what makes the parent visible again.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.interfaces.ContactsFragmentDelegate;
import com.brabetia.spamhound.interfaces.OnConversationModeListener;
import com.brabetia.spamhound.ui.adapter.ContactsAdapter;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.adapter.TopContactsAdapter;
import com.brabetia.spamhound.ui.fragments.BaseFragment;

public class ContactsFragment extends BaseFragment implements ContactsFragmentDelegate {

    /**
     * The top-contacts grid has 8 columns in landscape and 4 otherwise, so a landscape row holds
     * twice as many contacts.
     */
    public static final int LANDSCAPE_SPAN_COUNT = 8;
    private static final int DEFAULT_SPAN_COUNT = 4;

    @BindView(R.id.activity_create_parent)            CoordinatorLayout mParentLayout;
    @BindView(R.id.activity_create_all_contact_list)  RecyclerView mAllContactList;
    @BindView(R.id.activity_create_fav_contact_list)  RecyclerView mTopContactsList;
    @BindView(R.id.activity_create_fav_contact_header)  TextView mTopHeaderText;
    @BindView(R.id.activity_create_start_conversation) LinearLayout mStartGroupLayout;

    private ContactsAdapter mContactsAdapter;
    private TopContactsAdapter mTopContactsAdapter;

    private ContactListHostInterface mHostInterface;

    private OnConversationModeListener mModeListener;

    /**
     * Asks the host to switch to picking more contacts; mModeListener is used with no null check,
     * so setModeListener must have been called first.
     */
    @OnClick(R.id.activity_create_start_conversation)
    void onClickConversation(View view  ){
        mModeListener.onConversationModeSelected(ConversationActivity.MODE_PICK_MORE_CONTACTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is not attached to the container here, since the fragment manager adds it
        // itself.
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only these two values replace the grid, so any other orientation value keeps the current
        // layout manager; initRecyclers instead treats every non-portrait value as landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTopContactsList.setLayoutManager(new GridLayoutManager(getContext(), LANDSCAPE_SPAN_COUNT));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTopContactsList.setLayoutManager(new GridLayoutManager(getContext(), DEFAULT_SPAN_COUNT));
        }
    }

    public void setHostInterface(ContactListHostInterface hostInterface) {
        mHostInterface = hostInterface;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The whole layout stays hidden until setContacts delivers the first cursor, so the user
        // never sees the empty lists.
        mParentLayout.setVisibility(View.GONE);
        initRecyclers();
    }

    public void initRecyclers() {
        // Both adapters start with no cursor and keep the mHostInterface held now; a host
        // interface set after onViewCreated does not reach them.
        mContactsAdapter = new ContactsAdapter(getActivity(), null, mHostInterface, true);
        mAllContactList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAllContactList.setAdapter(mContactsAdapter);

        mTopContactsAdapter = new TopContactsAdapter(getActivity(), null, mHostInterface);
        // For example, a portrait configuration gives a 4-column grid here, and any other value
        // gives 8.
        int orientation = getResources().getConfiguration().orientation;
        mTopContactsList.setLayoutManager(new GridLayoutManager(getContext(), orientation == Configuration.ORIENTATION_PORTRAIT ? DEFAULT_SPAN_COUNT : LANDSCAPE_SPAN_COUNT));
        mTopContactsList.setAdapter(mTopContactsAdapter);
    }

    public void setModeListener(OnConversationModeListener modeListener) {
        mModeListener = modeListener;
    }

    @Override
    public void setContacts(Cursor cursor) {
        // The parent layout is revealed by the all-contacts cursor only; setTopContacts never
        // changes its visibility.
        mParentLayout.setVisibility(View.VISIBLE);
        mContactsAdapter.swapCursor(cursor);
    }

    @Override
    public void changeGroupSelectable(boolean isMMS) {
        // MMS mode hides the group-start layout (true gives GONE, false gives VISIBLE).
        mStartGroupLayout.setVisibility(isMMS ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTopContacts(Cursor cursor) {
        // The adapter always takes the new cursor; the header shows only when it has rows.
        mTopContactsAdapter.swapCursor(cursor);
        if (cursor.getCount() > 0) {
            mTopHeaderText.setVisibility(View.VISIBLE);
        } else {
            mTopHeaderText.setVisibility(View.GONE);
        }
    }

    @Override
    public void invalidateLists() {
        // Both adapters are told to swap, with the top list first; neither cursor is replaced
        // here.
        mTopContactsAdapter.swap();
        mContactsAdapter.swap();
    }
}
