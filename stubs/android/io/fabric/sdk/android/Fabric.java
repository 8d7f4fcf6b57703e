// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served): starts the given kits once
// per process.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    /** The first call starts each kit; later calls return the same instance and start nothing. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext());
            for (Kit kit : kits) {
                kit.onStart(singleton.context);
            }
            Log.d(TAG, "Initialized " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
