/*
 * Hosts a two-page rule editor with blacklist and whitelist rule lists in a ViewPager, plus tabs,
 * a toolbar and a floating add button. When the page changes, the fragment recolours the tabs,
 * toolbar, button and a reveal view behind the toolbar. If a tab was tapped on API 21+, the new
 * colour spreads as a circular reveal from the touch point; otherwise it fades in. The child list
 * fragments report selection through OnActionModeListener, which switches the toolbar title,
 * navigation icon and menu between normal and action mode. Commands go back to the pages through
 * the FilterListFragmentInteractor set, which is filled in onResume and emptied in onPause, so
 * runOnInteractors reaches the pages only while the fragment is resumed.
 */
package com.brabetia.spamhound.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.adapters.PagerAdapter;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.interfaces.OnActionModeListener;
import com.brabetia.spamhound.ui.activity.MainActivity;
import com.brabetia.spamhound.ui.activity.RuleActivity;
import com.brabetia.spamhound.util.adapter.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SMSFilterFragment extends BaseFragment implements OnActionModeListener {
    public static final String FRAGMENT_TAG = "sms_filter";
    public static final String TAG = "com.brabetia.spamhound.ui.fragments.SMSFilterFragment";

    private static final int DEFAULT_START_RADIUS = 0;
    private static final int DEFAULT_ANIMATION_DURATION = 300;
    /**
     * Page indices; they must match the order in which initViewPager adds the pairs, and they
     * index every per-page colour array.
     */
    private static final int BLACKLIST_POSITION = 0;
    private static final int WHITELIST_POSITION = 1;

    @BindView(R.id.tablayout)
    TabLayout mTabLayout;
    @BindView(R.id.fragment_sms_filter_pager)
    ViewPager mViewPager;
    @BindView(R.id.toolbar_sms)
    Toolbar mToolbar;
    @BindView(R.id.reveal)
    View mRevealView;
    @BindView(R.id.revealBackground)
    View mRevealBackgroundView;
    @BindView(R.id.fragment_filter_action_button)
    FloatingActionButton mActionButton;

    /**
     * Set by a tab touch listener on ACTION_DOWN over a tab other than the current one, and
     * cleared in animateCircleAppBar and by any page scroll. It picks the circular reveal over
     * the colour fade in onPageSelected.
     */
    private boolean mTabTapped;
    /**
     * Raw screen coordinates of that tab touch, later used as the centre of the circular reveal.
     */
    private float mLastX;
    private float mLastY;
    private PagerAdapter mPagerAdapter;
    /**
     * initViewPager resets this to false, so the first page selection that is not a tab tap
     * applies its colour directly; after that, selections animate.
     */
    private boolean mEnableAnimation;
    private boolean inActionMode = false;
    private Menu mMenu;
    /**
     * The last count reported by onSelectedCountChanged, shown in the action-mode title and in the
     * delete confirmation.
     */
    private int selectedCount = 0;

    /**
     * A HashSet, so repeated attachInteractors calls add each page only once; iteration order is
     * unspecified.
     */
    private final Set<FilterListFragmentInteractor> fragmentInteractors = new HashSet<>();

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabTapped = false;
        }

        @Override
        public void onPageSelected(int position) {
            // Every colour array here is indexed by page position, so each needs at least two
            // entries, in blacklist-then-whitelist order.
            final int colorScheme = getResources().getIntArray(R.array.colorToolbarBarBackground)[position];
            final int colorToolbar = getResources().getIntArray(R.array.colorToolbarBar)[position];
            mActionButton.setBackgroundTintList(ColorStateList.valueOf(
                    getResources().getIntArray(R.array.colorFloatingBackground)[position]));
            if (mTabLayout != null) {
                mTabLayout.setTabTextColors(colorScheme, colorScheme);
                mTabLayout.setSelectedTabIndicatorColor(getResources().getIntArray(R.array.tabIndicatorColor)[position]);
            }
            if (mToolbar != null) {
                mToolbar.setTitleTextColor(colorScheme);
                // The whitelist page gets the black action bar style, and the blacklist page gets
                // the white one.
                mToolbar.getContext().setTheme(position == WHITELIST_POSITION ? R.style.TranslucentActionBar_Black : R.style.TranslucentActionBar_White);
            }
            // The first non-tapped selection sets the colour without animation and turns
            // animations on for later changes.
            if (!mEnableAnimation && !mTabTapped) {
                changeRevealViewColor(colorToolbar);
                mEnableAnimation = true;
                onActionStateChanged(false);
                return;
            }
            // A tapped tab on API 21+ gets the circular reveal; swipes, and all changes on older
            // devices, get the ARGB fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mTabTapped)
                animateCircleAppBar(colorScheme, colorToolbar);
            else
                animateAppBar(colorScheme, colorToolbar);
            // Changing page always leaves action mode and clears the selections on every attached
            // page.
            onActionStateChanged(false);
            runOnInteractors(FilterListFragmentInteractor::clearSelection);
        }
    };

    @OnClick(R.id.fragment_filter_action_button)
    void onClickAddRule() {
        // Leaves action mode before opening the editor. The whitelist page passes WHITE_RULE and
        // the blacklist page BLACK_RULE, the same types the pages were built with.
        onActionModeEnded();
        startActivity(RuleActivity.getIntentFor(getContext(), mViewPager.getCurrentItem() == WHITELIST_POSITION ? RuleType.WHITE_RULE : RuleType.BLACK_RULE));
    }

    public static SMSFilterFragment newInstance() {
        return new SMSFilterFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((MainActivity) getActivity()).setTransparentStatusBar();
        }
        hideToolbar();
        setSelectDrawerItemByIdentity(6);
        // Re-collects the page interactors on every resume, because onPause empties the set.
        attachInteractors();
    }

    @Override
    public void onPause() {
        super.onPause();
        clearInteractors();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance, with mPagerAdapter and its fields, across configuration
        // changes; the views are still recreated and rebound.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_filter, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateToolbarText();
        initViewPager();
        ((MainActivity) getActivity()).attachToolbarToDrawer(mToolbar);
        // Below Lollipop, the reveal views are shrunk to a lower fixed height, and their padding
        // and the toolbar margins are removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            refreshLowDevicesViews();
        }
    }

    private void attachInteractors() {
        // Before initViewPager has run there are no pages, so nothing is attached.
        if (mPagerAdapter == null) {
            return;
        }

        int pagesCount = mPagerAdapter.getCount();
        for (int i = 0; i < pagesCount; i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            // Only pages that implement the interactor interface receive delete and clear
            // commands.
            if (fragment instanceof FilterListFragmentInteractor) {
                fragmentInteractors.add((FilterListFragmentInteractor) fragment);
            }
        }
    }

    private void clearInteractors() {
        fragmentInteractors.clear();
    }

    public boolean isInActionMode() {
        return inActionMode;
    }

    private void refreshLowDevicesViews() {
        // The cast requires a RelativeLayout parent. The same params object is set on both reveal
        // views, so they end up with the same height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRevealBackgroundView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.reveal_view_low_height);
        mRevealBackgroundView.setLayoutParams(params);
        mRevealView.setLayoutParams(params);
        mRevealView.setPadding(0, 0, 0, 0);
        mRevealBackgroundView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, 0);
        mToolbar.setLayoutParams(marginLayoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViewPager() {
        List<Pair<Fragment, String>> pairs = new ArrayList<>(2);
        // The blacklist page shows rules of type 1, the whitelist page rules of type 0
        pairs.add(Pair.create(FilerListFragment.newInstance(SMSFilterFragment.this, RuleType.BLACK_RULE), getString(R.string.blacklist_rules)));
        pairs.add(Pair.create(FilerListFragment.newInstance(SMSFilterFragment.this, RuleType.WHITE_RULE), getString(R.string.whitelist_rules)));
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), pairs);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mEnableAnimation = false;
        // Child 0 of the TabLayout is taken to be the LinearLayout strip holding the tab views,
        // and each tab gets its own touch listener.
        LinearLayout tabStrip = (LinearLayout) mTabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            if (tabView != null) {
                int finalI = i;
                tabView.setOnTouchListener((v, event) -> {
                    // Only a press on a tab that is not already shown records the tap. Returning
                    // false lets the tab still handle the click and switch pages.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && mViewPager.getCurrentItem() != finalI) {
                        mTabTapped = true;
                        mLastX = event.getRawX();
                        mLastY = event.getRawY();
                    }
                    return false;
                });
            }
        }

        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu, so only menu_filter's items show. mMenu is kept so
        // refreshActionModeMenu can toggle them later.
        menu.clear();
        inflater.inflate(R.menu.menu_filter, menu);
        mMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem addMenuItem = menu.findItem(R.id.menu_filer_add);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_remove_icon);
        // Both icons are tinted from colorWhiteBlack by page index. The add icon is mutated first
        // so its tint is not shared with other users of that drawable.
        addMenuItem.getIcon().mutate().
                setColorFilter(getResources().
                                getIntArray(R.array.colorWhiteBlack)[mViewPager.getCurrentItem()],
                        PorterDuff.Mode.SRC_ATOP);
        deleteMenuItem.getIcon().
                setColorFilter(getResources().
                                getIntArray(R.array.colorWhiteBlack)[mViewPager.getCurrentItem()],
                        PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filer_add:
                onClickAddRule();
                return true;
            case R.id.menu_remove_icon:
                // Asks for confirmation using selectedCount. Yes deletes on every page; No only
                // closes the dialog.
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.delete_rules_info, selectedCount))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteSelectedRules())
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The single path for action-mode changes: it stores the flag, then refreshes the toolbar and
     * the menu from it.
     */
    private void onActionStateChanged(boolean inActionMode) {
        this.inActionMode = inActionMode;
        refreshActionModeViews(inActionMode);
        refreshActionModeMenu(inActionMode);
    }

    private void refreshActionModeViews(boolean inActionMode) {
        if (inActionMode) {
            // In action mode, the navigation icon takes the page's colour, and tapping it exits
            // action mode and clears selections instead of opening the drawer.
            mToolbar.getNavigationIcon()
                    .setColorFilter(getResources().getIntArray(R.array.colorToolbarBarBackground)[mViewPager.getCurrentItem()], PorterDuff.Mode.SRC_ATOP);
            mToolbar.setNavigationOnClickListener(view -> {
                onActionStateChanged(false);
                runOnInteractors(FilterListFragmentInteractor::clearSelection);
            });
        } else {
            ((MainActivity) getActivity()).attachToolbarToDrawer(mToolbar);
            runOnInteractors(FilterListFragmentInteractor::clearSelection);
        }
        updateToolbarText();
    }

    private void refreshActionModeMenu(boolean inActionMode) {
        if (mMenu != null) {
            // Relies on the item order in menu_filter: index 1 is visible only in action mode, and
            // index 0 only outside it.
            mMenu.getItem(1).setVisible(inActionMode);
            mMenu.getItem(0).setVisible(!inActionMode);
        }
    }

    private void changeRevealViewColor(int color) {
        if (mRevealView != null)
            mRevealView.setBackgroundColor(color);
        // On API 21+ the status bar follows the reveal colour, so both change together on every
        // animation frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setStatusBarColor(color);
    }

    private void animateAppBar(int start, int end) {
        // Fades from the scheme colour to the toolbar colour at the animator's default duration,
        // routing each frame through changeRevealViewColor.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
        colorAnimation.addUpdateListener(animator -> changeRevealViewColor((int) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void animateCircleAppBar(int start, int end) {
        // The circle grows from radius 0 to the reveal view's measured width, centred on the last
        // tab touch.
        Animator appBarAnimation = ViewAnimationUtils.createCircularReveal(
                mRevealView,
                (int) mLastX,
                (int) mLastY,
                DEFAULT_START_RADIUS,
                mRevealView.getMeasuredWidth());
        appBarAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The reveal view takes the end colour as the animation starts, while the
                // background view below holds the start colour, so the growing circle uncovers the
                // new colour over the old one.
                mRevealView.setBackgroundColor(end);
            }
        });
        // Resets the tap flag so the next swipe uses the fade.
        mTabTapped = false;
        mRevealBackgroundView.setBackgroundColor(start);
        appBarAnimation.setDuration(DEFAULT_ANIMATION_DURATION);
        appBarAnimation.start();
    }

    @Override
    public void onActionModeStarted() {
        onActionStateChanged(true);
    }

    @Override
    public void onActionModeEnded() {
        onActionStateChanged(false);
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
        this.selectedCount = selectedCount;
        updateToolbarText();
    }

    /**
     * Returns early if called before the views are bound or after they are cleared.
     */
    private void updateToolbarText() {
        if (mToolbar == null) {
            return;
        }

        if (inActionMode) {
            mToolbar.setTitle(getString(R.string.rules_selected, selectedCount));
        } else {
            mToolbar.setTitle(R.string.sms_filters);
        }
    }

    /**
     * Deletes the selection on every attached page, then leaves action mode.
     */
    private void deleteSelectedRules() {
        runOnInteractors(FilterListFragmentInteractor::deleteSelected);
        onActionModeEnded();
    }

    /**
     * Does nothing while the set is empty, that is, between onPause and the next onResume.
     */
    private void runOnInteractors(Consumer<FilterListFragmentInteractor> consumer) {
        for (FilterListFragmentInteractor interactor : fragmentInteractors) {
            consumer.accept(interactor);
        }
    }

    /**
     * Implemented by the page fragments so this fragment can delete or clear their selections
     * without knowing their type.
     */
    public interface FilterListFragmentInteractor {
        void deleteSelected();

        void clearSelection();
    }
}
