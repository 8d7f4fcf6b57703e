// Stand-in for the Azure Mobile Engagement SDK's utils.EngagementUtils (not served): reads the
// application's manifest meta-data.
package com.microsoft.azure.engagement.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class EngagementUtils {

    /**
     * The application's meta-data, or an empty bundle when it has none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
