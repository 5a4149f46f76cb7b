/*
 * Persists session values in a private SharedPreferences file, storing every key under the
 * "did.session." prefix so that clearSessionData can wipe them without touching other entries.
 * setData, getData and clearData each walk the key set of a DIDLocalData's JSON object: setData
 * writes or removes values, getData fills the same object back from storage, and clearData removes
 * them. The guest entry, keyed by the client id plus ".guest", is special: writing or clearing it
 * also updates the DIDGuest singleton, so stored and in-memory guest data stay in step.
 * getGuestData and setGuestData read and write that one entry directly.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DIDLocalDataHandler {

    private static final String TAG = DIDLocalDataHandler.class.getSimpleName();

    private static final String DID_LOCAL_DATA_PREF = "did_local_data";
    /**
     * Every key this class writes carries this prefix, which is how clearSessionData tells its own
     * entries apart from anything else in the file.
     */
    static final String PREF_PREFIX = "did.session.";

    private final SharedPreferences mSharedPreferences;

    public DIDLocalDataHandler(Context context) {
        mSharedPreferences = context.getSharedPreferences(DID_LOCAL_DATA_PREF, Context.MODE_PRIVATE);
    }

    public void setData(DIDLocalData data) {
        Log.d(TAG, "setData() called.");
        JSONObject jsons = data.getKeys();
        if (!DIDUtils.isNullOrEmpty(jsons)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (Iterator<String> i = jsons.keys(); i.hasNext(); ) {
                String key = i.next();
                try {
                    if (key.equals(guestDataKey())) {
                        try {
                            // The guest value is parsed as JSON and pushed into DIDGuest first;
                            // what gets stored is DIDGuest's own JSON after the update, not the
                            // raw input, and a GuestException skips storing this key.
                            JSONObject guest = new JSONObject(jsons.getString(key));
                            DIDGuest.getInstance().update(guest);
                            editor.putString(PREF_PREFIX + key, DIDGuest.getInstance().getGuestJSON().toString());
                        } catch (DIDGuest.GuestException e) {
                        }
                    } else {
                        // A JSON null value deletes the stored key rather than storing a string
                        // for it.
                        if (!jsons.isNull(key)) {
                            editor.putString(PREF_PREFIX + key, jsons.getString(key));
                        } else {
                            editor.remove(PREF_PREFIX + key);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // All edits go out in one asynchronous apply; a JSONException on one key only skips
            // that key, the others are still written.
            editor.apply();
        }
    }

    DIDLocalData getData(DIDLocalData data) {
        Log.d(TAG, "getData() called.");
        JSONObject keys = data.getKeys();
        if (!DIDUtils.isNullOrEmpty(keys)) {
            for (Iterator<String> i = keys.keys(); i.hasNext(); ) {
                String key = i.next();
                // Missing keys come back as an empty string, so the caller cannot tell an unset
                // key from a stored empty one.
                data.setKeys(key, mSharedPreferences.getString(PREF_PREFIX + key, ""));
            }
        }
        return data;

    }

    void clearData(DIDLocalData data) {
        Log.d(TAG, "clearData() called.");
        JSONObject keys = data.getKeys();
        if (!DIDUtils.isNullOrEmpty(keys)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (Iterator<String> i = keys.keys(); i.hasNext(); ) {
                String key = i.next();
                editor.remove(PREF_PREFIX + key);

                // Clearing the guest key also clears the in-memory guest by updating DIDGuest with
                // null.
                if (key.equals(guestDataKey())) {
                    try {
                        DIDGuest.getInstance().update(null);
                    } catch (DIDGuest.GuestException e) {
                    }
                }
            }
            editor.apply();
        }
    }

    private String guestDataKey() {
        // Needs the client id from DIDSessionConfig; setData, clearData and both guest accessors
        // all use this same key.
        return DIDSessionConfig.getClientId() + ".guest";
    }

    void clearSessionData() {
        Map<String, ?> map = mSharedPreferences.getAll();
        if (!map.isEmpty()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (String key : map.keySet()) {
                // Only prefixed keys are removed, and the guest is nulled afterwards only when the
                // file held at least one entry.
                if (key.startsWith(PREF_PREFIX)) {
                    editor.remove(key);
                }
            }
            editor.apply();
            // null out the guest object stored in the service session
            try {
                DIDGuest.getInstance().update(null);
            } catch (DIDGuest.GuestException e) {
            }
        }
    }

    /* Stores the guest JSON string, or removes it when empty. */
    public void setGuestData(String guestString) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (!DIDUtils.isNullOrEmpty(guestString)) {
            editor.putString(PREF_PREFIX + guestDataKey(), guestString);
        } else {
            editor.remove(PREF_PREFIX + guestDataKey());
        }
        editor.apply();
    }

    JSONObject getGuestData() {
        JSONObject guest = null;
        String guest_string = mSharedPreferences.getString(PREF_PREFIX + guestDataKey(), null);
        // Null or empty stored text, or text that is not valid JSON, yields null.
        if (!DIDUtils.isNullOrEmpty(guest_string)) {
            try {
                guest = new JSONObject(guest_string);
            } catch (JSONException e) {
                guest = null;
            }
        }
        return guest;
    }
}
