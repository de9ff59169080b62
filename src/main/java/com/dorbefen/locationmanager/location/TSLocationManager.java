/*
 * Keeps one application-wide fused location provider client and turns each one-off location
 * request into a PendingIntent aimed at LocationService. Each request gets a fresh code, used as
 * the PendingIntent's request code and in its action, and waits in a map until LocationService
 * posts a SingleLocationResult on the EventBus. Then updates for that PendingIntent are removed
 * and the callback, if any, receives a TSLocation. On failure the entry is removed and an error
 * code is reported. The manager also remembers the last location seen and relays provider changes
 * as LocationProviderChangeEvent.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks the fused location provider for locations, delivered to LocationService, and answers each request's
 * callback from the SingleLocationResult that LocationService posts.  Posts LocationProviderChangeEvent when
 * the system's location providers change.
 */
public class TSLocationManager {
    // Request codes of single requests start above LocationService's own request codes.
    private static final int FIRST_REQUEST_CODE = 100;

    private static TSLocationManager instance = null;

    private final Context context;
    private final FusedLocationProviderClient client;
    /**
     * Pending requests by code. It is only touched inside the synchronized request, remove and
     * stop, so answering, failing and cancelling can race without corrupting it.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    /**
     * Only ever incremented, so within a process codes are never reused: 100, 101, 102 and so on.
     */
    private int nextRequestCode = FIRST_REQUEST_CODE;
    /**
     * Written by both result handlers; whichever ran last wins.
     */
    private Location lastGoodLocation;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        client = LocationServices.getFusedLocationProviderClient(context);
        // Registered once, because the constructor only runs for the singleton, which lets the
        // @Subscribe methods below receive results.
        EventBus.getDefault().register(this);
        // Reads the enabled state when the broadcast arrives, not when it is registered. The
        // receiver is registered on the application context for the life of the process.
        BroadcastReceiver providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocationManager.isLocationEnabled requires API level 28.
                LocationManager manager = context.getSystemService(LocationManager.class);
                EventBus.getDefault().post(new LocationProviderChangeEvent(manager.isLocationEnabled()));
            }
        };
        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    /**
     * One location to confirm a change between moving and stationary.
     */
    public SingleLocationRequest getMotionChangePosition(TSLocationCallback callback) {
        // One sample, answered through the callback.
        return request(1, callback);
    }

    /**
     * The current position, from up to the given number of samples.
     */
    public SingleLocationRequest getCurrentPosition(int samples) {
        // Has no callback, so the fix reaches the caller only through getLastGoodLocation; keep
        // the returned request to cancel it.
        return request(samples, null);
    }

    private synchronized SingleLocationRequest request(int samples, final TSLocationCallback callback) {
        // Taken under the lock, so concurrent requests always get distinct codes.
        final int requestCode = nextRequestCode++;
        Intent intent = new Intent(context, LocationService.class);
        // A distinct action per code keeps the PendingIntents distinct; with the same action,
        // FLAG_UPDATE_CURRENT would hand every request the same PendingIntent.
        intent.setAction(LocationService.EVENT_LOCATION + requestCode);
        // FLAG_MUTABLE lets the fused provider add the location extras to the intent; from Android
        // 12 a mutability flag must be given explicitly.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        SingleLocationRequest request = new SingleLocationRequest(requestCode, pendingIntent, callback);
        // Stored before the request goes out, so a failure or result that arrives at once still
        // finds the entry.
        requests.put(requestCode, request);

        // An interval of 0 asks for fixes as fast as they come, and setMaxUpdates makes the
        // provider stop after that many.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0)
                .setMaxUpdates(samples)
                .build();
        try {
            // Without an executor, the failure listener runs on the main thread.
            client.requestLocationUpdates(locationRequest, pendingIntent).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    TSLog.logger.warn(TSLog.warn(e.getMessage()));
                    // An ApiException gives its own status code; any other exception is reported
                    // as CommonStatusCodes.ERROR.
                    int code = (e instanceof ApiException) ? ((ApiException) e).getStatusCode() : CommonStatusCodes.ERROR;
                    // remove returns null once the request was already answered, cancelled or
                    // cleared by stop, so the callback fires at most once.
                    SingleLocationRequest failed = remove(requestCode);
                    if (failed != null && failed.getCallback() != null) {
                        failed.getCallback().onError(code);
                    }
                }
            });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            remove(requestCode);
            if (callback != null) {
                callback.onError(CommonStatusCodes.ERROR);
            }
        }
        return request;
    }

    private synchronized SingleLocationRequest remove(int requestCode) {
        return requests.remove(requestCode);
    }

    public void cancelRequest(SingleLocationRequest request) {
        // Updates are removed only while the request is still pending; after an answer or failure
        // this call does nothing.
        if (remove(request.getRequestCode()) != null) {
            client.removeLocationUpdates(request.getPendingIntent());
        }
    }

    /**
     * With EventBus's default thread mode, this runs on the thread that posted the result.
     */
    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        // Set before the lookup, so a result for an unknown or already answered code still updates
        // the last good location.
        lastGoodLocation = result.getLocation();
        // The first result for a code removes the entry and its updates, so later samples of the
        // same request find no entry and only update the last good location.
        SingleLocationRequest request = remove(result.getRequestCode());
        if (request == null) {
            return;
        }
        client.removeLocationUpdates(request.getPendingIntent());
        if (request.getCallback() != null) {
            request.getCallback().onLocation(new TSLocation(result.getLocation()));
        }
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        // getLastLocation is the newest fix in the batch.
        lastGoodLocation = result.getLastLocation();
    }

    /**
     * Stops the continuous location updates that LocationService receives.
     */
    public void stopUpdatingLocation() {
        // Rebuilds the intent LocationService's continuous updates use, with the same action and
        // LOCATION_REQUEST_CODE, so PendingIntent matching finds the existing one.
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so nothing is created
        // just to be cancelled.
        PendingIntent pendingIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (pendingIntent != null) {
            client.removeLocationUpdates(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Cancels every request and stops updates.
     */
    public synchronized void stop() {
        // Pending callbacks are not called; their requests just vanish, and results that arrive
        // later only update the last good location.
        for (SingleLocationRequest request : requests.values()) {
            client.removeLocationUpdates(request.getPendingIntent());
        }
        requests.clear();
        stopUpdatingLocation();
    }
}
