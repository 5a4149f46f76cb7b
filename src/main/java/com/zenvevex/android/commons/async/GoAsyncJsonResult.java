package com.zenvevex.android.commons.async;

import com.zenvevex.android.commons.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for results parsed from JSON. The helpers forward to {@link JSONUtil}, so models can
 * call them unqualified; each returns its default on any miss and never throws.
 */
public class GoAsyncJsonResult extends GoAsyncResult {

    public static String getString(String key, String defaultValue, JSONObject json) {
        return JSONUtil.getString(key, defaultValue, json);
    }

    public static String getString(int index, String defaultValue, JSONArray json) {
        return JSONUtil.getString(index, defaultValue, json);
    }

    public static boolean getBoolean(String key, boolean defaultValue, JSONObject json) {
        return JSONUtil.getBoolean(key, defaultValue, json);
    }

    public static int getInt(String key, int defaultValue, JSONObject json) {
        return JSONUtil.getInt(key, defaultValue, json);
    }

    public static JSONArray getJSONArray(String key, JSONArray defaultValue, JSONObject json) {
        return JSONUtil.getJSONArray(key, defaultValue, json);
    }

    /**
     * Returns the array under key; when it is missing, an empty array if emptyIfMissing is true,
     * otherwise null.
     */
    public static JSONArray getJSONArray(String key, JSONObject json, boolean emptyIfMissing) {
        return JSONUtil.getJSONArray(key, json, emptyIfMissing);
    }

    public static JSONObject getJSONObject(String key, JSONObject defaultValue, JSONObject json) {
        return JSONUtil.getJSONObject(key, defaultValue, json);
    }

    public static JSONObject getJSONObject(int index, JSONObject defaultValue, JSONArray json) {
        return JSONUtil.getJSONObject(index, defaultValue, json);
    }
}
