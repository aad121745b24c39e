/*
 * Shows the rules of one rule type as a list with active rules first, and lets the user select
 * rules for deletion. onViewCreated reads the type, sets up the adapter and decorations, and
 * observes the provider's rules. Those rules pass through matchWithSelected, which prunes stale
 * selections and tags each rule, and then through onRulesUpdated, which reorders and submits them.
 * Selection is kept both in selectedIds and in each SelectableData's flag, and every change is
 * reported to the OnActionModeListener. Because the instance is retained, the adapter, decoration
 * and selection survive view recreation.
 */
package com.brabetia.spamhound.ui.fragments;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.interfaces.OnActionModeListener;
import com.brabetia.spamhound.ui.activity.RuleActivity;
import com.brabetia.spamhound.ui.adapter.RulesRVAdapter;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.UiUtils;
import com.brabetia.spamhound.util.rv.SelectableData;
import com.brabetia.spamhound.widgets.OffsetDividerItemDecoration;
import com.brabetia.spamhound.widgets.RulesListItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilerListFragment extends BaseFragment implements SMSFilterFragment.FilterListFragmentInteractor {

	private static final String TAG = "FilerListFragment";

	@BindView(R.id.progress)
	ProgressBar progressIndicator;
	@BindView(R.id.contentContainer)
	FrameLayout contentContainer;
	@BindView(R.id.fragment_filter_error_text)
	TextView mNoRulesText;
	@BindView(R.id.fragment_filter_recycler)
	RecyclerView mRecyclerView;

	private static final String ARG_RULE_TYPE = "ruleType";
	@RuleType
	private int fragmentRuleType;
	/**
	 * Lock around selectedIds and the selected flags, held by matchWithSelected and
	 * clearSelection.
	 */
	private final Object dataLock = new Object();
	/**
	 * Ids of the selected rules; its size decides whether a click opens a rule or toggles its
	 * selection.
	 */
	private final Set<String> selectedIds = new HashSet<>();
	/**
	 * Current rows, active rules first, holding the same SelectableData objects that were handed
	 * to the adapter.
	 */
	private final List<SelectableData<RuleEntity>> rules = new ArrayList<>();
	/**
	 * Set only in newInstance and not stored in the arguments.
	 */
	private OnActionModeListener mActionModeListener;

	private RulesListItemDecoration rulesListItemDecoration;

	private final RulesRVAdapter.AdapterCallbacks adapterCallbacks = new RulesRVAdapter.AdapterCallbacks() {
		// While any rule is selected, a click toggles selection; otherwise it opens RuleActivity
		// for the rule's id and type.
		@Override
		public void onItemClick(RuleEntity rule) {
			if (FilerListFragment.this.selectedIds.size() > 0) {
				FilerListFragment.this.onItemSelectionChanged(rule);
			} else {
				Intent intent = RuleActivity.getIntentFor(getContext(), rule.getId(), rule.getRuleType());
				startActivity(intent);
			}
		}

		@Override
		public void onItemLongClick(RuleEntity rule) {
			FilerListFragment.this.onItemSelectionChanged(rule);
		}
	};
	private RulesRVAdapter mRulesAdapter;

	public static FilerListFragment newInstance(OnActionModeListener actionModeListener, @RuleType int ruleType) {
		FilerListFragment fragment = new FilerListFragment();
		fragment.mActionModeListener = actionModeListener;
		final Bundle data = new Bundle(1);
		data.putInt(ARG_RULE_TYPE, ruleType);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter, decoration, listener and selection when the
		// view is rebuilt.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filter_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Defaults to a blacklist rule type when no arguments are set.
		fragmentRuleType = getArguments() != null ? getArguments().getInt(ARG_RULE_TYPE, RuleType.BLACK_RULE) : RuleType.BLACK_RULE;
		initAdapter();
		checkEmptyTextView(0);
		LiveData<List<RuleEntity>> liveRules = Factory.get().getRulesProvider().getRules(fragmentRuleType);
		LiveData<List<SelectableData<RuleEntity>>> matched = Transformations.map(liveRules, this::matchWithSelected);

		// Bound to the view, so the observer of a previous view is removed with it.
		matched.observe(getViewLifecycleOwner(), this::onRulesUpdated);
	}

	/**
	 * The adapter and the rule decoration are created once per fragment and reused; the
	 * decorations are added again to each newly inflated RecyclerView.
	 */
	private void initAdapter() {
		if (mRulesAdapter == null) {
			mRulesAdapter = new RulesRVAdapter(adapterCallbacks);
		}
		if (rulesListItemDecoration == null) {
			// The 14 sp and 36 dp values are converted to pixels for the current display before
			// they are passed in.
			rulesListItemDecoration = new RulesListItemDecoration(Color.BLACK, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()), ContextCompat.getColor(getContext(), R.color.divider_background_color), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()));
		}
		mRecyclerView.addItemDecoration(rulesListItemDecoration);
		mRecyclerView.addItemDecoration(new OffsetDividerItemDecoration(mRecyclerView.getContext(),
				DividerItemDecoration.VERTICAL, 16));
		mRecyclerView.setAdapter(mRulesAdapter);
	}

	/**
	 * Example: with selectedIds {a, c} and rules [a, b], the id c is removed and the result is [a
	 * selected, b not selected].
	 */
	private List<SelectableData<RuleEntity>> matchWithSelected(List<RuleEntity> rules) {
		List<SelectableData<RuleEntity>> resultList = new ArrayList<>(rules.size());

		synchronized (dataLock) {
			// remove invalid selected
			Iterator<String> selectedIdsIterator = selectedIds.iterator();
			while (selectedIdsIterator.hasNext()) {
				String selectedId = selectedIdsIterator.next();
				boolean found = false;

				for (RuleEntity modelData : rules) {
					if (TextUtils.equals(modelData.getId(), selectedId)) {
						found = true;
						break;
					}
				}

				if (!found) {
					selectedIdsIterator.remove();
				}
			}

			for (RuleEntity modelData : rules) {
				resultList.add(new SelectableData<>(modelData, selectedIds.contains(modelData.getId())));
			}

			return resultList;
		}
	}

	/**
	 * Example: [x inactive, y active, z active] becomes [y, z, x]; each group keeps its incoming
	 * order.
	 */
	public void onRulesUpdated(List<SelectableData<RuleEntity>> rulesList) {
		rules.clear();
		for (SelectableData<RuleEntity> selectableData : rulesList) {
			if (selectableData.getData().isActive()) {
				rules.add(selectableData);
			}
		}
		for (SelectableData<RuleEntity> selectableData : rulesList) {
			if (!selectableData.getData().isActive()) {
				rules.add(selectableData);
			}
		}
		// The incoming list is rewritten in place with the sorted order, so the decoration and the
		// adapter receive the same ordering as rules.
		rulesList.clear();
		rulesList.addAll(rules);
		CommonUtils.runIfNotNull(rulesListItemDecoration, item ->
				item.setRules(CommonUtils.map(rulesList, SelectableData::getData)));
		CommonUtils.runIfNotNull(mRulesAdapter, item -> item.submitList(rulesList));
		setLoading(false);
		checkEmptyTextView(rulesList.size());
	}

	/**
	 * The text is touched only while the view and the adapter exist; the first call with 0 shows
	 * it before any data arrives.
	 */
	private void checkEmptyTextView(int count) {
		if (mNoRulesText != null && mRulesAdapter != null) {
			mNoRulesText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The clicked rule is matched by reference, so it must come from the current list; otherwise
	 * nothing changes.
	 */
	private void onItemSelectionChanged(RuleEntity ruleClicked) {
		SelectableData<RuleEntity> selectable = null;
		for (SelectableData<RuleEntity> rule : rules) {
			if (rule.getData() == ruleClicked) {
				selectable = rule;
				break;
			}
		}
		if (selectable == null) {
			return;
		}

		boolean wasSingleSelected;
		boolean wasSelectedEmpty;

		if (selectedIds.contains(ruleClicked.getId())) {
			selectedIds.remove(ruleClicked.getId());
			selectable.setSelected(false);
		} else {
			selectedIds.add(ruleClicked.getId());
			selectable.setSelected(true);
		}

		int position = rules.indexOf(selectable);

		if (mRulesAdapter != null && position != -1) {
			mRulesAdapter.notifyItemChanged(position);
			// The adapter stays in selectable mode while at least one rule is selected.
			mRulesAdapter.setSelectable(selectedIds.size() > 0, true);
		}

		// Selecting the first rule starts action mode and reaching zero ends it; other changes
		// only update the count.
		wasSingleSelected = selectedIds.size() == 1 && selectable.isSelected();
		wasSelectedEmpty = selectedIds.size() == 0;

		mActionModeListener.onSelectedCountChanged(selectedIds.size());
		if (wasSingleSelected) {
			mActionModeListener.onActionModeStarted();
		} else {
			if (wasSelectedEmpty) {
				mActionModeListener.onActionModeEnded();
			}
		}
	}

	/**
	 * Clears both the id set and the row flags, then turns off selectable mode on the adapter.
	 */
	@Override
	public void clearSelection() {
		synchronized (dataLock) {
			selectedIds.clear();
			for (SelectableData<RuleEntity> modelData : rules) {
				modelData.setSelected(false);
			}

			if (mRulesAdapter != null) {
				mRulesAdapter.setSelectable(false, true);
			}
		}
	}

	@Override
	public void deleteSelected() {
		// The ids are copied before the asynchronous delete; on success the selection is cleared,
		// and on failure it is kept while a toast and a log entry report the error.
		final String[] ids = selectedIds.toArray(new String[0]);
		addDisposable(Factory.get().getRulesProvider().deleteRules(ids)
				.subscribe(this::clearSelection, error -> {
					UiUtils.showToast(R.string.error_delete_rules);
					Log.e(TAG, "deleteSelectedRules errorDeleting: " + Arrays.toString(ids), error);
				}));
	}

	/**
	 * The null checks let this run after the views are unbound.
	 */
	private void setLoading(boolean loading) {
		if (progressIndicator != null) {
			progressIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (contentContainer != null) {
			contentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
	}
}
