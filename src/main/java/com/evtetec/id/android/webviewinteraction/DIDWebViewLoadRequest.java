/*
 * Volley GET request that rechecks a page against headers stored from an earlier load. getHeaders
 * turns the stored ETag and Last-Modified values into If-None-Match and If-Modified-Since,
 * parseNetworkResponse decodes the body into a DIDWebViewLoadResponse that is marked modified
 * unless Volley reports notModified, and deliverResponse hands it to the listener.
 */
package com.evtetec.id.android.webviewinteraction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DIDWebViewLoadRequest extends Request<DIDWebViewLoadResponse> {

    private static final String IF_NONE_MATCH_HEADER_KEY = "If-None-Match";
    private static final String IF_MODIFIED_SINCE_HEADER_KEY = "If-Modified-Since";
    private static final String ETAG_KEY = "ETag";
    private static final String LAST_MODIFIED_KEY = "Last-Modified";

    private Response.Listener<DIDWebViewLoadResponse> listener;
    /**
     * Must be non-null, since getHeaders reads it without a check; values are looked up by the
     * exact keys ETag and Last-Modified.
     */
    private Map<String, String> existingHeaders;

    public static final String NOT_MODIFIED = "NOT_MODIFIED";

    public DIDWebViewLoadRequest(String url, Map<String, String> headers, Response.Listener<DIDWebViewLoadResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.existingHeaders = headers;
        this.listener = listener;
    }

    @Override protected Response<DIDWebViewLoadResponse> parseNetworkResponse(NetworkResponse response) {
        String payload = null;
        try {
            // The charset comes from the response headers through HttpHeaderParser; an unsupported
            // charset falls back to the platform default, and a NullPointerException during
            // decoding leaves payload null.
            payload = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            payload = new String(response.data);
        } catch (NullPointerException npe) {

        }
        // A 304 answer sets notModified, so modified becomes false; a full 200 body gives true.
        DIDWebViewLoadResponse didWebViewLoadResponse = new DIDWebViewLoadResponse(response.headers, payload, !response.notModified);
        // No cache entry is given, so Volley stores nothing in its cache for this response.
        return Response.success(didWebViewLoadResponse, null);
    }

    @Override protected void deliverResponse(DIDWebViewLoadResponse response) {
        this.listener.onResponse(response);
    }

    /**
     * Builds a fresh map holding only the conditional headers, so other stored headers are not
     * sent; with a stored ETag of abc the request carries If-None-Match: abc, and with neither key
     * present it is a plain GET.
     */
    @Override public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> requiredHeadersForWebViewReuse = new HashMap<String, String>();
        if (this.existingHeaders.get(ETAG_KEY) != null) {
            requiredHeadersForWebViewReuse.put(IF_NONE_MATCH_HEADER_KEY, this.existingHeaders.get(ETAG_KEY));
        }
        if (this.existingHeaders.get(LAST_MODIFIED_KEY) != null) {
            requiredHeadersForWebViewReuse.put(IF_MODIFIED_SINCE_HEADER_KEY, this.existingHeaders.get(LAST_MODIFIED_KEY));
        }
        return requiredHeadersForWebViewReuse;
    }

    @Override public String getBodyContentType() {
        return "text/html";
    }

}
