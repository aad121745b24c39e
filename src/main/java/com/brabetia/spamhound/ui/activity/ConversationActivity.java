/*
 * Hosts two flows. With no extras, or with only forwarded text, it shows a contact search fragment
 * and a contact list. It loads all contacts and frequent contacts through two loaders once
 * READ_CONTACTS is granted, and the search fragment keeps the chosen recipients as chips. Chip
 * changes drive the flow: in single-pick mode the first chip opens a conversation fragment in
 * place, while group mode collects numbers until the create menu item resolves a conversation id
 * and restarts this activity on it. Given any other extras, it goes straight to a conversation
 * fragment built from them. A layout listener and a keyboard observer pass height and keyboard
 * changes on to the action bar and the fragment.
 */
package com.brabetia.spamhound.ui.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kogitune.activity_transition.ActivityTransitionLauncher;
import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.FilterContactsData;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.interfaces.BaseFragmentDelegate;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.interfaces.OnConversationModeListener;
import com.brabetia.spamhound.ui.fragments.ConversationFragment;
import com.brabetia.spamhound.ui.fragments.contacts.ContactListItemData;
import com.brabetia.spamhound.ui.fragments.contacts.ContactRecipientAutoCompleteView;
import com.brabetia.spamhound.ui.fragments.contacts.ContactsFragment;
import com.brabetia.spamhound.ui.fragments.contacts.SearchContactFragment;
import com.brabetia.spamhound.util.ContactUtil;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.MetricUtils;
import com.brabetia.spamhound.util.MmsUtils;
import com.brabetia.spamhound.util.OsUtil;
import com.brabetia.spamhound.util.PhoneUtils;
import com.brabetia.spamhound.util.UiUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ConversationActivity extends BaseActivity implements
        OnConversationModeListener, BaseFragmentDelegate,
        ConversationFragment.ConversationFragmentHost,
        LoaderManager.LoaderCallbacks<Cursor>,
        ContactRecipientAutoCompleteView.ContactChipsChangeListener,
        ContactListHostInterface {
    /**
     * Contact picking modes. Mode 1 picks one recipient and opens the chat at once; mode 2
     * collects several recipients for a group and waits for the create menu item.
     */
    public static final int MODE_PICK_INITIAL_CONTACT = 1;
    public static final int MODE_PICK_MORE_CONTACTS = 2;
    /**
     * Intent extra key. Its presence also sends onCreate to the contact picker instead of an
     * existing conversation, and its value is passed on as forwarded text once a conversation id
     * is known.
     */
    public static final String CONVERSATION_ACTIVITY_FORWARD_TEXT = "conversation_activity_forward_text";
    private static final String TAG = ConversationActivity.class.getName();
    private static final int MAX_CHIP = 15;
    private static final int SINGLE_CHIP = 1;
    /**
     * Loader ids, matched in onCreateLoader and onLoadFinished to route each cursor to the right
     * list.
     */
    private static final int FREQUENT_CONTACTS_LOADER = 2;
    private static final int ALL_CONTACTS_LOADER = 1;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private int actionBarSize = 0;
    /**
     * Cleared when a conversation is opened in place, so that goBack then starts the main screen
     * before finishing.
     */
    private boolean canBackToPreviousActivityOnBackPressed = true;
    private int mContactPickingMode = MODE_PICK_INITIAL_CONTACT;
    private ConversationFragment mConversationFragment;
    private ContactsFragment mContactsFragment;
    private SearchContactFragment mSearchFragment;
    /**
     * Selected chips, replaced from the search fragment on every chip change; checkGroupItem,
     * isContactSelected and getContactIndexSelected all read it.
     */
    private ArrayList<String> mSelectedNumbers;
    @BindView(R.id.conversation_and_compose_container)
    LinearLayout parentView;
    /**
     * -1 means no height has been seen yet, so the first layout pass always reports, and later
     * passes report only when the measured height differs.
     */
    private int lastDisplayHeight = -1;
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int displayHeight = parentView.getMeasuredHeight();
                    if (lastDisplayHeight == -1 || displayHeight != lastDisplayHeight) {
                        onDisplayHeightChanged(displayHeight);
                        lastDisplayHeight = displayHeight;
                    }
                }
            };
    /**
     * Last keyboard visibility. The fragment is told only on a change to hidden: true then false
     * fires once, and a repeated false does nothing.
     */
    private boolean lastImeState = false;
    private final ImeUtil.ImeStateObserver imeKeyboardStateObserver =
            imeState -> {
                if (imeState != lastImeState) {
                    if (mConversationFragment != null && !imeState) {
                        mConversationFragment.dispatchKeyboardHidden();
                    }
                    lastImeState = imeState;
                }
            };
    /**
     * Kept by onPause and onResume so isActiveAndFocused can combine it with window focus.
     */
    private boolean mIsPaused;
    private MenuItem mCreateItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_conversation);
        ButterKnife.bind(this);

        attachDefaultToolbar();
        actionBarSize = MetricUtils.getActionBarHeight(this);
        mSelectedNumbers = new ArrayList<>();

        // Both the layout listener and the keyboard observer are removed in onDestroy, matching
        // this registration.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(
                onGlobalLayoutListener);
        registerImeStateObserver(imeKeyboardStateObserver);
        Bundle extras = getIntent().getExtras();
        // No extras, or a forward-text extra, means a conversation must be composed: show the
        // picker and ask for contacts. Any other extras are handed unchanged to the conversation
        // fragment as its arguments.
        if (extras == null || extras.containsKey(CONVERSATION_ACTIVITY_FORWARD_TEXT)) {
            setTitle(getString(R.string.new_conversation));
            createContactFragments();
            requestContacts();
        } else {
            mConversationFragment = new ConversationFragment();
            mConversationFragment.setArguments(extras);
            mConversationFragment.setHost(this);
            replaceFragment(mConversationFragment, "conversation");
            // No search fragment exists on this path; canHideActionBar and
            // isParticipantInTitleHasShow both depend on that.
            findViewById(R.id.activity_conversation_autotext_content).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(
                onGlobalLayoutListener);
        unregisterImeStateObserver(imeKeyboardStateObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The create menu shows unless a message is selected in the conversation fragment, in
        // which case the base menu is used. mCreateItem is set only in the first branch, and
        // checkGroupItem reads it.
        if (mConversationFragment == null || !mConversationFragment.isSelectedMessage()) {
            getMenuInflater().inflate(R.menu.menu_create_conversation, menu);
            mCreateItem = menu.getItem(0);
            checkGroupItem();
        } else {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_create: {
                // Resolves the conversation for the current chips off the click, then restarts
                // this activity with the id and finishes. The new instance has extras without the
                // forward key, so its onCreate takes the conversation branch.
                final String forwardString = getForwardStringFromIntent();
                Disposable disposable = getConversationId().subscribe(conversationId -> {
                    Intent intent = new Intent(ConversationActivity.this,
                            ConversationActivity.class);
                    intent.putExtra("conversation_id", conversationId);
                    if (!TextUtils.isEmpty(forwardString)) {
                        intent.putExtra("fragment_forward_message_text", forwardString);
                    }
                    startActivity(intent);
                    finish();
                }, Throwable::printStackTrace);
                // Added to the base class's disposable container with the others.
                getDisposable().add(disposable);
            }
            return true;
            case android.R.id.home: {
                ImeUtil.get().hideImeKeyboard(this, parentView);
                onBackPressed();
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns an empty string when the extra is absent; callers check with TextUtils.isEmpty and
     * skip forwarding in that case.
     */
    private String getForwardStringFromIntent() {
        String forwardString = "";
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(
                ConversationActivity.CONVERSATION_ACTIVITY_FORWARD_TEXT)) {
            forwardString = getIntent().getExtras()
                    .getString(ConversationActivity.CONVERSATION_ACTIVITY_FORWARD_TEXT);
        }
        return forwardString;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    /**
     * The search fragment goes into the autotext container and the contact list replaces the main
     * content. Both call back into this activity for clicks, chip changes and mode switches.
     */
    private void createContactFragments() {
        mSearchFragment = new SearchContactFragment();
        mSearchFragment.setItemClickListener(this);
        mSearchFragment.setChipListener(this);
        addFragment(mSearchFragment, R.id.activity_conversation_autotext_content);

        mContactsFragment = new ContactsFragment();
        mContactsFragment.setModeListener(this);
        mContactsFragment.setHostInterface(this);
        replaceFragment(mContactsFragment, "search_contact");
    }

    /**
     * If the permission is already held, the loaders start now; otherwise
     * onRequestPermissionsResult starts them after a grant. A denial only logs, so the lists stay
     * empty.
     */
    private void requestContacts() {
        if (!OsUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            getContactList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (OsUtil.isAllGranted(grantResults)) {
                getContactList();
            } else {
                Log.e("Permissions", "Access denied");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * initLoader reuses a live loader with the same id, so a second call does not restart the
     * queries.
     */
    private void getContactList() {
        getLoaderManager().initLoader(ALL_CONTACTS_LOADER, null, this);
        getLoaderManager().initLoader(FREQUENT_CONTACTS_LOADER, null, this);
    }

    @Override
    public void onBackPressed() {
        // When the conversation fragment reports it forwarded a message, all picker handling is
        // skipped and goBack runs directly.
        if (mConversationFragment == null
                || !mConversationFragment.isHasBeenForwardedFromThisFragment()) {
            if (mSearchFragment != null) {
                updateTitle();
                // Still in chat, with no selected message and the destination not reached: restore
                // the chat views, click the chip field to focus it and reset to single-pick mode,
                // which uses up the back press.
                if (mSearchFragment.isInChat() &&
                        !mConversationFragment.isSelectedMessage() &&
                        (mConversationFragment == null
                                || !mConversationFragment.isDestinationReached())) {
                    mSearchFragment.setInChatViews(true);
                    mSearchFragment.getAutoText().performClick();
                    onConversationModeSelected(MODE_PICK_INITIAL_CONTACT);
                    return;
                } else if (mConversationFragment == null
                        || !mConversationFragment.isSelectedMessage()) {
                    mSearchFragment.setInChatViews(false);
                }
            }
            // Back in group mode returns to single-pick mode instead of leaving the screen.
            if (mContactPickingMode == MODE_PICK_MORE_CONTACTS) {
                onConversationModeSelected(MODE_PICK_INITIAL_CONTACT);
                return;
            }
        }
        goBack();
    }

    /**
     * A selected message takes priority, so back only ends the action mode. Otherwise, when this
     * is the task root or a conversation was opened in place, the main screen is started before
     * finishing so the user does not fall out of the app.
     */
    private void goBack() {
        if (mConversationFragment != null && mConversationFragment.isSelectedMessage()) {
            mConversationFragment.dismissActionMode();
            return;
        }
        if (isTaskRoot() || !canBackToPreviousActivityOnBackPressed) {
            startActivity(MainActivity.getIntentFor(this, false));
        }
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ALL_CONTACTS_LOADER:
                return ContactUtil.getPhones(this).createBoundCursorLoader();
            case FREQUENT_CONTACTS_LOADER:
                return ContactUtil.getFrequentContacts(this).createBoundCursorLoader();
            default:
                Log.d(TAG, "Unknown loader id for contact picker!");
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ALL_CONTACTS_LOADER:
                // Both cursors go through FilterContactsData.getUnique before reaching the
                // fragment, which keeps the full list and the top list separate.
                mContactsFragment.setContacts(FilterContactsData.getUnique(data));
                break;
            case FREQUENT_CONTACTS_LOADER:
                mContactsFragment.setTopContacts(FilterContactsData.getUnique(data));
                break;
            default:
                Log.d(TAG, "Unknown loader id for contact picker!");
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onStartComposeMessage() {

    }

    @Override
    public boolean shouldResumeComposeMessage() {
        return false;
    }

    @Override
    public void setDrawerItemByIdentity(long identity) {

    }

    @Override
    public void setSelectDrawerItemByIdentity(long identity) {

    }

    @Override
    public void setSelectFooterDrawerItemByIdentity(long identity) {
    }

    @Override
    public long getCurrentPositionItem() {
        return 0;
    }

    @Override
    public void getOpenSearch() {
    }

    /**
     * No-op on the direct-conversation path, where no search fragment exists.
     */
    public void clearAllSelections() {
        if (mSearchFragment == null) {
            return;
        }
        mSearchFragment.clearChips();
        mSelectedNumbers.clear();
    }

    /**
     * Opens the conversation in place under the picker. The cleared back flag makes goBack start
     * the main screen, and the picker switches to in-chat views once the fragment is added.
     */
    public void requestNewConversation() {
        setTitle("");
        canBackToPreviousActivityOnBackPressed = false;

        final String forwardString = getForwardStringFromIntent();
        Disposable disposable = getConversationId().subscribe(conversationId -> {
            mConversationFragment = new ConversationFragment();
            Bundle bundle = new Bundle();
            bundle.putString("conversation_id", conversationId);
            if (!TextUtils.isEmpty(forwardString)) {
                bundle.putString("fragment_forward_message_text", forwardString);
            }
            mConversationFragment.setArguments(bundle);
            mConversationFragment.setHost(this);
            addFragment(mConversationFragment);
            mSearchFragment.setInChatViews(true);
        }, Throwable::printStackTrace);
        getDisposable().add(disposable);
    }

    /**
     * Emits the selected chips once. filter drops the emission when there are no chips, so
     * subscribers never run. The chips map to a telephony thread id, then to a conversation id in
     * the app database. Because of subscribeOn, the mapping runs on an io thread; because of
     * observeOn, the result reaches subscribers on the main thread.
     */
    private Observable<String> getConversationId() {
        return Observable.just(mSearchFragment.getSelectedChips())
                .filter(strings -> !strings.isEmpty())
                .map(strings -> MmsUtils.getOrCreateThreadId(
                        ConversationActivity.this, strings))
                .map(id -> ConversationOperations.getOrCreateConversationFromThreadId(
                        Factory.get().getDatabase(), id, -1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public void onConversationModeSelected(int mode) {
        // Every mode switch clears the chips and the selected numbers, so a partial selection
        // never carries over between single and group mode.
        mContactPickingMode = mode;
        mContactsFragment.changeGroupSelectable(mContactPickingMode == MODE_PICK_MORE_CONTACTS);
        clearAllSelections();
        setTitle(getString(mContactPickingMode == MODE_PICK_MORE_CONTACTS
                ? R.string.new_group_conversation : R.string.new_conversation));
    }

    @Override
    public void onConversationMetadataUpdated() {
        invalidateActionBar();
    }

    @Override
    public void onFinishCurrentConversation() {
        finish();
    }

    @Override
    public void onConversationMessagesUpdated(int count) {
    }

    @Override
    public void onConversationParticipantDataLoaded(int count) {

    }

    /**
     * Returns from an in-place chat into group mode. Unlike onConversationModeSelected, it keeps
     * the current selection so it can be extended.
     */
    public void onBackFromChat() {
        mContactPickingMode = MODE_PICK_MORE_CONTACTS;
        mContactsFragment.changeGroupSelectable(true);
        invalidateContactLists();
        checkGroupItem();
    }

    /**
     * Visible only when at least one number is selected and no conversation fragment is attached.
     * It needs onCreateOptionsMenu to have set mCreateItem first.
     */
    private void checkGroupItem() {
        mCreateItem.setVisible(!mSelectedNumbers.isEmpty() && (mConversationFragment == null
                || !mConversationFragment.isAdded()));
    }

    @Override
    public void attachDefaultToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Hiding applies only without a search fragment; in picker mode the bar stays and only the
        // up indicator is reset.
        if (canHideActionBar()) {
            actionBar.setTitle(null);
            actionBar.hide();
            updateActionBarPadding(false);
        } else {
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    @Override
    public void addFragment(Fragment fragment) {
        // Retained across configuration changes and put on the back stack, so back pops the
        // in-place chat. commitAllowingStateLoss stops a commit after state saving from throwing,
        // at the risk of losing the transaction on restore.
        fragment.setRetainInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_conversation_content, fragment, ConversationFragment.TAG)
                .addToBackStack(fragment.getTag())
                .commitAllowingStateLoss();
    }

    /**
     * Same as addFragment, but into the given container and without a back stack entry; used for
     * the search fragment.
     */
    public void addFragment(Fragment fragment, int id) {
        fragment.setRetainInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .add(id, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void replaceFragment(Fragment fragment, String tag) {
        // Replaces the main content without a back stack entry, so back does not restore the
        // previous fragment.
        fragment.setRetainInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_conversation_content, fragment, tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void setTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(title);
    }

    @Override
    public void updateActionBar(ActionBar actionBar) {
        super.updateActionBar(actionBar);
        ConversationFragment conversationFragment = getConversationFragment();
        if (conversationFragment != null) {
            conversationFragment.updateActionBar(actionBar);
        }
    }

    /**
     * Falls back to a lookup by the "conversation" tag used in onCreate, which covers a fragment
     * restored by the fragment manager.
     */
    private ConversationFragment getConversationFragment() {
        return mConversationFragment != null ? mConversationFragment
                : (ConversationFragment) getSupportFragmentManager().findFragmentByTag(
                "conversation");
    }

    @Override
    public boolean isActiveAndFocused() {
        return !mIsPaused && hasWindowFocus();
    }

    @Override
    public void onDisplayHeightChanged(int height) {
        super.onDisplayHeightChanged(height);
        // Every height change, including keyboard show and hide, refreshes the action bar.
        invalidateActionBar();
    }

    @Override
    public boolean isParticipantInTitleHasShow() {
        // Participant names go in the title only when there is no search fragment, that is, when
        // the activity was opened directly on a conversation.
        return mSearchFragment == null;
    }

    @Override
    public void onMediaAttachmentClick(String mediaUri, View sharedElement, String conversationName, String senderAndCaption) {
        final Intent intent = new Intent(this,
                MediaDetailActivity.class);
        intent.putExtra("bundle_uri_media", mediaUri);
        intent.putExtra("bundle_title", conversationName);
        intent.putExtra("bundle_sub_title", senderAndCaption);
        ActivityTransitionLauncher.with(this)
                .from(sharedElement)
                .launch(intent);
    }

    @Override
    public void handleMediaPickerVisibility(boolean isOpen) {
        // An open media picker removes the top padding; a closed one restores it to the action bar
        // height.
        updateActionBarPadding(!isOpen);
    }

    @Override
    public void onContactChipsChanged(int prev, int now) {
        // With no chips, or in group mode, just record the chips and refresh the lists and create
        // item. In single-pick mode the first chip (for example, 0 to 1) opens the chat in place.
        // requestNewConversation reads the chips itself before mSelectedNumbers is updated.
        if (mSearchFragment.getSelectedChips().size() == 0 ||
                mContactPickingMode != MODE_PICK_INITIAL_CONTACT) {
            mSelectedNumbers = mSearchFragment.getSelectedChips();
            invalidateContactLists();
            checkGroupItem();
        } else {
            requestNewConversation();
            mSelectedNumbers = mSearchFragment.getSelectedChips();
        }
    }

    private void invalidateContactLists() {
        mContactsFragment.invalidateLists();
    }

    @Override
    public void onInvalidContactChipsPruned(int size) {
        UiUtils.showToast(R.plurals.add_invalid_contact_error, size);
    }

    @Override
    public void onEntryComplete() {
        Log.d(TAG, "onEntryComplete");
    }

    @Override
    public void onContactListItemClicked(ContactListItemData data, View view, int titlePosition) {
        // For an unselected contact in single-pick mode, a second pick is ignored while one is
        // selected; otherwise it becomes a chip, which fires onContactChipsChanged. A selected
        // contact is removed only in group mode.
        if (!isContactSelected(data)) {
            if (!mSelectedNumbers.isEmpty() && !isGroupMode()) {
                return;
            }
            mSearchFragment.getAutoText().addRecipient(data.getRecipientEntry());
        } else if (mContactPickingMode != MODE_PICK_INITIAL_CONTACT) {
            mSearchFragment.getAutoText().removeChip(data.getRecipientEntry());
        }
        checkGroupItem();
    }

    @Override
    public boolean isContactSelected(ContactListItemData data) {
        // Compares the destination's canonical form under the system locale with the stored
        // selection; it is false before onCreate creates the list.
        return mSelectedNumbers != null && mSelectedNumbers.contains(
                PhoneUtils.getDefault().getCanonicalBySystemLocale(
                data.getRecipientEntry().getDestination()));
    }

    @Override
    public boolean isGroupMode() {
        return mContactPickingMode == MODE_PICK_MORE_CONTACTS;
    }

    /**
     * Position of the contact in a copy of the selection, compared in the same canonical form, or
     * -1 when absent.
     */
    public int getContactIndexSelected(final ContactListItemData data) {
        final ArrayList<String> selectedList = new ArrayList<>(mSelectedNumbers);
        for (int i = 0; i < selectedList.size(); i++) {
            final String canonical = PhoneUtils.getDefault()
                    .getCanonicalBySystemLocale(data.getRecipientEntry().getDestination());
            if (canonical.equals(selectedList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void updateTitle() {
        setTitle(getString(mContactPickingMode == MODE_PICK_MORE_CONTACTS
                ? R.string.new_group_conversation : R.string.new_conversation));
    }


    /**
     * true sets the top padding to the action bar height and false sets it to 0. Padding changes
     * only when it differs, and never in picker mode, where the bar is never hidden.
     */
    private void updateActionBarPadding(boolean isOpen) {
        if (!canHideActionBar()) {
            return;
        }
        if (isOpen && parentView.getPaddingTop() != actionBarSize) {
            parentView.setPadding(parentView.getPaddingLeft(), actionBarSize,
                    parentView.getPaddingRight(), parentView.getPaddingBottom());
        } else if (!isOpen && parentView.getPaddingTop() != 0) {
            parentView.setPadding(parentView.getPaddingLeft(), 0,
                    parentView.getPaddingRight(), parentView.getPaddingBottom());
        }
    }

    /**
     * The bar can be hidden only on the direct-conversation path, where no search fragment exists.
     */
    private boolean canHideActionBar() {
        return mSearchFragment == null;
    }
}
