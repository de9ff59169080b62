/*
 * Pairs a delivered Location with the request code it came for. TSLocationManager looks the code
 * up among its pending requests; a result with an unknown code only updates its last good
 * location.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for the request with this requestCode (posted by LocationService).
 */
public class SingleLocationResult {
    private final int requestCode;
    private final Location location;

    public SingleLocationResult(int requestCode, Location location) {
        this.requestCode = requestCode;
        this.location = location;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Location getLocation() {
        return location;
    }
}
