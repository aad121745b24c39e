/*
 * Shows the current signed-in user in a one-row list and lets them push local data, delete the
 * remote copy or sign out. Both remote actions run the rules, labels and user settings providers
 * together, hide the content behind a progress bar while running, and report the outcome in a
 * toast. Buttons are enabled only when a user is signed in, checked once when the screen is
 * created.
 */
package com.brabetia.spamhound.ui.activity.manage_accounts.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.activity.BaseActivity;
import com.brabetia.spamhound.util.DialogUtil;
import com.brabetia.spamhound.util.UiUtils;
import com.brabetia.spamhound.util.rv.BasicRecyclerViewAdapter;
import com.brabetia.spamhound.util.rv.BindingViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;

import java.util.Arrays;
import java.util.Collections;

/**
 * Shows the signed-in account and lets the user upload all local rules, labels and settings to
 * the remote store, delete the remote copy, or sign out.
 */
public class ManageAccountsActivity extends BaseActivity {

    ProgressBar progressBar;

    ViewGroup contentContainer;

    RecyclerView accountsRv;

    Button signOutBtn;

    private Button pushAllBtn;

    private Button deleteRemoteBtn;

    /**
     * Created with the activity, so it exists before onCreate attaches it to the list.
     */
    private final AccountsAdapter accountsAdapter = new AccountsAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_accounts);
        ButterKnife.bind(this);
        setTitle(R.string.rulesui_accounts_title);
        // The action bar may be absent depending on the theme, so the up arrow is only enabled
        // when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pushAllBtn = findViewById(R.id.pushAllBtn);
        deleteRemoteBtn = findViewById(R.id.deleteRemoteBtn);
        pushAllBtn.setOnClickListener(v -> pushAll());
        deleteRemoteBtn.setOnClickListener(v -> deleteRemote());

        accountsRv.setLayoutManager(new LinearLayoutManager(this));
        accountsRv.setAdapter(accountsAdapter);
        // Runs after the adapter is attached and the push and delete buttons are found, since it
        // fills the adapter and enables those buttons.
        showAccount();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home, and it simply finishes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showSignOutDialog() {
        DialogUtil.showDialog(this,
                R.string.rulesui_sign_out_title,
                R.string.rulesui_sign_out_message,
                R.string.rulesui_sign_out, this::signOut,
                R.string.cancel, null, true);
    }

    private void signOut() {
        // The screen closes right after sign-out, so the account list is never redrawn without a
        // user.
        FirebaseAuth.getInstance().signOut();
        finish();
    }

    private void pushAll() {
        // mergeDelayError runs all three syncs and waits for every one to finish before reporting
        // any error. Example: if labels fail but rules and settings succeed, those two still
        // complete, and the user sees one error toast instead of the done message.
        runRemoteOperation(Completable.mergeDelayError(Arrays.asList(
                Factory.get().getRulesProvider().syncLocalToRemote(),
                Factory.get().getLabelsProvider().syncLocalToRemote(),
                Factory.get().getUserSettingsProvider().syncLocalToRemote())),
                R.string.rulesui_push_all_done);
    }

    private void deleteRemote() {
        runRemoteOperation(Completable.mergeDelayError(Arrays.asList(
                Factory.get().getRulesProvider().deleteRemote(),
                Factory.get().getLabelsProvider().deleteRemote(),
                Factory.get().getUserSettingsProvider().deleteRemote())),
                R.string.rulesui_delete_remote_done);
    }

    private void runRemoteOperation(Completable operation, @StringRes int doneMessage) {
        // doOnSubscribe shows the progress bar before the work starts, and doFinally restores the
        // content after success, error or disposal, so the screen is not left hidden.
        getDisposable().add(operation
                .doOnSubscribe(ignore -> setInProgress(true))
                .doFinally(() -> setInProgress(false))
                .subscribe(() -> UiUtils.showToast(doneMessage),
                        err -> UiUtils.showToast(R.string.rulesui_account_error)));
    }

    private void setInProgress(boolean inProgress) {
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        contentContainer.setVisibility(inProgress ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists the signed-in account; with no account, nothing can be synced or signed out.
     */
    private void showAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The list holds at most one row: the user, or nothing when signed out.
        accountsAdapter.submitList(user != null ? Collections.singletonList(user) : Collections.emptyList());
        pushAllBtn.setEnabled(user != null);
        deleteRemoteBtn.setEnabled(user != null);
        signOutBtn.setEnabled(user != null);
    }

    private static class AccountsAdapter extends BasicRecyclerViewAdapter<FirebaseUser, AccountViewHolder> {

        @NonNull
        @Override
        public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AccountViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
            FirebaseUser user = getItem(position);
            // A user with an empty or null display name is shown by provider id instead;
            // TextUtils.isEmpty covers both cases.
            holder.title.setText(TextUtils.isEmpty(user.getDisplayName()) ? user.getProviderId() : user.getDisplayName());
            holder.subtitle.setText(user.getEmail());
        }
    }

    private static class AccountViewHolder extends BindingViewHolder {

        final TextView title;

        final TextView subtitle;

        AccountViewHolder(ViewGroup parent) {
            // The platform's two-line list item supplies the text1 and text2 views looked up
            // below.
            super(android.R.layout.simple_list_item_2, parent);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}
