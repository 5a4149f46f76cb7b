/*
 * Creates one process-wide Volley queue on the first getInstance call; later calls ignore the
 * context they pass.
 */
package com.evtetec.id.android.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one request queue.
 */
public class VolleyManager {

    private static VolleyManager instance;
    private final RequestQueue mRequestQueue;

    private VolleyManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public void addToRequestQueue(Request<?> request, String tag) {
        // Every request gets a tag, so Volley's cancelAll with that tag can cancel them as a
        // group.
        request.setTag(tag);
        mRequestQueue.add(request);
    }
}
