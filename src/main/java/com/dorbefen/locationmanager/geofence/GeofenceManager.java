/*
 * Keeps a bounded set of stored geofences registered with the Google Play geofencing client,
 * chosen by how close they are to the device's latest location. Add and remove calls write through
 * GeofenceDAO, report to a TSCallback and schedule a debounced refresh; the refresh runs on the
 * Handler, re-counts stored geofences on an AsyncTask and re-evaluates the last location.
 * onLocationUpdate, refresh and ConfigChangeEvent handling all lead into evaluateGeofences. That
 * method queries nearby geofences, drops monitored ids that fell out of range, registers new ones
 * through one PendingIntent aimed at GeofenceService and sends a GeofencesChangeEvent to the
 * registered callbacks. monitoredIds, lastLocation, geofenceCount and evaluated are shared by
 * these paths, and nothing is evaluated until start has set monitoring.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * High-level Geofence manager.
 * Singleton.  Orchestrates GeofenceDAO with Location-updates & Settings to manage currently monitored set of TSGeofence's.
 */
public class GeofenceManager {
    private static String decodedText = StringDecoder.decode(StringDecoderAlt.decode(""));

    /**
     * Upper bound on rows fetched from the DAO per evaluation, and so on geofences added in one
     * request.
     */
    private static final int MAX_RESULTS = 100;

    /**
     * volatile so a thread passing the unsynchronized null check in getInstance sees the object
     * fully built by createInstance.
     */
    private static volatile GeofenceManager instance = null;

    private static long defaultDelay = 1000;

    private Context context;
    private Handler handler;
    /**
     * Listeners for GeofencesChangeEvent; add, remove and notify lock on this list itself.
     */
    private final List<TSGeofencesChangeCallback> callbacks = new ArrayList<>();
    /**
     * Identifiers this class has registered with the geofencing client; guarded by locking on the
     * list and diffed against each query in evaluateGeofences.
     */
    private final List<String> monitoredIds = new ArrayList<>();

    private ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * While false, the next evaluation reports every nearby geofence rather than only newly
     * registered ones; start and refresh clear it, and each completed evaluation sets it.
     */
    private boolean evaluated;
    /**
     * Fix time in ms of the last evaluation; null until the first one and after stop, which makes
     * the next onLocationUpdate evaluate at once.
     */
    private Long lastTime;
    /**
     * Debounce delay in ms used by scheduleRefresh.
     */
    private long refreshDelay;
    /**
     * Minimum gap in ms between evaluations while the isMoving flag stays the same.
     */
    private long minUpdateInterval;
    /**
     * Latest location seen, kept even while idle so refresh and RefreshRunnable have something to
     * evaluate.
     */
    private Location lastLocation;
    /**
     * Holds the isMoving flag from the previous onLocationUpdate; a change forces an evaluation.
     */
    private boolean inside;
    /**
     * Gate for evaluateGeofences, set by start and cleared by stop.
     */
    private boolean monitoring;
    // Debounced refresh, rescheduled each time geofences are added or removed.
    private Runnable refreshRunnable;

    /**
     * Cached stored-geofence count; zero makes onLocationUpdate skip evaluation. Updated in the
     * constructor and RefreshRunnable, not directly by add or remove.
     */
    private int geofenceCount;
    /**
     * Set when an evaluation registers geofences; non-null tells stopMonitoring there is a
     * registration to remove.
     */
    private PendingIntent pendingIntent;
    private String name;

