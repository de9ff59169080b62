/*
 * Runs as an Android service that decides whether the device is moving or stationary and keeps
 * location requests, alarms and a foreground notification in step with that decision.
 * onStartCommand checks authorization, registers with the EventBus, optionally goes foreground,
 * starts geofencing and activity recognition, and applies the persisted moving flag.
 * Activity-recognition results, location results, and config, heartbeat and stop-timeout events
 * arrive as EventBus subscriptions, several on background threads, and share the fields
 * motionState, stopDetectionStartTime, stationaryLocation and pacePending. setMoving and
 * change-pace tasks both go through changeMovingState, whose single motion-change position is
 * handled by MotionChangeCallback. onDestroy undoes the registrations through cleanup.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopDetectionEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.DebugLogger;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.ActivityTypes;
import com.dorbefen.locationmanager.util.LocationPermissions;
import com.dorbefen.locationmanager.util.Sensors;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service driving motion detection: activity recognition, stop-timeout, heartbeat
 * and location-driven stationary checks.
 */
public class BackgroundGeolocationService extends Service {
    /**
     * Fixed id used by both startForeground and NotificationManager.notify, so a rebuilt
     * notification after a config change replaces the foreground one instead of adding a second.
     */
    public static final int         notificationId = 9942585;

    public static final String      extraKeyB = StringDecoder.decode(StringDecoderAlt.decode(""));
    public static final String      extraKeyC = StringDecoder.decode(StringDecoderAlt.decode(""));

    private static final String lifecycleKeyD = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String lifecycleKeyE = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String lifecycleKeyF = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String lifecycleKeyH = StringDecoder.decode(StringDecoderAlt.decode(""));

    /**
     * Set in onStartCommand and cleared in cleanup; isRunning only reports whether it is non-null.
     */
    private static BackgroundGeolocationService instance = null;
    private boolean verified = false;

    private Integer heartbeatIntervalSeconds = null;
    private ActivityRecognitionResult lastActivityResult;
    private PendingIntent activityRecognitionIntent;

    /**
     * Null means not yet initialised: it is reset at each start and again when a motion-change
     * request fails, and onActivityRecognitionResult then applies the persisted flag instead of
     * judging the activity.
     */
    private Boolean motionState = null;

    /**
     * Tracks whether startForeground is in effect, so onConfigChange only starts or stops
     * foreground mode on a real transition.
     */
    private Boolean foregroundActive = false;
    /**
     * Set by onStopTimeout when stopOnStationary is configured; MotionChangeCallback stops the
     * service once a stationary position arrives while it is set.
     */
    private Boolean stopOnStationaryPending = false;
    /**
     * True from the moment changeMovingState requests a motion-change position until
     * MotionChangeCallback reports success or error.
     */
    private Boolean pacePending = false;

    /**
     * StopTimeout tracking
     */
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock milliseconds when stop detection began; 0 means no stop-timeout is running, and
     * onActivityRecognitionResult uses this sentinel to choose between starting and continuing the
     * timeout.
     */
    private long stopDetectionStartTime = 0L;
    /**
     * Anchor for the stationary-radius check in onLocationResult; while null that check does
     * nothing.
     */
    private Location stationaryLocation = null;

    /**
     * Stops the service at a timestamp.
     */
    private Date stopAtDate;

    /**
     * Kept so the previous current-position request can be cancelled before each new one in
     * onLocationProviderChange.
     */
    private SingleLocationRequest currentPositionRequest;

    private SingleLocationRequest motionChangeRequest;
    /**
     * Position from the last motion change while stationary; set to null when the change was to
     * moving.
     */
    private Location motionLocation = null;

    /**
     * Kept so getBackgroundGeolocation can pass the same intent to
     * BackgroundGeolocation.getInstance later.
     */
    private Intent startIntent;

    private Handler handler = null;

