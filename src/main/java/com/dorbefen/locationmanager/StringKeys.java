// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager;

public class StringKeys {
    static final String key(String s) {
        return s;
    }
}
