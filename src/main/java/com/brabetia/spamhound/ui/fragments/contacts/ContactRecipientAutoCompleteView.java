/*
 * Each chosen recipient is a RecipientChip, an ImageSpan over its destination plus a comma, drawn
 * by a ChipDrawable showing the contact's display name. A TextWatcher checks every edit, drops
 * chips whose covered text no longer matches, and recounts the chips. All chip lookups go through
 * getChips, sorted by position, and everything after the last chip's end is treated as pending
 * typed text. addRecipient and removeChip match chips by canonical destination, so one destination
 * gets at most one chip.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.chips.ContactRecipientEntryUtils;
import com.brabetia.spamhound.ui.view.chips.RecipientEntry;
import com.brabetia.spamhound.ui.view.chips.recipientchip.DrawableRecipientChip;
import com.brabetia.spamhound.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The recipient field: chosen recipients show as chips in front of the text being typed. Each chip
 * covers its destination and a comma in the text; editing that text removes the chip. Every change
 * of the chip count is reported to the {@link ContactChipsChangeListener}.
 */
public class ContactRecipientAutoCompleteView extends AppCompatMultiAutoCompleteTextView {

    public interface ContactChipsChangeListener {
        /**
         * Receives the chip count from the previous check and the new one.
         */
        void onContactChipsChanged(int oldCount, int newCount);

        void onInvalidContactChipsPruned(int prunedCount);

        void onEntryComplete();
    }

    private ContactChipsChangeListener mChipsChangeListener;
    /**
     * The count as of the last check. It starts at 0 and is set only in pruneEditedChips, so each
     * change is reported once.
     */
    private int mChipCount;

