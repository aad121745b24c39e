package com.brabetia.spamhound.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over a fixed list of fragment and title pairs; the title of each pair is its tab title.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private final List<Pair<Fragment, String>> fragmentPairs;

    public PagerAdapter(FragmentManager fragmentManager, List<Pair<Fragment, String>> fragmentPairs) {
        super(fragmentManager);
        this.fragmentPairs = new ArrayList<>(fragmentPairs);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentPairs.get(position).first;
    }

    @Override
    public int getCount() {
        return fragmentPairs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentPairs.get(position).second;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // After a configuration change the fragment manager hands back the page it kept instead of
        // the list's new instance; the list then takes that page, so getItem returns what is shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment != fragmentPairs.get(position).first) {
            fragmentPairs.set(position, Pair.create(fragment, fragmentPairs.get(position).second));
        }
        return fragment;
    }
}
