/*
 * An immutable circular geofence: a centre, a radius in metres, which transitions to report, and a
 * dwell delay. GeofenceDAO stores it and rebuilds it field by field, and build() turns it into a
 * Play services Geofence that never expires. Equality is not overridden, so two objects with the
 * same fields are still different map keys.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A circular region to monitor, stored by GeofenceDAO and handed to Play services by GeofenceManager.
 */
public class TSGeofence {
    /**
     * Becomes the Geofence's request id, which is how a triggered geofencing event is matched back
     * to this geofence.
     */
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;

    public TSGeofence(String identifier, double latitude, double longitude, float radius,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }

    public Geofence build() {
        // ORs together one bit per enabled flag: entry and exit alone give ENTER | EXIT, and with
        // all three flags false the mask is 0, so no transition is requested.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // loiteringDelay is passed as milliseconds and only matters when DWELL is in the mask.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }
}
