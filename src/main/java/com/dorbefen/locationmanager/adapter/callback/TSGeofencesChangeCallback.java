/*
 * Receives a GeofencesChangeEvent listing geofences switched on and identifiers switched off.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
