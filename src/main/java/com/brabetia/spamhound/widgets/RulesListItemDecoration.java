/*
 * Draws section header bands above a RecyclerView's rows wherever a rule's active flag differs
 * from the rule before it, and labels each band with the active or deactivated rules heading.
 * getItemOffsets reserves space above those rows, and onDraw paints a filled band and upper-cased
 * text into that space. Both decide with needToDrawHeader on the adapter position, so the list
 * passed to setRules must follow the adapter's order.
 */
package com.brabetia.spamhound.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;

import java.util.ArrayList;
import java.util.List;

public class RulesListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Band height in pixels; it is also the base of the top offset reserved for each header row.
     */
    private final float decorationHeight;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private List<RuleEntity> rules = new ArrayList<>();

    public RulesListItemDecoration(@ColorInt int textColor, float textSize, @ColorInt int backgroundColor, float decorationHeight) {
        this.decorationHeight = decorationHeight;

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
    }

    /**
     * Adapter positions index straight into this list, so rows beyond its size get no header.
     */
    public void setRules(List<RuleEntity> rules) {
        this.rules = rules;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // 16dp converted to pixels is the left inset of the header text.
        final float leftOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getContext().getResources().getDisplayMetrics());

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);

            // A child being removed can report RecyclerView.NO_POSITION (-1); getRuleSafe turns
            // that into null, so no header is drawn for it.
            final int position = parent.getChildAdapterPosition(child);
            final RuleEntity rule = getRuleSafe(position);

            if (rule != null && needToDrawHeader(position)) {
                final int headerY = child.getTop();
                // The band fills the decorationHeight directly above the child, inside the gap
                // that getItemOffsets reserved.
                final float headerTopY = headerY - decorationHeight;
                c.drawRect(0, headerTopY, parent.getWidth(), headerY, backgroundPaint);

                String headerText = parent.getContext().getString(rule.isActive() ? R.string.header_active_rules : R.string.header_deactivated_rules).toUpperCase();
                // The baseline sits below the band's middle by minus the averaged ascent and
                // descent, so the glyphs sit vertically centred in the header band.
                int textHeightCorrectForCenter = (int) (decorationHeight / 2 + (textPaint.descent() + textPaint.ascent()) / 2);
                c.drawText(headerText, leftOffset, headerY - textHeightCorrectForCenter, textPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int itemPosition = parent.getChildAdapterPosition(view);
        if (needToDrawHeader(itemPosition)) {
            float topOffset = decorationHeight;
            // With height 48, the first header reserves 48 and later ones 72; the band fills only
            // the lower 48, leaving a gap between groups.
            if (itemPosition != 0) {
                topOffset += decorationHeight / 2;
            }
            outRect.top = (int) topOffset;
        }
    }

    private boolean needToDrawHeader(final int position) {
        final RuleEntity rule = getRuleSafe(position);

        // A header goes on the first rule and wherever the active flag flips, so active, active,
        // inactive gives headers at positions 0 and 2.
        return rule != null && (getRuleSafe(position - 1) == null || getRuleSafe(position - 1).isActive() != rule.isActive());

    }

    @Nullable
    private RuleEntity getRuleSafe(final int position) {
        // Negative positions such as -1 and positions past the end yield null instead of throwing.
        if (position >= rules.size() || position < 0) {
            return null;
        } else {
            return rules.get(position);
        }
    }
}
