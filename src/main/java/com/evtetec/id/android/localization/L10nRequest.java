/*
 * Decodes the body with the charset named in the response headers and parses it as JSON. The
 * result is cast unchecked to T, so callers must use JSONObject or a supertype of it as T.
 */
package com.evtetec.id.android.localization;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Fetches a message table; the body is delivered as a JSONObject.
 */
class L10nRequest<T> extends Request<T> {

    private final Response.Listener<T> mListener;

    L10nRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Unlike guest controller calls, cache headers are kept here, so Volley may serve the
            // table from its cache.
            return Response.success((T) new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A bad charset or a non-JSON body becomes a ParseError sent to the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
