/*
 * Pairs the geofences in the on list, given as full TSGeofence objects, with the off list, which
 * holds identifiers only. The no-argument constructor starts with two empty mutable lists. The
 * other constructor keeps the caller's lists themselves, and the getters return those same lists.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.List;

public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        this.on = on;
        this.off = off;
    }

    public GeofencesChangeEvent() {
        this(new ArrayList<TSGeofence>(), new ArrayList<String>());
    }

    public List<TSGeofence> getOn() {
        return on;
    }

    public List<String> getOff() {
        return off;
    }
}
