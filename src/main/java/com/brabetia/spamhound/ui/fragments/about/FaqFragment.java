/*
 * Shows the FAQ as a list of title and description pairs read from two parallel string arrays. On
 * each new view, onCreateView binds the views, rebuilds faqData, hands that list to a FaqAdapter
 * inside the RecyclerView and attaches an entrance animation for its rows. The adapter reports its
 * own animations through animationListener, which turns scrolling of the shared layoutManager off
 * while they run and back on after. Bindings are released in onDestroyView.
 */
package com.brabetia.spamhound.ui.fragments.about;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.adapters.FaqAdapter;
import com.brabetia.spamhound.ui.fragments.BaseFragment;
import com.brabetia.spamhound.util.BlockableLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends BaseFragment {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private Unbinder unbinder;
    /**
     * Kept for the fragment's lifetime and handed to the adapter, so it is refilled in place
     * rather than replaced by a new list.
     */
    private final List<Pair<String, String>> faqData = new ArrayList<>();
    private BlockableLinearLayoutManager layoutManager;

    public static Fragment newInstance() {
        return new FaqFragment();
    }

    @LayoutRes
    protected int viewLayout() {
        return R.layout.fragment_faq;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(viewLayout(), container, false);
        unbinder = ButterKnife.bind(this, view);
        fillFaqData(view.getContext());
        setupRecycler(view.getContext());
        setUpRecyclerAnim();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder stays null if no view was ever bound, so the check avoids calling unbind on
        // nothing.
        if (unbinder != null) unbinder.unbind();
    }

    /**
     * Fill textPair data
     */
    private void fillFaqData(Context context) {
        final Resources res = context.getResources();
        final String[] titles = res.getStringArray(R.array.listArrayFaqTitle);
        final String[] descriptions = res.getStringArray(R.array.listArrayFaqDescription);
        // Pairs are made only up to the shorter array, so a size mismatch drops extras instead of
        // throwing: 5 titles and 4 descriptions give 4 entries and the fifth title is ignored.
        final int len = Math.min(titles.length, descriptions.length);
        // A recreated view fills the list again, so the entries of the previous view go first.
        faqData.clear();
        for (int i = 0; i < len; i++) {
            faqData.add(Pair.create(titles[i], descriptions[i]));
        }
    }

    private void setupRecycler(Context context) {
        FaqAdapter adapter = new FaqAdapter(faqData, animationListener);
        // Stable ids must be set before setAdapter, because RecyclerView rejects this change once
        // the adapter has registered observers.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        layoutManager = new BlockableLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setUpRecyclerAnim() {
        // Passing true shares one interpolator, so the decelerate curve set below applies to both
        // the fade and the slide.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        // Rows keep their x position and start one own height lower, then slide up into place: a
        // 48-pixel row begins 48 pixels below its slot.
        animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(300);
        set.addAnimation(animation);
        set.setInterpolator(new DecelerateInterpolator(2));

        // The controller plays this set on each child when the RecyclerView first lays out its
        // rows.
        LayoutAnimationController controller = new LayoutAnimationController(set);
        recyclerView.setLayoutAnimation(controller);
    }

    /**
     * Field initializers run at construction, so this listener exists before setupRecycler passes
     * it on; the adapter is built before layoutManager is assigned, which is why the callback
     * checks for null.
     */
    private final FaqAdapter.AnimationStateChangeListener animationListener = animating -> {
        if (layoutManager != null) layoutManager.setScrollEnabled(!animating);
    };
}
