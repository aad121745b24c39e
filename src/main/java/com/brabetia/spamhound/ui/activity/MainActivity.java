/*
 * The main screen. It hosts the conversation lists (inbox, folders, one label, one flag) and the
 * SMS filters in one container, under a navigation drawer whose identities the fragments select:
 * 1 inbox, 2 flagged (one child per flag, identity 8), 3 labels (one child per label, identity 9),
 * 4 archive, 5 spam, 6 filters, then About and Accounts in the sticky footer. A header row comes
 * first, so the top-level identities equal their adapter positions. The drawer's counts are
 * reloaded whenever the labels or flags change and on the "update main drawer" broadcast. The search view
 * overlays the toolbar and forwards queries to the observer the inbox registers.
 */
package com.brabetia.spamhound.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerFlagsData;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerLabelsData;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.extra.LabelsWithConversations;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.interfaces.BaseFragmentDelegate;
import com.brabetia.spamhound.ui.CustomExpandableBadgeDrawerItem;
import com.brabetia.spamhound.ui.activity.manage_accounts.view.ManageAccountsActivity;
import com.brabetia.spamhound.ui.fragments.FolderFragment;
import com.brabetia.spamhound.ui.fragments.InboxFragment;
import com.brabetia.spamhound.ui.fragments.SMSFilterFragment;
import com.brabetia.spamhound.ui.view.MaterialSearchView;
import com.brabetia.spamhound.util.SharedPreferencesHelper;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

public class MainActivity extends AbstractConversationListActivity implements BaseFragmentDelegate {

    private static final String ACTION_UPDATE_MAIN_DRAWER = "spamhound.action.update_main_drawer";

    private static final long DRAWER_INBOX = 1;
    private static final long DRAWER_FLAGGED = 2;
    private static final long DRAWER_LABELS = 3;
    private static final long DRAWER_ARCHIVE = 4;
    private static final long DRAWER_SPAM = 5;
    private static final long DRAWER_FILTERS = 6;
    private static final long DRAWER_FLAG_CHILD = 8;
    private static final long DRAWER_LABEL_CHILD = 9;
    private static final long DRAWER_ABOUT = 10;
    private static final long DRAWER_ACCOUNTS = 11;

    /**
     * The inbox registers itself here while attached; the search view's events go to it.
     */
    private static MaterialSearchView.OnQueryTextListener sQueryTextObserver;

    private Toolbar mToolbar;
    private MaterialSearchView mSearchView;
    private Drawer mDrawer;
    private CustomExpandableBadgeDrawerItem mInboxItem;
    private CustomExpandableBadgeDrawerItem mFlaggedItem;
    private CustomExpandableBadgeDrawerItem mLabelsItem;
    private CustomExpandableBadgeDrawerItem mArchiveItem;
    private CustomExpandableBadgeDrawerItem mSpamItem;
    private Toolbar mDrawerToolbar;
    private final CompositeDisposable mDrawerDisposable = new CompositeDisposable();
    private final BehaviorProcessor<Boolean> mDrawerRefresh = BehaviorProcessor.createDefault(true);

