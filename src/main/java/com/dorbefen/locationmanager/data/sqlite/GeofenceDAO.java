/*
 * Keeps geofences as rows of LocationDatabaseHelper's TABLE_GEOFENCE and rebuilds them as
 * TSGeofence objects. One instance, built on the application context, asks the helper for its
 * writable database on every call rather than holding it open. Inserts use CONFLICT_REPLACE, so a
 * row that clashes with a unique constraint of the table replaces the old row instead of failing.
 * Insert failures are caught per row, logged and collected in an error list that each create call
 * empties first. allWithinRadius loads every row and filters and sorts by distance in memory.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores geofences in LocationDatabaseHelper's TABLE_GEOFENCE.
 */
public class GeofenceDAO {
    /**
     * Column names shared by insert and hydrate; they must match the table's columns, since
     * hydrate's getColumnIndexOrThrow throws IllegalArgumentException for a name the cursor lacks.
     */
    private static final String IDENTIFIER = "identifier";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String RADIUS = "radius";
    private static final String NOTIFY_ON_ENTRY = "notifyOnEntry";
    private static final String NOTIFY_ON_EXIT = "notifyOnExit";
    private static final String NOTIFY_ON_DWELL = "notifyOnDwell";
    private static final String LOITERING_DELAY = "loiteringDelay";

    private static GeofenceDAO instance = null;

    private final Context context;
    /**
     * Shared by every caller of the singleton; it holds only the failures of the latest create
     * call.
     */
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return LocationDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public int count() {
        // queryNumEntries returns a long, narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(db(), LocationDatabaseHelper.TABLE_GEOFENCE);
    }

    /**
     * Stores a geofence, replacing one with the same identifier.  On failure getErrors() tells why.
     */
    public boolean create(TSGeofence geofence) {
        errors.clear();
        return insert(db(), geofence);
    }

    /**
     * Stores each geofence in one transaction and returns how many were stored.
     */
    public long create(List<TSGeofence> geofences) {
        errors.clear();
        SQLiteDatabase db = db();
        long stored = 0;
        // All inserts share one transaction and are committed together. A row failing with
        // SQLException is caught inside insert, so the others still commit: three geofences with
        // one failing return 2. Any other exception skips setTransactionSuccessful, and
        // endTransaction then rolls back every row.
        db.beginTransaction();
        try {
            for (TSGeofence geofence : geofences) {
                if (insert(db, geofence)) {
                    stored++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return stored;
    }

    private boolean insert(SQLiteDatabase db, TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put(IDENTIFIER, geofence.getIdentifier());
        values.put(LATITUDE, geofence.getLatitude());
        values.put(LONGITUDE, geofence.getLongitude());
        values.put(RADIUS, geofence.getRadius());
        // Booleans are stored as 1 or 0; hydrate reads a flag back as true only for exactly 1.
        values.put(NOTIFY_ON_ENTRY, geofence.getNotifyOnEntry() ? 1 : 0);
        values.put(NOTIFY_ON_EXIT, geofence.getNotifyOnExit() ? 1 : 0);
        values.put(NOTIFY_ON_DWELL, geofence.getNotifyOnDwell() ? 1 : 0);
        values.put(LOITERING_DELAY, geofence.getLoiteringDelay());
        try {
            db.insertWithOnConflict(LocationDatabaseHelper.TABLE_GEOFENCE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (SQLException e) {
            errors.add(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
    }

    /**
     * Returns the list itself, not a copy, so the next create call empties what the caller holds.
     */
    public List<String> getErrors() {
        return errors;
    }

    public boolean destroy(String identifier) {
        // True only when at least one row had this identifier.
        return db().delete(LocationDatabaseHelper.TABLE_GEOFENCE, IDENTIFIER + " = ?", new String[] { identifier }) > 0;
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        db().delete(LocationDatabaseHelper.TABLE_GEOFENCE, null, null);
    }

    /**
     * The geofences whose region comes within radius metres of the given point, nearest first, at most limit.
     */
    public List<TSGeofence> allWithinRadius(long radius, double latitude, double longitude, int limit) {
        // Keyed by TSGeofence objects; each row hydrates a new object, so every matching row gets
        // its own entry.
        final Map<TSGeofence, Float> found = new HashMap<>();
        float[] distance = new float[1];
        try (Cursor cursor = db().query(LocationDatabaseHelper.TABLE_GEOFENCE, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                TSGeofence geofence = hydrate(cursor);
                // distanceBetween writes the distance in metres from the point to the geofence's
                // centre into distance[0]; the one array is reused for every row.
                Location.distanceBetween(latitude, longitude, geofence.getLatitude(), geofence.getLongitude(), distance);
                // Compares the distance to the circle's edge, not its centre: a centre 1200 m away
                // with a 200 m radius has its edge 1000 m away, so it is kept for radius 1000 and
                // dropped for radius 999.
                if (distance[0] - geofence.getRadius() <= radius) {
                    found.put(geofence, distance[0]);
                }
            }
        }
        List<TSGeofence> nearest = new ArrayList<>(found.keySet());
        // Sorts ascending by distance to the centre, the value stored in found, so "nearest" ranks
        // centres even though the filter above used edges.
        Collections.sort(nearest, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(found.get(a), found.get(b));
            }
        });
        // Copies the sublist so the result doesn't depend on the sorted list behind it. A limit of
        // 0 gives an empty list; limit must not be negative, since subList(0, limit) would throw.
        return (nearest.size() > limit) ? new ArrayList<>(nearest.subList(0, limit)) : nearest;
    }

    private TSGeofence hydrate(Cursor cursor) {
        // Arguments must keep TSGeofence's constructor order.
        return new TSGeofence(
                cursor.getString(cursor.getColumnIndexOrThrow(IDENTIFIER)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE)),
                cursor.getFloat(cursor.getColumnIndexOrThrow(RADIUS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(NOTIFY_ON_ENTRY)) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow(NOTIFY_ON_EXIT)) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow(NOTIFY_ON_DWELL)) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow(LOITERING_DELAY)));
    }
}
