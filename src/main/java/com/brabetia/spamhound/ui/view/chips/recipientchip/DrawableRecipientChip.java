/*
 * Adds canvas drawing and bounds reporting to the base recipient chip contract.
 */
package com.brabetia.spamhound.ui.view.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface DrawableRecipientChip extends BaseRecipientChip {

	void draw(Canvas canvas);
	
	Rect getBounds();
}
