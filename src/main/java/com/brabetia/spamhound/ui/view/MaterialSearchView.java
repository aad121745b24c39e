/*
 * Search bar shown over the main toolbar: a text field, a row of flags and a row of labels.
 * Typing, picking a flag (0 when it is picked again to clear it) and picking a label go to the
 * listener; closing the bar or the clear button resets the search.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.ui.LineWrapLayout;
import com.brabetia.spamhound.ui.adapter.SearchViewFlagAdapter;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.adapter.TextWatcherAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * mSearchOpen and mClearingText tie the parts together: closeSearch acts only once per open, and
 * resetQuery silences the text watcher so that a reset produces a single onResetQuery callback.
 */
public class MaterialSearchView extends LinearLayout {

    /**
     * The boolean results of the two query callbacks are ignored by this view.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
        boolean onQueryTextChange(String query);
        void onResetQuery();
        void onFlagSelected(int flagId);
        void onLabelSelected(String labelId);
    }

    private final EditText mSearchText;
    private final SearchViewFlagAdapter mFlagAdapter;
    private final LineWrapLayout mLabelsLayout;
    private OnQueryTextListener mListener;
    /**
     * Tracks only showSearch and closeSearch, not visibility changes made elsewhere.
     */
    private boolean mSearchOpen;
    /**
     * Set while the text is changed from code, so the change is not reported as a query.
     */
    private boolean mClearingText;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.mainui_search_view, this, true);
        mSearchText = findViewById(R.id.mainui_search_text);
        mLabelsLayout = findViewById(R.id.mainui_search_labels);
        RecyclerView flagsRecycler = findViewById(R.id.mainui_search_flags);
        flagsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mFlagAdapter = new SearchViewFlagAdapter();
        // Every FlagEnum value is offered, in declaration order.
        mFlagAdapter.setData(Arrays.asList(FlagEnum.values()));
        // Picks are forwarded only while a listener is set; a pick made before
        // setOnQueryTextListener reaches no one.
        mFlagAdapter.setOnFlagSelectedListener(flagId -> {
            if (mListener != null) {
                mListener.onFlagSelected(flagId);
            }
        });
        flagsRecycler.setAdapter(mFlagAdapter);

        mSearchText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while resetQuery empties the text, so a reset does not also report an
                // empty query change.
                if (!mClearingText && mListener != null) {
                    mListener.onQueryTextChange(s.toString());
                }
            }
        });
        mSearchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; other actions return false and get
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && mListener != null) {
                mListener.onQueryTextSubmit(mSearchText.getText().toString());
                ImeUtil.get().hideImeKeyboard(getContext(), mSearchText);
                return true;
            }
            return false;
        });
        findViewById(R.id.mainui_search_back).setOnClickListener(v -> closeSearch());
        findViewById(R.id.mainui_search_clear).setOnClickListener(v -> resetQuery());
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mListener = listener;
    }

    /**
     * Shows one chip per label; picking a chip searches by that label.
     */
    public void setLabels(List<LabelEntity> labels) {
        mLabelsLayout.removeAllViews();
        for (LabelEntity label : labels) {
            TextView chip = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.mainui_search_label, mLabelsLayout, false);
            chip.setText(label.getLabelName());
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected does nothing. A label is deselected
                // only by resetQuery.
                if (v.isSelected()) {
                    return;
                }
                // Single selection: every chip is cleared before the tapped one is marked.
                clearLabelSelection();
                v.setSelected(true);
                if (mListener != null) {
                    mListener.onLabelSelected(label.getId());
                }
            });
            mLabelsLayout.addView(chip);
        }
        // An empty list hides the label row.
        mLabelsLayout.setVisibility(labels.isEmpty() ? GONE : VISIBLE);
    }

    private void clearLabelSelection() {
        for (int i = 0; i < mLabelsLayout.getChildCount(); i++) {
            mLabelsLayout.getChildAt(i).setSelected(false);
        }
    }

    public boolean isSearchOpen() {
        return mSearchOpen;
    }

    public void showSearch() {
        mSearchOpen = true;
        setVisibility(VISIBLE);
        ImeUtil.get().showImeKeyboard(getContext(), mSearchText);
    }

    public void closeSearch() {
        // This guard keeps a second close from hiding the keyboard, resetting and notifying the
        // listener again.
        if (!mSearchOpen) {
            return;
        }
        mSearchOpen = false;
        ImeUtil.get().hideImeKeyboard(getContext(), mSearchText);
        setVisibility(GONE);
        resetQuery();
    }

    /**
     * Clears the text, the flag and the label, and tells the listener once.
     */
    private void resetQuery() {
        // TextView.setText calls afterTextChanged synchronously, so the flag is still set when the
        // watcher runs.
        mClearingText = true;
        mSearchText.setText("");
        mClearingText = false;
        mFlagAdapter.clearSelection();
        // Redraws the flag row so the cleared selection shows.
        mFlagAdapter.notifyDataSetChanged();
        clearLabelSelection();
        if (mListener != null) {
            mListener.onResetQuery();
        }
    }
}
