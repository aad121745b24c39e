/*
 * Lets the user create or edit a white or black message rule, made of sender and body filter lists
 * plus their match type and case sensitivity, and save, delete or toggle it through the rules
 * provider from Factory. onCreate either loads an existing rule by id or builds an empty one. Both
 * paths end in onRuleReady, which fills the views and records a hash used to detect unsaved edits
 * on back. Edits write straight into the shared RuleEntity field through adapter callbacks,
 * switches and spinners. Saving runs an ordered chain of validation Completables and stops at the
 * first failure before the store is written. A single progress flag hides the content and blocks a
 * second save while any of these async operations runs.
 */
package com.brabetia.spamhound.ui.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.adapters.FilterTypesArrayAdapter;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.filtering.FilterMatcherFactory;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.filtering.delegates.FilterMatcherDelegate;
import com.brabetia.spamhound.ui.adapter.FiltersAdapter;
import com.brabetia.spamhound.ui.view.BetterSpinner;
import com.brabetia.spamhound.util.Constants;
import com.brabetia.spamhound.util.DialogUtil;
import com.brabetia.spamhound.util.ImeUtil;
import com.brabetia.spamhound.util.RuleUtils;
import com.brabetia.spamhound.util.RxUtils;
import com.brabetia.spamhound.util.UiUtils;
import com.brabetia.spamhound.util.adapter.TextWatcherAdapter;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.brabetia.spamhound.util.CommonUtils.checkOrNull;
import static com.brabetia.spamhound.util.CommonUtils.elvis;
import static com.brabetia.spamhound.util.CommonUtils.find;
import static com.brabetia.spamhound.util.CommonUtils.listOf;

/**
 * Rule creation screen. Can work in 4 modes: add white rule, edit white rule,
 * add black rule, edit black rule
 */
public class RuleActivity extends BaseActivity {


    /**
     * Request code passed to the contact picker and matched in onActivityResult to route its
     * result to createFiltersFromContacts.
     */
    private static final int CONTACT_PICKER_CODE = 100;

    /**
     * Rule id in bundle, can be passed as extra of intent
     */
    private static final String BUNDLE_ID_RULE = "bundle_id";
    /**
     * Type of rule in bundle, can be passed as extra of intent
     */
    private static final String BUNDLE_TYPE_RULE = "bundle_type";
    /**
     * Log tag used when building an empty rule fails.
     */
    private static final String TAG = "RuleActivity";

    /**
     * Options menu kept from onCreateOptionsMenu so updateLoadingUI can enable or disable the save
     * item; it stays null until the menu has been created.
     */
    private Menu menu;

    @BindView(R.id.addFromContactsRuleBtn)
    Button addFromContactsRuleBtn;

    @BindView(R.id.cardFromContact)
    CardView cardFromContactsRule;

    @BindView(R.id.spaceFromContact)
    Space spaceFromContactsRule;

    @BindView(R.id.activity_rule_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.activity_rule_title_edittext)
    EditText mTitleEditText;

    @BindView(R.id.activity_rule_parent_layout)
    ViewGroup mParentlayout;

    @BindView(R.id.fragment_rule_body_title)
    TextView mBodyTitle;

    @BindView(R.id.activity_rule_sender_title)
    TextView mSenderTitle;

    @BindView(R.id.activity_rule_sender_view_pager)
    RecyclerView senderFiltersRecyclerView;

    @BindView(R.id.activity_rule_body_view_pager)
    RecyclerView bodyFiltersRecyclerView;

    @BindView(R.id.bodyFilterTypeSpinner)
    BetterSpinner bodyFilterTypeSpinner;

    @BindView(R.id.senderFilterTypeSpinner)
    BetterSpinner senderFilterTypeSpinner;

    @BindView(R.id.activity_rule_scroll_view)
    NestedScrollView scrollView;

    @BindView(R.id.activity_rule_title_input)
    TextInputLayout mTitleInputText;

    @BindView(R.id.senderCaseSensitiveSwitch)
    SwitchCompat senderCaseSensitiveSwitch;

    @BindView(R.id.bodyCaseSensitiveSwitch)
    SwitchCompat bodyCaseSensitiveSwitch;

    @BindView(R.id.additionalButtonsLayout)
    ViewGroup additionalButtonsLayout;

    @BindView(R.id.activity_rule_card_view_name)
    CardView cardViewName;

    @BindView(R.id.activity_rule_card_view_sender)
    CardView cardViewSender;

    @BindView(R.id.activity_rule_card_view_body)
    CardView cardViewBody;

    @BindView(R.id.progress)
    ProgressBar progressIndicator;

    @BindView(R.id.contentContainer)
    ViewGroup contentContainer;

    @BindView(R.id.feedbackBtn)
    Button feedbackBtn;

    @BindView(R.id.activateRuleBtn)
    Button activateRuleBtn;

    @BindView(R.id.deleteRuleBtn)
    Button deleteRuleBtn;

    /**
     * Monitor held while tryToAddFilter and deleteFilter mutate a filter list and notify its
     * adapter, so each list change and its adapter notification happen as one step.
     */
    private final Object dataLock = new Object();

    /**
     * True while a load, save, delete or toggle is running. It only changes through setInProgress,
     * and tryToSaveRule returns early while it is set.
     */
    private final AtomicBoolean progressLock = new AtomicBoolean(false);

