/*
 * Carries a failure message together with the value it concerns, both as plain strings, to the
 * event's handlers.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String message;
    private final String value;

    public SettingsFailureEvent(String message, String value) {
        this.message = message;
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }
}
