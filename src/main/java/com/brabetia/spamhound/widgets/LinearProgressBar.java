/*
 * Draws a horizontal bar split between a lime-green share for the white count on the left and a
 * black share on the right, with a heading, the two labels and the two message counts. setMessages
 * stores the counts and calls setProgress, which animates currentRatio, the white fraction of the
 * bar, from its present value; every animation frame invalidates, and onDraw recomputes sizes and
 * then draws the bar and the text.
 */
package com.brabetia.spamhound.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brabetia.spamhound.R;

public class LinearProgressBar extends View {

    private static final int DURATION_ANIMATION = 600;

    private Animator currentTextAnimator = null;
    private Animator currentLineAnimator = null;
    private final Paint mPaint;

    private int padding;
    private float centerY;
    private float centerX;

    private int mViewWidth;
    private int mViewHeight;
    private int mWhiteMessages = 0;
    private int mBlackMessages = 0;
    private int numbersDraw;
    /**
     * Fraction of the bar given to the white count, from 0 to 1; 0.5 splits it evenly before any
     * counts are set.
     */
    private float currentRatio = 0.5f;

    private final int blackRuleColor;
    private final int whiteRuleColor;

    public LinearProgressBar(Context context) {
        this(context, null);
    }

    public LinearProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackRuleColor = Color.BLACK;
        whiteRuleColor = context.getResources().getColor(R.color.limegreen);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initMeasurement();
        drawLinear(canvas);
        drawText(canvas);
    }

    private void initMeasurement() {
        mViewWidth = getWidth();
        mViewHeight = getHeight();

        padding = getWidth() / 10;

        centerY = getHeight() / 2;
        centerX = getWidth() / 2;
    }

    private void drawLinear(Canvas canvas) {
        // Stroke width is a tenth of the view height, while the line is raised above centerY by
        // half of the width-based padding.
        mPaint.setStrokeWidth(getHeight() / 10);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStyle(Paint.Style.STROKE);
        final float startX = padding;
        final float stopX = getWidth() - padding;
        // Example: width 300 gives padding 30 and a bar from 30 to 270; with ratio 0.25 the green
        // part ends at 90 and the black part runs from 90 to 270.
        final float firstRuleStopX = startX + ((stopX - startX) * currentRatio);
        mPaint.setColor(blackRuleColor);
        canvas.drawLine(firstRuleStopX, centerY - padding / 2, stopX, centerY - padding / 2, mPaint);
        mPaint.setColor(whiteRuleColor);
        canvas.drawLine(startX, centerY - padding / 2, firstRuleStopX, centerY - padding / 2, mPaint);
    }

    private void drawText(Canvas canvas) {
        final int xPos = (int) centerX;
        final int yPos = (int) (centerY - getHeight()/10);

        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 6f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(0);

        mPaint.setColor(getContext().getResources().getColor(R.color.progressTextHead));
        canvas.drawText(getContext().getString(R.string.rules_worked), xPos, yPos - (Math.min(mViewWidth, mViewHeight) / 5f), mPaint);

        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 9f);
        mPaint.setColor(getContext().getResources().getColor(R.color.backgroundTextSilver));

        // Text is centre-aligned, so labels and counts are centred on the bar's two ends at
        // padding and at width minus padding.
        canvas.drawText(getContext().getString(R.string.white), padding, yPos + (Math.min(mViewWidth, mViewHeight) / 5f), mPaint);
        canvas.drawText(getContext().getString(R.string.black), getWidth() - padding, yPos + (Math.min(mViewWidth, mViewHeight) / 5f), mPaint);

        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 6f);
        mPaint.setColor(getContext().getResources().getColor(R.color.progressNumbers));

        canvas.drawText(Integer.toString(mWhiteMessages), padding, yPos + (Math.min(mViewWidth, mViewHeight) / 2.5f), mPaint);
        canvas.drawText(Integer.toString(mBlackMessages), getWidth() - padding, yPos + (Math.min(mViewWidth, mViewHeight) / 2.5f), mPaint);
    }

    public void setProgress(int whiteMessages, int blackMessages) {
        animateNumbers(whiteMessages, blackMessages);

        // The running bar animation is cancelled so two animators never write currentRatio at
        // once; the new one starts from the ratio drawn now, so the bar moves on without a jump.
        if (currentLineAnimator != null) {
            currentLineAnimator.removeAllListeners();
            currentLineAnimator.cancel();
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentRatio, calcRatio(whiteMessages, blackMessages));
        valueAnimator.setDuration(DURATION_ANIMATION);
        valueAnimator.addUpdateListener((animation) -> {
            currentRatio = (float) animation.getAnimatedValue();
            invalidate();
        });

        currentLineAnimator = valueAnimator;
        valueAnimator.start();
    }

    public void setWhiteMessages(int whiteMessages) {
        // setMessages takes the black count first, so the stored black count is passed first and
        // only the white count changes.
        setMessages(mBlackMessages, whiteMessages);
    }

    public void setBlackMessages(int blackMessages) {
        setMessages(blackMessages, mWhiteMessages);
    }

    public void setMessages(int blackMessages, int whiteMessages) {
        mWhiteMessages = whiteMessages;
        mBlackMessages = blackMessages;
        // Counts are stored before animating, so the numbers drawn change at the next frame while
        // the bar moves toward the new ratio.
        setProgress(whiteMessages, blackMessages);
    }

    public int getCountMessages() {
        return mWhiteMessages + mBlackMessages;
    }

    private void animateNumbers(int whiteMessages, int blackMessages) {
        if (currentTextAnimator != null) {
            currentTextAnimator.removeAllListeners();
            currentTextAnimator.cancel();
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(numbersDraw, Math.max(whiteMessages, blackMessages));
        valueAnimator.setDuration(DURATION_ANIMATION);
        valueAnimator.addUpdateListener((animation) -> numbersDraw = (int) animation.getAnimatedValue());

        currentTextAnimator = valueAnimator;
        valueAnimator.start();
    }

    /**
     * Returns the white share of all messages, using float parameters so the division is not
     * truncated: 3 white and 1 black gives 0.75; with no messages at all it returns 0.5, matching
     * the starting split.
     */
    private float calcRatio(float whiteMessages, float blackMessages) {
        float result;
        if (whiteMessages == 0 && blackMessages == 0) {
            result = 0.5f;
        } else if (whiteMessages == 0) {
            result = 0;
        } else if (blackMessages == 0) {
            result = 1;
        } else {
            result = whiteMessages / (whiteMessages + blackMessages);
        }
        return result;
    }

}
