/*
 * An IntentService that turns each incoming geofencing Intent into a GeofencingEvent and reposts
 * it on the default EventBus from the service's worker thread.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives Play services' geofencing events (GeofenceManager's PendingIntent) and posts them on the EventBus.
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        super(GeofenceService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent yields null for an Intent that carries no geofencing data; such an Intent is
        // dropped.
        if (event == null) {
            return;
        }
        // An event with an error is logged with its code but still posted, so subscribers must
        // check hasError themselves.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(GeofenceService.class.getSimpleName() + " " + event.getErrorCode()));
        }
        EventBus.getDefault().post(event);
    }
}
