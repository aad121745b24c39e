/*
 * Shows a round contact avatar. With no photo URI it shows a LetterDrawable, a filled circle with
 * one centred letter. With a URI, Glide loads the photo circle-cropped and shows the same drawable
 * as placeholder and error image. The drawable is a single instance, so setLetter redraws it
 * wherever it is shown.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.media.descriptor.ContactImageDescriptor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * A round contact avatar: the contact's photo, or a coloured circle with the first letter of the
 * name while there is none.
 */
public class ContactIconView extends AppCompatImageView {

    private final LetterDrawable mLetterDrawable = new LetterDrawable();
    /**
     * Stays set until cleared, so each later setImageRequestDescriptor call animates too.
     */
    private boolean mReveal;

    public ContactIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLetterDrawable.mCirclePaint.setColor(
                ContextCompat.getColor(context, R.color.contact_icon_background));
        mLetterDrawable.mTextPaint.setColor(
                ContextCompat.getColor(context, R.color.contact_icon_letter));
    }

    /**
     * When set, the next image grows in from the centre.
     */
    public void setReveal(boolean reveal) {
        mReveal = reveal;
    }

    /**
     * @param size relative letter size; 1 fills half the circle's height
     */
    public void setLetter(String name, int size) {
        // Null or empty names give "#"; any other first character is used as it is, so "5551"
        // shows "5".
        mLetterDrawable.mLetter = TextUtils.isEmpty(name) ? "#"
                : name.substring(0, 1).toUpperCase();
        mLetterDrawable.mSize = size;
        mLetterDrawable.invalidateSelf();
    }

    public void setImageRequestDescriptor(ContactImageDescriptor descriptor) {
        if (descriptor.uri == null) {
            // Clearing the view's Glide request first stops an earlier load from replacing the
            // letter later.
            Glide.with(this).clear(this);
            setImageDrawable(mLetterDrawable);
        } else {
            RequestOptions options = RequestOptions.circleCropTransform()
                    .placeholder(mLetterDrawable).error(mLetterDrawable);
            // Size override only when both sizes are positive; with 0 and 0 Glide sizes the image
            // from the view.
            if (descriptor.desiredWidth > 0 && descriptor.desiredHeight > 0) {
                options = options.override(descriptor.desiredWidth, descriptor.desiredHeight);
            }
            Glide.with(this).load(descriptor.uri).apply(options).into(this);
        }
        if (mReveal) {
            // Scale drops to zero and then animates back to full size, so the image grows out of
            // the centre.
            setScaleX(0f);
            setScaleY(0f);
            animate().scaleX(1f).scaleY(1f).start();
        }
    }

    private static class LetterDrawable extends Drawable {
        private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String mLetter = "#";
        private int mSize = 1;

        LetterDrawable() {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            // Radius is half the shorter side: 48 by 40 bounds give 20.
            final float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
            // With radius 20 and size 1 the text is 20 px, half of the circle's 40 px height.
            mTextPaint.setTextSize(radius * mSize);
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyph
            // vertically: with ascent -15 and descent 5 the baseline lies 5 px below the centre.
            canvas.drawText(mLetter, bounds.exactCenterX(),
                    bounds.exactCenterY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2,
                    mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mCirclePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mCirclePaint.setColorFilter(colorFilter);
            mTextPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, because the corners outside the circle are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
