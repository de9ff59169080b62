// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.scheduler;

public class StringDecoder {
    /**
     * Package-private, so only classes in the scheduler package can call it.
     */
    static final String decode(String s) {
        return s;
    }
}
