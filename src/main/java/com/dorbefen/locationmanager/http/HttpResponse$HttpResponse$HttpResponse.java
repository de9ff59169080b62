// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.http;

public class HttpResponse$HttpResponse$HttpResponse {
    static final String _access$400(String s) {
        return s;
    }
}
