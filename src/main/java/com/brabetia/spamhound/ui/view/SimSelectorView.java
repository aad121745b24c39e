/*
 * Rebuilds one row per self participant on each bind, inflating the layout set by setItemLayoutId
 * and showing its subscription name. A tap hands that participant to the listener. setItemLayoutId
 * has to be called before bind, because bind inflates mItemLayoutId. Visibility doubles as the
 * open state that isOpen reports.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.ParticipantData;

import java.util.List;

/**
 * List of the self participants (one per active SIM) to choose the SIM a message is sent from.
 */
public class SimSelectorView extends LinearLayout {
    private int mItemLayoutId;
    private SimSelectorViewListener mListener;

    public SimSelectorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setItemLayoutId(final int itemLayoutId) {
        mItemLayoutId = itemLayoutId;
    }

    public void setListener(final SimSelectorViewListener listener) {
        mListener = listener;
    }

    public void bind(final List<ParticipantData> selfParticipants) {
        removeAllViews();
        for (final ParticipantData self : selfParticipants) {
            final View item = LayoutInflater.from(getContext()).inflate(mItemLayoutId, this, false);
            ((TextView) item.findViewById(R.id.sim_name)).setText(self.getSubscriptionName());
            item.setOnClickListener(v -> {
                if (mListener != null) {
                    // The listener is read at click time, so one set after bind still receives the
                    // clicks.
                    mListener.onSimItemClicked(self);
                }
            });
            addView(item);
        }
    }

    public void showOrHide(final boolean show) {
        // Stays hidden when bind produced no rows, even when show is true, so an empty selector
        // never opens.
        setVisibility(show && getChildCount() > 0 ? VISIBLE : GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public interface SimSelectorViewListener {
        void onSimItemClicked(ParticipantData item);
    }
}
