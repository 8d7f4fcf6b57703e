// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served): starts the given kits once
// per process.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    /** The first call starts each kit; later calls return the same instance and start nothing. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
