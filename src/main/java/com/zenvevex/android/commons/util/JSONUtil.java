package com.zenvevex.android.commons.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON readers. Each returns its default when the container or key is null, the key or
 * index is missing, the value is JSON null, or the value has the wrong type. None of them throws.
 * <p>
 * Scalars are coerced as org.json does: numbers and booleans read as strings, numeric strings
 * read as ints, "true"/"false" (any case) read as booleans. Objects and arrays never read as
 * scalars.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    public static String getString(String key, String defaultValue, JSONObject json) {
        return toString(opt(key, json), defaultValue);
    }

    public static String getString(int index, String defaultValue, JSONArray json) {
        return toString(opt(index, json), defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue, JSONObject json) {
        Object value = opt(key, json);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return defaultValue;
    }

    public static int getInt(String key, int defaultValue, JSONObject json) {
        Object value = opt(key, json);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                try {
                    double d = Double.parseDouble(s);
                    if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                        return (int) d;
                    }
                } catch (NumberFormatException ignored) {
                    // not a number
                }
            }
        }
        return defaultValue;
    }

    public static JSONArray getJSONArray(String key, JSONArray defaultValue, JSONObject json) {
        Object value = opt(key, json);
        return value instanceof JSONArray ? (JSONArray) value : defaultValue;
    }

    /**
     * Returns the array under key; when it is missing, an empty array if emptyIfMissing is true,
     * otherwise null.
     */
    public static JSONArray getJSONArray(String key, JSONObject json, boolean emptyIfMissing) {
        return getJSONArray(key, emptyIfMissing ? new JSONArray() : null, json);
    }

    public static JSONObject getJSONObject(String key, JSONObject defaultValue, JSONObject json) {
        Object value = opt(key, json);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }

    public static JSONObject getJSONObject(int index, JSONObject defaultValue, JSONArray json) {
        Object value = opt(index, json);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }

    /** The value, or null when missing or JSON null. */
    private static Object opt(String key, JSONObject json) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    private static Object opt(int index, JSONArray json) {
        if (json == null) {
            return null;
        }
        Object value = json.opt(index);
        return value == JSONObject.NULL ? null : value;
    }

    private static String toString(Object value, String defaultValue) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return defaultValue;
    }
}
