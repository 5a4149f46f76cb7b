package com.evtetec.id.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional settings sent with a lightbox request, merged into {"optionalConfigs":{...}}.
 */
public class DIDOptionalConfigs {

    private final JSONObject configs;

    public DIDOptionalConfigs(JSONObject configs) {
        this.configs = configs != null ? configs : new JSONObject();
    }

    /**
     * A copy, so callers may change it freely.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject(configs.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
