/*
 * Carries the new power-save state, true while the device is in power-save mode, to the event's
 * handlers.
 */
package com.dorbefen.locationmanager.event;

public class PowerSaveModeChangeEvent {
    private final boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }

    public boolean isPowerSaveMode() {
        return isPowerSaveMode;
    }
}
