/*
 * Carries one Location delivered for a watch-position request. Unlike SingleLocationResult it has
 * no request code, so it isn't tied to any one request.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for a watch-position request (posted by LocationService).
 */
public class WatchPositionResult {
    private final Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
