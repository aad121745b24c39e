/*
 * Hosts the label manager under an action bar with up navigation. Back first closes an open
 * label editor.
 */
package com.brabetia.spamhound.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.fragments.EditLabelFragment;

public class EditLabelActivity extends BaseActivity {

    private static final String EXTRA_CREATE_NEW = "extra_create_new";
    private static final String FRAGMENT_TAG = "edit_label";

    /**
     * @param createNew open with the new-label field ready for typing
     */
    public static Intent getIntentFor(Context context, boolean createNew) {
        Intent intent = new Intent(context, EditLabelActivity.class);
        intent.putExtra(EXTRA_CREATE_NEW, createNew);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainui_activity_edit_label);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.mainui_manage_labels);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainui_edit_label_container,
                            EditLabelFragment.newInstance(getIntent().getBooleanExtra(EXTRA_CREATE_NEW, false)),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        EditLabelFragment fragment =
                (EditLabelFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