    /**
     * Fast path without locking; createInstance re-checks under the class lock, so racing threads
     * still build a single instance, bound to the application context.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private synchronized static GeofenceManager createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Settings load first because later code reads them. Handler() binds to the calling thread's
     * Looper, so construction needs a thread that has one.
     */
    public GeofenceManager(Context context) {
        Settings.load(context);
        this.context = context;
        handler = new Handler();
        minUpdateInterval = 30000; // 1/2 minute
        refreshDelay = 250;
        inside = false;
        monitoring = false;
        evaluated = false;

        // Counted up front so the first onLocationUpdate knows whether anything can be monitored.
        geofenceCount = GeofenceDAO.getInstance(context).count();

        EventBus bus = EventBus.getDefault();
        // EventBus throws if the same subscriber registers twice.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so the evaluation below runs off the
     * poster's thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Re-evaluates only when Settings reports that the setting named by the decoded key
        // changed.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode("")))) {
            evaluateLastLocation();
        }
    }

    /**
     * Does not evaluate by itself; the next location update or refresh does.
     */
    public void start() {
        monitoring = true;
        // First evaluation after start-up will force a find of closest geofences.
        evaluated = false;

        // Only the local list is cleared, so the next evaluation registers every nearby geofence
        // again.
        monitoredIds.clear();
    }

    public void stop() {
        monitoring = false;

        // Clearing both means refresh does nothing until a new fix arrives, and that first fix is
        // evaluated at once because lastTime is null.
        lastLocation = null;
        lastTime = null;
        // Removes client registrations and sends an empty change event.
        stopMonitoring();
    }

    /**
     * Lets a new listener receive a full report of nearby geofences, but only when monitoring with
     * a stored location; otherwise the refresh returns without effect.
     */
    public void addChangeCallback(TSGeofencesChangeCallback newCallback) {
        synchronized (callbacks) {
            callbacks.add(newCallback);
        }
        // Fire a refresh each time a new callback is added
        refresh();
    }

    /**
     * Removes only when name matches the decoded event name, ignoring case; returns the boxed
     * result of List.remove(Object), or null when the name differs or the callback is absent.
     */
    public Object removeChangeCallback(String name, Object callback) {
        if (StringDecoder.decode(StringDecoderAlt.decode("")).equalsIgnoreCase(name)) {
            synchronized (callbacks) {
                if (callbacks.contains(callback)) {
                    return callbacks.remove(callback);
                }
            }
        }
        return null;
    }
    public void clearChangeCallbacks() {
        callbacks.clear();
    }

    /**
     * The refresh is posted before the write but runs refreshDelay ms later, so it sees the new
     * row and count.
     */
    public void addGeofence(final TSGeofence tsgeofence, final TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Restart our scheduled refresh timeout.
        scheduleRefresh();

        // If the identifier is already monitored, its client registration is dropped so the next
        // evaluation registers the stored values again.
        if (dao.create(tsgeofence)) {
            // Stop monitoring an updated geofence so that the next evaluation adds it again.
            synchronized (monitoredIds) {
                String tsgeofenceId = tsgeofence.getIdentifier();
                if (monitoredIds.contains(tsgeofenceId)) {
                    List<String> ids = new ArrayList<>();
                    ids.add(tsgeofenceId);
                    removeMonitored(ids);
                }
            }

            callback.onSuccess();
        } else {
            // DAO error messages are joined with no separator into one failure message.
            StringBuffer errors = new StringBuffer();
            for (String error : dao.getErrors()) {
                errors.append(error);
            }
            callback.onFailure(errors.toString());
        }
    }

    /**
     * An empty list fails at once and schedules no refresh.
     */
    public void addGeofences(List<TSGeofence> geofences, final TSCallback callback) {
        if (geofences.size() == 0) {
            callback.onFailure(StringDecoder.decode(StringDecoderAlt.decode("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Any result above zero counts as success for the whole batch.
        long res = dao.create(geofences);
        if (res > 0) {

            List<String> ids = new ArrayList<>();
            synchronized (monitoredIds) {
                for (TSGeofence tsgeofence : geofences) {
                    String geofenceId = tsgeofence.getIdentifier();
                    if (monitoredIds.contains(geofenceId)) {
                        ids.add(geofenceId);
                    }
                }
            }
            // removeMonitored ignores an empty list, so the client is called only when part of the
            // batch was registered.
            removeMonitored(ids);

            callback.onSuccess();
        } else {
            callback.onFailure(StringDecoder.decode(StringDecoderAlt.decode("")));
        }
        // Scheduled on success and on failure alike.
        scheduleRefresh();
    }

    /**
     * No client call here; once the refresh runs, the deleted id is missing from the query and
     * evaluateGeofences discards it.
     */
    public void removeGeofence(String identifier, TSCallback callback) {
        boolean destroyed = GeofenceDAO.getInstance(context).destroy(identifier);
        if (destroyed) {
            callback.onSuccess();
        } else {
            callback.onFailure(StringDecoder.decode(StringDecoderAlt.decode("")) + identifier + StringDecoder.decode(StringDecoderAlt.decode("")));
        }
        scheduleRefresh();
    }

    /**
     * An empty identifier list deletes every stored geofence.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.size() == 0) {
            dao.destroyAll();
            callback.onSuccess();
        } else {
            try {
                // Per-id results are ignored, so unknown ids still end in onSuccess; an exception
                // stops the loop and reports its message.
                for (String identifier : identifiers) {
                    dao.destroy(identifier);
                }
                callback.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.onFailure(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    /**
     * Evaluates the geofences for a new location.
     */
    public void onLocationUpdate(Location location, boolean isMoving) {
        // Short-circuit here if we're not monitoring or have no geofences
        if (!monitoring || (geofenceCount == 0)) {
            // Stored so RefreshRunnable or refresh can evaluate it once geofences exist or
            // monitoring starts.
            this.lastLocation = location;
            return;
        }
        // For example, with inside false and isMoving true this is true, so evaluation runs even 5
        // s after the last one.
        boolean motionChanged = (isMoving != inside);
        // Evaluate again once minUpdateInterval has elapsed since the last evaluation.
        boolean evalIfStationary = ((lastTime == null) || (location.getTime() - lastTime) >= minUpdateInterval);
        // Recorded before deciding, so the next call compares against this update.
        inside = isMoving;
        // Example: lastTime 100000 and fix time 120000 give a gap of 20000, under 30000, so with
        // no motion change nothing runs; at 130000 the gap reaches 30000 and it evaluates.
        if (evalIfStationary || motionChanged) {
            evaluateGeofences(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluateGeofences(location);
        }
        // Always updated, so a later refresh uses the newest fix even when this one was skipped.
        this.lastLocation = location;
    }

    /**
     * Force a refresh of geofences, ignoring the minUpdateInterval
     */
    public void refresh() {
        // Calls evaluation directly, bypassing the minUpdateInterval check.
        evaluated = false;
        evaluateLastLocation();
    }

    /**
     * No-op without a stored location; evaluateGeofences also returns early when not monitoring.
     */
    public void evaluateLastLocation() {
        if (this.lastLocation != null) {
            evaluateGeofences(lastLocation);
        }
    }

    /**
     * Fetches the closest SQLite Geofences from current location and starts monitoring with G.
     * @param {Location} location
     */
    private void evaluateGeofences(final Location location) {
        if (!monitoring) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
            return;
        }
        // Set before querying, so the interval counts from the start of this evaluation even when
        // nothing is nearby.
        lastTime = location.getTime();
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Fetch geofences from dao within a radius around current location
        final List<TSGeofence> query = dao.allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), MAX_RESULTS);
        // Monitored ids absent from this query; they are unregistered and reported as removed.
        final List<String> discardedIds = new ArrayList<>();
        // Maps id to the queried object so the loop below can remove already-monitored entries
        // from query, leaving only those still to register.
        final HashMap<String, TSGeofence> matching = new HashMap<>();

        for (TSGeofence g: query) {
            matching.put(g.getIdentifier(), g);
        }
        // List of geofences to report in the change event.
        List<TSGeofence> callbackGeofences = new ArrayList<>();
        // Filled before pruning, so a first evaluation also reports geofences that stay
        // registered.
        if (!evaluated) {
            // The first evaluation reports every nearby geofence.
            callbackGeofences.addAll(query);
        }
        StringBuffer sb = new StringBuffer();
        // Log header built from query size, stored count and the proximity radius.
        sb.append(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode("")) + query.size() + StringDecoder.decode(StringDecoderAlt.decode("")) + geofenceCount + StringDecoder.decode(StringDecoderAlt.decode("")) + Settings.getGeofenceProximityRadius() + StringDecoder.decode(StringDecoderAlt.decode(""))));
        // Find all #monitoredIds which are no longer within #query results from dao.  Add these to "discardedIds"
        synchronized (monitoredIds) {
            // Example: monitored {A, B} and query [B, C] keep B and remove it from query, discard
            // A, and leave [C] to register.
            for (String id : monitoredIds) {
                if (matching.containsKey(id)) {
                    // Geofence is still being monitored.  Remove it from our matches.
                    query.remove(matching.get(id));
                    sb.append(TSLog.boxRow(StringDecoder.decode(StringDecoderAlt.decode("")) +id));
                } else {
                    // Previous monitored geofence is no longer being monitored.  Discard it.
                    discardedIds.add(id);
                }
            }
        }
        // Stale registrations go before new ones are added.
        if (discardedIds.size() > 0) {
            removeMonitored(discardedIds);
        }
        // Stays null when nothing is new, so no request is sent.
        GeofencingRequest.Builder builder = null;

        if (query.size() > 0) {
            builder = new GeofencingRequest.Builder();
            // ENTER|DWELL makes the client fire at once for geofences the device is already
            // inside; 0 requests no initial trigger.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            } else {
                builder.setInitialTrigger(0);
            }
        }

        // Start monitoring each remaining geofence.
        for (TSGeofence g: query) {
            // Avoids a duplicate when the first-evaluation list already holds g.
            if (!callbackGeofences.contains(g)) {
                callbackGeofences.add(g);
            }
            synchronized (monitoredIds) {
                // Recorded before the client call and kept even if that call throws.
                monitoredIds.add(g.getIdentifier());
            }
            sb.append(TSLog.boxRow(StringDecoder.decode(StringDecoderAlt.decode("")) + g.getIdentifier()));
            // builder is non-null here, since this loop body runs only when query is non-empty.
            builder.addGeofence(g.build());
        }

        if (builder != null) {
            GeofencingRequest request = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with the same Intent yields one shared PendingIntent across
            // evaluations, which stopMonitoring uses to remove all registrations together.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            try {
                // The returned Task is not observed; only a SecurityException thrown here, as when
                // location permission is missing, is caught and logged.
                client.addGeofences(request, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage()), e);
            }
        }
        sb.append(StringDecoder.decode(StringDecoderAlt.decode("")));
        TSLog.logger.debug(sb.toString());

        evaluated = true;
        // Example: a later evaluation with nothing discarded or added and 5 stored geofences
        // returns without notifying; with a count of zero an empty event is still sent.
        if ((discardedIds.size() + callbackGeofences.size() == 0) && (geofenceCount > 0)) {
            return;
        }
        GeofencesChangeEvent event = new GeofencesChangeEvent(callbackGeofences, discardedIds);
        notifyChange(event);
    }


    /**
     * Stops monitoring all geofences.
     */
    private void stopMonitoring() {
        // The local list is cleared first, before the client call.
        synchronized (monitoredIds) {
            monitoredIds.clear();
        }
        // Only a prior registration leaves pendingIntent set; nulling it keeps a second stop from
        // removing again.
        if (pendingIntent != null) {
            TSLog.logger.debug(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            client.removeGeofences(pendingIntent);
            pendingIntent = null;
        }
        // Sent even when nothing was monitored.
        notifyChange(new GeofencesChangeEvent());
    }

    /**
     * Removes TSGeofence identifiers from current monitored geofences.  Those will be evaluated next cycle.
     * @param {Array} ids
     */
    private void removeMonitored(List<String> ids) {
        // Removes by id from both the list and the client.
        if (ids.size() > 0) {
            synchronized (monitoredIds) {
                monitoredIds.removeAll(ids);
            }
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            client.removeGeofences(ids);
        }
    }

    /**
     * Listeners run on the caller's thread while the callbacks lock is held, so add or remove from
     * other threads waits until every listener returns.
     */
    private void notifyChange(GeofencesChangeEvent event) {
        synchronized (callbacks) {
            if (callbacks.iterator().hasNext()) {
                for (Iterator<TSGeofencesChangeCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                    TSGeofencesChangeCallback callback = iterator.next();
                    callback.onGeofencesChange(event);
                }
            }
        }
    }

    /**
     * Schedules a delayed refresh, replacing any refresh still pending.
     */
    private void scheduleRefresh() {

        // Example: three addGeofence calls 100 ms apart each cancel the pending post and repost,
        // so a single refresh runs 250 ms after the last call.
        if (refreshRunnable != null) {
            // Clear previous scheduled refresh
            handler.removeCallbacks(refreshRunnable);
        } else {
            // A runnable is created only when none is pending; RefreshRunnable nulls the field
            // when it runs.
            refreshRunnable = new RefreshRunnable();
        }
        handler.postDelayed(refreshRunnable, refreshDelay);
    }

    private void reserved() {
    }

    /**
     * The static instance is kept, so getInstance still returns this object, which no longer
     * receives config events.
     */
    public void destroy() {
        stop();

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    /**
     * Runnable which re-counts the stored geofences and re-evaluates the last location in the background.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // Moves the DAO count and evaluation off the Handler's thread.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Nulling the field makes the next scheduleRefresh build a new runnable.
                    if (refreshRunnable != null) {
                        handler.removeCallbacks(refreshRunnable);
                        refreshRunnable = null;
                    }
                    // Re-counting lets onLocationUpdate's zero check reflect earlier adds and
                    // removes.
                    geofenceCount = GeofenceDAO.getInstance(context).count();
                    // evaluated is not reset here, so only changes are reported.
                    if (monitoring && lastLocation != null) {
                        evaluateGeofences(lastLocation);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
