package com.brabetia.spamhound.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;

/**
 * Colors and bubble drawables of the conversation screen, read once from the app resources.
 */
public class ConversationDrawables {
    private static ConversationDrawables sInstance;

    private final Context mContext;
    private final int mThemeColor;
    private final int mIncomingBubbleColor;
    private final int mSelectedBubbleColor;

    private ConversationDrawables(final Context context) {
        mContext = context;
        mThemeColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mIncomingBubbleColor = ContextCompat.getColor(context, R.color.convui_incoming_bubble);
        mSelectedBubbleColor = ContextCompat.getColor(context, R.color.convui_selected_bubble);
    }

    public static synchronized ConversationDrawables get() {
        if (sInstance == null) {
            sInstance = new ConversationDrawables(Factory.get().getApplicationContext());
        }
        return sInstance;
    }

    @ColorInt
    public int getConversationThemeColor() {
        return mThemeColor;
    }

    /**
     * Rounded bubble: the theme color for outgoing messages, a light grey for incoming ones and
     * another shade while the message is selected.
     */
    public Drawable getBubbleDrawable(final boolean incoming, final boolean selected) {
        final GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(mContext.getResources().getDimension(R.dimen.convui_bubble_radius));
        bubble.setColor(selected ? mSelectedBubbleColor
                : incoming ? mIncomingBubbleColor : mThemeColor);
        return bubble;
    }

    @ColorInt
    public int getBubbleTextColor(final boolean incoming) {
        return ContextCompat.getColor(mContext,
                incoming ? R.color.convui_incoming_text : R.color.convui_outgoing_text);
    }
}
