/*
 * Carries a single started flag, true or false, to the event's handlers.
 */
package com.dorbefen.locationmanager.event;

public class StartedEvent {
    private final boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
}
