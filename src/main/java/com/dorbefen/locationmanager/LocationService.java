/*
 * Handles intents on the IntentService worker thread. It matches each action against decoded
 * strings and routes it to onLocation, onStopTimeout or onHeartbeat, which post results or events
 * to the default EventBus. When Settings is not loaded, the service instead cancels the pending
 * intent or alarm behind the action, calls BackgroundGeolocation.getInstance with the application
 * context, and stops. onLocation tags each fix with a request code parsed from the action, and the
 * code decides which result type is posted.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));

    private static final float MINIMUM_ACCURACY = 1000.0f;

    public static final String EVENT_LOCATION = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
    public static final String EVENT_STOP_TIMEOUT = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
    public static final String EVENT_HEARTBEAT = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));
    public static final String EVENT_WATCH_POSITION = StringDecoder.decode(LocationService$ActivityRecognitionService.l(""));

    /**
     * onHandleIntent passes these request codes to PendingIntent lookups to rebuild and cancel the
     * matching pending intents.
     */
    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
    }

    /**
     * Returns the age of the fix in milliseconds. From API 17 it uses elapsed-realtime
     * nanoseconds, which wall-clock changes do not shift: now at 5,000,000,000 ns and a fix at
     * 3,500,000,000 ns give 1,500 ms. Older devices subtract the fix timestamp from wall-clock
     * time.
     */
    public static long locationAge(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000;
        } else {
            return System.currentTimeMillis() - location.getTime();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Without loaded settings the action is not processed; this branch cancels what would
        // deliver it again and then stops the service.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + action + StringDecoder.decode(LocationService$ActivityRecognitionService.l(""))));

            // Extract the requestCode (if present) & cancel the pending-intent that delivered this action.
            if (action.toLowerCase().contains(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
                // The part after the separator is the request code; with no such part it stays
                // LOCATION_REQUEST_CODE (1). A non-numeric part makes Integer.valueOf throw
                // NumberFormatException.
                String[] parts = action.split(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
                int requestCode = LOCATION_REQUEST_CODE;
                if (parts.length > 1) {
                    requestCode = Integer.valueOf(parts[1]);
                }
                // A PendingIntent looked up with the same request code and an equal intent is the
                // one already registered, so cancelling it stops further deliveries. If none
                // exists, FLAG_UPDATE_CURRENT creates one, which is cancelled at once.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pi.cancel();
            } else {
                // Identify the requestCode of the pending-intent so its alarm can be cancelled.
                int requestCode = 0;
                if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
                    requestCode = WATCH_POSITION_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
                    requestCode = STOP_TIMEOUT_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
                    requestCode = HEARTBEAT_REQUEST_CODE;
                }
                // requestCode stays 0 for any other action, so no alarm is cancelled.
                if (requestCode > 0) {
                    PendingIntent pi = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
                    // AlarmManager.cancel removes alarms whose PendingIntent matches the one
                    // rebuilt here.
                    mgr.cancel(pi);
                }
            }

            // Uses the application context, which outlives this service instance.
            BackgroundGeolocation.getInstance(getApplicationContext(), intent);

            if (Settings.getEnabled() && !Settings.getStopOnTerminate()) {
                TSLog.logger.warn(TSLog.warn(StringDecoder.decode(LocationService$ActivityRecognitionService.l(""))));
                Settings.print();
            }
            stopSelf();
            return;
        } else if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
            return;
        }

        BackgroundGeolocation.getInstance(this, intent);

        // The checks run in order, so only the first match is handled; an action that matches none
        // does nothing.
        if (action.toLowerCase().contains(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))
         || action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
            onHeartbeat(intent);
        }
    }

    /**
     * Called by EventBus for an event no subscriber received; it logs and stops the service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent noSubscriberEvent) {
        TSLog.logger.warn(TSLog.warn(StringDecoder.decode(LocationService$ActivityRecognitionService.l(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        // Availability is only logged and does not change the result handling below.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + locationAvailability.isLocationAvailable()));
        }

        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + intent.getAction()));
            Integer requestCode = null;
            String action = intent.getAction();
            if (action != null) {
                // Parses the action as onHandleIntent does; requestCode stays null when the action
                // is null or has no second part.
                String[] parts = action.split(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
                if (parts.length > 1) {
                    requestCode = Integer.valueOf(parts[1]);
                }
            }
            LocationResult locationResult = LocationResult.extractResult(intent);
            List<Location> locations = locationResult.getLocations();
            for (Location location : locations) {
                long locationAge = locationAge(location);

                // Tag each location with the requestCode of the pending-intent, if any.
                Bundle extras = location.getExtras();
                // getExtras can return null, so a new Bundle is made here and attached by
                // setExtras below.
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestCode != null) {
                    extras.putInt(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")), requestCode);
                }

                sb.append(TSLog.boxRow(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + location.toString() + StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + locationAge + StringDecoder.decode(LocationService$ActivityRecognitionService.l("")) + location.getTime()));

                location.setExtras(extras);
            }
            TSLog.logger.debug(sb.toString());

            // A request code takes precedence, then a match between the action and the decoded
            // string; otherwise the whole LocationResult is posted. The first two wrap only
            // getLastLocation.
            if (requestCode != null) {
                // Post as a SingleLocationResult.
                EventBus.getDefault().post(new SingleLocationResult(requestCode, locationResult.getLastLocation()));
            } else if ((StringDecoder.decode(LocationService$ActivityRecognitionService.l("")).equalsIgnoreCase(action))) {
                EventBus.getDefault().post(new WatchPositionResult(locationResult.getLastLocation()));
            } else {
                EventBus.getDefault().post(locationResult);
            }
        }
    }

    private void onHeartbeat(Intent intent) {
        // When tracking is disabled the service stops and posts no event.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    private void onStopTimeout(Intent intent) {
        // Same guard as onHeartbeat: when disabled, no StopTimeoutEvent is posted.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }

}
