// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.data.sqlite;

public class GeofenceDAO$SQLiteLocationDAO$StringTableLookup {
    static final String count(String s) {
        return s;
    }
}
