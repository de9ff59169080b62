// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.adapter;

public class BackgroundGeolocation$BackgroundGeolocation$l {
    static final String a(String s) {
        return s;
    }
}
