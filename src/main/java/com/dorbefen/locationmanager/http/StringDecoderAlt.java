// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.http;

/**
 * decode is package-private, so only classes in this same package can call it.
 */
public class StringDecoderAlt {
    static final String decode(String s) {
        return s;
    }
}
