package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * The guest's display name, read from the whole guest object ({"displayName":{"displayName":...}}).
 */
public class DIDDisplayName {

    private final JSONObject displayName;

    public DIDDisplayName(JSONObject guest) {
        this.displayName = DIDUtils.getJSONObject(guest, "displayName");
    }

    public String getDisplayName() {
        return DIDUtils.getString(displayName, "displayName");
    }
}
