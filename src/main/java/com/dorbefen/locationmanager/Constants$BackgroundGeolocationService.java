// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager;

public class Constants$BackgroundGeolocationService {
    static final String decode(String s) {
        return s;
    }
}
