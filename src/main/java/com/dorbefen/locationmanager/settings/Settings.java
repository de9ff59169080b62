/*
 * Persists the tracker settings in one private SharedPreferences file and reads each one back
 * through a typed getter, which falls back to a default when the key was never stored. load must
 * run before any getter or setter, because every one of them dereferences the static preferences
 * field that load sets; apply and isValid call load themselves. apply writes every non-null Config
 * value, commits synchronously, remembers the Config for changed, and only then posts
 * ConfigChangeEvent, so subscribers read the new values. Each getter's type must match the type
 * put stored for that key, or SharedPreferences throws ClassCastException.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.Config;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ActivityTypes;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's settings, kept in SharedPreferences.  A Config handed to #apply is stored here and announced
 * with a ConfigChangeEvent.
 */
public class Settings {
    /**
     * The class's fully qualified name names the preferences file, so moving or renaming the class
     * points it at a new, empty file.
     */
    private static final String PREFERENCES_NAME = Settings.class.getName();
    /**
     * getTriggerActivities walks this fixed order, so its result follows this order rather than
     * the order the names were given in. STILL and TILTING are absent, so they can never be
     * trigger activities.
     */
    private static final int[] MOVING_ACTIVITIES = {
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
            DetectedActivity.RUNNING, DetectedActivity.WALKING
    };

    /**
     * Process-wide and null until load runs, and every getter and setter dereferences it.
     */
    private static SharedPreferences preferences;
    /**
     * The last Config given to apply, held only in memory, so changed reports false in a fresh
     * process until apply runs again.
     */
    private static Config config;

