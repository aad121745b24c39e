/*
 * Shows a static info screen whose one action opens a link taken from string resources in a viewer
 * app.
 */
package com.brabetia.spamhound.ui.fragments.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.fragments.BaseFragment;

public class InfoFragment extends BaseFragment {

    public static Fragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(viewLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @LayoutRes
    protected int viewLayout() {
        return R.layout.fragment_info;
    }

    /**
     * Called through the binding on each click of tvBrabetia; any other id falls through the
     * switch with no effect.
     */
    @OnClick(R.id.tvBrabetia)
    void onClickLink(View view) {
        switch (view.getId()) {
            case R.id.tvBrabetia: {
                // ACTION_VIEW with the link's URI lets the system pick an app, such as a browser,
                // to show it.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.brabetia_link)));
                startActivity(intent);
                break;
            }
        }
    }
}