    public ContactRecipientAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The comma after each chip's destination ends a token, so suggestions apply to the text
        // after the last comma.
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, including this class's own inserts and deletes. The
                // delete inside pruning starts a nested run, and an added or removed chip is
                // reported through here.
                pruneEditedChips(s);
            }
        });
    }

    public void setChipsChangeListener(ContactChipsChangeListener listener) {
        mChipsChangeListener = listener;
    }

    /**
     * A chip whose text was edited is removed with all its text; then a changed chip count is
     * reported.
     */
    private void pruneEditedChips(Editable text) {
        final RecipientChip[] chips = getChips();
        // Last chip first, so the ranges of the ones before stay where they are.
        for (int i = chips.length - 1; i >= 0; i--) {
            final int start = text.getSpanStart(chips[i]);
            final int end = text.getSpanEnd(chips[i]);
            // start is -1 for a chip that a nested run of this check has removed already.
            if (start >= 0 && !TextUtils.equals(text.subSequence(start, end), chips[i].mText)) {
                // For example, destination 123 makes a chip over "123,". Backspace leaves the span
                // over "123", which no longer equals "123,", so the chip and the remaining "123"
                // are both removed.
                text.removeSpan(chips[i]);
                text.delete(start, end);
            }
        }
        // The chips are recounted after the removals rather than reusing chips.length.
        final int count = text.getSpans(0, text.length(), RecipientChip.class).length;
        if (count != mChipCount) {
            final int oldCount = mChipCount;
            mChipCount = count;
            if (mChipsChangeListener != null) {
                mChipsChangeListener.onContactChipsChanged(oldCount, count);
            }
        }
    }

    private RecipientChip[] getChips() {
        final Editable text = getText();
        final RecipientChip[] chips = text.getSpans(0, text.length(), RecipientChip.class);
        // Chips are sorted by start so that callers see them in text order.
        Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return chips;
    }

    /**
     * Returns the end of the furthest chip, or 0 when there are no chips.
     */
    private int getChipsEnd() {
        int end = 0;
        for (RecipientChip chip : getChips()) {
            end = Math.max(end, getText().getSpanEnd(chip));
        }
        return end;
    }

    /**
     * Canonical destinations of the chips, in their order.
     */
    public ArrayList<String> getSelectedDestinations() {
        final ArrayList<String> destinations = new ArrayList<>();
        for (RecipientChip chip : getChips()) {
            destinations.add(PhoneUtils.getDefault()
                    .getCanonicalBySystemLocale(chip.getEntry().getDestination()));
        }
        return destinations;
    }

    /**
     * The text typed after the chips.
     */
    public String getPendingText() {
        // For example, "123,456,ab, c" with chips ending at 8 leaves "ab, c"; removing the commas
        // and trimming gives "ab c".
        return getText().subSequence(getChipsEnd(), getText().length()).toString()
                .replace(",", "").trim();
    }

    public void clearPendingText() {
        // With no chips this deletes all of the text.
        getText().delete(getChipsEnd(), getText().length());
    }

    /**
     * Adds a chip for the entry unless one with the same destination is there.
     */
    public void addRecipient(RecipientEntry entry) {
        final String destination = PhoneUtils.getDefault()
                .getCanonicalBySystemLocale(entry.getDestination());
        // Duplicates are detected on canonical forms, so an entry whose destination canonicalises
        // to one already chosen is ignored.
        if (getSelectedDestinations().contains(destination)) {
            return;
        }
        final RecipientChip chip = new RecipientChip(entry, createChipDrawable(entry));
        final SpannableString chipText = new SpannableString(chip.mText);
        // EXCLUSIVE_EXCLUSIVE keeps text typed directly before or after the chip outside its span.
        chipText.setSpan(chip, 0, chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The chip is inserted before any pending text, keeping chips in front. The insert
        // triggers the watcher, which updates the count.
        getText().insert(getChipsEnd(), chipText);
    }

    /**
     * Only the first chip with a matching canonical destination is removed; with no match nothing
     * happens.
     */
    public void removeChip(RecipientEntry entry) {
        final String destination = PhoneUtils.getDefault()
                .getCanonicalBySystemLocale(entry.getDestination());
        for (RecipientChip chip : getChips()) {
            if (destination.equals(PhoneUtils.getDefault()
                    .getCanonicalBySystemLocale(chip.getEntry().getDestination()))) {
                final int start = getText().getSpanStart(chip);
                final int end = getText().getSpanEnd(chip);
                // The span is removed before the text is deleted, so the watcher run started by
                // delete no longer finds this chip.
                getText().removeSpan(chip);
                getText().delete(start, end);
                return;
            }
        }
    }

    /**
     * A picked suggestion becomes a chip through the item click, not as text.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // Because super is not called, the suggestion's text is never inserted; only the pending
        // text is cleared.
        clearPendingText();
    }

    private Drawable createChipDrawable(RecipientEntry entry) {
        final ChipDrawable drawable = new ChipDrawable(
                ContactRecipientEntryUtils.getDisplayNameForContactList(entry).toString());
        drawable.mBackgroundPaint.setColor(
                ContextCompat.getColor(getContext(), R.color.contact_chip_background));
        drawable.mTextPaint.setColor(
                ContextCompat.getColor(getContext(), R.color.contact_chip_text));
        drawable.mTextPaint.setTextSize(getTextSize());
        final int height = getLineHeight();
        // The width is the label width plus one line height, and the text starts at half that
        // height, leaving the same gap on each side. For example, a 100 px label at a 40 px line
        // height gives bounds of 140 by 40, with the text running from 20 to 120.
        drawable.setBounds(0, 0,
                (int) drawable.mTextPaint.measureText(drawable.mLabel) + height, height);
        return drawable;
    }

    static class RecipientChip extends ImageSpan implements DrawableRecipientChip {
        private final RecipientEntry mEntry;
        private final String mText;

        RecipientChip(RecipientEntry entry, Drawable drawable) {
            // ALIGN_BOTTOM lines the chip up with the bottom of the text line.
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            mEntry = entry;
            // The text is the raw destination plus a comma, exactly the text the chip covers,
            // which pruneEditedChips compares against.
            mText = entry.getDestination() + ",";
        }

        @Override
        public RecipientEntry getEntry() {
            return mEntry;
        }

        @Override
        public void draw(Canvas canvas) {
            // Both methods delegate to the span's drawable.
            getDrawable().draw(canvas);
        }

        @Override
        public Rect getBounds() {
            return getDrawable().getBounds();
        }
    }

    private static class ChipDrawable extends Drawable {
        private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mLabel;

        ChipDrawable(String label) {
            mLabel = label;
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            // A radius of half the height makes the ends fully round.
            final float radius = bounds.height() / 2f;
            // A small gap keeps neighbouring chips apart.
            canvas.drawRoundRect(new RectF(bounds.left + 2, bounds.top + 2, bounds.right - 2,
                    bounds.bottom - 2), radius, radius, mBackgroundPaint);
            // Subtracting the mean of ascent and descent from the centre line centres the glyphs
            // vertically.
            canvas.drawText(mLabel, bounds.left + radius, bounds.exactCenterY()
                    - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mBackgroundPaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mBackgroundPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as TRANSLUCENT because the rounded corners and the 2 px inset leave
            // transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
