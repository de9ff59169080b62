package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATION = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    public static final String TABLE_GEOFENCE = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String DATABASE_NAME = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final int DATABASE_VERSION = 4;
    private static final String SQL_STATEMENT_1 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_2 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_3 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_4 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_5 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_6 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_7 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));
    private static final String SQL_STATEMENT_8 = SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count(""));

    private static volatile LocationDatabaseHelper instance = null;

    /**
     * Returns the shared database helper, creating it on first use.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
        db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
        TSLog.logger.debug(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
        TSLog.logger.debug(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")), SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")) + oldVersion + SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")) + newVersion);
        // Each case falls through so every later migration step is applied as well.
        switch(oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")), SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
                try {
                    db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")), SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")) + e.getMessage());
                }
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so every later step is applied as well.
        switch (newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
            case 2:
                db.execSQL(SQLiteLocationDAO$StringDecryptor.unlock(GeofenceDAO$SQLiteLocationDAO$StringTableLookup.count("")));
        }
        onCreate(db);
    }
}