    /**
     * The rule being edited, shared by every view listener and validation step; it stays null
     * until onRuleReady runs, and most methods return early while it is null.
     */
    private RuleEntity rule;

    private FiltersAdapter senderFiltersAdapter;

    private FiltersAdapter bodyFiltersAdapter;

    /**
     * Sender list callbacks. They read the rule field when called, so they work only after
     * onRuleReady has set it, which holds because the adapters are built in setUpViews.
     */
    private final FiltersAdapter.AdapterCallbacks senderFiltersAdapterCallback = new FiltersAdapter.AdapterCallbacks() {
        @Override
        public void onFilterContentChanged(final FilterEntity filter, final String newValue) {
            // The typed text goes straight into the entity, so the rule is always current and
            // saving reads no text back from the views.
            filter.setPattern(newValue);
            // Re-evaluated on every keystroke: emptying or filling a pattern can hide or show the
            // add icon on the sender title.
            invalidateAddBtnVisibility(rule.getSenderFilters(), mSenderTitle);
        }

        @Override
        public void onDeleteFilterClicked(FilterEntity filter) {
            deleteFilter(filter, rule.getSenderFilters(), senderFiltersAdapter);
        }
    };

    /**
     * Same as the sender callbacks, but wired to the body filter list, body adapter and body
     * title.
     */
    private final FiltersAdapter.AdapterCallbacks bodyFiltersAdapterCallback = new FiltersAdapter.AdapterCallbacks() {
        @Override
        public void onFilterContentChanged(final FilterEntity filter, final String newValue) {
            filter.setPattern(newValue);
            invalidateAddBtnVisibility(rule.getBodyFilters(), mBodyTitle);
        }

        @Override
        public void onDeleteFilterClicked(FilterEntity filter) {
            deleteFilter(filter, rule.getBodyFilters(), bodyFiltersAdapter);
        }
    };

    /**
     * Hash of the rule taken at the end of onRuleReady, after the placeholder filters were
     * inserted; onBackPressed treats any later difference as unsaved changes.
     */
    private int oldRuleHash;

    /**
     * Whether onRuleReady was given a new rule; createFiltersFromContacts rebuilds the views with
     * it.
     */
    private boolean isNewRule;


    /**
     * Creates an intent of this screen
     *
     * @param context Context
     * @param ruleId  String id of rule in db
     * @param ruleType white or black rule type
     * @return created Intent
     */
    public static Intent getIntentFor(final Context context, @NonNull String ruleId, @RuleType int ruleType) {
        // A rule id in the extras makes onCreate load that rule for editing instead of building a
        // new one.
        Intent intent = new Intent(context, RuleActivity.class);
        intent.putExtra(BUNDLE_ID_RULE, ruleId);
        intent.putExtra(BUNDLE_TYPE_RULE, ruleType);
        return intent;
    }

    /**
     * Creates an intent of this screen
     *
     * @param context  {@link Context}
     * @param ruleType white or black rule type
     * @return created Intent
     */
    public static Intent getIntentFor(final Context context, @RuleType int ruleType) {
        // Without an id extra, onCreate builds a fresh rule of the given type; a type of -1 or a
        // missing type makes it finish with an error.
        Intent intent = new Intent(context, RuleActivity.class);
        intent.putExtra(BUNDLE_TYPE_RULE, ruleType);
        return intent;
    }

