// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.adapter;

public class Config$BackgroundGeolocation$t {
    static final String setExtras(String s) {
        return s;
    }
}
