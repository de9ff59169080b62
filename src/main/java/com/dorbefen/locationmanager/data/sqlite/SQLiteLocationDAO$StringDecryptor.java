// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.data.sqlite;

public class SQLiteLocationDAO$StringDecryptor {
    static final String unlock(String s) {
        return s;
    }
}
