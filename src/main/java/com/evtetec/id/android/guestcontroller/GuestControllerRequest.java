/*
 * Sends an optional UTF-8 JSON body with the caller's headers and never caches. A successful
 * answer is parsed into a GuestControllerResponse and cast to T, so T must be
 * GuestControllerResponse or a supertype of it. An HTTP error that carries a body is parsed the
 * same way, and its first error code becomes the message of a GuestControllerError.
 */
package com.evtetec.id.android.guestcontroller;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * A JSON call to the guest controller. Answers are parsed into {@link GuestControllerResponse};
 * an HTTP error becomes a {@link GuestControllerError} carrying the parsed answer.
 */
public class GuestControllerRequest<T> extends Request<T> {

    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final Response.Listener<T> mListener;

    public GuestControllerRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                                  String jsonBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clazz;
        mHeaders = headers;
        mBody = jsonBody;
        mListener = listener;
        // Caching is off, so every call reaches the server.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null body means the request sends none.
            return mBody != null ? mBody.getBytes("utf-8") : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Class.cast throws ClassCastException when T is not compatible; no cache entry is passed.
        return Response.success(mClass.cast(parse(response)), null);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Without a network response there is nothing to parse, so the original Volley error
        // passes through unchanged.
        if (volleyError.networkResponse == null) {
            return volleyError;
        }
        GuestControllerResponse response = parse(volleyError.networkResponse);
        return new GuestControllerError(response.getKeyError(), response);
    }

    private static GuestControllerResponse parse(NetworkResponse response) {
        JSONObject raw = null;
        try {
            // A bad charset or a non-JSON body leaves raw null instead of failing the call.
            raw = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
        } catch (Exception ignored) {
            // not JSON: the answer keeps only its status and headers
        }
        return new GuestControllerResponse(raw, response.statusCode, response.headers);
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
