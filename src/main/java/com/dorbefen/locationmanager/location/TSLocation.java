/*
 * Wraps an Android Location with a random UUID made at construction, so two wrappers of the same
 * Location still get different ids. getTimestamp formats the fix time in UTC, and renderJson
 * builds the record with uuid, timestamp and a coords block.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location with its uuid and timestamp.
 */
public class TSLocation {
    private final Location location;
    private final String uuid = UUID.randomUUID().toString();

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * The location's time, ISO-8601 in UTC.
     */
    public String getTimestamp() {
        // Built anew on each call because a SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII whatever the device locale is: a time of 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(location.getTime()));
    }

    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The heading field takes Location's bearing in degrees.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", getTimestamp());
            json.put("coords", coords);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
