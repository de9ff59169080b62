// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.adapter;

/**
 * decode is package-private, so only classes in this same package can call it.
 */
public class StringDecoder {
    static final String decode(String s) {
        return s;
    }
}
