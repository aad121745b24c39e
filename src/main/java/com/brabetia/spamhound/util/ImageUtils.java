/*
 * Drawable helpers: a tinted copy of a drawable, the check mark shown on selected rows, and a
 * round contact picture that falls back to the name's first letter.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;

import com.brabetia.spamhound.R;

import java.io.InputStream;

public class ImageUtils {

    public static Drawable changeDrawableColor(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        // mutate() gives this drawable its own state before wrapping, so the tint does not spread
        // to other drawables loaded from the same resource. The wrap lets setTint work on older
        // platforms.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Shows the check mark only while its view is activated.
     */
    public static Drawable createCheckDrawable(Context context) {
        // mutate() keeps changes made to this copy from reaching other users of the same resource.
        return ContextCompat.getDrawable(context, R.drawable.mainui_check).mutate();
    }

    /**
     * The picture behind the contact's uri, or the file at path, cut round; else a coloured
     * circle with the name's first letter.
     */
    public static Drawable createContactDrawable(Context context, Uri uri, String name, String path) {
        // Sources are tried in order: the uri, then the file path, then the letter circle.
        Bitmap bitmap = null;
        if (uri != null) {
            // try-with-resources closes the stream. Any failure, such as a missing entry or a
            // denied read, leaves bitmap null and falls through to the next source.
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception ignored) {
                // no picture behind the uri
            }
        }
        // The path is read only when the uri gave no bitmap.
        if (bitmap == null && !TextUtils.isEmpty(path)) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            return drawable;
        }
        // The first character is upper-cased in the default locale, so "anna" gives "A"; a null or
        // empty name gives "#".
        return new LetterDrawable(TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase(),
                ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Paints a filled circle with one centred white letter, sized from the bounds at each draw so
     * it fits any view size.
     */
    private static class LetterDrawable extends Drawable {
        private final String mLetter;
        private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String letter, @ColorInt int color) {
            mLetter = letter;
            mCirclePaint.setColor(color);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Half the shorter side: bounds of 100x60 give a radius of 30, centred in the bounds.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
            // The text size follows the radius, so a radius of 30 draws 30 px text.
            mTextPaint.setTextSize(radius);
            // ascent is negative and descent positive, so subtracting their mean centres the glyph
            // vertically: with ascent -28 and descent 7 the mean is -10.5, and the baseline lands
            // 10.5 px below centre.
            float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mLetter, bounds.exactCenterX(), baseline, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Both paints take the alpha, so the whole drawable fades together.
            mCirclePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle paint takes the filter; the letter keeps its white paint.
            mCirclePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
