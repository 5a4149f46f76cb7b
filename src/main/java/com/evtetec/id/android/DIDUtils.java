package com.evtetec.id.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General Disney ID Utility class.
 */
public final class DIDUtils {

    /**
     * One formatter shared by both conversions, which are synchronized on the class because the
     * formatter is not thread-safe. The pattern needs milliseconds, so
     * "2015-03-04T10:20:30Z" without ".SSS" fails to parse and toUnixTime returns 0.
     */
    private static DateFormat ISO_8601_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static {
        // UTC makes formatting always emit the "+0000" offset that toISO8601Time rewrites to "Z".
        ISO_8601_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Retrieve a string value from a JSONObject.  If the {@link JSONObject} is {@code null} or the
     * key is not present, {@code null} will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     *
     * @return the string value, or {@code null}
     */
    public static String getString(JSONObject json, String key) {
        String value = null;
        // isNull is true both for a missing key and for an explicit JSON null, so both return
        // null. A value that can't be read as a string also leaves null.
        if (json != null && !json.isNull(key)) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                // validated
            }
        }
        return value;
    }

    /**
     * Retrieve a boolean value from a {@link JSONObject}.  If the {@link JSONObject} is {@code null} or the
     * key is not present, {@code false} will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     *
     * @return the boolean value, or {@code false}
     */
    public static boolean getBoolean(JSONObject json, String key) {
        boolean value = false;
        if (json != null && !json.isNull(key)) {
            try {
                // A value that can't be read as a boolean also yields false, so false can't tell a
                // stored false from a missing or bad value.
                value = json.getBoolean(key);
            } catch (JSONException e) {
                // validated
            }
        }
        return value;
    }

    /**
     * Retrieve an integer value from a JSONObject.  If the {@link JSONObject} is {@code null} or the
     * key is not present, {@code 0} will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     *
     * @return the integer value, or {@code 0}
     */
    public static int getInt(JSONObject json, String key) {
        int value = 0;
        if (json != null && !json.isNull(key)) {
            try {
                // A value that can't be read as an int also yields 0, so a stored 0 looks the same
                // as a missing key.
                value = json.getInt(key);
            } catch (JSONException e) {
                // validated
            }
        }
        return value;
    }

    /**
     * Retrieve an integer value from a JSONObject.  If the {@link JSONObject} is {@code null} or the
     * key is not present, the given default will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     * @param orDefault
     *  the default value will be returned
     *
     * @return the integer value, or {@code orDefault}
     */
    public static int getInt(JSONObject json, String key, int orDefault) {
        // The parameter is reused as the result. It is also returned when the key holds a value
        // that isn't a number.
        if (json != null && !json.isNull(key)) {
            try {
                orDefault = json.getInt(key);
            } catch (JSONException e) {
                // validated
            }
        }
        return orDefault;
    }

    /**
     * Retrieve an {@link JSONObject} value from a {@link JSONObject}.  If the {@link JSONObject} is
     * {@code null} or the key is not present, {@code null} will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     *
     * @return the {@link JSONObject} value, or {@code null}
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = null;
        if (json != null && !json.isNull(key)) {
            try {
                value = json.getJSONObject(key);
            } catch (JSONException e) {
                // validated
            }
        }
        return value;
    }

    /**
     * Return a value indicating if a {@link JSONObject} contains the given key.  If the
     * {@link JSONObject} is {@code null} or the key does not exist, {@code false} will be returned.
     *
     * @param json
     *  the {@link JSONObject}
     * @param key
     *  the string key
     *
     * @return {@code true} if the key exists, otherwise {@code false}
     */
    public static boolean hasKey(JSONObject json, String key) {
        boolean valid = false;
        // A key mapped to JSON null counts as absent here, matching the getters above.
        if (json != null && !json.isNull(key)) {
            valid = true;
        }
        return valid;
    }

    /**
     * Test if a string is null or has zero length.
     *
     * @param s
     *  the string
     *
     * @return {@code true} if the string is null or has zero length, otherwise {@code false}
     */
    public static boolean isNullOrEmpty(String s) {
        boolean isEmpty = true;
        if (s != null && s.length() > 0) {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Test if a {@link JSONObject} is null or has zero elements.
     *
     * @param j
     *  the {@link JSONObject}
     *
     * @return {@code true} if the {@link JSONObject} is null or has zero elements, otherwise
     * {@code false}
     */
    public static boolean isNullOrEmpty(JSONObject j) {
        boolean isEmpty = true;
        if (j != null && j.length() > 0) {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Test if a {@link JSONArray} is null or has zero elements.
     *
     * @param j
     *  the {@link JSONArray}
     *
     * @return {@code true} if the {@link JSONArray} is null or has zero elements, otherwise
     * {@code false}
     */
    public static boolean isNullOrEmpty(JSONArray j) {
        boolean isEmpty = true;
        if (j != null && j.length() > 0) {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * Convert an ISO 8601 time string to Unix time format, which is the number of milliseconds from
     * January 1, 1970.
     *
     * @param iso8601string
     *  ISO 8601 time string
     *
     * @return Unix time
     */
    public static synchronized long toUnixTime(String iso8601string) {
        if (!isNullOrEmpty(iso8601string)) {
            // The pattern letter Z can't parse a literal "Z", so it becomes an offset the parser
            // accepts. Example: "2015-03-04T10:20:30.123Z" becomes
            // "2015-03-04T10:20:30.123+00:00". Every "Z" is replaced, not just the last one.
            iso8601string = iso8601string.replace("Z", "+0000");
            try {
                return ISO_8601_DATE_TIME.parse(iso8601string).getTime();
            } catch (ParseException e) {
                // validated
            }
        }
        // 0 stands for null, empty or unparseable input, and callers can't tell it from the epoch
        // itself.
        return 0;
    }

    /**
     * Convert a Unix time to an ISO 8601 string.
     *
     * @param unixTime
     *  Unix time
     *
     * @return ISO 8601 time
     */
    public static synchronized String toISO8601Time(long unixTime) {
        String str = null;
        // Zero and negative times return null, the counterpart of toUnixTime returning 0.
        if (unixTime > 0) {
            Date date = new Date(unixTime);
            // Example: 1000 formats as "1970-01-01T00:00:01.000+0000" and is returned as
            // "1970-01-01T00:00:01.000Z".
            str = (ISO_8601_DATE_TIME.format(date)).replace("+0000", "Z");
        }
        return str;
    }

    /**
     * Determine if the context is valid, and if it is an Activity, whether it can safely be used.
     *
     * @param context
     *  the context
     *
     * @return {@code true} if the context can be safely used, or {@code false}
     */
    public static boolean isContextAlive(Context context) {
        // Non-Activity contexts, such as the application context, are always treated as alive.
        boolean isAlive = true;
        // check if the context is valid
        if (context == null) {
            isAlive = false;
        } else if (context instanceof Activity) {
            // get the running activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // check if the activity has been destroyed or is finishing
                isAlive = !((Activity)context).isDestroyed() && !((Activity)context).isFinishing();
            } else {
                // Below API 17 isDestroyed is unavailable, so only isFinishing is checked there.
                if (((Activity)context).isFinishing()) {
                    isAlive = false;
                }
            }
        }
        return isAlive;
    }

}
