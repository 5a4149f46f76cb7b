/*
 * Carries one load's response headers, its decoded payload, which may be null, and whether the
 * server sent new content; values are set only through the package-private constructor and have no
 * setters.
 */
package com.evtetec.id.android.webviewinteraction;

import java.util.Map;

public class DIDWebViewLoadResponse {

    private Map<String, String> responseHeaders;
    private String payload;
    private boolean modified;

    DIDWebViewLoadResponse(Map<String, String> responseHeaders, String payload, boolean modified) {
        this.responseHeaders = responseHeaders;
        this.payload = payload;
        this.modified = modified;
    }

    public Map<String, String> getResponseHeaders() {
        return this.responseHeaders;
    }

    public String getPayload() {
        return this.payload;
    }

    public boolean isModified() {
        return this.modified;
    }

}
