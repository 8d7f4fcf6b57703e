// Stand-in for the Azure Mobile Engagement SDK's utils.EngagementBundleToJSON (not served): a
// bundle as JSON object text, nested bundles as nested objects.
package com.microsoft.azure.engagement.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngagementBundleToJSON {

    /**
     * A null bundle gives "{}".
     */
    public static String toString(Bundle bundle) {
        return toJSON(bundle).toString();
    }

    private static JSONObject toJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    json.put(key, value instanceof Bundle ? toJSON((Bundle) value) : JSONObject.wrap(value));
                } catch (JSONException e) {
                    // a NaN or infinite number
                    throw new IllegalArgumentException(key + ": " + e.getMessage());
                }
            }
        }
        return json;
    }
}
