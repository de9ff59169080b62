/*
 * Stores location records in one SQLite table through a database handle that dbh() opens lazily
 * and reopens after close(). Readers turn cursor rows into LocationModel objects with hydrate().
 * Writers turn a TSLocation or a JSONObject into ContentValues, insert them, and then call
 * shrink() when the persisted-record setting is zero or more. all(), allWithLocking() and first()
 * read rows, and the last two also set a column to 1 on the rows they return; the unlock()
 * overloads set a column to 0. Each operation synchronizes on the current SQLiteDatabase object,
 * so calls through one open handle run one at a time.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {

    private static final String TAG = StringDecryptor.decrypt(StringDecoder.decode(""));
    private Context context;

    /**
     * Cached handle. It is null until the first successful open, and dbh() replaces it whenever it
     * is null or closed.
     */
    private SQLiteDatabase _dbh;

    /**
     * Opens the database at construction. The context is kept because dbh() needs it again to
     * reopen after close().
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        dbh();
    }

    /**
     * Returns the cached handle, first opening a writable database through
     * LocationDatabaseHelper.getInstance(context) when there is none or it was closed, as after
     * close(). If opening throws SQLiteCantOpenDatabaseException, the error is logged and the
     * previous value of _dbh is returned unchanged; that value is null or a closed handle.
     */
    private SQLiteDatabase dbh() {
        if ((_dbh == null) || (!_dbh.isOpen())) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    /**
     * Reads every row of the table, with no filter, ordered by a fixed column plus the direction
     * string from Settings.getLocationsOrderDirection(), and hydrates each row into a
     * LocationModel. The cursor is closed in finally even if hydrate throws. An empty table gives
     * an empty list.
     */
    @Override
    public List<LocationModel> all() {
        Cursor cursor = null;
        List<LocationModel> locations = new ArrayList<>();

        SQLiteDatabase db = dbh();
        // Locks on the handle object itself, so this read waits for any other synchronized call
        // made on the same handle.
        synchronized(db) {
            try {
                cursor = db.query(false,
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        StringDecryptor.decrypt(StringDecoder.decode("")) + Settings.getLocationsOrderDirection(),
                        null
                );

                while (cursor.moveToNext()) {
                    locations.add(hydrate(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Reads rows that match a fixed selection, in the configured order. Before the lock is
     * released, it sets a column to 1 on each row it read, using the ids collected from column 0.
     * Holding the handle's monitor across both the read and the update keeps another call through
     * the same handle from running between them.
     */
    @Override
    public List<LocationModel> allWithLocking(final Integer limit) {
        Cursor cursor = null;
        List<LocationModel> locations = new ArrayList<>();

        SQLiteDatabase db = dbh();
        String lim = null;

        // A limit of zero or less leaves lim null, which passes no LIMIT and so returns every
        // matching row. For example, a limit of 5 becomes the string "5".
        if (limit > 0) {
            lim = limit.toString();
        }

        synchronized(db) {
            List<Integer> ids = new ArrayList<Integer>();
            try {
                cursor = db.query(
                        false,                                          // distinct
                        StringDecryptor.decrypt(StringDecoder.decode("")),   // table
                        null,                                           // Columns
                        StringDecryptor.decrypt(StringDecoder.decode("")),   // Selection
                        null,                                           // Selection args.
                        null,                                           // group by
                        null,                                           // having
                        StringDecryptor.decrypt(StringDecoder.decode("")) + Settings.getLocationsOrderDirection(), // order by
                        lim                                             // limit
                );

                while (cursor.moveToNext()) {
                    // Column 0 is read by position to collect the row ids for the update below,
                    // while hydrate() reads the same row by column name.
                    ids.add(cursor.getInt(0));
                    LocationModel location = hydrate(cursor);
                    locations.add(location);
                }

                ContentValues values = new ContentValues();
                values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 1);

                // The WHERE clause is text: the collected ids are joined with a separator and
                // placed between two fixed strings. For example, ids 4, 7 and 9 become one joined
                // list. When no rows were read, the joined part is empty.
                int rows = db.update(
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        values,
                        StringDecryptor.decrypt(StringDecoder.decode(""))
                                + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")), ids)
                                + StringDecryptor.decrypt(StringDecoder.decode("")),
                        null
                );
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                        + StringDecryptor.decrypt(StringDecoder.decode(""))));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Hydrates only the first row of a query whose selection, order and limit all come from fixed
     * strings, and returns null when no row matches. When a row is found, it sets a column to 1 on
     * that row before returning it, naming the row by appending location.id to the WHERE text.
     */
    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel location = null;

        SQLiteDatabase db = dbh();
        synchronized(db) {
            try {
                cursor = db.query(
                        false,
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        null,
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        null,
                        null,
                        null,
                        StringDecryptor.decrypt(StringDecoder.decode("")) + Settings.getLocationsOrderDirection(),
                        StringDecryptor.decrypt(StringDecoder.decode(""))
                );

                if (cursor.moveToFirst()) {
                    location = hydrate(cursor);

                    // Lock the record.
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 1);

                    int rows = db.update(
                            StringDecryptor.decrypt(StringDecoder.decode("")),
                            values,
                            StringDecryptor.decrypt(StringDecoder.decode("")) + location.id, null
                    );
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                            + StringDecryptor.decrypt(StringDecoder.decode(""))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return location;
    }

    /**
     * Sets a column to 0 on the one row whose id is bound as the selection argument, inside a
     * transaction. Returns true only when exactly one row changed, so an id that no longer exists
     * gives false.
     */
    @Override
    public boolean unlock(LocationModel location) {
        SQLiteDatabase db = dbh();
        int rows = 0;

        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);

            rows = db.update(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    values,
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    new String[] {
                            location.id.toString()
                    }
            );
            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
        }

        return rows == 1;
    }

    /**
     * Sets a column to 0 on every listed location in one UPDATE whose WHERE text is built from the
     * joined ids. Returns true only when the updated count equals the list size; for example, 3
     * locations of which one was already deleted give 2 rows and false. The transaction commits
     * either way, so a partial update is kept.
     */
    @Override
    public boolean unlock(List<LocationModel> locations) {
        SQLiteDatabase db = dbh();
        List<Object> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);

        synchronized (db) {
            db.beginTransaction();
            int rows = db.update(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    values,
                    StringDecryptor.decrypt(StringDecoder.decode(""))
                            + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")), ids)
                            + StringDecryptor.decrypt(StringDecoder.decode("")),
                    null
            );
            boolean unlocked = rows == locations.size();
            if (unlocked) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                        + StringDecryptor.decrypt(StringDecoder.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                        + StringDecryptor.decrypt(StringDecoder.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return unlocked;
        }
    }

    /**
     * Sets a column to 0 on every row of the table. SQLiteDatabase.update reports a row count of
     * zero or more, so this returns true whenever the update completes, including on an empty
     * table.
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db =dbh();
        int rows;
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);

            rows = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return rows >= 0;
    }

    /**
     * Inserts one row built from the location. If the insert succeeded and
     * Settings.getMaxRecordsToPersist() is zero or more, it then calls shrink() with that value; a
     * negative setting skips trimming. SQLiteDatabase.insert returns -1 on failure, which gives
     * false. Any exception from building values, inserting or shrinking is logged and also gives
     * false, so false can follow a row that was already inserted.
     */
    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = dbh();
        long result = -1;

        try {
            ContentValues values = getContentValues(tsLocation);

            synchronized (db) {
                db.beginTransaction();

                result = db.insert(StringDecryptor.decrypt(StringDecoder.decode("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + tsLocation.getUUID()));

                db.setTransactionSuccessful();
                db.endTransaction();
            }

            if (result > -1) {

                int maxRecords = Settings.getMaxRecordsToPersist();

                // Delete records exceeding maxRecordsToPersist.
                if (maxRecords >= 0) {
                    shrink(maxRecords);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + result));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts a raw JSON record and returns the UUID it was stored under, or null on failure. When
     * the object lacks the key checked here, a freshly generated random UUID is put into it, so
     * the caller's object carries that value afterwards. Otherwise the existing string under that
     * key is used.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = dbh();
        long result = -1;
        String uuid = String.valueOf(UUID.randomUUID());

        if (!json.has(StringDecryptor.decrypt(StringDecoder.decode("")))) {
            try {
                json.put(StringDecryptor.decrypt(StringDecoder.decode("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringDecryptor.decrypt(StringDecoder.decode("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))));
                return null;
            }
        }
        // Values are built after the UUID step, so the stored JSON text includes any UUID that was
        // just added.
        ContentValues values = getContentValues(json);

        synchronized(db) {
            db.beginTransaction();

            result = db.insert(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    null,
                    values
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Trimming follows the same rule as persist(TSLocation): it runs only when the setting is
        // zero or more.
        if (result > -1) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + uuid));

            int maxRecords = Settings.getMaxRecordsToPersist();

            if (maxRecords >= 0) {
                shrink(maxRecords);
            }
            return uuid;
        } else {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + result));
            return null;
        }
    }

    /**
     * Deletes records exceeding maxRecords
     */
    public void shrink(int maxRecords) {
        SQLiteDatabase db = dbh();

        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringDecoder.decode("")) + maxRecords));

            // The delete condition is plain text with maxRecords concatenated between two fixed
            // strings; for example, 100 gives the first string, then "100", then the second. The
            // number of rows removed is not returned to the caller.
            String sql = StringDecryptor.decrypt(StringDecoder.decode(""))
                    + maxRecords
                    + StringDecryptor.decrypt(StringDecoder.decode(""));
            db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), sql, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes rows using a WHERE text with timestampThreshold concatenated between two fixed
     * strings, inside a transaction. Nothing is returned, so callers cannot learn how many rows
     * were removed.
     */
    @Override
    public void prune(int timestampThreshold) {
        SQLiteDatabase db = dbh();

        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringDecoder.decode("")) + timestampThreshold
                    + StringDecryptor.decrypt(StringDecoder.decode(""))));

            db.delete(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    StringDecryptor.decrypt(StringDecoder.decode("")) + timestampThreshold
                            + StringDecryptor.decrypt(StringDecoder.decode("")), // WHERE
                    null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Destroys a single location
     */
    @Override
    public boolean destroy(LocationModel location) {
        SQLiteDatabase db = dbh();
        int rowsDeleted = 0;
        synchronized(db) {
            db.beginTransaction();
            // Deletes the row whose id is bound as the selection argument. The result is true only
            // when exactly one row was removed, and the transaction commits even when none
            // matched.
            rowsDeleted = db.delete(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    new String[] { location.id.toString() }
            );

            if (rowsDeleted == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return rowsDeleted==1;
    }

    /**
     * Deletes all listed rows in one statement built from the joined ids. Each model is flagged as
     * destroyed only when the deleted count equals the list size. On a mismatch, such as 2 of 3,
     * the deletions still commit but no model is flagged, including those whose rows are gone.
     */
    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = dbh();
        List<Object> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }

        synchronized (db) {
            db.beginTransaction();
            int rows = db.delete(
                    StringDecryptor.decrypt(StringDecoder.decode("")),
                    StringDecryptor.decrypt(StringDecoder.decode(""))
                            + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")), ids)
                            + StringDecryptor.decrypt(StringDecoder.decode("")),
                    null
            );
            if (rows == locations.size()) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                        + StringDecryptor.decrypt(StringDecoder.decode(""))));
                for (LocationModel loc : locations) {
                    loc.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + rows
                        + StringDecryptor.decrypt(StringDecoder.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Truncates the entire table.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();

            // Removes every row. The row count from delete is ignored, so clear() returns true
            // whenever this call does not throw.
            db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), null, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Runs one raw query and returns the integer in the first column of its first row. The return
     * happens inside try, so finally still closes the cursor.
     */
    @Override
    public int count() {
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        String query = StringDecryptor.decrypt(StringDecoder.decode(""));
        synchronized(db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Closes only the cached handle, and only when it is open. Later calls still work because
     * dbh() sees the handle closed and opens a new one, so synchronized blocks then lock on a
     * different object.
     */
    @Override
    public void close() {
        if ((_dbh != null) && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode(""))));
            _dbh.close();
        }
    }

    /**
     * Builds a LocationModel from one int and three string columns, each looked up by name on the
     * current cursor row, and passes this DAO in. The cursor must already be positioned on a row.
     */
    private LocationModel hydrate(Cursor cursor) {
        return new LocationModel(
            this,
            cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode(""))))
        );
    }

    /**
     * Builds insert values from a JSONObject: its full text, a string read from it by key, and 0.
     * A JSONException, such as a missing key, is logged and the values gathered so far are
     * returned, so the insert can go ahead without the later columns.
     */
    private ContentValues getContentValues(JSONObject params) {
        ContentValues values = new ContentValues();

        try {
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), params.toString());
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")),
                    params.getString(StringDecryptor.decrypt(StringDecoder.decode(""))));
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Builds insert values from a TSLocation: its rendered JSON text, its UUID, its timestamp and
     * 0. This fills one more column than the JSONObject form does.
     */
    private ContentValues getContentValues(TSLocation tsLocation) {
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), tsLocation.renderJson().toString());
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), tsLocation.getUUID());
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), tsLocation.getTimestamp());
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
        return values;
    }

}
