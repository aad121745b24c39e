/*
 * Base of the app's fragments. It binds the fragment's annotated views once its view exists
 * (the bindings stay until the fragment is destroyed, so onDestroyView overrides can still use
 * them), disposes the fragment's subscriptions, and forwards toolbar, drawer and fragment requests
 * to the host activity when the host is a BaseFragmentDelegate.
 */
package com.brabetia.spamhound.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brabetia.spamhound.interfaces.BaseFragmentDelegate;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseFragment extends Fragment {

    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private Unbinder mUnbinder;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs again whenever the view is recreated, so the previous bindings are
        // released before the new view is bound.
        unbind();
        mUnbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() disposes every subscription added through addDisposable.
        mDisposable.clear();
        unbind();
    }

    /**
     * The null check makes repeated calls do nothing; a generated binding throws
     * IllegalStateException if it is unbound twice.
     */
    private void unbind() {
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    protected int viewLayout() {
        return 0;
    }

    protected void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    @Nullable
    private BaseFragmentDelegate getDelegate() {
        // Returns null when the fragment is detached or the activity is not a
        // BaseFragmentDelegate; each forwarding method below then does nothing.
        return getActivity() instanceof BaseFragmentDelegate ? (BaseFragmentDelegate) getActivity() : null;
    }

    protected void setTitle(String title) {
        BaseFragmentDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.setTitle(title);
        }
    }

    protected void attachDefaultToolbar() {
        BaseFragmentDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.attachDefaultToolbar();
        }
    }

    protected void hideToolbar() {
        BaseFragmentDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.hideToolbar();
        }
    }

    protected void setDrawerItemByIdentity(long id) {
        BaseFragmentDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.setDrawerItemByIdentity(id);
        }
    }

    protected void setSelectDrawerItemByIdentity(long id) {
        BaseFragmentDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.setSelectDrawerItemByIdentity(id);
        }
    }

    protected long getCurrentPositionItem() {
        BaseFragmentDelegate delegate = getDelegate();
        // Returns 0 when there is no delegate.
        return delegate != null ? delegate.getCurrentPositionItem() : 0;
    }
}
