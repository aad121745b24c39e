/*
 * Base of the app's activities. It keeps the subscriptions to dispose with the activity, tells
 * registered observers when the soft keyboard opens or closes (judged from the content height
 * the subclass reports), and runs action modes inside the activity's own toolbar: while a mode is
 * active its callback fills the options menu, handles the menu clicks and the home button, and
 * the action bar shows a close button instead of the normal navigation.
 */
package com.brabetia.spamhound.ui.activity;

import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.util.ImeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends AppCompatActivity implements ImeUtil.ImeStateHost {

    /**
     * A height drop of more than this (in dp) below the tallest height seen means the keyboard is
     * open.
     */
    private static final int IME_MIN_HEIGHT_DP = 100;

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private final Set<ImeUtil.ImeStateObserver> mImeStateObservers = new HashSet<>();
    private CustomActionMode mActionMode;
    private Menu mActionModeMenu;
    private boolean mImeOpen;
    private int mMaxDisplayHeight;

    @Override
    protected void onResume() {
        super.onResume();
        Factory.get().onActivityResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }

    public CompositeDisposable getDisposable() {
        return mDisposable;
    }

    @Override
    public void onBackPressed() {
        if (mActionMode != null) {
            dismissActionMode();
        } else {
            super.onBackPressed();
        }
    }

    // Action mode

    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        if (mActionMode != null && mActionMode.getCallback() == callback) {
            mActionMode.invalidate();
            return mActionMode;
        }
        dismissActionMode();
        mActionMode = new CustomActionMode(callback);
        supportInvalidateOptionsMenu();
        invalidateActionBar();
        return mActionMode;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public ActionMode.Callback getActionModeCallback() {
        return mActionMode == null ? null : mActionMode.getCallback();
    }

    /**
     * Ends the active action mode; does nothing when none is active, so a callback may call it
     * again while the mode is being ended.
     */
    public void dismissActionMode() {
        if (mActionMode != null) {
            CustomActionMode actionMode = mActionMode;
            mActionMode = null;
            mActionModeMenu = null;
            actionMode.getCallback().onDestroyActionMode(actionMode);
            supportInvalidateOptionsMenu();
            invalidateActionBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActionMode != null) {
            mActionModeMenu = menu;
            return mActionMode.getCallback().onCreateActionMode(mActionMode, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mActionMode != null) {
            mActionMode.getCallback().onPrepareActionMode(mActionMode, menu);
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mActionMode != null) {
            if (mActionMode.getCallback().onActionItemClicked(mActionMode, item)) {
                return true;
            }
            if (item.getItemId() == android.R.id.home) {
                dismissActionMode();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void invalidateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (mActionMode != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mainui_ic_close);
            if (mActionMode.getTitle() != null) {
                actionBar.setTitle(mActionMode.getTitle());
            }
            actionBar.setSubtitle(mActionMode.getSubtitle());
        } else {
            updateActionBar(actionBar);
        }
    }

    /**
     * Puts the action bar back in its normal state; subclasses add their own look.
     */
    public void updateActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setCustomView(null);
        actionBar.setSubtitle(null);
        actionBar.setHomeAsUpIndicator(null);
    }

    // Keyboard state

    @Override
    public void onDisplayHeightChanged(int height) {
        mMaxDisplayHeight = Math.max(mMaxDisplayHeight, height);
        int minImeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                IME_MIN_HEIGHT_DP, getResources().getDisplayMetrics());
        boolean imeOpen = mMaxDisplayHeight - height > minImeHeight;
        if (imeOpen != mImeOpen) {
            mImeOpen = imeOpen;
            for (ImeUtil.ImeStateObserver observer : new ArrayList<>(mImeStateObservers)) {
                observer.onImeStateChanged(imeOpen);
            }
        }
    }

    @Override
    public void registerImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.add(observer);
    }

    @Override
    public void unregisterImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.remove(observer);
    }

    @Override
    public boolean isImeOpen() {
        return mImeOpen;
    }

    /**
     * An action mode whose menu is the activity's options menu.
     */
    private class CustomActionMode extends ActionMode {
        private final Callback mCallback;
        private CharSequence mTitle;
        private CharSequence mSubtitle;
        private View mCustomView;

        CustomActionMode(Callback callback) {
            mCallback = callback;
        }

        Callback getCallback() {
            return mCallback;
        }

        @Override
        public void setTitle(CharSequence title) {
            mTitle = title;
            invalidateActionBar();
        }

        @Override
        public void setTitle(int resId) {
            setTitle(getString(resId));
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            mSubtitle = subtitle;
            invalidateActionBar();
        }

        @Override
        public void setSubtitle(int resId) {
            setSubtitle(getString(resId));
        }

        @Override
        public void setCustomView(View view) {
            mCustomView = view;
        }

        @Override
        public void invalidate() {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void finish() {
            if (mActionMode == this) {
                dismissActionMode();
            }
        }

        @Override
        public Menu getMenu() {
            return mActionModeMenu;
        }

        @Override
        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public CharSequence getSubtitle() {
            return mSubtitle;
        }

        @Override
        public View getCustomView() {
            return mCustomView;
        }

        @Override
        public MenuInflater getMenuInflater() {
            return BaseActivity.this.getMenuInflater();
        }
    }
}
