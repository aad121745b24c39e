package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CursorAdapter;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.interfaces.SearchFragmentDelegate;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.fragments.BaseFragment;
import com.brabetia.spamhound.ui.view.chips.ContactRecipientEntryUtils;
import com.brabetia.spamhound.util.ContactUtil;

import java.util.ArrayList;

/**
 * The recipient field above the contact list. Typed text suggests matching numbers; a picked
 * suggestion, or typed text confirmed with the keyboard's done key, goes to the host like a tap in
 * the contact list. While a conversation is open below it, the field only shows the chips, and a
 * tap on it returns to the picker to add more recipients.
 */
public class SearchContactFragment extends BaseFragment implements SearchFragmentDelegate {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ContactListHostInterface mItemClickListener;
    private ContactRecipientAutoCompleteView.ContactChipsChangeListener mChipListener;
    private ContactRecipientAutoCompleteView mAutoText;
    private boolean mInChat;

    public void setItemClickListener(ContactListHostInterface itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setChipListener(ContactRecipientAutoCompleteView.ContactChipsChangeListener chipListener) {
        mChipListener = chipListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_search_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAutoText = view.findViewById(R.id.search_contact_autotext);
        mAutoText.setChipsChangeListener(mChipListener);
        mAutoText.setAdapter(new ContactFilterAdapter(getActivity()));
        mAutoText.setOnItemClickListener((parent, itemView, position, id) ->
                mItemClickListener.onContactListItemClicked(
                        ((ContactListItemView) itemView).getData(), itemView, position));
        mAutoText.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitPendingText();
                return true;
            }
            return false;
        });
        mAutoText.setOnClickListener(v -> {
            if (mInChat) {
                // Back to the picker with the chosen recipients kept, to add more of them.
                setInChatViews(false);
                getActivity().getSupportFragmentManager().popBackStack();
                ((ConversationActivity) getActivity()).onBackFromChat();
            }
        });
        applyInChatViews();
    }

    /**
     * The typed text becomes a recipient: the first contact number that matches it, else the text
     * itself when it is a phone number; other text is dropped.
     */
    private void commitPendingText() {
        final String typed = mAutoText.getPendingText();
        if (!TextUtils.isEmpty(typed)) {
            mAutoText.clearPendingText();
            ContactListItemData data = null;
            final Cursor cursor = ContactUtil.filterPhones(getActivity(), typed)
                    .performSynchronousQuery();
            if (cursor != null && cursor.moveToFirst()) {
                data = new ContactListItemData();
                data.bind(cursor, (String) null);
            } else if (Patterns.PHONE.matcher(typed).matches()) {
                data = new ContactListItemData();
                data.bind(ContactRecipientEntryUtils.constructSendToDestinationEntry(typed), null,
                        null, true, false);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (data != null) {
                mItemClickListener.onContactListItemClicked(data, mAutoText, -1);
            } else {
                mChipListener.onInvalidContactChipsPruned(1);
            }
        }
        mChipListener.onEntryComplete();
    }

    public ContactRecipientAutoCompleteView getAutoText() {
        return mAutoText;
    }

    public boolean isInChat() {
        return mInChat;
    }

    /**
     * May be called off the main thread; the views change on it.
     */
    @Override
    public void setInChatViews(boolean isInChats) {
        mInChat = isInChats;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyInChatViews();
        } else {
            mMainHandler.post(this::applyInChatViews);
        }
    }

    private void applyInChatViews() {
        if (mAutoText == null) {
            return;
        }
        mAutoText.setFocusable(!mInChat);
        mAutoText.setFocusableInTouchMode(!mInChat);
        mAutoText.setCursorVisible(!mInChat);
        if (mInChat) {
            mAutoText.dismissDropDown();
            mAutoText.clearFocus();
        }
    }

    @Override
    public void clearChips() {
        mAutoText.setText("");
    }

    @Override
    public ArrayList<String> getSelectedChips() {
        return mAutoText.getSelectedDestinations();
    }

    /**
     * Contact numbers matching the typed text, as contact list rows.
     */
    private class ContactFilterAdapter extends CursorAdapter {

        ContactFilterAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (TextUtils.isEmpty(constraint)) {
                return null;
            }
            return ContactUtil.filterPhones(mContext, constraint.toString())
                    .performSynchronousQuery();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((ContactListItemView) view).bind(cursor, mItemClickListener, null);
        }
    }
}
