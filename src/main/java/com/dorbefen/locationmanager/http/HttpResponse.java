/*
 * Holds a sync request's status code and body text. isSuccess accepts any 2xx code, so 204 counts
 * as success and 304 does not.
 */
package com.dorbefen.locationmanager.http;

/**
 * The outcome of one HTTP sync request, posted by HttpService.
 */
public class HttpResponse {
    public final int status;
    public final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
