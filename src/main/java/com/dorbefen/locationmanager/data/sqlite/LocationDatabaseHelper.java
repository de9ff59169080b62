/*
 * Keeps one shared SQLiteOpenHelper for the app's database: getInstance builds it lazily from the
 * application context, and Android then calls onCreate, onUpgrade or onDowngrade when the stored
 * schema version differs from DATABASE_VERSION. Upgrades enter a fall-through switch at the stored
 * version and run every later step; downgrades run steps chosen by the target version, then
 * onCreate.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATION = StringDecoder.decode(StringDecoderAlt.decode(""));
    public static final String TABLE_GEOFENCE = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String DATABASE_NAME = StringDecoder.decode(StringDecoderAlt.decode(""));
    /**
     * Stored versions 1 to 3 are handled by onUpgrade, and each of them runs through to the case 3
     * steps.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String SQL_STATEMENT_1 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_2 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_3 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_4 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_5 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_6 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_7 = StringDecoder.decode(StringDecoderAlt.decode(""));
    private static final String SQL_STATEMENT_8 = StringDecoder.decode(StringDecoderAlt.decode(""));

    /**
     * Volatile so a thread taking getInstance's unlocked path sees a fully constructed helper.
     */
    private static volatile LocationDatabaseHelper instance = null;

    /**
     * Returns the shared database helper, creating it on first use.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        // The first, unlocked check keeps the common path free of locking, and createInstance
        // checks again under the class lock.
        if (instance == null) {
            // The application context lives as long as the process, so the static singleton holds
            // no shorter-lived context.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper createInstance(Context context) {
        // Two threads can both pass the unlocked check; this second check under the lock lets only
        // the first one construct the helper.
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        // A null cursor factory makes the database use the default cursor.
        super(context, StringDecoder.decode(StringDecoderAlt.decode("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database file does not yet exist.
        db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
        db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
        TSLog.logger.debug(StringDecoder.decode(StringDecoderAlt.decode("")));
        TSLog.logger.debug(StringDecoder.decode(StringDecoderAlt.decode("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")) + oldVersion + StringDecoder.decode(StringDecoderAlt.decode("")) + newVersion);
        // Each case falls through so every later migration step is applied as well.
        switch(oldVersion) {
            // For example, a stored version of 2 enters at case 2, runs its guarded statement,
            // then both case 3 statements.
            case 1:
                db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
            case 2:
                // A failure here is logged and swallowed so the later steps still run.
                try {
                    db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage());
                }
            case 3:
                db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
                try {
                    db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(StringDecoderAlt.decode("")), StringDecoder.decode(StringDecoderAlt.decode("")) + e.getMessage());
                }
                // Stored versions outside 1 to 3 reach default and change nothing.
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so every later step is applied as well.
        switch (newVersion) {
            // A target version of 1 runs both statements, 2 runs only the second, and any other
            // value runs neither.
            case 1:
                db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
            case 2:
                db.execSQL(StringDecoder.decode(StringDecoderAlt.decode("")));
        }
        // Runs after every downgrade, whatever the target version.
        onCreate(db);
    }
}
