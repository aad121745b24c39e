/*
 * Draws a ring-shaped progress gauge: a grey full circle with a coloured arc over it, the progress
 * number in the centre and two short lines of text beneath. setProgress animates the arc's sweep
 * angle with a ValueAnimator whose updates store the angle and invalidate, so on each frame onDraw
 * re-reads the view size and redraws the arc and then the text with one shared Paint.
 */
package com.brabetia.spamhound.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.brabetia.spamhound.R;

public class CircularProgressBar extends View {

    private final int DURATION_ANIMATION = 700;

    private final Paint mPaint;
    /**
     * Canvas angles start at three o'clock, so -90 puts the arc's start at twelve o'clock and
     * positive sweeps run clockwise.
     */
    private final float START_ANGLE = -90;
    private final float MAX_ANGLE = 360;
    private final float MAX_PROGRESS = 100;

    private int padding;
    private float centerY;
    private float centerX;

    private int mViewWidth;
    private int mViewHeight;
    private float mSweepAngle;
    private int mProgressColor = Color.BLACK;
    private int mTextColor = Color.BLACK;
    private int progress;
    private String firstLine = "";
    private String secondLine = "";
    private ValueAnimator currentAnimator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are read on every draw, before the steps that use them, so the gauge follows
        // layout changes; the arc is drawn before the text so the digits sit on top of it.
        initMeasurments();
        drawOutlineArc(canvas);
        drawText(canvas);
    }

    private void initMeasurments() {
        mViewWidth = getWidth();
        mViewHeight = getHeight();

        // Padding scales with width: a 200 px wide view gets 20 px, which also makes the ring's
        // stroke 10 px wide.
        padding = getWidth() / 10;

        centerY = getHeight() / 2;
        centerX = getWidth() / 2;
    }

    private void drawOutlineArc(Canvas canvas) {
        int diameter = Math.min(mViewWidth, mViewHeight) - padding;
        // The oval spans from padding to the shorter side minus padding on both axes, e.g. 20 to
        // 180 in a 200x200 view, so on a non-square view it sits toward the top-left while the
        // text stays centred.
        final RectF oval = new RectF(padding, padding, diameter, diameter);

        mPaint.setStrokeWidth(padding / 2);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setColor(Color.GRAY);
        canvas.drawArc(oval, START_ANGLE, MAX_ANGLE, false, mPaint);

        mPaint.setColor(mProgressColor);
        canvas.drawArc(oval, START_ANGLE, mSweepAngle, false, mPaint);
    }

    private void drawText(Canvas canvas) {
        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 3.5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(0);

        mPaint.setColor(mTextColor);
        int xPos = (int) centerX;
        // Subtracting half of descent plus ascent (ascent is negative) moves the baseline so the
        // glyphs are centred on centerY; the number and both text lines are placed relative to
        // this baseline.
        int yPos = (int) (centerY - (mPaint.descent() + mPaint.ascent()) / 2);

        canvas.drawText(Integer.toString(progress), xPos, yPos - (Math.min(mViewWidth, mViewHeight) / 8f), mPaint);

        mPaint.setTextSize(Math.min(mViewWidth, mViewHeight) / 12f);
        mPaint.setColor(getContext().getResources().getColor(R.color.backgroundTextSilver));

        canvas.drawText(firstLine, xPos, yPos + (Math.min(mViewWidth, mViewHeight) / 25f), mPaint);
        canvas.drawText(secondLine, xPos, yPos + (Math.min(mViewWidth, mViewHeight) / 7f), mPaint);
    }

    public void setProgress(int progress) {
        // The number shows its new value on the next frame while the arc is still animating toward
        // it.
        this.progress = progress;

        // A running sweep is stopped, and the new one animates from where the arc is drawn now.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(mSweepAngle, calcSweepAngleFromProgress(progress));
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        valueAnimator.setDuration(DURATION_ANIMATION);
        valueAnimator.addUpdateListener((animation) -> {
            mSweepAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        currentAnimator = valueAnimator;
        valueAnimator.start();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setProgressText(String text) {
        String[] words = text.split(" ");
        // The text must hold at least two space-separated words or this throws
        // ArrayIndexOutOfBoundsException; only the first two are kept, and with no invalidate here
        // they appear at the next redraw.
        firstLine = words[0];
        secondLine = words[1];
    }

    private int calcProgressFromSweepAngle(float sweepAngle) {
        return (int) (sweepAngle * MAX_PROGRESS / MAX_ANGLE);
    }

    private float calcSweepAngleFromProgress(int progress) {
        // A progress of 100 gives a full 360 degree sweep.
        return progress * MAX_ANGLE / MAX_PROGRESS;
    }
}