    /**
     * synchronized so concurrent callers don't race on the static fields, and the application
     * context keeps an Activity or Service from being held. Calling it again fetches the same
     * preferences once more.
     */
    public static synchronized void load(Context context) {
        Context appContext = context.getApplicationContext();
        TSLog.init(appContext);
        preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLoaded() {
        return preferences != null;
    }

    /**
     * Loads on first use, then reports whether preferences is now set.
     */
    public static boolean isValid(Context context) {
        if (!isLoaded()) {
            load(context);
        }
        return isLoaded();
    }

    /**
     * Stores the Config's non-null values, keeps it for #changed and posts a ConfigChangeEvent.
     */
    public static void apply(Context context, Config newConfig) {
        // Reloads every time, so apply works even when nothing else has called load.
        load(context);
        // put skips a null getter result, so apply can't clear a stored value: a key keeps
        // whatever an earlier apply wrote, or its getter default if nothing ever did.
        SharedPreferences.Editor editor = preferences.edit();
        put(editor, "isMoving", newConfig.getIsMoving());
        put(editor, "enabled", newConfig.getEnabled());
        put(editor, "schedulerEnabled", newConfig.getSchedulerEnabled());
        put(editor, "activityRecognitionInterval", newConfig.getActivityRecognitionInterval());
        put(editor, "minimumActivityRecognitionConfidence", newConfig.getMinimumActivityRecognitionConfidence());
        put(editor, "triggerActivities", newConfig.getTriggerActivities());
        put(editor, "disableStopDetection", newConfig.getDisableStopDetection());
        put(editor, "stationaryRadius", newConfig.getStationaryRadius());
        put(editor, "stopTimeout", newConfig.getStopTimeout());
        put(editor, "stopOnStationary", newConfig.getStopOnStationary());
        put(editor, "maxRecordsToPersist", newConfig.getMaxRecordsToPersist());
        put(editor, "url", newConfig.getUrl());
        put(editor, "method", newConfig.getMethod());
        put(editor, "autoSync", newConfig.getAutoSync());
        put(editor, "batchSync", newConfig.getBatchSync());
        put(editor, "maxBatchSize", newConfig.getMaxBatchSize());
        put(editor, "params", newConfig.getParams());
        put(editor, "headers", newConfig.getHeaders());
        put(editor, "httpRootProperty", newConfig.getHttpRootProperty());
        put(editor, "locationsOrderDirection", newConfig.getLocationsOrderDirection());
        put(editor, "geofenceProximityRadius", newConfig.getGeofenceProximityRadius());
        put(editor, "geofenceInitialTriggerEntry", newConfig.getGeofenceInitialTriggerEntry());
        put(editor, "stopOnTerminate", newConfig.getStopOnTerminate());
        put(editor, "startOnBoot", newConfig.getStartOnBoot());
        put(editor, "stopAfterElapsedMinutes", newConfig.getStopAfterElapsedMinutes());
        put(editor, "heartbeatInterval", newConfig.getHeartbeatInterval());
        put(editor, "foregroundService", newConfig.getForegroundService());
        put(editor, "notificationPriority", newConfig.getNotificationPriority());
        put(editor, "notificationTitle", newConfig.getNotificationTitle());
        put(editor, "notificationText", newConfig.getNotificationText());
        put(editor, "notificationColor", newConfig.getNotificationColor());
        put(editor, "notificationSmallIcon", newConfig.getNotificationSmallIcon());
        put(editor, "notificationLargeIcon", newConfig.getNotificationLargeIcon());
        put(editor, "schedule", newConfig.getSchedule());
        put(editor, "debug", newConfig.getDebug());
        // commit writes synchronously, so the values are stored before config is swapped and the
        // event is posted.
        editor.commit();
        config = newConfig;
        // Posted last, so subscribers that call the getters or changed see this Config.
        EventBus.getDefault().post(new ConfigChangeEvent(context));
    }

    /**
     * Boolean, Integer and Long are stored as their own types; anything else goes in as its
     * toString text, which getJson and getSchedule parse back for params, headers and schedule.
     * Example: a Long 3 for stopTimeout is stored with putLong, which matches the getLong in
     * getStopTimeout.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value != null) {
            editor.putString(key, value.toString());
        }
    }

    /**
     * Delegates to the Config from the last apply, and is false before any apply.
     */
    public static boolean changed(String key) {
        return (config != null) && config.didChange(key);
    }

    /**
     * Only keys that were actually stored appear here; getter defaults are not included.
     */
    public static JSONObject getState() {
        return new JSONObject(preferences.getAll());
    }

    public static void print() {
        TSLog.logger.info(TSLog.header(getState().toString()));
    }

    /**
     * Each setter commits one key synchronously and posts no ConfigChangeEvent, so neither changed
     * nor the subscribers learn of it.
     */
    public static void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).commit();
    }

    public static void setIsMoving(boolean value) {
        preferences.edit().putBoolean("isMoving", value).commit();
    }

    public static void setSchedulerEnabled(boolean value) {
        preferences.edit().putBoolean("schedulerEnabled", value).commit();
    }

    public static boolean getEnabled() { return preferences.getBoolean("enabled", false); }
    public static boolean getIsMoving() { return preferences.getBoolean("isMoving", false); }
    public static boolean getSchedulerEnabled() { return preferences.getBoolean("schedulerEnabled", false); }

    public static long getActivityRecognitionInterval() { return preferences.getLong("activityRecognitionInterval", 10000L); }
    public static int getMinimumActivityRecognitionConfidence() { return preferences.getInt("minimumActivityRecognitionConfidence", 75); }
    public static boolean getDisableStopDetection() { return preferences.getBoolean("disableStopDetection", false); }
    public static int getStationaryRadius() { return preferences.getInt("stationaryRadius", 25); }
    /** Minutes. */
    public static long getStopTimeout() { return preferences.getLong("stopTimeout", 5L); }
    public static boolean getStopOnStationary() { return preferences.getBoolean("stopOnStationary", false); }

    /**
     * The DetectedActivity types that mean moving: those named in Config's comma-separated triggerActivities.
     */
    public static List<Integer> getTriggerActivities() {
        // A null names means the key was never stored, and then all five moving types count.
        // Matching is by substring, so the spaces and commas in the stored text don't matter.
        // Example: "walking, in_vehicle, still" gives IN_VEHICLE then WALKING, and an empty string
        // matches nothing and gives an empty list.
        List<Integer> types = new ArrayList<>();
        String names = preferences.getString("triggerActivities", null);
        for (int type : MOVING_ACTIVITIES) {
            if ((names == null) || names.contains(ActivityTypes.getName(type))) {
                types.add(type);
            }
        }
        return types;
    }

    public static int getMaxRecordsToPersist() { return preferences.getInt("maxRecordsToPersist", -1); }

    public static String getUrl() { return preferences.getString("url", ""); }
    public static String getHttpMethod() { return preferences.getString("method", "POST"); }
    public static boolean getAutoSync() { return preferences.getBoolean("autoSync", true); }
    public static boolean getBatchSync() { return preferences.getBoolean("batchSync", false); }
    public static int getMaxBatchSize() { return preferences.getInt("maxBatchSize", -1); }
    public static JSONObject getParams() { return getJson("params"); }

    /**
     * Unlike getParams, never returns null: a missing or unreadable value becomes an empty object.
     */
    public static JSONObject getHeaders() {
        JSONObject headers = getJson("headers");
        return (headers != null) ? headers : new JSONObject();
    }

    public static String getHttpRootProperty() { return preferences.getString("httpRootProperty", "location"); }
    public static String getLocationsOrderDirection() { return preferences.getString("locationsOrderDirection", "ASC"); }

    public static long getGeofenceProximityRadius() { return preferences.getLong("geofenceProximityRadius", 1000L); }
    public static boolean getGeofenceInitialTriggerEntry() { return preferences.getBoolean("geofenceInitialTriggerEntry", true); }

    public static boolean getStopOnTerminate() { return preferences.getBoolean("stopOnTerminate", true); }
    public static boolean getStartOnBoot() { return preferences.getBoolean("startOnBoot", false); }
    public static int getStopAfterElapsedMinutes() { return preferences.getInt("stopAfterElapsedMinutes", 0); }
    public static int getHeartbeatInterval() { return preferences.getInt("heartbeatInterval", 0); }

    public static boolean getForegroundService() { return preferences.getBoolean("foregroundService", false); }
    public static int getNotificationPriority() { return preferences.getInt("notificationPriority", 0); }
    public static String getNotificationTitle() { return preferences.getString("notificationTitle", ""); }
    public static String getNotificationText() { return preferences.getString("notificationText", ""); }
    public static String getNotificationColor() { return preferences.getString("notificationColor", ""); }
    public static String getNotificationSmallIcon() { return preferences.getString("notificationSmallIcon", ""); }
    public static String getNotificationLargeIcon() { return preferences.getString("notificationLargeIcon", ""); }

    /**
     * Null both when no schedule was stored and when the stored text isn't a JSON array; the parse
     * error is logged, not thrown.
     */
    public static JSONArray getSchedule() {
        try {
            String schedule = preferences.getString("schedule", null);
            return (schedule != null) ? new JSONArray(schedule) : null;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return null;
        }
    }

    public static boolean getDebug() { return preferences.getBoolean("debug", false); }

    /**
     * Shared by getParams and getHeaders. It returns null for a missing key or for text that
     * doesn't parse as an object, and logs the parse error.
     */
    private static JSONObject getJson(String key) {
        try {
            String json = preferences.getString(key, null);
            return (json != null) ? new JSONObject(json) : null;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return null;
        }
    }
}
