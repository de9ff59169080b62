/*
 * Both values are fixed at construction, and the JSONObject is kept by reference, so later edits
 * to that object show through getState.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted when the schedule turns tracking on or off, with the settings' state at that moment.
 */
public class ScheduleEvent {
    private final boolean enabled;
    private final JSONObject state;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONObject getState() {
        return state;
    }
}
