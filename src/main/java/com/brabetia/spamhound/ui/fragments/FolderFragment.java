/*
 * Shows one conversation list chosen by its arguments: a label, a flag, or a plain folder number.
 * Each factory stores exactly one of these. onCreate reads them back, and a missing int reads as
 * 0, so label and flag instances always have mFolder 0. onCreateView derives the title and drawer
 * selection from those fields, and onViewCreated either starts a cursor loader whose query comes
 * from the same fields or shows the empty text at once. Clicks and selection checks are forwarded
 * to mHost, and the options menu changes with the host's action mode.
 */
package com.brabetia.spamhound.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.action.DeleteLabelAction;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerFlagsData;
import com.brabetia.spamhound.datamodel.data.WrappedDrawerLabelsData;
import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.ui.adapter.ConversationsListAdapter;
import com.brabetia.spamhound.ui.dialog.RenameLabelDialog;

public class FolderFragment extends BaseConversationListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ConversationListFragmentHost {
	public static final String FRAGMENT_TAG = "folder";

	/**
	 * Filled from the inflated layout by FolderFragment_ViewBinding and set to null by its unbind,
	 * so code that can run after the view is gone must check for null, as showEmptyList does.
	 */
	@BindView(R.id.fragment_folder_recycler)        RecyclerView mRecyclerView;
	@BindView(R.id.fragment_folder_tv_empty)        TextView     mEmptyTextView;
	private ConversationsListAdapter mConversationAdapter;
	private WrappedDrawerLabelsData  mLabelData;
	private WrappedDrawerFlagsData   mFlagData;
	/**
	 * Stays 0 unless the int factory was used; branches compare it with 2, 3, 4 and 5, and 0 marks
	 * a label or flag instance.
	 */
	private int                      mFolder;
	private String                   mTitle;

	private static final String EXTRA_LABEL  = "extra_label";
	private static final String EXTRA_FLAG   = "extra_flag";
	private static final String EXTRA_FOLDER = "extra_folder";

