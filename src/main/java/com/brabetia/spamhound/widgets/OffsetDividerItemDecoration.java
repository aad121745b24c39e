/*
 * Draws RecyclerView dividers shifted by a fixed offset: the constructor converts the offset from
 * dp to pixels, and onDraw translates the canvas before letting DividerItemDecoration draw.
 */
package com.brabetia.spamhound.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Px;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

public class OffsetDividerItemDecoration extends DividerItemDecoration {

    private final float verticalOffset;
    private final float horizontalOffset;

    public OffsetDividerItemDecoration(Context context, int orientation, @Px int dpOffset) {
        super(context, orientation);
        // A vertical list has horizontal divider lines, so they are shifted sideways; e.g. 16 dp
        // at density 2 moves them 32 px right.
        if (orientation == VERTICAL) {
            verticalOffset = 0;
            horizontalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOffset,
                    context.getResources().getDisplayMetrics());
        } else {
            verticalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOffset,
                    context.getResources().getDisplayMetrics());
            horizontalOffset = 0;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Save and restore keep the translation from reaching any later drawing on this canvas.
        c.save();
        c.translate(horizontalOffset, verticalOffset);
        super.onDraw(c, parent, state);
        c.restore();
    }
}
