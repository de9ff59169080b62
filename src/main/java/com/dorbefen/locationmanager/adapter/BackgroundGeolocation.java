/*
 * Lets an app and the library's receivers start and stop BackgroundGeolocationService and the
 * schedule through one process-wide instance. A separately built, shared SQLiteLocationDAO is
 * handed out by getLocationDAO. Requests that the running service must answer, a pace change or
 * the main activity's destruction, go out as EventBus events rather than direct calls, so nothing
 * here holds a reference to the service.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's entry for an app and for its own receivers: starts and stops the tracking service.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance = null;
    private static SQLiteLocationDAO locationDAO = null;

    private final Context context;
    private boolean mainActivityActive = true;

    /**
     * Settings.load runs on every call, before the singleton check, not only on the first. The
     * application context is kept so the singleton never holds on to an Activity.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        Settings.load(context);
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Created lazily under the class lock and shared by every caller, independent of whether
     * getInstance was ever called.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    public void startSchedule() {
        TSScheduleManager.getInstance(context).start(context);
    }

    /**
     * Boot and schedule starts differ only in who calls them; both send the same start intent to
     * BackgroundGeolocationService.
     */
    public void startOnBoot() {
        startService();
    }

    public void startOnSchedule() {
        startService();
    }

    public void stopOnSchedule() {
        context.stopService(new Intent(context, BackgroundGeolocationService.class));
    }

    private void startService() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    /**
     * Switches between moving and stationary; the service answers the callback.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    /**
     * To be called when the app's main activity is destroyed.
     */
    public void onActivityDestroy() {
        // The flag is set before the event is posted, so a subscriber that asks
        // isMainActivityActive while handling ActivityDestroyed already sees false.
        mainActivityActive = false;
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    /**
     * Carries the requested pace and the callback across the EventBus to whichever subscriber
     * handles it.
     */
    public static class ChangePaceTask {
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Has no fields; subscribers match it by type alone.
     */
    public static class ActivityDestroyed {
    }
}
