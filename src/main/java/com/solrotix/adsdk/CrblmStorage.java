/*
 * Persists a map of segment ids to values, plus an expiry time, in one private preferences file.
 * storeCrblm replaces the whole file, getCrblmValue rebuilds the map from the prefixed keys, and
 * hasCrblm and isCrblmExpired look only at the expiry entry.
 */
package com.solrotix.adsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the decoded segment cookie (segment id to value) and its expiry in shared preferences.
 */
class CrblmStorage {

    private static final String PREFS = "com.solrotix.adsdk.crblm";
    private static final String EXPIRY = "expiry";
    private static final String SEGMENT = "seg.";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasCrblm(Context context) {
        return prefs(context).contains(EXPIRY);
    }

    static boolean isCrblmExpired(Context context) {
        // A missing expiry reads as 0, so with nothing stored the cookie counts as expired.
        return System.currentTimeMillis() >= prefs(context).getLong(EXPIRY, 0);
    }

    static Map<String, String> getCrblmValue(Context context) {
        Map<String, String> value = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(SEGMENT)) {
                // A key "seg.42" with value "x" comes back as "42" -> "x".
                value.put(entry.getKey().substring(SEGMENT.length()), String.valueOf(entry.getValue()));
            }
        }
        return value;
    }

    static void storeCrblm(Context context, Map<String, String> value, long expiryMs) {
        // clear() drops the old segments first, so ids absent from the new map don't survive the
        // store.
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            editor.putString(SEGMENT + entry.getKey(), entry.getValue());
        }
        editor.putLong(EXPIRY, expiryMs).apply();
    }
}
