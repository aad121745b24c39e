/*
 * Shows or hides the emoji panel, either at once or by animating its layout height between 0 and
 * the convui_emoji_panel_height dimension. Each call first cancels any running animation, so the
 * latest call wins.
 */
package com.brabetia.spamhound.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brabetia.spamhound.R;

/**
 * Holds the emoji picker; expanded it takes the height of the keyboard area, collapsed it is gone.
 */
public class EmojiHolderView extends FrameLayout {
    private ValueAnimator mAnimator;

    public EmojiHolderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(final boolean expanded, final boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        final int fullHeight = getResources().getDimensionPixelSize(R.dimen.convui_emoji_panel_height);
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Without animation, or before the view has layout params, the height is reset to full and
        // only the visibility changes.
        if (!animate || params == null) {
            if (params != null) {
                params.height = fullHeight;
                setLayoutParams(params);
            }
            setVisibility(expanded ? VISIBLE : GONE);
            return;
        }
        setVisibility(VISIBLE);
        final int start = expanded ? 0 : fullHeight;
        mAnimator = ValueAnimator.ofInt(start, expanded ? fullHeight : 0);
        mAnimator.addUpdateListener(animation -> {
            params.height = (int) animation.getAnimatedValue();
            setLayoutParams(params);
            // While collapsing, the view stays visible as it shrinks and becomes GONE only when
            // the animated fraction reaches 1.
            if (!expanded && animation.getAnimatedFraction() >= 1f) {
                setVisibility(GONE);
            }
        });
        mAnimator.start();
    }
}
