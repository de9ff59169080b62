/*
 * Ties a request code to the PendingIntent that carries its locations and to the callback to
 * answer. TSLocationManager builds one per request, keys it by the code and matches each
 * SingleLocationResult back to it. Only the code is public; creation and the other accessors stay
 * inside this package.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * One pending request for a location, answered through its callback.
 */
public class SingleLocationRequest {
    private final int requestCode;
    private final PendingIntent pendingIntent;
    private final TSLocationCallback callback;

    SingleLocationRequest(int requestCode, PendingIntent pendingIntent, TSLocationCallback callback) {
        this.requestCode = requestCode;
        this.pendingIntent = pendingIntent;
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    TSLocationCallback getCallback() {
        return callback;
    }
}
