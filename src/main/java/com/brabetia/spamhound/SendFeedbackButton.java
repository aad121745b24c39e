/*
 * Builds a clickable, accent-colored frame in code with one centred white label filling its width,
 * and forwards taps to a single OnSendClickListener set by the owner. The owner calls
 * setCurrentState to switch the label between the send text and the send-again text; the button
 * keeps no other state.
 */
package com.brabetia.spamhound;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Send button of the feedback form: a label that names the button's state (0 ready to send,
 * 1 handed to the mail app) and that the form shakes when the input is refused.
 */
public class SendFeedbackButton extends FrameLayout {

    public interface OnSendClickListener {
        void onSendClickListener(View v);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_SENT = 1;

    public TextView sendTv;

    private OnSendClickListener onSendClickListener;

    public SendFeedbackButton(Context context) {
        this(context, null);
    }

    public SendFeedbackButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here, so the view looks the same whether it is inflated
     * from XML or made in code.
     */
    public SendFeedbackButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        setClickable(true);
        setFocusable(true);

        sendTv = new TextView(context);
        sendTv.setTextColor(Color.WHITE);
        sendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sendTv.setGravity(Gravity.CENTER);
        // 12dp turned into pixels for the current screen and truncated by the cast; at a density
        // of 2.0 that is 24 pixels on each side.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        sendTv.setPadding(padding, padding, padding, padding);
        addView(sendTv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Gives the label its first text, the send text, before any owner call.
        setCurrentState(STATE_IDLE);

        // The listener is read at click time, so one set after construction still takes effect;
        // with none set a tap does nothing.
        setOnClickListener(v -> {
            if (onSendClickListener != null) onSendClickListener.onSendClickListener(v);
        });
    }

    public void setOnSendClickListener(OnSendClickListener listener) {
        onSendClickListener = listener;
    }

    public void setCurrentState(int state) {
        // Only STATE_SENT picks the send-again text; every other value, unknown ones included,
        // shows the send text.
        sendTv.setText(state == STATE_SENT ? R.string.feedback_send_again : R.string.feedback_send);
    }
}
