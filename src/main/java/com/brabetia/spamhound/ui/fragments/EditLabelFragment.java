/*
 * Label manager: lists every label for renaming and deleting (EditLabelAdapter) and creates new
 * ones from the row on top. A new name is normalised; an empty name or one already used is
 * refused with a toast.
 */
package com.brabetia.spamhound.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.adapter.EditLabelAdapter;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.TextUtil;
import com.brabetia.spamhound.util.UiUtils;

import java.util.ArrayList;

import butterknife.BindView;

/**
 * The labels stream stays subscribed for the fragment's life, so each new emission, including a
 * label created here, is pushed into the adapter through setData.
 */
public class EditLabelFragment extends BaseFragment {

    /**
     * Argument key read once, on first creation, to open the create row.
     */
    private static final String EXTRA_CREATE_NEW = "extra_create_new";

    @BindView(R.id.edit_label_recycler)        RecyclerView mRecyclerView;
    @BindView(R.id.llCreateNewLabel)           LinearLayout llCreateNewLabel;
    @BindView(R.id.llCreateNewLabelActive)     LinearLayout llCreateNewLabelActive;
    @BindView(R.id.etCreateNewLabel)           EditText etCreateNewLabel;
    @BindView(R.id.imgSaveCreateNewLabel)      ImageView imgSaveCreateNewLabel;
    @BindView(R.id.imgCancelCreateNewLabel)    ImageView imgCancelCreateNewLabel;
    @BindView(R.id.create_text_input_wrapper)  TextInputLayout create_text_input_wrapper;
    /**
     * Created in onViewCreated, so it is null before the view exists.
     */
    private EditLabelAdapter mAdapter;

    public static EditLabelFragment newInstance(boolean createNew) {
        EditLabelFragment fragment = new EditLabelFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CREATE_NEW, createNew);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_label, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts empty and takes each emitted list as its whole data.
        mAdapter = new EditLabelAdapter(getContext(), new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        // The subscription is held by BaseFragment and disposed in its onDestroy.
        addDisposable(Factory.get().getLabelsProvider().getLabels()
                .subscribe(mAdapter::setData, Throwable::printStackTrace));

        llCreateNewLabel.setOnClickListener(v -> showCreateRow(true));
        imgCancelCreateNewLabel.setOnClickListener(v -> showCreateRow(false));
        imgSaveCreateNewLabel.setOnClickListener(v -> tryToCreate());
        // Done on the keyboard acts like the save icon; returning false for any other action
        // leaves it to the default handling.
        etCreateNewLabel.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryToCreate();
                return true;
            }
            return false;
        });
        // Because savedInstanceState is null only on first creation, a recreated fragment does not
        // reopen the row from the argument.
        if (savedInstanceState == null && getArguments() != null
                && getArguments().getBoolean(EXTRA_CREATE_NEW)) {
            showCreateRow(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter holds its own subscriptions. It is null if the view was never created.
        if (mAdapter != null) {
            mAdapter.disposeDisposable();
        }
    }

    /**
     * The collapsed "create" row and the editing row are never both visible. Closing also empties
     * the field, so the next opening starts blank, and any error text is reset either way.
     */
    private void showCreateRow(boolean show) {
        llCreateNewLabel.setVisibility(show ? View.GONE : View.VISIBLE);
        llCreateNewLabelActive.setVisibility(show ? View.VISIBLE : View.GONE);
        create_text_input_wrapper.setErrorEnabled(false);
        if (show) {
            ImeUtil.get().showImeKeyboard(getContext(), etCreateNewLabel);
        } else {
            etCreateNewLabel.setText("");
            ImeUtil.get().hideImeKeyboard(getContext(), etCreateNewLabel);
        }
    }

    private void tryToCreate() {
        // The normalised string is both the one checked for duplicates and the one stored.
        String name = TextUtil.normalizeSingleLine(etCreateNewLabel.getText().toString());
        // An empty result after normalising is refused, and so is null.
        if (TextUtils.isEmpty(name)) {
            refuse(R.string.label_is_null_toast);
            return;
        }
        // Any count of labels with exactly this name above 0 refuses the name. The check and the
        // insert are two separate asynchronous steps.
        addDisposable(Factory.get().getLabelsProvider().getLabelsCountByName(name)
                .subscribe(count -> {
                    if (count > 0) {
                        refuse(R.string.label_is_exists_toast);
                    } else {
                        // LabelDataProvider hands its first argument on as the stored name.
                        addDisposable(Factory.get().getLabelsProvider().createLabel(name, null)
                                .subscribe(() -> {
                                    // Creation completes asynchronously, and after onDestroy the
                                    // bound views are null, so the row is closed only while the
                                    // views are still bound.
                                    if (llCreateNewLabelActive != null) {
                                        showCreateRow(false);
                                    }
                                }, Throwable::printStackTrace));
                    }
                }, Throwable::printStackTrace));
    }

    private void refuse(int messageId) {
        // The message is shown both as a toast and as the input's error text; the null check
        // covers a refusal arriving after unbind.
        UiUtils.showToast(messageId);
        if (create_text_input_wrapper != null) {
            create_text_input_wrapper.setErrorEnabled(true);
            create_text_input_wrapper.setError(getString(messageId));
        }
    }

    /**
     * Closes an open editor; true when there was one, so Back has been used.
     */
    public boolean onBackPressed() {
        // An open create row takes priority over the adapter. Otherwise the adapter's answer
        // decides, and false leaves Back to the activity.
        if (llCreateNewLabelActive.getVisibility() == View.VISIBLE) {
            showCreateRow(false);
            return true;
        }
        return mAdapter.checkOpenedEditAdapter();
    }
}