    /**
     * Started-only service: binding returns null, so clients cannot bind.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called with the raw intent, which may still be null here because the replacement below
        // comes later.
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Set before the authorization check, so isRunning is true briefly even when the check
        // fails; cleanup clears it once stopSelf leads to onDestroy.
        instance = this;

        // Service started without an intent: create a placeholder so it isn't null below.
        if (intent == null) {
            // The system passes a null intent when it recreates a sticky service; the replacement
            // keeps startIntent non-null for later use.
            intent = new Intent();
            intent.putExtra(StringDecoder.decode(StringDecoderAlt.decode("")), true);
        }
        startIntent = intent;

        // Account verification.
        Context context = getApplicationContext();
        // The service continues when either check passes; hasApplicationFlag runs first, so
        // isAuthorized and its failure events only run when the flag test is false.
        if (!hasApplicationFlag(context) && !isAuthorized(context)) {
            TSLog.setLogLevel(0);
            // Tells subscribers the start failed before the service stops itself.
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();

            // Ensure never restarts
            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));

        EventBus bus = EventBus.getDefault();
        // Locking the default bus pairs with the same lock in cleanup, and the isRegistered test
        // keeps repeated start commands from registering this instance twice.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }
        // Run in foreground mode with a persistent notification
        if (Settings.getForegroundService()) {
            startForegroundMode();
        }

        // Must come before setMoving below, because changeMovingState returns early while the
        // enabled setting is false.
        Settings.setEnabled(true);

        motionState = null;

        // Start geofencing and activity-recognition
        GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
        geofenceManager.start();
        startActivityRecognition();

        // Applies the persisted flag: stops location updates, arms or cancels the heartbeat and
        // requests a motion-change position.
        setMoving(Settings.getIsMoving());

        // Schedule automatic stop after the configured minutes
        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterElapsedMinutes > 0) {
            // The product is computed in int before being added to the long, which is exact up to
            // 35,791 minutes; for example 30 minutes gives 1,800,000 ms from now.
            stopAtDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }
        /// notify Activity that service has started
        EventBus.getDefault().post(new StartedEvent(true));

        // Watch for power-save mode changes, registering the receiver once however often the service is started
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (powerSaveReceiver == null)) {
            // Created only when the field is null, so later start commands reuse the one
            // registered receiver; cleanup unregisters it.
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveModeChanged(intent);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(StringDecoder.decode(StringDecoderAlt.decode("")));
            registerReceiver(powerSaveReceiver, intentFilter);
        }

        // With stopOnTerminate the system will not recreate the service after it is killed;
        // otherwise it may, delivering the null intent handled above.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /// ACTIVITY RECOGNITION
    private void startActivityRecognition() {
        // Unregisters any earlier PendingIntent first so repeated calls never leave two activity
        // subscriptions.
        if (activityRecognitionIntent != null) {
            stopActivityRecognition();
        }
        Intent intent = new Intent(this, ActivityRecognitionService.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for the same intent and request
        // code 0.
        activityRecognitionIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long interval = Settings.getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(StringDecoder.decode(StringDecoderAlt.decode("")) + interval));
        // Updates are delivered to ActivityRecognitionService, not to this class directly.
        ActivityRecognition.getClient(this).requestActivityUpdates(interval, activityRecognitionIntent);
    }
    /**
     * Does nothing when no subscription exists, and nulls the field so a second call is a no-op.
     */
    private void stopActivityRecognition() {
        if (activityRecognitionIntent != null) {
            TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));
            ActivityRecognition.getClient(this).removeActivityUpdates(activityRecognitionIntent);
            activityRecognitionIntent = null;
        }
    }

    /// BACKGROUND MODE
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(StringDecoder.decode(StringDecoderAlt.decode(""))));
        // Flag is set before startForeground so onConfigChange sees the new state.
        foregroundActive = true;
        startForeground(notificationId, buildNotification());
    }
    /**
     * Clears the flag and removes the notification along with foreground status.
     */
    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));
        foregroundActive = false;
        // remove the notification
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();

        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // From Android O a channel id is required; it is the package name plus a constant
                // suffix. NoSuchMethodError is thrown when the support library lacks this
                // constructor.
                builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + StringDecoder.decode(StringDecoderAlt.decode("")));
            } catch (NoSuchMethodError e){
                // Fall back to the constructor without a channel id
                builder = new NotificationCompat.Builder(this);
            }
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // Priority
        builder.setPriority(Settings.getNotificationPriority());

        // Sound
        builder.setOnlyAlertOnce(true);
        // With setOnlyAlertOnce and no sound, rebuilding the notification on config changes does
        // not alert the user again.
        builder.setSound(null);

        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the application label.
        if (title.isEmpty()) {
            title = context.getString(ai.labelRes);
        }
        String color = Settings.getNotificationColor();

        // Build notification
        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationSmallIcon());

        // Large icon
        String largeIcon = Settings.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            // The icon is a resource name resolved through getIdentifier; an unknown name yields
            // 0, decodeResource then returns null, and only a warning is logged.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(largeIcon, null, context.getPackageName()));
            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            } else {
                TSLog.logger.warn(StringDecoder.decode(StringDecoderAlt.decode("")) + largeIcon);
            }
        }

        // Color
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An unparsable color string makes Color.parseColor throw IllegalArgumentException,
            // which is not caught here.
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        // build() exists from Jelly Bean; older versions use getNotification().
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();
        // Marks the notification as belonging to a foreground service, ongoing and not clearable
        // by the user.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE
                | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Resolves the configured small icon by resource name; getIdentifier returns 0 for an unknown
     * name, so an empty or unknown name falls back to the application icon.
     */
    private int getNotificationSmallIcon() {
        Context context = getApplicationContext();

        String smallIcon = Settings.getNotificationSmallIcon();
        int iconId = 0;
        if (!smallIcon.isEmpty()) {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            iconId = res.getIdentifier(smallIcon, null, packageName);
        }
        return (iconId > 0) ? iconId : context.getApplicationInfo().icon;
    }

    /**
     * @event STOP DETECTION
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))));

        // Clears any existing alarm and the start time and anchor first, so only one stop-timeout
        // alarm exists at a time.
        cancelStopTimeout();

        EventBus.getDefault().post(new StopDetectionEvent());

        // When there is no last good location the anchor stays null, because cancelStopTimeout
        // just cleared it, and onLocationResult then skips the radius check.
        Location lastGoodLocation = TSLocationManager.getInstance(this).getLastGoodLocation();

        if (lastGoodLocation != null) {
            stationaryLocation = lastGoodLocation;
        }
        DebugLogger.log(34, Settings.getDebug());

        // Save this now for later reference by subtracting from System.currentTimeMillis()
        stopDetectionStartTime = System.currentTimeMillis();

        // Alarm time is start plus stopTimeout minutes; for example a start at 10:00:00 with
        // stopTimeout 5 fires at 10:05:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopDetectionStartTime);
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent locationUpdateService = new Intent(this, LocationService.class);
        locationUpdateService.setAction(StringDecoder.decode(StringDecoderAlt.decode("")));
        // Stored so cancelStopTimeout and onStopTimeout can cancel exactly this alarm;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same request code.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, locationUpdateService, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        // NOTE will wake device from sleep.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle can fire during Doze on M and later; setExact is used from
            // KitKat because plain set() may be deferred there.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancels the alarm only when both a start time and an intent exist, but always clears the
     * anchor and start time, so it also serves as a plain reset.
     */
    private void cancelStopTimeout() {
        if (stopDetectionStartTime > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            alarmManager.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            
            TSLog.logger.debug("");
            if (isMoving()) {
                DebugLogger.log(33, Settings.getDebug());
            }
        }
        stationaryLocation = null;
        stopDetectionStartTime = 0L;
    }

    /**
     * Builds an equal PendingIntent on every call; because AlarmManager matches by intent action,
     * component and request code, the one built for cancel matches the one built for setRepeating.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(StringDecoder.decode(StringDecoderAlt.decode("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));
        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        alarmManager.cancel(getHeartbeatIntent());
    }
    /**
     * The guard checks the configured interval rather than the argument, and any existing
     * heartbeat alarm is cancelled before the new one is set.
     */
    private void startHeartbeat(Integer heartbeatInterval) {
        // If heartbeat with configured interval is 0, we don't do anything.
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(StringDecoder.decode(StringDecoderAlt.decode("")) + heartbeatInterval + StringDecoder.decode(StringDecoderAlt.decode(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // First fire is one interval from now; for example 60 seconds gives a first alarm in 60 s
        // and then every 60,000 ms, though repeating alarms are inexact from KitKat on.
        calendar.add(Calendar.SECOND, heartbeatInterval);

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), heartbeatInterval * 1000, getHeartbeatIntent());
    }

    /**
     * Runs on an EventBus background thread, so it can overlap with the other asynchronous
     * handlers.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Foreground mode is only toggled live below Android O.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            // Handle changes to #foregroundService mode.
            boolean toggleForegroundService = Settings.getForegroundService();

            if (toggleForegroundService && !foregroundActive) {
                // Foreground mode wanted but not active: start it
                startForegroundMode();
            }
            else if (!toggleForegroundService && foregroundActive) {
                // Foreground mode disabled while active: leave it
                stopForegroundMode();
            }
        }

        // When foreground mode is on and any of six notification-related settings changed, the
        // notification is rebuilt and re-posted under the same id, replacing the current one.
        if (Settings.getForegroundService() &&
            (
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) ||
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) ||
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) ||
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) ||
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) ||
                Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))))) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            notificationManager.notify(notificationId, buildNotification());
        }

        // A new heartbeat interval is applied at once only while stationary; while moving the
        // heartbeat is cancelled and changeMovingState picks up the interval on the next switch to
        // stationary.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))) && !Settings.getIsMoving()) {
            // If we're not #isMoving, reconfigure heartbeat with new interval.
            int interval = Settings.getHeartbeatInterval();
            if (interval > 0) {
                startHeartbeat(interval);
            }
        }

        // The stop time is recomputed from now, not from the service start; a value of 0 or less
        // clears it.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode(""))))
        {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                stopAtDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            } else {
                stopAtDate = null;
            }
        }
    }

    /**
     * @event STOP TIMOUT
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))));

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        // Cancels the alarm if still held and clears the stop-detection state, matching what
        // cancelStopTimeout would reset.
        if (stopTimeoutIntent != null) {
            alarmManager.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopDetectionStartTime = 0L;
        stationaryLocation = null;

        if (Settings.getStopOnStationary()) {
            // The service is not stopped here; MotionChangeCallback stops it once the stationary
            // position has arrived.
            stopOnStationaryPending = true;
        }

        setMoving(false);
    }

    /**
     * @heartbeat
     * To shutdown service if time expired.
     */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        if (isStopTimeExpired()) {
            shutdown();
        }
    }

    private void stopSelfNow() {
        stopSelf();
    }

    private void resetState() {

    }

    /**
     * A null motion state counts as not moving.
     */
    private boolean isMoving() {
        return (motionState != null) ? motionState : false;
    }
    /**
     * Handle start command
     * @param extras
     */
    private void handleStart(Bundle extras) {
        TSLog.logger.info(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));

        resetState();
        startActivityRecognition();

        if (Settings.getIsMoving()) {
        }
    }
    /**
     * Handle stop command
     * @param extras
     */
    private void handleStop(Bundle extras) {
        TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));

        // Persists not-moving before stopping; stopSelf leads to onDestroy and cleanup.
        Settings.setIsMoving(false);

        stopSelf();
    }

    /**
     * @event enabled changes
     *  - If enabled is true stay in the background
     *  - If enabled is false, stop this Service
     */
    private void handleEnabledChange(Bundle extras) {
        // getBoolean returns false when the key is absent, so a missing flag is treated as a
        // disable.
        Boolean enabled = extras.getBoolean(StringDecoder.decode(StringDecoderAlt.decode("")));

        Bundle message = new Bundle();
        message.putString(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")));
        message.putBoolean(StringDecoder.decode(StringDecoderAlt.decode("")), enabled);
        message.putBoolean(StringDecoder.decode(StringDecoderAlt.decode("")), true);

        // The status bundle is posted before the service acts on it.
        EventBus.getDefault().post(message);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode("")) + extras));
            handleStop(extras);
        } else {
            TSLog.logger.info(TSLog.on(StringDecoder.decode(StringDecoderAlt.decode("")) + extras));
        }
    }

    /**
     * @event location mode changes
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isEnabled()) {
            TSLocationManager locationManager = TSLocationManager.getInstance(this);
            // Cancels the previous request so only one current-position request is outstanding.
            if (currentPositionRequest != null) {
                locationManager.cancelRequest(currentPositionRequest);
            }
            currentPositionRequest = locationManager.getCurrentPosition(3);

            // Skips re-applying the motion state only when it is initialised, a stationary motion
            // location exists and no motion-change is pending; motionLocation is null while
            // moving, so while moving this always re-applies.
            if (motionState != null && motionLocation != null && !pacePending) { return; }
            setMoving(Settings.getIsMoving());
        }
    }

    /**
     * @event location, stop-detection
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        if (isStopTimeExpired()) {
            shutdown();
            return;
        }

        // Read once: cancelStopTimeout on another thread may clear the field meanwhile.
        Location stationaryLocation = this.stationaryLocation;
        // Null means no stop-timeout is running, so there is nothing to check.
        if (stationaryLocation == null) {
            return;
        }

        Location location = result.getLastLocation();

        // Subtracts both accuracy radii so only movement beyond the uncertainty counts; for
        // example 120 m apart with accuracies 20 and 15 gives 85, which exceeds a radius of 25.
        float distance = (location.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy() - location.getAccuracy());
        TSLog.logger.info(TSLog.info(StringDecoder.decode(StringDecoderAlt.decode("")) + distance));

        if (distance > Settings.getStationaryRadius()) {
            // This only ends the countdown; motionState stays moving, and the next non-trigger
            // activity starts a fresh timeout because the start time is 0 again.
            cancelStopTimeout();
        }
    }

    /**
     * @event detected activity
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {

        // Skip when settings are not valid
        if (!Settings.isValid(getApplicationContext())) {
            return;
        }

        DetectedActivity activity = result.getMostProbableActivity();

        // Cache last ActivityRecognitionResult so we can process it again once paceChange is finished.
        lastActivityResult = result;

        // The first result after a start, or after a failed motion change, only applies the
        // persisted flag and is otherwise ignored.
        if (motionState == null) {
            setMoving(Settings.getIsMoving());
            return;
        }
        String activityName = ActivityTypes.getName(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.logger.debug(activityName + StringDecoder.decode(StringDecoderAlt.decode("")) + confidence + StringDecoder.decode(StringDecoderAlt.decode("")));

        if (isStopTimeExpired()) {
            shutdown();
            return;
        }

        // handle case where app has exited and stopOnTerminate is configured
        if (!getBackgroundGeolocation().isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        // A trigger activity while stationary means start; a non-trigger activity while moving
        // means stop; shouldStopOnStill stays false in this method.
        boolean isMoving          = isMoving();
        boolean isWantedActivity  = Settings.getTriggerActivities().contains(activity.getType());
        boolean shouldStart       = (!isMoving && isWantedActivity);
        boolean shouldStop        = (isMoving && !isWantedActivity);
        boolean shouldStopOnStill = false;

        // We must do nothing if we're in disable-stop-detection-mode
        if (Settings.getDisableStopDetection() && isMoving && !isWantedActivity) {
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        /**
         * @event Start stop-timeout
         */
        if (shouldStop && stopTimeout > 0 && stopDetectionStartTime == 0L) {
            TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode("")) + stopTimeout + StringDecoder.decode(StringDecoderAlt.decode(""))));
            startStopTimeout();

            return;
        }
        /**
         * @event continue stop-timeout
         */
        else if (!isWantedActivity && stopDetectionStartTime > 0L) {
            long now = System.currentTimeMillis();
            long elapsedMillis = (now - stopDetectionStartTime);
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.logger.debug(TSLog.info(StringDecoder.decode(StringDecoderAlt.decode("")) + stopTimeout + StringDecoder.decode(StringDecoderAlt.decode("")) + elapsedMinutes));
            if (elapsedMinutes >= stopTimeout) {
                cancelStopTimeout();
                setMoving(false);
            }
            return;
        }

        // Reached on a trigger activity, or on a non-trigger activity with no countdown running,
        // so a trigger activity seen mid-countdown cancels it.
        cancelStopTimeout();

        /**
         * @event Starting/Stopping Actions
         */
        if (shouldStart || shouldStop || shouldStopOnStill) {
            // Without all activity-recognition sensors, a wanted activity other than ON_FOOT is promoted to full confidence.
            Sensors sensors = Sensors.getInstance(this);
            // Without the full set of activity-recognition sensors, a trigger activity other than
            // ON_FOOT is given confidence 100 so it passes the filter below.
            if (!sensors.hasAllActivityRecognitionSensors() && isWantedActivity) {
                if (activity.getType() != DetectedActivity.ON_FOOT) {
                    TSLog.logger.info(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
                    if (Settings.getDebug()) {
                        DebugLogger.log(25, Settings.getDebug());
                    }
                    confidence = 100;
                }
            }

            // Filter events with insufficient confidence
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                setMoving(isWantedActivity);
            }
        }
    }

    /**
     * Provider non-blocking switch of Moving / Stationary states while monitoring @heartbeat
     */
    private void setMoving(Boolean isMoving) {
        changeMovingState(isMoving, null);
    }

    /**
     * @param isMoving - Boolean
     * @param task - Optional ChangePace task provided when client called changePace()
     */
    private void changeMovingState(Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Returns without touching state or calling back the task while disabled or invalid.
        if (!Settings.getEnabled() || !Settings.isValid(getApplicationContext())) {
            return;
        }

        // Always stop the location provider first.
        TSLocationManager locationManager = TSLocationManager.getInstance(this);
        // Location updates stop first; getMotionChangePosition at the end requests the single
        // position that confirms the change.
        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        // The heartbeat runs only while stationary.
        if (isMoving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        // Requires location permission from here on
        if (!LocationPermissions.hasLocationPermission(this)) { return; }
        // Fetch a location to confirm the state-change.
        pacePending = true;
        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode("")) + motionState + StringDecoder.decode(StringDecoderAlt.decode("")) + isMoving));

        // Cancel each previous request.
        if (motionChangeRequest != null) {
            // Drops an earlier, still-running motion-change request before a new one is made.
            locationManager.cancelRequest(motionChangeRequest);
        }
        // Switch our motionState flag immediately.
        motionState = isMoving;
        Settings.setIsMoving(isMoving);
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    /**
     * False while no stop time is set; true only once the current time is strictly after it.
     */
    private boolean isStopTimeExpired() {
        return (stopAtDate != null) ? new Date(System.currentTimeMillis()).after(stopAtDate) : false;
    }

    /**
     * termination of service once the stop time has expired
     */
    private void shutdown () {
        TSLog.logger.debug(TSLog.notice(StringDecoder.decode(StringDecoderAlt.decode(""))));

        stopAtDate = null;
        Settings.setEnabled(false);
        Settings.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * @event change-pace
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        changeMovingState(task.isMoving(), task);
    }

    /**
     * Created once in onStartCommand and unregistered in cleanup.
     */
    private BroadcastReceiver powerSaveReceiver;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveModeChanged(Intent intent) {
        PowerManager powerManager = (PowerManager) this.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
        Boolean isPowerSaver = powerManager.isPowerSaveMode();

        String msg = (isPowerSaver) ? TSLog.on(StringDecoder.decode(StringDecoderAlt.decode(""))) : TSLog.off(StringDecoder.decode(StringDecoderAlt.decode("")));

        TSLog.logger.info(msg);
        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSaver));
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event)
    {
        TSLog.logger.debug(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));

        cancelStopTimeout();
        cancelHeartbeat();
        // NOTE: the Service itself is intentionally not stopped here.
    }


    /**
     * Reuses the intent from the last start command.
     */
    private BackgroundGeolocation getBackgroundGeolocation() {
        return BackgroundGeolocation.getInstance(this, startIntent);
    }

    @Override
    public void onDestroy() {
        // Foreground status and its notification are removed before cleanup.
        stopForeground(true);

        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Runs before super.onDestroy so registrations are undone while the service context is
        // still valid.
        cleanup();
        super.onDestroy();
    }

    private void cleanup() {
        // From here isRunning reports false.
        instance = null;

        EventBus bus = EventBus.getDefault();
        // Same lock as onStartCommand, so registration and unregistration of this instance do not
        // interleave.
        synchronized(bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }

        if (powerSaveReceiver != null) {
            unregisterReceiver(powerSaveReceiver);
        }

        // Stops activity recognition, location and geofencing, then cancels both alarms.
        stopActivityRecognition();
        TSLocationManager.getInstance(this).stop();
        GeofenceManager.getInstance(this).stop();
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     * Hashes the package name with two constant suffixes, formats the digest and compares it
     * case-insensitively with the token from manifest meta-data; any failure posts a
     * SettingsFailureEvent and returns false.
     */
    private boolean isAuthorized(Context context) {
        String application = context.getPackageName();
        String authorizationToken = getMetaDataKey(context);

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(StringDecoder.decode(StringDecoderAlt.decode("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(StringDecoder.decode(StringDecoderAlt.decode("")), application);
            return false;
        }

        // verified becomes true as soon as a digest instance exists, independent of the comparison
        // below.
        markVerified();

        try {
            byte[] digest = md.digest((application + StringDecoder.decode(StringDecoderAlt.decode("")) + StringDecoder.decode(StringDecoderAlt.decode(""))).getBytes(StringDecoder.decode(StringDecoderAlt.decode(""))));
            // The format string is assembled around digest.length * 2, for example 64 for a
            // 32-byte digest, and the digest is read as a non-negative BigInteger.
            String validToken = String.format(StringDecoder.decode(StringDecoderAlt.decode("")) + (digest.length * 2) + StringDecoder.decode(StringDecoderAlt.decode("")), new BigInteger(1, digest));

            // A null token from getMetaDataKey makes equalsIgnoreCase return false, so the method
            // falls through to the failure event.
            if (validToken.equalsIgnoreCase(authorizationToken)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecoderAlt.decode(""))));
        }
        postSettingsFailure(StringDecoder.decode(StringDecoderAlt.decode("")), application);
        return false;
    }

    private void markVerified() {
        verified = true;
    }

    /**
     * Returns the token string from application meta-data; when the key is absent or the package
     * is not found it posts a failure event and returns null.
     */
    private String getMetaDataKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String apiKey = metaData.getString(StringDecoder.decode(StringDecoderAlt.decode("")));
            if (apiKey != null) {
                return apiKey;
            }
            postSettingsFailure(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")));
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")) + context.getPackageName());
        }
        return null;
    }

    /**
     * Failures are only reported through the bus; callers decide how to proceed.
     */
    private static void postSettingsFailure(String message, String value) {
        EventBus.getDefault().post(new SettingsFailureEvent(message, value));
    }

    /**
     * Checks the application's flags against a flag looked up on ApplicationInfo by reflection.
     */
    private boolean hasApplicationFlag(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(StringDecoder.decode(StringDecoderAlt.decode("")));
                flagField.getInt(flagField);

                // For a static field the object argument to getInt is ignored, so this reads the
                // field's constant value.
                return (info.flags & flagField.getInt(flagField)) != 0;

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) { /* this should never be the case */ }
        return false;
    }

    /**
     * One instance per motion-change request; it carries the optional change-pace task whose
     * callback it resolves.
     */
    private class MotionChangeCallback implements TSLocationCallback
    {
        private BackgroundGeolocation.ChangePaceTask pacePendingTask;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            pacePendingTask = task;
        }

        @Override
        public void onLocation(TSLocation tsLocation) {
            // Ends the pending state and reports success to the task before acting on the new
            // position.
            pacePending = false;
            if (pacePendingTask != null) {
                pacePendingTask.getCallback().onSuccess();
            }

            // Reads the persisted flag written in changeMovingState rather than motionState.
            if (!Settings.getIsMoving()) {
                BackgroundGeolocationService.this.motionLocation = tsLocation.getLocation();
            } else {
                BackgroundGeolocationService.this.motionLocation = null;
                // Re-process the cached activity result if it is not a trigger activity.
                if (lastActivityResult != null) {
                    DetectedActivity activity = lastActivityResult.getMostProbableActivity();
                    if (!Settings.getTriggerActivities().contains(activity.getType())) {
                        // Replays a cached non-trigger result so stop detection can begin right
                        // after the switch to moving completes.
                        onActivityRecognitionResult(lastActivityResult);
                    }
                }
            }

            // Completes a stop-on-stationary request from onStopTimeout: persists disabled and
            // not-moving, then stops the service.
            if (BackgroundGeolocationService.this.stopOnStationaryPending && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));

                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer errorCode) {
            // Resetting to null makes the next activity result re-apply the persisted flag, which
            // still holds the value written in changeMovingState.
            motionState = null;
            pacePending = false;

            if (pacePendingTask != null) {
                pacePendingTask.getCallback().onFailure(StringDecoder.decode(StringDecoderAlt.decode("")));
            }
        }
    }
}