	/**
	 * The three factories differ only in which argument key they fill; every later branch tests
	 * the label first, then the flag, then the folder number.
	 */
	public static Fragment newInstance(WrappedDrawerLabelsData labelData) {
		FolderFragment fragment = new FolderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_LABEL, labelData);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static Fragment newInstance(WrappedDrawerFlagsData flagData) {
		FolderFragment fragment = new FolderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_FLAG, flagData);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static Fragment newInstance(int folder) {
		FolderFragment fragment = new FolderFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_FOLDER, folder);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read here because the title, adapter and loader query, all built later,
		// depend on them.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mLabelData = bundle.getParcelable(EXTRA_LABEL);
			mFlagData = bundle.getParcelable(EXTRA_FLAG);
			mFolder = bundle.getInt(EXTRA_FOLDER);
		}
	}

	/**
	 * Swaps the list for the empty text; the null check covers calls that arrive after the views
	 * were unbound.
	 */
	private void showEmptyList() {
		if (mRecyclerView == null || mEmptyTextView == null) {
			return;
		}
		mRecyclerView.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(viewLayout(), container, false);
		this.setHasOptionsMenu(true);
		//Set title
		long identity = getCurrentPositionItem();
		if (mLabelData != null) {
			mTitle = mLabelData.getLabelName();
			if (identity == 3) {
				setSelectDrawerItemByIdentity(9);
			} else if (identity != 9) {
				setSelectDrawerItemByIdentity(3);
			}
		} else if (mFlagData != null) {
			mTitle = getString(mFlagData.getFlagName());
			if (identity == 2) {
				setSelectDrawerItemByIdentity(8);
			} else if (identity != 8) {
				setSelectDrawerItemByIdentity(2);
			}
		} else if (mFolder == 5) {
			mTitle = getString(R.string.nav_drawer_spam);
		} else if (mFolder == 4) {
			mTitle = getString(R.string.nav_drawer_archive);
		} else if (mFolder == 2) {
			mTitle = getString(R.string.flagged);
		} else if (mFolder == 3) {
			mTitle = getString(R.string.labels);
		}

		// Plain folders select their own drawer item
		if (mLabelData == null && mFlagData == null) {
			setSelectDrawerItemByIdentity(mFolder);
		}
		setTitle(mTitle);
		attachDefaultToolbar();
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this fragment to the activity on every resume, not only when it is first
		// attached.
		getActivity().onAttachFragment(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The folder menu is inflated only when mFolder is 0, that is for label and flag
		// instances; onPrepareOptionsMenu then hides its entries again for flags.
		if (mFolder == 0)
			inflater.inflate(R.menu.folder_menu, menu);
		// Null when the folder menu was not inflated; in action mode the overflow entry is hidden.
		MenuItem more = menu.findItem(R.id.folder_more);
		if (more != null) {
			more.setVisible(!mHost.isActiveActionMode());
		}
		if (!mHost.isActiveActionMode()) {
			setTitle(mTitle);
		} else {
			// In action mode the archive folder offers only unarchive and the spam folder only
			// unspam among these actions; the items are looked up without null checks, so they
			// must already be in the menu.
			if (mFolder == 4) {
				menu.findItem(R.id.inbox_action_menu_spam).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_label).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_flag).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_archive).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_unarchive).setVisible(true);
				menu.findItem(R.id.inbox_action_menu_unspam).setVisible(false);
			} else if (mFolder == 5) {
				menu.findItem(R.id.inbox_action_menu_spam).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_label).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_flag).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_archive).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_unarchive).setVisible(false);
				menu.findItem(R.id.inbox_action_menu_unspam).setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_folder_delete:
				// Delete and rename both read mLabelData; after deleting the label this list
				// shows, the drawer is moved to identity 1.
				DeleteLabelAction.deleteLabel(mLabelData.getLabelId());
				setDrawerItemByIdentity(1L);
				break;
			case R.id.action_folder_rename:
				new RenameLabelDialog.Builder(getContext())
						.withId(mLabelData.getLabelId())
						.withName(mTitle)
						.withListener(updatedLabelName -> {
							mTitle = updatedLabelName;
							setTitle(mTitle);
						})
						.build();
				break;
		}
		// Returns true for every item, handled here or not.
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Flag lists offer no delete or rename, so the whole folder menu is hidden for them; the
		// lookups find items because flag instances have mFolder 0 and so inflated that menu.
		if (mFlagData != null) {
			menu.findItem(R.id.action_folder_delete).setVisible(false);
			menu.findItem(R.id.action_folder_rename).setVisible(false);
			menu.findItem(R.id.folder_more).setVisible(false);
		}
		MenuItem item = menu.findItem(R.id.conversations_list_menu_search);
		if (item != null)
			item.setVisible(false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initRecycler();
		// Folders 2 and 3 never start a loader and show the empty text at once; label and flag
		// instances carry mFolder 0 and so reach the loader.
		if (mFolder == 2 || mFolder == 3)
			showEmptyList();
		else
			this.getLoaderManager().initLoader(2, null, this);
	}

	@LayoutRes
	protected int viewLayout() {
		return R.layout.fragment_folder;
	}

	private void initRecycler() {
		// The adapter starts without a cursor and gets one in onLoadFinished.
		mConversationAdapter = new ConversationsListAdapter(getContext(), null, mFolder, this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.setAdapter(mConversationAdapter);
		// Label and flag instances (mFolder 0) match no case and keep the layout's own empty text.
		switch (mFolder) {
			case 2:
				mEmptyTextView.setText(R.string.conversation_flagged_empty);
				break;
			case 3:
				if (mLabelData != null) {
					mEmptyTextView.setText(R.string.conversation_label_empty);
				}
				break;
			case 4:
				mEmptyTextView.setText(R.string.conversation_archive_empty);
				break;
			case 5:
				mEmptyTextView.setText(R.string.conversation_spammed_empty);
				break;
		}
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri;
		String sortOrder = null;
		String selection = null;
		// The URI is picked in priority order: label, then flag, then the archive for folder 4,
		// and spam for every other folder value. Only archive and spam get a selection, rows with
		// a positive sort timestamp newest first, while label and flag queries pass no selection
		// or order.
		if (mLabelData != null) {
			uri = MessagingContentProvider.buildConversationsByLabelUri(mLabelData.getLabelId());
		} else if (mFlagData != null) {
			uri = MessagingContentProvider.buildConversationsByFlagUri(mFlagData.getFlagId());
		} else {
			if (mFolder == 4) {
				uri = MessagingContentProvider.CONVERSATIONS_ARCHIVE_URI;
				selection = "archive_sort_timestamp>0";
				sortOrder = "archive_sort_timestamp DESC";
			} else {//if spam
				uri = MessagingContentProvider.CONVERSATIONS_SPAM_URI;
				selection = "spam_sort_timestamp>0";
				sortOrder = "spam_sort_timestamp DESC";
			}
		}

		return new CursorLoader(getContext(), uri, ConversationListItemData.getProjection(), selection, null, sortOrder);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// The adapter always takes the new cursor; an empty result shows the empty text, and
		// any other shows the list again.
		mConversationAdapter.swapCursor(data);
		if (data.getCount() == 0) {
			showEmptyList();
			return;
		}
		mRecyclerView.setVisibility(View.VISIBLE);
		mEmptyTextView.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes this cursor.
		mConversationAdapter.swapCursor(null);
		showEmptyList();
	}

	@Override
	public void updateUI() {
		// Rebinds every row, whereas onItemUpdated rebinds only the row at the given position.
		mConversationAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateSearchUI() {
	}

	@Override
	public void onItemUpdated(int position) {
		mConversationAdapter.notifyItemChanged(position);
	}

	@Override
	public void onConversationClick(ConversationListItemData data, boolean isLongClick, int position) {
		// Plain folders pass their number so the host knows where the click came from; label and
		// flag lists (mFolder 0) take the ordinary click path.
		if (mFolder != 0) {
			mHost.onConversationFolderClick(data, isLongClick, position, mFolder);
		} else {
			mHost.onConversationClick(data, isLongClick, position);
		}
	}

	@Override
	public void onConversationFolderClick(ConversationListItemData data, boolean isLongClick, int position, int folderId) {
		mHost.onConversationFolderClick(data, isLongClick, position, folderId);
	}

	@Override
	public boolean isConversationSelected(String id) {
		return mHost.isConversationSelected(id);
	}

	@Override
	public boolean isActiveActionMode() {
		return mHost.isActiveActionMode();
	}
}
