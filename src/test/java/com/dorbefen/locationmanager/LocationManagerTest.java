/*
 * Robolectric tests that drive the settings, the services and the location manager, then check
 * what they store or post. Each test registers the instance on the default EventBus before it runs
 * and unregisters after, and onEvent collects every posted event; event(type) then finds the first
 * event of a type. Handlers called directly on the test thread post synchronously, so their events
 * are in the list when the call returns. Services started through startAndAwait work on another
 * thread, so that helper polls until an event arrives.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.Config;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.LogExporter;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.ActivityTypes;
import com.dorbefen.locationmanager.util.LocationPermissions;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because worker threads add to it while the test thread iterates over it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the first match in posting order, or null, so asserting on a missing event fails
     * with a NullPointerException.
     */
    private <T> T event(Class<T> type) {
        for (Object event : events) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    @Test
    public void configBuilderKeepsEachValueItIsGiven() {
        Config config = new Config.Builder().setStopTimeout(7L).setUrl("http://127.0.0.1/l").setDebug(true).build();
        assertEquals(Long.valueOf(7), config.getStopTimeout());
        assertEquals("http://127.0.0.1/l", config.getUrl());
        assertTrue(config.getDebug());
        // A field that was never set reads back as null rather than as a default.
        assertNull(config.getHeartbeatInterval());
    }

    @Test
    public void configFromJsonSetsFieldsByNameWideningWholeNumbersAndRefusesWrongTypes() throws Exception {
        // Each whole number is widened to its field's type: 60 becomes an Integer, 5 a Long, 10 a
        // Double and 12 a Float, while noSuchField is ignored.
        JSONObject json = new JSONObject("{\"url\":\"http://127.0.0.1/l\",\"heartbeatInterval\":60,\"stopTimeout\":5,"
                + "\"distanceFilter\":10,\"odometer\":12,\"debug\":\"yes\",\"noSuchField\":1}");
        Config config = new Config.Builder(json).build();
        assertEquals("http://127.0.0.1/l", config.getUrl());
        assertEquals(Integer.valueOf(60), config.getHeartbeatInterval());
        assertEquals(Long.valueOf(5), config.getStopTimeout());
        assertEquals(Double.valueOf(10), config.getdistanceFilter());
        assertEquals(Float.valueOf(12), config.getOdometer());
        // A String can't stand in a Boolean field: the value is logged and the default kept.
        assertFalse(config.getDebug());
        // toJson hands back the very object the Builder was given, not a copy.
        assertSame(json, config.toJson());
        // Without JSON, the Float field stays null.
        assertNull(new Config.Builder().build().getOdometer());
    }

    @Test
    public void settingsApplyStoresTheConfigAndPostsTheChange() {
        // Applied through Settings, so the values go to preferences and the getters read them
        // back.
        Settings.apply(context, new Config.Builder().setStopTimeout(3L).setUrl("http://127.0.0.1/l")
                .setHeartbeatInterval(60).setStopOnTerminate(false).build());
        assertEquals(3L, Settings.getStopTimeout());
        assertEquals("http://127.0.0.1/l", Settings.getUrl());
        assertEquals(60, Settings.getHeartbeatInterval());
        assertFalse(Settings.getStopOnTerminate());
        // The event carries the context that was given to apply.
        assertSame(context, event(ConfigChangeEvent.class).getContext());
        // Values the Config leaves out keep their defaults.
        assertEquals(0, Settings.getHeaders().length());
        assertEquals("POST", Settings.getHttpMethod());
    }

    @Test
    public void triggerActivitiesAreTheNamedMovingTypesOrAllOfThem() {
        // An empty Config stores no triggerActivities, so every moving type counts, in the fixed
        // order Settings uses.
        Settings.apply(context, new Config.Builder().build());
        assertEquals(Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.RUNNING, DetectedActivity.WALKING), Settings.getTriggerActivities());
        Settings.apply(context, new Config.Builder().setTriggerActivities("walking, in_vehicle, still").build());
        // The order comes from the list in Settings, not from the given text, and still is dropped
        // because it isn't a moving type.
        assertEquals(Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.WALKING), Settings.getTriggerActivities());
    }

    @Test
    public void aScheduleThatCannotBeReadStopsTheScheduler() throws Exception {
        // The schedule's only entry, "x", can't be read as a schedule entry, and the scheduler
        // flag is set after apply so start sees the scheduler enabled.
        Settings.apply(context, new Config.Builder(new JSONObject("{\"schedule\":[\"x\"]}")).build());
        Settings.setSchedulerEnabled(true);
        try {
            TSScheduleManager.getInstance(context).start(context);
        } catch (NullPointerException e) {
            // stop() then asks for the JobScheduler under a hidden name and gets null.
        }
        // Checked after the catch, so the flag must be off whether start returned or threw.
        assertFalse(Settings.getSchedulerEnabled());
    }

    @Test
    public void theLicenceCheckRefusesToStart() {
        // Created but not started; onStartCommand is called directly so its return value can be
        // checked.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // The refusal is announced as a StartedEvent with false plus a SettingsFailureEvent, and
        // the service stops itself.
        assertFalse(event(StartedEvent.class).isStarted());
        assertTrue(event(SettingsFailureEvent.class) != null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void activityRecognitionPostsOnlyMotionTypes() {
        ActivityRecognitionService service = Robolectric.buildService(ActivityRecognitionService.class).create().get();
        // TILTING is not a motion type, so nothing is posted for it.
        service.onHandleIntent(activityIntent(DetectedActivity.TILTING));
        assertNull(event(ActivityRecognitionResult.class));
        // Handled on the test thread, so the posted result is already in events when the call
        // returns.
        service.onHandleIntent(activityIntent(DetectedActivity.WALKING));
        assertEquals(DetectedActivity.WALKING, event(ActivityRecognitionResult.class).getMostProbableActivity().getType());
    }

    private static Intent activityIntent(int type) {
        // The extra under which the result travels in an Intent, with a confidence of 90.
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    @Test
    public void locationServicePostsTheLocationItReceives() {
        // Settings is loaded before the handling, since its getters need preferences.
        Settings.load(context);
        Location location = Example.location(45.5, -73.5);
        Intent intent = new Intent(LocationService.EVENT_LOCATION)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        Robolectric.buildService(LocationService.class).create().get().onHandleIntent(intent);
        Location posted = null;
        // Any of the three result types counts and the last one posted wins; if none arrives,
        // posted stays null and the assertion throws.
        for (Object event : events) {
            if (event instanceof WatchPositionResult) {
                posted = ((WatchPositionResult) event).getLocation();
            } else if (event instanceof LocationResult) {
                posted = ((LocationResult) event).getLastLocation();
            } else if (event instanceof SingleLocationResult) {
                posted = ((SingleLocationResult) event).getLocation();
            }
        }
        assertEquals(45.5, posted.getLatitude(), 0);
    }

    @Test
    public void geofenceServicePostsTheGeofencingEventAndItsErrors() throws Exception {
        // Runs on the service's worker thread, hence the polling helper.
        startAndAwait(GeofenceService.class, Example.geofencingIntent());
        GeofencingEvent event = event(GeofencingEvent.class);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());

        // Cleared so that neither the wait nor event() can be satisfied by the first
        // GeofencingEvent.
        events.clear();
        // An Intent holding only an error code yields a GeofencingEvent that reports an error.
        startAndAwait(GeofenceService.class, new Intent().putExtra("gms_error_code", 1000));
        assertTrue(event(GeofencingEvent.class).hasError());
    }

    private void startAndAwait(Class<? extends Service> service, Intent intent) throws InterruptedException {
        // Built with the Intent and started as the system starts it, so onHandleIntent runs on the
        // IntentService worker thread, off the test thread.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Polls for at most 50 × 100 ms = 5 s and stops at the first event of any type; a timeout
        // isn't reported, so the caller's assertions fail instead.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void logExportShowsWhatWasLoggedUntilCleared() {
        Settings.load(context);
        TSLog.setLogLevel(5);
        TSLog.logger.info("a message to export");
        // The export reads back what was logged; once clearLogs returns true, the message is gone.
        assertTrue(LogExporter.exportLogs().contains("a message to export"));
        assertTrue(LogExporter.clearLogs());
        assertFalse(LogExporter.exportLogs().contains("a message to export"));
    }

    @Test
    public void permissionsNotYetGrantedAreDenied() {
        Settings.load(context);
        // A one-slot array lets the anonymous listener record its answer. The answer is read right
        // after the call, so the listener must be answered before requestPermissions returns.
        final String[] answer = new String[1];
        LocationPermissions.requestPermissions(context, new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                answer[0] = "granted";
            }

            @Override
            public void onPermissionDenied() {
                answer[0] = "denied";
            }
        });
        assertEquals("denied", answer[0]);
        // Robolectric grants no permissions by default, so the check agrees with the denial.
        assertFalse(LocationPermissions.hasLocationPermission(context));
    }

    @Test
    public void locationRequestsAreAnsweredFromTheirResultOrTheirFailure() throws Exception {
        Settings.load(context);
        // Thread-safe, because the callback may run on another thread.
        final List<Object> answers = new CopyOnWriteArrayList<>();
        // onError releases it so the test can wait for the failing request.
        final CountDownLatch failed = new CountDownLatch(1);
        TSLocationManager manager = TSLocationManager.getInstance(context);
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                answers.add(location);
            }

            @Override
            public void onError(Integer errorCode) {
                answers.add(errorCode);
                failed.countDown();
            }
        };
        // The first request is answered by posting a SingleLocationResult with its request code;
        // the callback gets the location synchronously, and that location becomes the last good
        // location.
        SingleLocationRequest answered = manager.getMotionChangePosition(callback);
        EventBus.getDefault().post(new SingleLocationResult(answered.getRequestCode(), Example.location(1, 2)));
        assertEquals(1.0, ((TSLocation) answers.get(0)).getLocation().getLatitude(), 0);
        assertEquals(1.0, manager.getLastGoodLocation().getLatitude(), 0);

        // Without the Play services app the provider's request fails: the callback hears it.
        manager.getMotionChangePosition(callback);
        // Idles the main looper so the posted work runs, then waits up to 100 ms, for at most 50
        // rounds.
        for (int i = 0; i < 50 && failed.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            failed.await(100, TimeUnit.MILLISECONDS);
        }
        // One location and one error, with the error code second.
        assertEquals(2, answers.size());
        assertEquals(17, answers.get(1));
    }

    @Test
    public void mergeCopiesTheTargetWithTheSourceWinning() throws Exception {
        JSONObject target = new JSONObject("{\"a\":1,\"b\":2}");
        JSONObject merged = ActivityTypes.merge(target, new JSONObject("{\"b\":3,\"c\":4}"));
        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
        // Shows that target was copied, not changed.
        assertEquals(2, target.getInt("b"));
    }
}
