// Stand-in for the activity-transition library: with(Activity).from(View).launch(Intent) starts the activity with a scale-up animation from the view (support-compat ActivityOptionsCompat/ActivityCompat).
package com.kogitune.activity_transition;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

public class ActivityTransitionLauncher {
    private final Activity activity;
    private View fromView;

    private ActivityTransitionLauncher(final Activity activity) {
        this.activity = activity;
    }

    public static ActivityTransitionLauncher with(final Activity activity) {
        return new ActivityTransitionLauncher(activity);
    }

    public ActivityTransitionLauncher from(final View fromView) {
        this.fromView = fromView;
        return this;
    }

    /**
     * The stub only plays a scale-up animation from the view, whereas the library puts the view's
     * bounds in the intent so the started activity animates it.
     */
    public void launch(final Intent intent) {
        final ActivityOptionsCompat options = fromView == null
                ? ActivityOptionsCompat.makeBasic()
                : ActivityOptionsCompat.makeScaleUpAnimation(fromView, 0, 0,
                        fromView.getWidth(), fromView.getHeight());
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }
}
