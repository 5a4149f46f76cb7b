/*
 * Wraps the guest's entitlements array, kept by reference exactly as passed in.
 */
package com.evtetec.id.android;

import org.json.JSONArray;

/**
 * The guest's entitlements ([{"productId":...}]).
 */
public class DIDEntitlements {

    private final JSONArray entitlements;

    public DIDEntitlements(JSONArray entitlements) {
        this.entitlements = entitlements;
    }
}
