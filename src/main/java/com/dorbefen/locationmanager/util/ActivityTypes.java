/*
 * Maps DetectedActivity type constants to the lowercase names that Settings matches against the
 * stored triggerActivities text, and merges two JSON objects.
 */
package com.dorbefen.locationmanager.util;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTypes {
    /**
     * A DetectedActivity type's name.
     */
    public static String getName(int type) {
        // Any type outside these seven, such as UNKNOWN, falls through to "unknown".
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT: return "on_foot";
            case DetectedActivity.RUNNING: return "running";
            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.STILL: return "still";
            case DetectedActivity.TILTING: return "tilting";
            default: return "unknown";
        }
    }

    /**
     * A copy of target with every key of source put into it; source wins where both have a key.
     */
    public static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
        // The toString round trip copies target, so target is never changed. Source values are put
        // in as they are, so nested objects are shared between source and the result.
        JSONObject merged = new JSONObject(target.toString());
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, source.get(key));
        }
        return merged;
    }
}
