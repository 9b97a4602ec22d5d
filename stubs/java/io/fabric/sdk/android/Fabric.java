/*
 * Stand-in for Fabric (crash reporting, not rebuilt here): with() starts it once with its kits and
 * logs them; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits)
                Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
