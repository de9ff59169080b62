/*
 * Reports whether location is enabled; TSLocationManager posts it when the system's location
 * providers change.
 */
package com.dorbefen.locationmanager.event;

public class LocationProviderChangeEvent {
    private final boolean enabled;

    public LocationProviderChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
