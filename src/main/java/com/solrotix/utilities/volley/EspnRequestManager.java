package com.solrotix.utilities.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process. The application calls init at start.
 */
public class EspnRequestManager {

    private static RequestQueue sRequestQueue;

    private EspnRequestManager() {
    }

    public static void init(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        }
        return sRequestQueue;
    }
}
