/*
 * Holds a table of localized message strings in memory and answers lookups by text id, falling
 * back to the id itself when no entry exists. initialize must run first, since load does nothing
 * until a context is stored. load builds a content-service URL from the session config, language
 * preference and optional age band, then fetches it asynchronously through the shared request
 * queue. A successful response becomes the table and its URL is remembered, so a repeat load with
 * the same URL sends no request. A failed request loads a bundled raw resource for the language,
 * or for the default language when none matches.
 */
package com.evtetec.id.android.localization;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDSessionConfig;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evtetec.id.android.volley.VolleyManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DIDLocalizationManager {
    private static final String TAG = DIDLocalizationManager.class.getSimpleName();
    /**
     * Used by getFilename; for example "en-US" becomes "did_en_us", the name of a raw resource.
     */
    private static final String SERIALIZED_FILENAME_FORMAT = "did_%s";
    private static DIDLocalizationManager instance = null;
    private static final String MESSAGE_KEY = "message";
    private static final String MOBILE_KEY = "mobile";

    /**
     * Whole localization table, replaced outright by a network response or a raw file; while it is
     * null every lookup falls back to the text id.
     */
    private JSONObject db;
    private Context mContext;
    /**
     * URL of the last successful network load; it is null after a failure so the next load always
     * sends a request.
     */
    private String loadedURL = null;

    private DIDLocalizationManager(){

    }

    /**
     * Reads mobile.message[textId]; a missing table, missing section or missing key all return
     * textId unchanged, so getMessage("x") on an empty table gives "x".
     */
    public String getMessage(String textId) {
        String returnString = textId;
        JSONObject mobile = getMobileJSON();

        if (mobile != null && !mobile.isNull(MESSAGE_KEY)) {
            try {
                returnString = mobile.getJSONObject(MESSAGE_KEY).getString(textId);
                return returnString;
            } catch(JSONException e) {
                // Falls back to the text id below
            }
        }

        Log.d(TAG, "Translation failed to lookup: " + textId);
        return returnString;
    }

    /**
     * True only when the table has a mobile.message object that contains textId; any JSON type
     * mismatch gives false.
     */
    public boolean hasMessageText(String textId) {
        boolean hasMessage = false;
        JSONObject mobile = getMobileJSON();

        if (mobile != null && !mobile.isNull(MESSAGE_KEY)) {
            try {
                if (!mobile.isNull(MESSAGE_KEY) && mobile.getJSONObject(MESSAGE_KEY).has(textId)) {
                    hasMessage = true;
                }
            } catch(JSONException e) {
                hasMessage = false;
            }
        }

        return hasMessage;
    }

    /**
     * Returns null when the table is absent, the mobile key is missing or null, or its value is
     * not an object.
     */
    private JSONObject getMobileJSON() {
        JSONObject mobile = null;

        if (db != null && !db.isNull(MOBILE_KEY)) {
            try {
                mobile = db.getJSONObject(MOBILE_KEY);
            } catch(JSONException e) {
                // Not an object; treated as missing
            }
        }
        return mobile;
    }

    /**
     * Lazy singleton without locking, so creation assumes a single calling thread.
     */
    public static DIDLocalizationManager getInstance() {
        if(instance == null) {
            instance = new DIDLocalizationManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        load();
    }

    public void load() {
        if(mContext != null) {
            String ageBand = null;
            // The age band is sent only when the guest has a profile that carries one; otherwise
            // the URL omits it.
            if(DIDGuest.getInstance().hasProfile() && DIDGuest.getInstance().getProfile().hasAgeBand()) {
                ageBand = DIDGuest.getInstance().getProfile().getAgeBand();
            }
            loadFromL10N(DIDSessionConfig.getLanguagePreference(), ageBand);
        }
    }

    /**
     * Returns null for a null preference, which then makes getIdentifier find nothing.
     */
    private static String getFilename(String prefString) {
        String langPref = null;

        if(prefString != null) {
            langPref = String.format(SERIALIZED_FILENAME_FORMAT, prefString.replace("-", "_")).toLowerCase(Locale.US);
        }

        return langPref;
    }

    private int getDbIdentifier(String loadLangPref) {

        String packageName = mContext.getPackageName();

        // getIdentifier returns 0 when no raw resource has that name, which loadFromRaw checks
        // for.
        return mContext.getResources().getIdentifier(getFilename(loadLangPref), "raw", packageName);
    }

    private void loadFromL10N(final String loadLangPref, String loadAgeBand) {
        final StringBuilder url = new StringBuilder();
        url.append("https://");
        // Any env other than "prod" uses the staging host; "qa" also adds content=qa, for example.
        if (!DIDSessionConfig.getEnv().equals("prod")) {
            url.append("stg.");
        }
        url.append("cdn.registerdisney.go.com/v2/");
        url.append(DIDSessionConfig.getClientId());
        url.append('-');
        url.append(DIDSessionConfig.getCoreServicesEnv());
        url.append('/');
        url.append(loadLangPref);
        url.append("?include=l10n&collection=mobile&jsonFormat=compact");
        if (DIDSessionConfig.getEnv().equals("qa")) {
            url.append("&content=qa");
        }
        if (loadAgeBand != null) {
            url.append("&ageBand=").append(loadAgeBand);
        }

        // If we're requesting the same URL, skip the request
        if (loadedURL != null && loadedURL.equals(url.toString())) {
            return;
        }

        L10nRequest req = new L10nRequest<JSONObject>(Request.Method.GET, url.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse() called");
                        // Stored only on success, so the same-URL check never skips a retry after
                        // a failure.
                        loadedURL = url.toString();
                        db = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() called");
                // The bundled file replaces the network table. loadedURL is cleared, so the next
                // load tries the network again, whatever its URL.
                loadedURL = null;
                loadFromRaw(loadLangPref);
            }
        });

        VolleyManager.getInstance(mContext).addToRequestQueue(req, TAG);
    }

    /**
     * On a JSON, read or missing-resource error, only a log entry is written and the current table
     * stays as it was.
     */
    private void loadFromRaw(String loadLangPref)
    {
        try {
            int dbIdentifier = getDbIdentifier(loadLangPref);

            if (dbIdentifier == 0) {
                // No raw file for this preference; use the default language file
                dbIdentifier = getDbIdentifier(DIDSessionConfig.getDefaultLanguagePreference());
            }

            InputStream inputStream = mContext.getResources().openRawResource(dbIdentifier);

            if(inputStream != null) {
                // The buffer is sized from available(), and the bytes are decoded with the
                // platform default charset.
                int size = inputStream.available();
                byte[] buffer = new byte[size];

                inputStream.read(buffer);
                inputStream.close();

                db = new JSONObject(new String(buffer));
            }

        } catch (JSONException e) {
            Log.d(TAG, "Error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Problems reading localized database");
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Localized database not found");
        }
    }
}
