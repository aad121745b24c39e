// Stand-in for Fabric (crash reporting service): logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
