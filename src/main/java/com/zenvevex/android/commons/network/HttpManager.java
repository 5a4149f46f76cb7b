package com.zenvevex.android.commons.network;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide HTTP headers that {@link NetworkUtil} adds to every request. Header names are
 * matched without regard to case. A null value removes the header.
 */
public final class HttpManager {

    /** Header that carries the push registration id set by {@link #setHttpHeaderToken}. */
    private static final String HEADER_TOKEN = "Token";

    private static final Map<String, String> sHeaders =
            new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private HttpManager() {
    }

    public static void addHeaders(HashMap<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            addHeader(header.getKey(), header.getValue());
        }
    }

    public static void addHeader(String name, String value) {
        if (name == null) {
            return;
        }
        synchronized (sHeaders) {
            if (value == null) {
                sHeaders.remove(name);
            } else {
                sHeaders.put(name, value);
            }
        }
    }

    public static boolean hasHeader(String name) {
        if (name == null) {
            return false;
        }
        synchronized (sHeaders) {
            return sHeaders.containsKey(name);
        }
    }

    public static void remove(String name) {
        addHeader(name, null);
    }

    /** Sets the push registration id header; null or empty removes it. */
    public static void setHttpHeaderToken(String token) {
        addHeader(HEADER_TOKEN, token == null || token.length() == 0 ? null : token);
    }

    /** A copy of the current headers. */
    static Map<String, String> getHeaders() {
        synchronized (sHeaders) {
            return new LinkedHashMap<String, String>(sHeaders);
        }
    }
}
