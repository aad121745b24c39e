/*
 * Screen with three swipeable tabs (info, feedback, FAQ) backed by a PagerAdapter over fragment
 * and title pairs, opening on the page passed in the intent extra. Callers build the intent with
 * getIntentFor, and its page number is a position in the list built in onCreate, so AboutPage
 * values must follow that list's order. The toolbar offers up navigation and a rate item that
 * opens the app's store listing. It implements BaseFragmentDelegate, but most of those methods do
 * nothing here, and getCurrentPositionItem always returns 0.
 */
package com.brabetia.spamhound.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.adapters.PagerAdapter;
import com.brabetia.spamhound.interfaces.BaseFragmentDelegate;
import com.brabetia.spamhound.ui.fragments.about.FaqFragment;
import com.brabetia.spamhound.ui.fragments.about.FeedbackFragment;
import com.brabetia.spamhound.ui.fragments.about.InfoFragment;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.ImeUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements BaseFragmentDelegate {

    /**
     * With three pages, an offscreen limit of 3 keeps every tab fragment alive once created, so
     * switching tabs does not recreate them.
     */
    private final int PAGE_LIMIT = 3;

    /**
     * Page values stored in EXTRA_PAGE are pager positions and match the order in which fragments
     * are added in onCreate.
     */
    public @interface AboutPage {
        int INFO_PAGE = 0;
        int FEEDBACK_PAGE = 1;
        int FAQ_PAGE = 2;
    }

    @BindView(R.id.view_pager)
    ViewPager viewPager;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    private static final String EXTRA_PAGE = "open_page";

    public static Intent getIntentFor(Context context) {
        return getIntentFor(context, AboutPage.INFO_PAGE);
    }

    public static Intent getIntentFor(Context context, @AboutPage int selectedPage) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra(EXTRA_PAGE, selectedPage);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about);
        ButterKnife.bind(this);

        setTitle(getString(R.string.about));
        attachDefaultToolbar();

        List<Pair<Fragment, String>> fragmentPairs = new ArrayList<>();

        fragmentPairs.add(Pair.create(InfoFragment.newInstance(), getString(R.string.info)));
        fragmentPairs.add(Pair.create(FeedbackFragment.newInstance(), getString(R.string.feedback)));
        fragmentPairs.add(Pair.create(FaqFragment.newInstance(), getString(R.string.faq)));

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), fragmentPairs);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Hides the keyboard on every page change so that a keyboard opened on one tab does not
        // stay over the next.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hideSoftInput();
            }
        });

        // A missing extra falls back to the info page.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_PAGE, AboutPage.INFO_PAGE));
        viewPager.setOffscreenPageLimit(PAGE_LIMIT);
    }

    private void hideSoftInput() {
        // The keyboard is dismissed through the focused view; when nothing has focus, nothing is
        // done.
        View view = getCurrentFocus();

        if (view != null) {
            ImeUtil.get().hideImeKeyboard(this, view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here, so they never reach the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.rate_menu:
                openAppInPlayMarket();
                break;
        }
        return true;
    }

    private void openAppInPlayMarket() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market scheme first; if no activity handles it, the same
            // listing is opened through the web URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + appPackageName)));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/"
                    + "apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The drawer and fragment-navigation callbacks of BaseFragmentDelegate are left empty on this
     * screen.
     */
    @Override
    public void setSelectDrawerItemByIdentity(long identity) {
    }

    @Override
    public void attachDefaultToolbar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Zero elevation removes the action bar's shadow.
            actionBar.setElevation(0);
        }
    }

    @Override
    public void hideToolbar() {

    }

    @Override
    public void addFragment(Fragment fragment) {

    }


    @Override
    public void replaceFragment(Fragment fragment, String tag) {

    }

    @Override
    public void getOpenSearch() {

    }

    @Override
    public long getCurrentPositionItem() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
        // Writes the title straight to the action bar and does nothing when there is no action
        // bar.
        CommonUtils.runIfNotNull(getSupportActionBar(), actionBar -> actionBar.setTitle(title));
    }

    @Override
    public void setDrawerItemByIdentity(long identity) {

    }

    @Override
    public void setSelectFooterDrawerItemByIdentity(long identity) {

    }
}
