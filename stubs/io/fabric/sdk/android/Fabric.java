// Stand-in for Fabric (crash reporting service): keeps the kits it is given and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        return singleton;
    }

    public List<Kit> getKits() {
        return kits;
    }
}
