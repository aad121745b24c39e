/*
 * Shows the main conversation list and narrows it by search text, a flag, or the set of
 * conversations carrying a label. Each filter lives in a field, and changing one restarts loader
 * 1, whose onCreateLoader picks the URI and builds one SQL selection from all current filters.
 * onLoadFinished hands the cursor and search text to the adapter. Whether the list or the progress
 * bar shows depends on two flags: whether the sync manager reports syncing and whether the last
 * load returned rows. The loader is destroyed in onStop and created again in onResume, so each
 * return to the screen reloads it.
 */
package com.brabetia.spamhound.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.activity.MainActivity;
import com.brabetia.spamhound.ui.adapter.ConversationsListAdapter;
import com.brabetia.spamhound.ui.view.MaterialSearchView;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InboxFragment extends BaseConversationListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ConversationListFragmentHost, MaterialSearchView.OnQueryTextListener {
	public static final String FRAGMENT_TAG = "inbox";

	@BindView(R.id.inbox_recycler)                  RecyclerView  mRecyclerView;
	@BindView(R.id.inbox_fab)                       FloatingActionButton fab;
	@BindView(R.id.inbox_loader_progressbar)        ProgressBar mLoaderProgressBar;
	private ConversationsListAdapter mRecyclerAdapter;
	/**
	 * Null means no text search; onQueryTextChange stores only queries of three or more
	 * characters.
	 */
	private String                   filterText;
	private List<String>             conversationIds;
	/**
	 * 0 means no flag filter.
	 */
	private int                         filterFlagId;
	private Disposable                  loadLabelConversationsDisposable;
	/**
	 * Hides the floating button while its laid-out height is under 40dp and shows it again once it
	 * reaches that. At a density of 2.0 the limit is 80 pixels, so a height of 60 hides it. It
	 * toggles only between VISIBLE and INVISIBLE, never GONE, so the button keeps being laid out
	 * and can report growth again.
	 */
	private final View.OnLayoutChangeListener fabWatcher = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
		int newHeight = bottom - top;
		int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, view.getResources().getDisplayMetrics());
		if (newHeight < minHeight && view.getVisibility() != View.INVISIBLE) {
			view.setVisibility(View.INVISIBLE);
		} else if (newHeight >= minHeight && view.getVisibility() == View.INVISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * isDataLoaded records whether the last cursor had rows, and isSyncing holds the latest sync
	 * state; onLoadStateChanged combines them.
	 */
	private       boolean             isDataLoaded;
	private       boolean             isSyncing;

	public static InboxFragment newInstance() {
		return new InboxFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Paired with detachObserver in onDetach so the activity's static registration follows
		// this fragment's attachment.
		MainActivity.attachObserver(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MainActivity.detachObserver();
	}

	@Override
	public void onStop() {
		// Destroying the loader before the stop drops its cursor while hidden; onResume's
		// initLoader then builds a fresh one.
		this.getLoaderManager().destroyLoader(1);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A label lookup still in flight must not restart the loader of a fragment that is gone.
		if (loadLabelConversationsDisposable != null) {
			loadLabelConversationsDisposable.dispose();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		attachDefaultToolbar();
		setTitle(getString(R.string.title_messages));
		setSelectDrawerItemByIdentity(1);
		this.getLoaderManager().initLoader(1, null, this);
		getActivity().onAttachFragment(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_inbox, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		fab.setOnClickListener(clicked -> startActivity(new Intent(getActivity(), ConversationActivity.class)));
		fab.addOnLayoutChangeListener(fabWatcher);
		mRecyclerAdapter = new ConversationsListAdapter(getContext(), null, this);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		// The subject emits an online state, and its negation is stored as isSyncing;
		// addDisposable hands the subscription to the base class.
		addDisposable(Factory.get().getSyncManager().getSyncSubject().subscribe(isOnline -> onSyncStateChanged(!isOnline),
				Throwable::printStackTrace));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		fab.removeOnLayoutChangeListener(fabWatcher);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	private String buildSelection() {
		StringBuilder selection = new StringBuilder();
		if (filterText != null) {
			// Only runs of letters and digits become terms, each required in name or text. For
			// example, "hi, there!" gives "(name LIKE '%hi%' OR text LIKE '%hi%') AND (name LIKE
			// '%there%' OR text LIKE '%there%') AND archive_sort_timestamp == 0".
			Pattern textRegex = Pattern.compile("[\\p{L}\\p{Nd}]+");
			Matcher matcher = textRegex.matcher(filterText);
			while (matcher.find()) {
				if (selection.length() > 0) {
					selection.append(" AND ");
				}
				selection.append("(name LIKE '%").append(matcher.group()).append("%'")
						.append(" OR ").append("text LIKE '%").append(matcher.group()).append("%')");

			}
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			// Any text search excludes rows whose archive_sort_timestamp is not 0, even when no
			// term matched; "!!!" gives just this clause.
			selection.append("archive_sort_timestamp == 0");
		}
		if (conversationIds != null && !conversationIds.isEmpty()) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			// Ids are joined without quotes, so ["4","7"] becomes "conversation_list_view._id IN
			// (4,7)"; a null or empty list adds no clause.
			selection.append("conversation_list_view._id IN (");
			selection.append(TextUtils.join(",", conversationIds));
			selection.append(")");
		}
		if (filterFlagId != 0) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			selection.append("flag_id=").append(filterFlagId);
		}
		// With no filters set this is an empty string.
		return selection.toString();
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A text search queries conversation parts with the search projection; otherwise the
		// conversations URI is used. Neither passes a sort order.
		if (filterText != null) {
			return new CursorLoader(getContext(), MessagingContentProvider.CONVERSATION_PARTS_URI, ConversationListItemData.getSearchProjection(), buildSelection(), null, null);
		}
		return new CursorLoader(getContext(), MessagingContentProvider.CONVERSATIONS_URI, ConversationListItemData.getProjection(), buildSelection(), null, null);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		mRecyclerAdapter.setFilterText(filterText);
		mRecyclerAdapter.swapCursor(data);
		// A null or empty cursor counts as not loaded, which keeps the progress bar up while a
		// sync runs.
		isDataLoaded = data != null && data.getCount() > 0;
		onLoadStateChanged();
	}

	@Override
	public void onLoaderReset(@NonNull Loader loader) {
		mRecyclerAdapter.swapCursor(null);
	}

	@Override
	public void updateUI() {
		mRecyclerAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateSearchUI() {
		updateSearchView();
	}

	@Override
	public void onItemUpdated(int position) {
		mRecyclerAdapter.notifyItemChanged(position);
	}

	@Override
	public void onResetQuery() {
		// Clears all three filters, then destroys and recreates the loader so nothing from the
		// filtered query is reused.
		filterText = null;
		conversationIds = null;
		filterFlagId = 0;
		getLoaderManager().destroyLoader(1);
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// With no filter, typing "ab" keeps filterText null, restarts and returns false; "abc"
		// stores it, restarts and returns true; a query equal to the current filter does nothing.
		String currentQuery = filterText == null ? "" : filterText;
		if (!currentQuery.equals(query)) {
			if (query.length() >= 3) {
				filterText = query;
				getLoaderManager().restartLoader(1, null, this);
				return true;
			} else {
				filterText = null;
				getLoaderManager().restartLoader(1, null, this);
				return false;
			}
		}
		return false;
	}

	@Override
	public void onFlagSelected(int flagId) {
		filterFlagId = flagId;
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onLabelSelected(String labelId) {
		// Disposing a lookup still in flight stops an earlier, slower label from overwriting
		// conversationIds after a newer selection.
		if (loadLabelConversationsDisposable != null) {
			loadLabelConversationsDisposable.dispose();
			loadLabelConversationsDisposable = null;
		}
		loadLabelConversationsDisposable = Factory.get().getConversationLabelsProvider()
				.getConversationIdsWithLabelsSingle(labelId).subscribe(result -> {
					conversationIds = result;
					getLoaderManager().restartLoader(1, null, this);
				}, Throwable::printStackTrace);
	}

	@Override
	public void onConversationClick(ConversationListItemData data, boolean isLongClick, int position) {
		// Rows without data are ignored.
		if (data != null) {
			mHost.onConversationClick(data, isLongClick, position);
		}
	}

	@Override
	public void onConversationFolderClick(ConversationListItemData data, boolean isLongClick, int position, int folderId) {
	}

	@Override
	public boolean isConversationSelected(String id) {
		return mHost.isConversationSelected(id);
	}

	@Override
	public boolean isActiveActionMode() {
		return mHost.isActiveActionMode();
	}

	private void onSyncStateChanged(boolean isSyncing) {
		this.isSyncing = isSyncing;
		onLoadStateChanged();
	}

	private void onLoadStateChanged() {
		// Content shows unless a sync runs and nothing has loaded yet. While syncing, an empty
		// result shows only the progress bar and a result with rows keeps the list. The changes
		// are posted to each view's queue, and the inner null checks cover views unbound before
		// the post runs.
		boolean isVisibleContent = !isSyncing || isDataLoaded;
		if (mRecyclerView != null) {
			mRecyclerView.post(() -> {
				if (mRecyclerView != null) {
					mRecyclerView.setVisibility(isVisibleContent ? View.VISIBLE : View.GONE);
				}
			});
		}
		if (mLoaderProgressBar != null) {
			mLoaderProgressBar.post(() -> {
				if (mLoaderProgressBar != null) {
					mLoaderProgressBar.setVisibility(isVisibleContent ? View.GONE : View.VISIBLE);
				}
			});
		}
	}
}
