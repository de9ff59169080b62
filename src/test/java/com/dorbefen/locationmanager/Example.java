/*
 * Runs each library entry point once under Robolectric, in a fixed sequence, and prints every
 * EventBus event the library posts. Each step is wrapped by step, which prints a failure and moves
 * on, so one broken entry point doesn't hide the rest. Settings.apply comes first so that
 * preferences are loaded for the services that follow. IntentService handlers run on worker
 * threads, so startAndWait arms the delivered latch that onEvent counts down and waits on it;
 * other events are printed without any waiting.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;


import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.Config;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.LogExporter;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.Schedule;
import com.dorbefen.locationmanager.scheduler.ScheduleAlarmReceiver;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library in its host: Robolectric stands in for Android, and this class does the app's and Play services'
 * part, printing what comes back.  Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * volatile because onEvent can run on a service's worker thread while the test thread sets and
     * clears the field; null means nothing is waiting.
     */
    private volatile CountDownLatch delivered;

    /**
     * Subscribing to Object receives every posted type, because EventBus delivers an event to
     * subscribers of its supertypes by default.
     */
    @Subscribe
    public void onEvent(Object event) {
        System.out.println("  event: " + describe(event));
        if (delivered != null) {
            delivered.countDown();
        }
    }

    @Test
    public void run() throws Exception {
        // Registered before the first step so the ConfigChangeEvent from Settings.apply is caught.
        EventBus.getDefault().register(this);
        step("apply a Config through Settings.apply", () -> {
            Settings.apply(context, new Config.Builder().setStopTimeout(3L).setUrl("http://127.0.0.1:9/locations")
                    .setTriggerActivities("walking, running").setHeartbeatInterval(60).build());
            // getTriggerActivities prints type constants in the fixed order Settings uses, so
            // running comes before walking whatever order the names were given in.
            System.out.println("  Settings: stopTimeout=" + Settings.getStopTimeout() + " url=" + Settings.getUrl()
                    + " triggerActivities=" + Settings.getTriggerActivities() + " heartbeatInterval=" + Settings.getHeartbeatInterval());
        });
        step("write to TSLog and export the log", () -> {
            TSLog.logger.info("hello from the example");
            System.out.println("  exportLogs():\n" + LogExporter.exportLogs());
        });
        // Created and started with an empty Intent, as the system starts it; only the printed
        // events show the outcome.
        step("start BackgroundGeolocationService as Android does (the licence check refuses)", () ->
                Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1));
        step("send BootReceiver the boot broadcast", () -> {
            new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
            System.out.println("  returned without starting anything: the boot actions it compares with are hidden strings");
        });
        step("send ActivityRecognitionService an activity result", () -> {
            Intent intent = new Intent();
            // Places the result under the extra name a Play services delivery uses, so the service
            // reads it as a real delivery.
            intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                    new DetectedActivity(DetectedActivity.WALKING, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
            startAndWait(ActivityRecognitionService.class, intent);
        });
        // Calls the handler directly on a service that is created but never started, which
        // bypasses the Intent path; the STILL result here follows the WALKING result above.
        step("BackgroundGeolocationService handles the activity result", () ->
                Robolectric.buildService(BackgroundGeolocationService.class).create().get().onActivityRecognitionResult(
                        new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
        // Sits outside step, so it prints the stored enabled flag even when the handler threw.
        System.out.println("  handled: tracking is " + (Settings.getEnabled() ? "on" : "off"));
        step("send LocationService a location result", () -> {
            Intent intent = new Intent(LocationService.EVENT_LOCATION);
            intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Collections.singletonList(location(45.5, -73.5))));
            startAndWait(LocationService.class, intent);
        });
        // startAndWait waits for the GeofencingEvent the service posts from its worker thread.
        step("hand GeofenceService a geofencing event", () -> startAndWait(GeofenceService.class, geofencingIntent()));
        step("build a Schedule", () -> System.out.println("  " + new Schedule("2-6 09:00-17:00")));
        // Runs the receiver directly with tracking switched on, as ScheduleJobService does with
        // the job's flag.
        step("run ScheduleAlarmReceiver", () ->
                new ScheduleAlarmReceiver().onReceive(context, new Intent().putExtra(ScheduleAlarmReceiver.EXTRA_ENABLED, true)));
        // The default bus is static, so staying registered would keep receiving events posted
        // after this run.
        EventBus.getDefault().unregister(this);
    }

    /** Starts an IntentService as Android does and waits for the event it posts. */
    void startAndWait(Class<? extends Service> service, Intent intent) throws InterruptedException {
        // Armed before the service starts, so an event posted at once still counts this latch
        // down.
        delivered = new CountDownLatch(1);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // A timeout is printed rather than failed, so the run continues.
        if (!delivered.await(5, TimeUnit.SECONDS)) {
            System.out.println("  no event within 5 s");
        }
        // Cleared so later events don't count down a latch that nothing waits on.
        delivered = null;
    }

    /** A geofencing Intent as Play services sends it. */
    static Intent geofencingIntent() {
        Geofence geofence = new Geofence.Builder().setRequestId("home").setCircularRegion(45.5, -73.5, 200)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The geofence is written to a Parcel and marshalled to bytes, the form the geofence_list
        // extra carries as a list of byte arrays.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        // Recycled only after marshall has returned the bytes as their own array.
        parcel.recycle();
        // Together with the list, the transition and the triggering location make a complete enter
        // event for request id "home".
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location(45.5, -73.5));
    }

    /**
     * A fused location with 5 m accuracy, stamped with both the current wall-clock time and the
     * elapsed-realtime clock.
     */
    static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Unlike Runnable, lets a step throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static void step(String name, Step step) {
        System.out.println("* " + name);
        // Catches Throwable rather than just Exception, so errors and assertion failures also end
        // only this step.
        try {
            step.run();
        } catch (Throwable e) {
            System.out.println("  stopped: " + e);
        }
    }

    /**
     * Gives the known event types a readable form; anything else falls back to its simple class
     * name and toString.
     */
    private static String describe(Object event) {
        if (event instanceof StartedEvent) {
            return "StartedEvent(" + ((StartedEvent) event).isStarted() + ")";
        } else if (event instanceof SettingsFailureEvent) {
            return "SettingsFailureEvent(" + ((SettingsFailureEvent) event).getMessage() + ", " + ((SettingsFailureEvent) event).getValue() + ")";
        } else if (event instanceof ConfigChangeEvent) {
            return "ConfigChangeEvent";
        } else if (event instanceof SingleLocationResult) {
            return "SingleLocationResult(" + ((SingleLocationResult) event).getLocation() + ")";
        } else if (event instanceof GeofencingEvent) {
            GeofencingEvent geofencing = (GeofencingEvent) event;
            return "GeofencingEvent(transition=" + geofencing.getGeofenceTransition() + ", geofence="
                    + geofencing.getTriggeringGeofences().get(0).getRequestId() + ")";
        } else if (event instanceof WatchPositionResult) {
            return "WatchPositionResult(" + ((WatchPositionResult) event).getLocation() + ")";
        }
        return event.getClass().getSimpleName() + " " + event;
    }
}
