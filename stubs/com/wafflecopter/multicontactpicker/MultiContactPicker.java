// Stand-in for the MultiContactPicker library: starts the picker activity and reads its result.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {

    static final String EXTRA_THEME = "multicontactpicker_theme";
    static final String EXTRA_BUBBLE_TEXT_COLOR = "multicontactpicker_bubble_text_color";
    static final String EXTRA_RESULT_SELECTION = "multicontactpicker_result_selection";

    /**
     * The picked contacts returned by the picker, or an empty list when the intent holds none.
     */
    @SuppressWarnings("unchecked")
    public static List<ContactResult> obtainResult(Intent data) {
        ArrayList<ContactResult> result = null;
        if (data != null) {
            result = (ArrayList<ContactResult>) data.getSerializableExtra(EXTRA_RESULT_SELECTION);
        }
        return result != null ? result : new ArrayList<>();
    }

    public static class Builder {

        private final Activity activity;
        private int theme;
        private int bubbleTextColor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder bubbleTextColor(int color) {
            this.bubbleTextColor = color;
            return this;
        }

        /**
         * Only the theme and bubble text colour reach the picker activity here, whereas the
         * library's Builder also passes options such as choice mode and search icon colour.
         */
        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(activity, MultiContactPickerActivity.class);
            intent.putExtra(EXTRA_THEME, theme);
            intent.putExtra(EXTRA_BUBBLE_TEXT_COLOR, bubbleTextColor);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