    @OnClick({R.id.activity_rule_sender_title, R.id.fragment_rule_body_title})
    void onClickAddRule(View view) {
        // The sender and body titles double as add buttons. Field type 0 goes with sender filters
        // and 1 with body filters, the same values used when onRuleReady creates placeholders.
        switch (view.getId()) {
            case R.id.activity_rule_sender_title:
                tryToAddFilter(rule != null ? rule.getSenderFilters() : null, senderFiltersAdapter, FieldType.FIELD_SENDER);
                break;
            case R.id.fragment_rule_body_title:
                tryToAddFilter(rule != null ? rule.getBodyFilters() : null, bodyFiltersAdapter, FieldType.FIELD_BODY);
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.deleteRuleBtn)
    void onDeleteBtnClick() {
        showDeleteRuleConfirmation();
    }

    @OnClick(R.id.activateRuleBtn)
    void onActivateBtnClick() {
        switchRuleEnabledState();
    }

    @OnClick(R.id.addFromContactsRuleBtn)
    void onAddFromContactsBtnClick() {
        // Opens the multi-contact picker; the picked contacts come back in onActivityResult under
        // CONTACT_PICKER_CODE.
        new MultiContactPicker.Builder(this)
                .theme(R.style.MyCustomPickerTheme)
                .bubbleTextColor(Color.WHITE)
                .showPickerForResult(CONTACT_PICKER_CODE);
    }

    @OnClick(R.id.feedbackBtn)
    void onFeedbackBtnClick() {
        startActivity(AboutActivity.getIntentFor(RuleActivity.this, AboutActivity.AboutPage.FEEDBACK_PAGE));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Per the type comment, 0 selects the light rule theme and any other value the dark one.
        // The theme must be set before setContentView so the inflated views pick it up.
        super.onCreate(savedInstanceState);

        // rule type 0 is the white rule, 1 is the black rule
        int type = getIntent().getIntExtra(BUNDLE_TYPE_RULE, -1);
        if (type != -1) {
            setTheme(type == RuleType.WHITE_RULE ? R.style.AppTheme_Rule : R.style.AppTheme_Rule_Dark);
        }

        // Views are bound here, so every later method may use the bound fields, but rule stays
        // null until loading finishes.
        setContentView(R.layout.activity_rule);
        ButterKnife.bind(this);

        // An intent with no extras at all cannot name a rule or a type, so the screen closes with
        // a generic error.
        if (getIntent().getExtras() != null) {
            final String ruleId = getIntent().getExtras().getString(BUNDLE_ID_RULE, null);
            // An id takes priority over the type, so an edit intent needs no type extra, though
            // without one the default theme stays in place.
            if (!TextUtils.isEmpty(ruleId)) {
                loadRule(ruleId);
            } else if (type != -1) {
                initEmptyRule(type);
            } else {
                UiUtils.showToast(R.string.error_cannot_create_rule_of_this_type);

                finish();
            }
        } else {
            UiUtils.showToast(R.string.error_generic);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful contact pick is handled; a cancelled picker or any other request code
        // leaves the rule untouched.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_CODE: {
                    createFiltersFromContacts(data);
                }
            }
        }
    }

    /**
     * Turns the phone numbers of picked contacts into sender filters and caps the list at 10
     * entries. Example: with one blank placeholder filter and contacts A (2 numbers) and B (1
     * number), A's first number fills the placeholder, and A's second and B's number are appended,
     * giving 3 filters.
     */
    private void createFiltersFromContacts(Intent data) {
        // The rule is assumed non-null here because the picker is reached only from a button on
        // the screen built by setUpViews.
        List<ContactResult> contacts = MultiContactPicker.obtainResult(data);

        List<FilterEntity> filters = rule.getSenderFilters();

        // An empty name takes the first contact's display name, and stays empty when no contacts
        // were returned.
        if (TextUtils.isEmpty(rule.getName())) {
            rule.setName(contacts.size() == 0 ? "" : contacts.get(0).getDisplayName());
        }

        // The label lets the inner loop over one contact's numbers leave both loops as soon as the
        // 10-filter cap is reached.
        loop:
        for (ContactResult contact : contacts) {
            if (filters.size() >= Constants.MAX_FILTERS_SIZE) break;
            for (String number : contact.getPhoneNumbers()) {
                if (filters.size() < Constants.MAX_FILTERS_SIZE) {
                    FilterEntity filter = FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER);

                    // A lone blank filter is the placeholder added by onRuleReady, so the first
                    // number replaces its pattern instead of leaving an empty row above the new
                    // ones.
                    if (filters.size() == 1 && TextUtils.isEmpty(filters.get(0).getPattern())) {
                        filters.get(0).setPattern(number);
                    } else {
                        filter.setPattern(number);
                        filters.add(filter);
                    }
                }
                else {
                    break loop;
                }
            }
        }
        // Rebuilds all views from the updated rule, keeping the additional buttons hidden for a
        // rule that is still being created.
        rule.setSenderFilters(filters);
        setUpViews(isNewRule);
    }

    /**
     * Shows progress, then waits for the provider to deliver the rule with this id. A null result
     * means it cannot be opened, and the screen closes.
     */
    private void loadRule(final String ruleId) {
        setInProgress(true);
        // The observer is tied to this activity's lifecycle, so it may fire again when the stored
        // rule changes.
        Factory.get().getRulesProvider().getRule(ruleId).observe(this, rule -> {
                    // Once a rule is set, later emissions are ignored so that store updates never
                    // overwrite edits in progress.
                    if (this.rule != null) return;

                    if (rule != null) {
                        setInProgress(false);

                        onRuleReady(rule, false);
                    } else {
                        UiUtils.showToast(R.string.error_open_rule);

                        finish();
                    }
                }
        );
    }

    /**
     * Builds a new rule of the given type inside a Single, so that progress, the error toast and
     * the finish on failure go through the same Rx path as loading does.
     */
    private void initEmptyRule(@RuleType final int type) {
        // doFinally clears the progress flag after success or error; onRuleReady runs in between,
        // while the content is still hidden.
        final Disposable disposable = Single.just("")
                .map(name -> RuleEntity.create(name, type))
                .doOnSubscribe(d -> setInProgress(true))
                .doFinally(() -> setInProgress(false))
                .subscribe(
                        rule -> onRuleReady(rule, true),
                        err -> {
                            UiUtils.showToast(R.string.error_cannot_create_rule);
                            Log.e(TAG, "initEmptyRule: " + type, err);

                            finish();
                        }
                );
        getDisposable().add(disposable);
    }

    /**
     * Final setup step for both loaded and new rules. Each filter list gets at least one entry,
     * the toolbar and views are built, and the baseline hash is recorded last.
     */
    private void onRuleReady(RuleEntity rule, boolean isNew) {
        this.rule = rule;
        this.isNewRule = isNew;
        // checkOrNull keeps the stored sender list only when it is non-empty; otherwise elvis
        // supplies a one-element list with a blank sender filter (field type 0). The body list
        // below gets the same treatment with field type 1.
        this.rule.setSenderFilters(elvis(
                checkOrNull(this.rule.getSenderFilters(), filters -> !filters.isEmpty()),
                () -> listOf(FilterEntity.create(this.rule.getId(), FieldType.FIELD_SENDER))
        ));
        this.rule.setBodyFilters(elvis(
                checkOrNull(this.rule.getBodyFilters(), filters -> !filters.isEmpty()),
                () -> listOf(FilterEntity.create(this.rule.getId(), FieldType.FIELD_BODY))
        ));
        // The toolbar title says add or edit and black or white. It is driven by isNew and by rule
        // type 1, which means black.
        setUpToolbar(isNew);
        setUpViews(isNew);
        // Taken after the placeholders were added, so opening a rule and leaving at once does not
        // trigger the discard-or-save dialog.
        oldRuleHash = this.rule.hashCode();
    }

    /**
     * Picks one of four titles: isNew chooses add or edit, and rule type 1 chooses black over
     * white.
     */
    private void setUpToolbar(boolean isNew) {
        if (rule == null) return;
        if (isNew) {
            mToolbar.setTitle(rule.getRuleType() == RuleType.BLACK_RULE ? R.string.add_black_rule : R.string.add_white_rule);
        } else {
            mToolbar.setTitle(rule.getRuleType() == RuleType.BLACK_RULE ? R.string.edit_black_rule : R.string.edit_white_rule);
        }
    }

    /**
     * Binds every widget to the rule and creates fresh adapters and listeners. It runs once from
     * onRuleReady and again after contacts are picked, each time registering another title text
     * watcher, all of which write the same name into the rule.
     */
    private void setUpViews(boolean isNew) {
        if (rule == null) return;

        // Type 1 is the black rule, which gets the dark styling and is passed to both
        // FiltersAdapters.
        boolean isBlackRule = rule.getRuleType() == RuleType.BLACK_RULE;

        if (isBlackRule) {
            setUpViewsForBlackRule();
        } else {
            setUpViewsForWhiteRule();
        }

        // Must run after rule is set, because the toolbar colours are looked up by rule type.
        initToolbar();

        mTitleEditText.setText(rule.getName());

        // Every edit of the title field is copied straight into the rule name; tryToSaveRule later
        // fills an empty name.
        mTitleEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                rule.setName(editable.toString());
            }
        });

        // Both adapters share the rule's filter lists by reference, so changes made through the
        // callbacks are visible to the rule without copying.
        senderFiltersAdapter = new FiltersAdapter(isBlackRule, senderFiltersAdapterCallback);
        bodyFiltersAdapter = new FiltersAdapter(isBlackRule, bodyFiltersAdapterCallback);

        // Each adapter is told its list's current filter type; the spinner listeners below keep it
        // in step with the rule later on.
        senderFiltersAdapter.setFilterType(rule.getSenderFilterType());
        bodyFiltersAdapter.setFilterType(rule.getBodyFilterType());

        ((ViewGroup) scrollView.getChildAt(0)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) senderFiltersRecyclerView.getParent().getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) bodyFiltersRecyclerView.getParent().getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) senderFiltersRecyclerView.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) bodyFiltersRecyclerView.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Each CHANGING transition above needs getLayoutTransition to be non-null on that
        // container, so the scroll content and the two ancestors of each list must already carry a
        // LayoutTransition.
        senderFiltersRecyclerView.setAdapter(senderFiltersAdapter);
        bodyFiltersRecyclerView.setAdapter(bodyFiltersAdapter);

        senderFiltersRecyclerView.setNestedScrollingEnabled(true);
        bodyFiltersRecyclerView.setNestedScrollingEnabled(true);

        // The lists passed here are the same ones that tryToAddFilter and deleteFilter mutate
        // before notifying the adapters.
        senderFiltersAdapter.submitList(rule.getSenderFilters());
        bodyFiltersAdapter.submitList(rule.getBodyFilters());

        senderCaseSensitiveSwitch.setChecked(rule.isSenderCaseSensitive());
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not write back into the rule.
        senderCaseSensitiveSwitch.setOnCheckedChangeListener((v, checked) -> rule.setSenderCaseSensitive(checked));

        bodyCaseSensitiveSwitch.setChecked(rule.isBodyCaseSensitive());
        bodyCaseSensitiveSwitch.setOnCheckedChangeListener((v, checked) -> rule.setBodyCaseSensitive(checked));

        {
            // The item id of the clicked row is used as the filter type, and it is written to both
            // the adapter and the rule so the display and the saved value stay in step.
            FilterTypesArrayAdapter adapter = new FilterTypesArrayAdapter(this);
            senderFilterTypeSpinner.setAdapter(adapter);
            senderFilterTypeSpinner.setOnItemClickListener((parent, view, position, id) -> {
                senderFiltersAdapter.setFilterType((int) id);
                rule.setSenderFilterType((int) id);
            });
            // The spinner shows the name of the current type from the matcher factory, since
            // clicks alone would leave it blank on first display.
            senderFilterTypeSpinner.setText(Factory.get().getFilterMatcherFactory().getNameFor(rule.getSenderFilterType()));
        }

        {
            FilterTypesArrayAdapter adapter = new FilterTypesArrayAdapter(this);
            bodyFilterTypeSpinner.setAdapter(adapter);
            bodyFilterTypeSpinner.setOnItemClickListener((parent, view, position, id) -> {
                bodyFiltersAdapter.setFilterType((int) id);
                rule.setBodyFilterType((int) id);
            });
            bodyFilterTypeSpinner.setText(Factory.get().getFilterMatcherFactory().getNameFor(rule.getBodyFilterType()));
        }

        // Sets the initial add icons and contacts card visibility from the filter lists as they
        // stand after setup.
        invalidateAddBtnVisibility(rule.getSenderFilters(), mSenderTitle);
        invalidateAddBtnVisibility(rule.getBodyFilters(), mBodyTitle);
        invalidateFromContactsBtnVisibility(rule.getSenderFilters());

        // Delete and activate act on a stored rule, so they stay hidden while a new rule is being
        // created.
        additionalButtonsLayout.setVisibility(isNew ? View.GONE : View.VISIBLE);
        onRuleEnabledStateChanged(rule.isActive());
        addFromContactsRuleBtn.setText(R.string.add_from_contacts);
    }

    private void setUpViewsForWhiteRule() {
    }

    /**
     * Dark styling for black rules. The white rule variant is empty, so white rules keep the
     * layout defaults and get their add icons only later from invalidateAddBtnVisibility.
     */
    private void setUpViewsForBlackRule() {
        mSenderTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, getAddDrawableRes(), 0);
        mBodyTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, getAddDrawableRes(), 0);
        senderCaseSensitiveSwitch.setTextColor(Color.WHITE);
        bodyCaseSensitiveSwitch.setTextColor(Color.WHITE);
        cardViewName.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
        cardViewSender.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
        cardViewBody.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
        activateRuleBtn.setTextColor(Color.WHITE);
        mTitleEditText.setTextColor(Color.WHITE);
        addFromContactsRuleBtn.setTextColor(Color.WHITE);
    }

    /**
     * A changed hash offers to discard or save, and saving keeps the screen open until the save
     * succeeds. With no rule loaded, or no change, the screen simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (rule != null && rule.hashCode() != oldRuleHash) {
            DialogUtil.showDialog(this, R.string.message_back_rule,
                    0,
                    R.string.discard, this::finish,
                    R.string.save, this::tryToSaveRule, false);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen loses focus, for example when the contact
        // picker opens.
        ImeUtil.get().hideImeKeyboard(this, mParentlayout);
    }

    /**
     * Styles the toolbar per rule type. The colour arrays are indexed by type, so they need one
     * entry for 0 and one for 1.
     */
    private void initToolbar() {
        if (rule == null) return;

        setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_action_close);
        // Tints the close icon to the toolbar foreground colour; the icon was set just above, so
        // getNavigationIcon is not null here.
        mToolbar.getNavigationIcon().setColorFilter(
                getResources().getIntArray(R.array.colorToolbarBar)[rule.getRuleType()],
                PorterDuff.Mode.SRC_ATOP);

        mToolbar.setBackgroundColor(getResources().getIntArray(R.array.colorToolbarBarBackground)[rule.getRuleType()]);
        mToolbar.setTitleTextColor(getResources().getIntArray(R.array.colorToolbarBar)[rule.getRuleType()]);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,
                    rule.getRuleType() == RuleType.WHITE_RULE ? R.color.colorWhiteStatusBar : R.color.colorBlackStatusBar));
        }

        // The close icon goes through the same unsaved-changes check as the system back button.
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Applies the toolbar theme opposite to the rule type before the menu is prepared; while
        // the rule is still loading there is no type yet, and initToolbar prepares it again.
        if (rule != null) {
            mToolbar.getContext().setTheme(rule.getRuleType() == RuleType.WHITE_RULE ?
                    R.style.TranslucentActionBar_Black :  R.style.TranslucentActionBar_White);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so that updateLoadingUI can later toggle the save item.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_rules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The save item and the Save choice of the back dialog both start the same validation
            // and save chain.
            case R.id.menu_rules_save:
                tryToSaveRule();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends a blank filter of the given field type. It refuses when the list is missing, already
     * holds 10 filters, or still holds a blank filter, which matches the conditions that hide the
     * add icon.
     */
    private void tryToAddFilter(List<FilterEntity> filters, FiltersAdapter adapter, @FieldType int fieldType) {
        // These checks run outside the lock; rule is checked again inside it because both the list
        // and the ids come from the rule.
        if ((adapter == null) || (filters == null) || (filters.size() >= Constants.MAX_FILTERS_SIZE)) return;

        synchronized (dataLock) {
            if (rule == null) return;

            // Only one empty row is allowed at a time, so repeated clicks cannot stack blank
            // filters.
            if (isThereEmptyFilter(filters)) return;

            filters.add(FilterEntity.create(rule.getId(), fieldType));

            // Row 0 is rebound along with the insert of the new last row, so its display is
            // refreshed once the list grows.
            adapter.notifyItemChanged(0);

            adapter.notifyItemInserted(filters.size() - 1);
        }

        // Refreshes both add icons and the contacts card, because the new blank row hides this
        // list's add icon.
        invalidateAddBtnVisibility();
    }

    /**
     * True when any pattern is null or empty. A null list also counts as true, which makes callers
     * treat it as "cannot add".
     */
    private boolean isThereEmptyFilter(List<FilterEntity> filters) {
        if (filters == null) return true;

        for (FilterEntity filter : filters) {
            if (TextUtils.isEmpty(filter.getPattern())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Validates and saves the rule. Steps are collected as Completables and run in order by
     * Completable.concat, so the first failing check stops the rest, including saveRule at the
     * end. Each check shows its own snackbar on error.
     */
    private void tryToSaveRule() {
        // A save is ignored while any other operation holds the progress flag, which also blocks
        // double taps.
        if (progressLock.get()) {
            return;
        }

        if (rule == null) return;

        // The trailing-filter trimming below runs now, while the chain is assembled, but these
        // checks run only later, on subscription.
        final List<Completable> validationFlow = new ArrayList<>();

        // set rule name if field is empty
        if (TextUtils.isEmpty(rule.getName().trim())) {
            // A blank or whitespace-only name is replaced by RuleUtils.generateName and shown in
            // the field, so the name check further down compares the generated name.
            rule.setName(RuleUtils.generateName(rule));
            mTitleEditText.setText(rule.getName());
            validationFlow.add(Completable.complete());
        } else {
            validationFlow.add(Completable.complete());
        }

        // check if the filters are empty
        validationFlow.add(Completable.fromAction(() -> {
            // Fails only when neither list has a filter with a non-empty pattern. Example: sender
            // ["", ""] with body ["spam"] passes, and sender [""] with body [""] fails.
            if (((rule.getBodyFilters() == null) || (rule.getBodyFilters().isEmpty()) || (find(rule.getBodyFilters(), filter -> !TextUtils.isEmpty(filter.getPattern())) == null)) &&
                    ((rule.getSenderFilters() == null) || (rule.getSenderFilters().isEmpty()) || (find(rule.getSenderFilters(), filter -> !TextUtils.isEmpty(filter.getPattern())) == null))) {
                throw new DescribedException("Empty rule", R.string.error_empty_filters);
            }
        }).doOnError(this::showSnackbarMessageFromError));

        // validate filters
        validationFlow.add(Completable.fromAction(() -> {
            // Duplicates are searched within each list separately, and empty patterns are skipped.
            // Example: sender ["123", "123"] fails, while "123" in both the sender and the body
            // list passes.
            Set<String> patterns = new HashSet<>();

            // validate sender filters
            if (rule.getSenderFilters() != null) {
                for (FilterEntity filter : rule.getSenderFilters()) {
                    if (!TextUtils.isEmpty(filter.getPattern()) && !patterns.add(filter.getPattern())) {
                        throw new DescribedException("Matching filters", R.string.error_matching_filters);
                    }
                }
            }

            // Cleared so that a sender pattern is never compared against body patterns.
            patterns.clear();

            // validate body filters
            if (rule.getBodyFilters() != null) {
                for (FilterEntity filter : rule.getBodyFilters()) {
                    if (!TextUtils.isEmpty(filter.getPattern()) && !patterns.add(filter.getPattern())) {
                        throw new DescribedException("Matching filters", R.string.error_matching_filters);
                    }
                }
            }
        }).doOnError(this::showSnackbarMessageFromError));

        // check filters for correctness
        validationFlow.add(Completable.fromPublisher((Single.concat(
                getInvalidFilters(rule.getSenderFilterType(), rule.getSenderFilters()),
                getInvalidFilters(rule.getBodyFilterType(), rule.getBodyFilters()))
        ).doOnNext(invalidFilters -> {
            // The two Singles are run in sequence, sender first; the first non-empty list of
            // invalid filters turns into an error that ends the chain.
            if (!invalidFilters.isEmpty()) {
                throw new DescribedException("Invalid filters", R.string.error_invalid_filters);
            }
        })).doOnError(this::showSnackbarMessageFromError));

        // check if name and filters are unique
        validationFlow.add(Factory.get().getRulesProvider().getRulesOnce().doOnSuccess(rules -> {
            // Compares against every stored rule except the one with this id, so an edited rule
            // does not clash with its own stored copy.
            for (RuleEntity r : rules) {
                if (TextUtils.equals(r.getId(), rule.getId())) continue;

                // Names must be unique; after an empty name was replaced by a generated one, this
                // compares the generated name.
                if (TextUtils.equals(rule.getName(), r.getName())) {
                    throw new DescribedException("Rule name is already taken", R.string.error_rule_name_taken);
                }

                // The sender side counts as matching only when the filter type, the case
                // sensitivity and the filter lists (as judged by RuleUtils.findFiltersMatch) all
                // agree. The body side below is judged the same way.
                final boolean matchSender;
                {
                    boolean matchSenderType = rule.getSenderFilterType() == r.getSenderFilterType();
                    boolean matchSenderCaseSensitive = rule.isSenderCaseSensitive() == r.isSenderCaseSensitive();
                    boolean matchSenderFilters = RuleUtils.findFiltersMatch(rule.getSenderFilters(), r.getSenderFilters());
                    matchSender = matchSenderType && matchSenderCaseSensitive && matchSenderFilters;
                }

                final boolean matchBody;
                {
                    boolean matchBodyType = rule.getBodyFilterType() == r.getBodyFilterType();
                    boolean matchBodyCaseSensitive = rule.isBodyCaseSensitive() == r.isBodyCaseSensitive();
                    boolean matchBodyFilters = RuleUtils.findFiltersMatch(rule.getBodyFilters(), r.getBodyFilters());
                    matchBody = matchBodyType && matchBodyCaseSensitive && matchBodyFilters;
                }

                // A rule is a duplicate only when both sides match. Example: same sender filters
                // but a different body filter type is allowed.
                if (matchSender && matchBody) {
                    throw new DescribedException("Rule with this filters already exist", R.string.error_rule_already_exists);
                }
            }
        }).ignoreElement().doOnError(this::showSnackbarMessageFromError));

        // remove last filter if it is completely empty
        // [filter1, filter2, filter3] -> [filter1, filter2]
        if ((rule.getSenderFilters() != null) && (rule.getSenderFilters().size() > 1) && TextUtils.isEmpty(rule.getSenderFilters().get(rule.getSenderFilters().size() - 1).getPattern())) {
            // Drops only the last filter, and only when it is blank and not the sole entry.
            // Example: [a, b, ""] becomes [a, b], while a lone [""] is kept.
            rule.getSenderFilters().remove(rule.getSenderFilters().size() - 1);

            // The whole list is rebound because an item was removed outside the adapter callbacks.
            senderFiltersAdapter.notifyDataSetChanged();
        }

        // remove last filter if it is completely empty
        // [filter1, filter2, filter3] -> [filter1, filter2]
        if ((rule.getBodyFilters() != null) && (rule.getBodyFilters().size() > 1) && TextUtils.isEmpty(rule.getBodyFilters().get(rule.getBodyFilters().size() - 1).getPattern())) {
            // Same trimming for the body list, with the same rule: only a blank last entry in a
            // list of two or more is removed.
            rule.getBodyFilters().remove(rule.getBodyFilters().size() - 1);

            bodyFiltersAdapter.notifyDataSetChanged();
        }

        // The write is last in the chain, so it runs only after every validation step above has
        // completed.
        validationFlow.add(Factory.get().getRulesProvider().saveRule(rule));

        // Progress is cleared only on error; on success onSaveComplete finishes the activity, so
        // the content stays hidden.
        Disposable subscription = Completable.concat(validationFlow)
                .compose(RxUtils.getCompletableWrap())
                .doOnSubscribe(ignore -> setInProgress(true))
                .doOnError(ignore -> setInProgress(false))
                .subscribe(() -> onSaveComplete(true, false), err -> {
                    err.printStackTrace();
                    // A DescribedException has already shown its snackbar through doOnError, so
                    // the generic toast appears only for other errors, such as a failure while
                    // saving.
                    onSaveComplete(false, !(err instanceof DescribedException));
                });

        getDisposable().add(subscription);
    }

    /**
     * Lazily collects the filters whose non-empty pattern the matcher for filterType rejects. A
     * null list yields an empty result, which passes the check in tryToSaveRule.
     */
    private Single<List<FilterEntity>> getInvalidFilters(@FilterType int filterType, List<FilterEntity> filters) {
        // fromCallable defers the work until the concat subscribes, so it sees the lists as they
        // are when the chain runs.
        return Single.fromCallable(() -> {
            final List<FilterEntity> invalidFilters = new ArrayList<>();

            FilterMatcherFactory matcherFactory = Factory.get().getFilterMatcherFactory();

            if (filters != null) {
                // One matcher is fetched per list, because all filters in a list share that list's
                // filter type.
                FilterMatcherDelegate matcher = matcherFactory.getFor(filterType);
                for (FilterEntity filter : filters) {
                    // Blank patterns are skipped, so placeholder rows never count as invalid.
                    if (!TextUtils.isEmpty(filter.getPattern())) {
                        if (!matcher.isValid(filter.getPattern())) {
                            invalidFilters.add(filter);
                        }
                    }
                }
            }

            return invalidFilters;
        });
    }

    /**
     * Success closes the screen. On failure the toast is shown only when showError is set, that
     * is, for errors not yet reported by a snackbar.
     */
    private void onSaveComplete(boolean success, boolean showError) {
        if (success) {
            finish();
        } else if (showError) {
            // Reached when the error was not a DescribedException, for example a failing save.
            UiUtils.showToast(R.string.error_save_rule);
        }
    }

    /**
     * Removes a filter row but never the last remaining one, so each list always keeps at least
     * one row to type into.
     */
    private void deleteFilter(FilterEntity filter, List<FilterEntity> filtersList, FiltersAdapter adapter) {
        // This size check runs before the lock, unlike tryToAddFilter's list checks, which are
        // repeated under it.
        if (filtersList.size() == 1) return;

        synchronized (dataLock) {
            // Looked up by indexOf, which relies on FilterEntity equality; a filter not found in
            // the list is ignored.
            int index = filtersList.indexOf(filter);
            if (index != -1) {
                filtersList.remove(index);

                if (filtersList.size() > 0) {
                    // Rebinds row 0, or row 1 when the removed filter was at index 0, before
                    // reporting the removal.
                    adapter.notifyItemChanged(index != 0 ? 0 : 1);
                }

                adapter.notifyItemRemoved(index);

                // Deleting a blank row can bring back the add icon, and dropping below 10 can
                // bring back the contacts card.
                invalidateAddBtnVisibility();
            }
        }
    }

    /**
     * Refreshes both add icons and the contacts card from the current rule; it does nothing before
     * a rule is set.
     */
    private void invalidateAddBtnVisibility() {
        if (rule != null) {
            invalidateAddBtnVisibility(rule.getSenderFilters(), mSenderTitle);
            invalidateAddBtnVisibility(rule.getBodyFilters(), mBodyTitle);
            invalidateFromContactsBtnVisibility(rule.getSenderFilters());
        }
    }

    /**
     * The contacts card and its spacer are shown only while the sender list has fewer than 10
     * filters, which is the cap that createFiltersFromContacts enforces.
     */
    private void invalidateFromContactsBtnVisibility(List<FilterEntity> filters) {
        if (filters != null) {
            // Example: 9 filters keep the card visible, and 10 hide it.
            boolean visible = filters.size() < Constants.MAX_FILTERS_SIZE;
            cardFromContactsRule.setVisibility(visible ? View.VISIBLE : View.GONE);
            spaceFromContactsRule.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The add button is the end drawable of the title TextView, and drawable id 0 removes it.
     * Example: 3 filters with one blank hide it, 3 filled ones show it, and 10 filled ones hide
     * it.
     */
    private void invalidateAddBtnVisibility(List<FilterEntity> filters, TextView textView) {
        if (filters != null) {
            boolean visible = !isThereEmptyFilter(filters) && (filters.size() < Constants.MAX_FILTERS_SIZE);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    visible ? getAddDrawableRes() : 0, 0);
        }
    }

    /**
     * Checks carry their message in a DescribedException; any other error gets a generic message.
     */
    private void showSnackbarMessageFromError(Throwable err) {
        if (err instanceof DescribedException) {
            showSnackbarMessage(((DescribedException) err).getDescriptionRes());
        } else {
            showSnackbarMessage(R.string.error_abstract);
        }
    }

    /**
     * Anchored to the parent layout, so the message appears over the rule form.
     */
    private void showSnackbarMessage(@StringRes int resId) {
        Snackbar.make(mParentlayout, resId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Only a real change of state succeeds: true from false, or false from true. Example: calling
     * setInProgress(true) while already true returns false and leaves the UI as it is.
     */
    private boolean setInProgress(boolean inProgress) {
        // compareAndSet also makes the check and the update one atomic step if Rx callbacks call
        // this from another thread.
        boolean result = progressLock.compareAndSet(!inProgress, inProgress);
        if (result) {
            updateLoadingUI(inProgress);
        }

        return result;
    }

    /**
     * Posted to the UI thread because setInProgress can be called from Rx callbacks on other
     * threads.
     */
    private void updateLoadingUI(boolean inProgress) {
        runOnUiThread(() -> {
            // The menu may not exist yet when loading starts, so the save item is updated only
            // once it does.
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.menu_rules_save);
                if (item != null) {
                    item.setEnabled(!inProgress);
                }
            }

            // The form is hidden and the spinner shown while busy, so nothing can be edited during
            // a load or save.
            if (contentContainer != null) {
                contentContainer.setVisibility(inProgress ? View.GONE : View.VISIBLE);
            }

            if (progressIndicator != null) {
                progressIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns 0, which means no drawable, until a rule is set.
     */
    @DrawableRes
    private int getAddDrawableRes() {
        return rule != null ? (R.drawable.ic_add_blue) : 0;
    }

    /**
     * Asks before deleting; only the confirm button calls deleteRule, and cancel passes no action.
     */
    private void showDeleteRuleConfirmation() {
        DialogUtil.showDialog(this,
                R.string.dialog_delete_rule_title,
                R.string.dialog_delete_rule_message,
                R.string.dialog_delete_rule_ok, this::deleteRule,
                R.string.cancel, null, true);
    }

    /**
     * Deletes the current rule by id and finishes on success. It returns when there is no rule or
     * its id is empty.
     */
    private void deleteRule() {
        if ((rule == null) || TextUtils.isEmpty(rule.getId())) return;

        // Progress is reset only on error; on success the activity finishes, and on error a toast
        // is shown while the screen stays open.
        getDisposable().add(Factory.get().getRulesProvider()
                .deleteRules(new String[]{rule.getId()})
                .doOnSubscribe(ignore -> setInProgress(true))
                .doOnError(ignore -> setInProgress(false))
                .subscribe(this::finish, ignore -> {
                    UiUtils.showToast(R.string.error_cannot_delete_rule);
                })
        );
    }

    /**
     * The button label shows the action the button will perform next, the opposite of the current
     * state.
     */
    private void onRuleEnabledStateChanged(boolean enabled) {
        activateRuleBtn.setText(enabled ? R.string.deactivate_rule : R.string.activate_rule);
    }

    /**
     * Flips the stored active flag through the provider, and only on success updates the local
     * rule and the button label.
     */
    private void switchRuleEnabledState() {
        if ((rule == null) || TextUtils.isEmpty(rule.getId())) return;

        // Captured before the async call so the success handler applies the same value that was
        // sent to the store.
        final boolean newValue = !rule.isActive();

        // doFinally clears progress on both success and error; errors are only printed, so the
        // label stays unchanged.
        getDisposable().add(Factory.get().getRulesProvider()
                .changeRuleActiveState(rule.getId(), newValue)
                .doOnSubscribe(ignore -> setInProgress(true))
                .doFinally(() -> setInProgress(false))
                .subscribe(() -> setRuleEnabledState(newValue), Throwable::printStackTrace)
        );
    }

    /**
     * Called after the store has accepted the change, so the local entity and the label follow the
     * stored state.
     */
    private void setRuleEnabledState(boolean enabled) {
        if (rule == null) return;

        rule.setActive(enabled);

        onRuleEnabledStateChanged(enabled);
    }

    /**
     * Validation error that carries a user-facing string resource beside its technical message.
     * showSnackbarMessageFromError and tryToSaveRule use its type to choose a snackbar over the
     * generic toast.
     */
    private static class DescribedException extends RuntimeException {

        /**
         * String resource shown to the user in a snackbar; the constructor's text goes only into
         * the exception message.
         */
        @StringRes
        private final int descriptionRes;

        /**
         * The first argument becomes the Throwable message, which is printed by the subscriber in
         * tryToSaveRule.
         */
        private DescribedException(String tech, @StringRes int descriptionRes) {
            super(tech);
            this.descriptionRes = descriptionRes;
        }

        @StringRes
        public int getDescriptionRes() {
            return descriptionRes;
        }
    }
}