    private final BroadcastReceiver mUpdateDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDrawerRefresh.onNext(true);
        }
    };

    private final ContentObserver mFlagsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mDrawerRefresh.onNext(true);
        }
    };

    public static Intent getIntentFor(Context context, boolean showTutorial) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(TutorialActivity.SHOW_TUTORIAL_PARAM, showTutorial);
        return intent;
    }

    public static void attachObserver(MaterialSearchView.OnQueryTextListener observer) {
        sQueryTextObserver = observer;
    }

    public static void detachObserver() {
        sQueryTextObserver = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.main_toolbar);
        mSearchView = findViewById(R.id.main_search_view);
        mSearchView.setOnQueryTextListener(new SearchObserverProxy());
        setSupportActionBar(mToolbar);
        mDrawerToolbar = mToolbar;
        buildDrawer(savedInstanceState);

        registerReceiver(mUpdateDrawerReceiver, new IntentFilter(ACTION_UPDATE_MAIN_DRAWER));
        getContentResolver().registerContentObserver(FlagLabelContentProvider.WRAPPED_FLAG_URI, true, mFlagsObserver);
        mDrawerDisposable.add(Flowable.combineLatest(
                Factory.get().getLabelsProvider().getLabels(),
                Factory.get().getConversationLabelsProvider().getLabelsWithConversations(),
                mDrawerRefresh,
                (labels, labelsWithConversations, refresh) -> new DrawerData(labels, labelsWithConversations))
                .observeOn(Schedulers.io())
                .map(this::loadCounts)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateDrawer, Throwable::printStackTrace));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, InboxFragment.newInstance(), InboxFragment.FRAGMENT_TAG)
                    .commit();
            startPromptsIfNeeded();
        }
    }

    /**
     * Starts the "set as default SMS app" warning and, above it, the sign-in prompt, each only
     * while its preference asks for it.
     */
    private void startPromptsIfNeeded() {
        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))
                && SharedPreferencesHelper.shouldShowDefaultMessengerDialog()) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra(DialogActivity.TYPE, DialogActivity.DEFAULT_DIALOG);
            startActivity(intent);
        }
        if (SharedPreferencesHelper.isNeedShowLogInPrompt()) {
            startActivity(new Intent(this, TutorialSignIn.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawerRefresh.onNext(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(mDrawer.saveInstanceState(outState));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUpdateDrawerReceiver);
        getContentResolver().unregisterContentObserver(mFlagsObserver);
        mDrawerDisposable.clear();
        for (CustomExpandableBadgeDrawerItem item : new CustomExpandableBadgeDrawerItem[]{
                mInboxItem, mFlaggedItem, mLabelsItem, mArchiveItem, mSpamItem}) {
            item.clearDrawerItemDisposable();
        }
        super.onDestroy();
    }

    // Drawer

    private CustomExpandableBadgeDrawerItem createExpandableItem(long identifier, int nameRes) {
        CustomExpandableBadgeDrawerItem item = new CustomExpandableBadgeDrawerItem();
        item.withIdentifier(identifier);
        item.withName(nameRes);
        item.withBadge("");
        return item;
    }

    private void buildDrawer(Bundle savedInstanceState) {
        mInboxItem = createExpandableItem(DRAWER_INBOX, R.string.title_messages);
        mFlaggedItem = createExpandableItem(DRAWER_FLAGGED, R.string.flagged);
        mLabelsItem = createExpandableItem(DRAWER_LABELS, R.string.labels);
        mLabelsItem.withBadge(R.string.mainui_edit_labels);
        mArchiveItem = createExpandableItem(DRAWER_ARCHIVE, R.string.nav_drawer_archive);
        mSpamItem = createExpandableItem(DRAWER_SPAM, R.string.nav_drawer_spam);
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                .withHeader(R.layout.mainui_drawer_header)
                .withHeaderDivider(false)
                .addDrawerItems(mInboxItem, mFlaggedItem, mLabelsItem, mArchiveItem, mSpamItem,
                        new PrimaryDrawerItem().withIdentifier(DRAWER_FILTERS).withName(R.string.sms_filters))
                .addStickyDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(DRAWER_ABOUT).withName(R.string.about)
                                .withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(DRAWER_ACCOUNTS)
                                .withName(R.string.mainui_manage_accounts).withSelectable(false))
                .withSelectedItem(DRAWER_INBOX)
                .withOnDrawerItemClickListener(this::onDrawerItemClick)
                .withOnDrawerNavigationListener(view -> {
                    // With an action mode open the navigation button closes it instead of
                    // opening the drawer.
                    if (getActionMode() != null) {
                        onActionBarHome();
                        return true;
                    }
                    return false;
                })
                .withSavedInstance(savedInstanceState)
                .build();
    }

    private boolean onDrawerItemClick(View view, int position, IDrawerItem drawerItem) {
        long identifier = drawerItem.getIdentifier();
        if (identifier == DRAWER_INBOX) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (identifier == DRAWER_FLAGGED || identifier == DRAWER_LABELS) {
            // With children the row only expands; without any it opens the folder's empty text.
            if (!((CustomExpandableBadgeDrawerItem) drawerItem).isEmpty()) {
                return true;
            }
            showFolder(FolderFragment.newInstance((int) identifier));
            mDrawer.closeDrawer();
        } else if (identifier == DRAWER_ARCHIVE || identifier == DRAWER_SPAM) {
            showFolder(FolderFragment.newInstance((int) identifier));
        } else if (identifier == DRAWER_FLAG_CHILD) {
            showFolder(FolderFragment.newInstance((WrappedDrawerFlagsData) drawerItem.getTag()));
        } else if (identifier == DRAWER_LABEL_CHILD) {
            showFolder(FolderFragment.newInstance((WrappedDrawerLabelsData) drawerItem.getTag()));
        } else if (identifier == DRAWER_FILTERS) {
            replaceFragment(SMSFilterFragment.newInstance(), getString(R.string.sms_filters));
        } else if (identifier == DRAWER_ABOUT) {
            startActivity(AboutActivity.getIntentFor(this));
        } else if (identifier == DRAWER_ACCOUNTS) {
            startActivity(new Intent(this, ManageAccountsActivity.class));
        }
        return false;
    }

    private void showFolder(Fragment fragment) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, FolderFragment.FRAGMENT_TAG)
                .addToBackStack(FolderFragment.FRAGMENT_TAG)
                .commit();
    }

    /**
     * The labels and their conversations, with the unread counts read on a worker thread.
     */
    private static class DrawerData {
        final List<LabelEntity> labels;
        final List<LabelsWithConversations> labelsWithConversations;
        List<WrappedDrawerFlagsData> flags = new ArrayList<>();
        List<WrappedDrawerLabelsData> labelCounts = new ArrayList<>();
        int inboxUnread;
        int archiveUnread;
        int spamUnread;

        DrawerData(List<LabelEntity> labels, List<LabelsWithConversations> labelsWithConversations) {
            this.labels = labels;
            this.labelsWithConversations = labelsWithConversations;
        }
    }

    private DrawerData loadCounts(DrawerData data) {
        ContentResolver resolver = getContentResolver();
        data.inboxUnread = count(resolver, MessagingContentProvider.CONVERSATIONS_URI, "read=0");
        data.archiveUnread = count(resolver, MessagingContentProvider.CONVERSATIONS_ARCHIVE_URI,
                "archive_sort_timestamp>0 AND archive_read=0");
        data.spamUnread = count(resolver, MessagingContentProvider.CONVERSATIONS_SPAM_URI,
                "spam_sort_timestamp>0 AND spam_read=0");
        try (Cursor cursor = resolver.query(FlagLabelContentProvider.WRAPPED_FLAG_URI, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                data.flags.add(WrappedDrawerFlagsData.fromCursor(cursor));
            }
        }
        if (!data.labels.isEmpty()) {
            Map<String, List<String>> conversationsByLabel = new HashMap<>();
            for (LabelsWithConversations labelWithConversations : data.labelsWithConversations) {
                conversationsByLabel.put(labelWithConversations.getLabel().getId(),
                        labelWithConversations.getConversationIds());
            }
            String[] args = new String[data.labels.size() * 3];
            for (int i = 0; i < data.labels.size(); i++) {
                LabelEntity label = data.labels.get(i);
                List<String> conversationIds = conversationsByLabel.get(label.getId());
                args[i * 3] = label.getId();
                args[i * 3 + 1] = label.getLabelName();
                args[i * 3 + 2] = conversationIds == null ? "" : TextUtils.join(",", conversationIds);
            }
            try (Cursor cursor = resolver.query(FlagLabelContentProvider.WRAPPED_LABEL_URI, null, null, args, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    data.labelCounts.add(WrappedDrawerLabelsData.fromCursor(cursor));
                }
            }
        }
        return data;
    }

    private static int count(ContentResolver resolver, Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static String badgeText(int count) {
        return count > 0 ? String.valueOf(count) : "";
    }

    private void updateDrawer(DrawerData data) {
        long selection = mDrawer.getCurrentSelection();
        collapseDrawerExpandableItems();
        mDrawer.updateBadge(DRAWER_INBOX, new StringHolder(badgeText(data.inboxUnread)));
        mDrawer.updateBadge(DRAWER_ARCHIVE, new StringHolder(badgeText(data.archiveUnread)));
        mDrawer.updateBadge(DRAWER_SPAM, new StringHolder(badgeText(data.spamUnread)));

        List<IDrawerItem> flagItems = new ArrayList<>();
        int flaggedCount = 0;
        for (WrappedDrawerFlagsData flag : data.flags) {
            flaggedCount += flag.getCount();
            flagItems.add(new SecondaryDrawerItem().withIdentifier(DRAWER_FLAG_CHILD)
                    .withName(flag.getFlagName())
                    .withIconColor(ContextCompat.getColor(this, flag.getFlagColor()))
                    .withIcon(R.drawable.ic_flag).withIconTintingEnabled(true)
                    .withBadge(badgeText(flag.getCount())).withTag(flag));
        }
        mFlaggedItem.withSubItems(flagItems);
        mFlaggedItem.withBadge(badgeText(flaggedCount));
        mDrawer.updateItem(mFlaggedItem);

        List<IDrawerItem> labelItems = new ArrayList<>();
        for (WrappedDrawerLabelsData label : data.labelCounts) {
            labelItems.add(new SecondaryDrawerItem().withIdentifier(DRAWER_LABEL_CHILD)
                    .withName(label.getLabelName())
                    .withBadge(badgeText(label.getCount())).withTag(label));
        }
        mLabelsItem.withSubItems(labelItems);
        mDrawer.updateItem(mLabelsItem);

        mSearchView.setLabels(data.labels);
        if (selection != DRAWER_FLAG_CHILD && selection != DRAWER_LABEL_CHILD) {
            mDrawer.setSelection(selection, false);
        }
    }

    public Drawer getmDrawer() {
        return mDrawer;
    }

    public void collapseDrawerExpandableItems() {
        mDrawer.getExpandableExtension().collapse(false);
    }

    /**
     * Hands the drawer button to the given toolbar, which also becomes the action bar.
     */
    public void attachToolbarToDrawer(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        mDrawerToolbar = toolbar;
        mDrawer.setToolbar(this, toolbar, true);
    }

    public void setTransparentStatusBar() {
        mDrawer.getDrawerLayout().setStatusBarBackgroundColor(Color.TRANSPARENT);
    }

    // BaseFragmentDelegate

    @Override
    public void attachDefaultToolbar() {
        if (mDrawerToolbar != mToolbar) {
            attachToolbarToDrawer(mToolbar);
            mDrawer.getDrawerLayout().setStatusBarBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        mToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
        mSearchView.closeSearch();
    }

    @Override
    public void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void replaceFragment(Fragment fragment, String titleToolbar) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
        setTitle(titleToolbar);
    }

    @Override
    public void setTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setDrawerItemByIdentity(long id) {
        mDrawer.setSelection(id, true);
    }

    @Override
    public void setSelectDrawerItemByIdentity(long id) {
        mDrawer.setSelection(id, false);
    }

    @Override
    public void setSelectFooterDrawerItemByIdentity(long id) {
        mDrawer.setStickyFooterSelection(id, false);
    }

    @Override
    public long getCurrentPositionItem() {
        return mDrawer.getCurrentSelection();
    }

    @Override
    public void getOpenSearch() {
        mSearchView.showSearch();
    }

    // Menu, search and action mode

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActionMode() != null) {
            return super.onCreateOptionsMenu(menu);
        }
        if (mDrawerToolbar == mToolbar) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActionMode() == null && item.getItemId() == R.id.conversations_list_menu_search) {
            getOpenSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (mDrawer != null && mDrawer.getActionBarDrawerToggle() != null) {
            mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(getActionMode() == null);
        }
        updateSearchView();
    }

    /**
     * The search view covers the toolbar, so it steps aside while an action mode uses the
     * toolbar, and comes back with its query afterwards.
     */
    public void updateSearchView() {
        if (mSearchView != null && mSearchView.isSearchOpen()) {
            mSearchView.setVisibility(getActionMode() == null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else if (getActionMode() == null && mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes the search view's events to whichever inbox is registered at the time.
     */
    private static class SearchObserverProxy implements MaterialSearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return sQueryTextObserver != null && sQueryTextObserver.onQueryTextSubmit(query);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            return sQueryTextObserver != null && sQueryTextObserver.onQueryTextChange(query);
        }

        @Override
        public void onResetQuery() {
            if (sQueryTextObserver != null) {
                sQueryTextObserver.onResetQuery();
            }
        }

        @Override
        public void onFlagSelected(int flagId) {
            if (sQueryTextObserver != null) {
                sQueryTextObserver.onFlagSelected(flagId);
            }
        }

        @Override
        public void onLabelSelected(String labelId) {
            if (sQueryTextObserver != null) {
                sQueryTextObserver.onLabelSelected(labelId);
            }
        }
    }
}
