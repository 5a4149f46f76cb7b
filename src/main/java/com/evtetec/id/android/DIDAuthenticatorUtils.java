/*
 * Builds the local-data payloads for the guest authenticator. Each is a JSON object whose "keys"
 * object maps the client-id-based storage key to a value: the current token's authenticator when
 * storing, or an empty string when retrieving. The JSON text is wrapped in DIDLocalData, and a
 * LocalDataException makes the public methods return null, so callers must handle null.
 */
package com.evtetec.id.android;

import org.json.JSONObject;

public class DIDAuthenticatorUtils {

    public static DIDLocalData createAuthenticatorData() {
        String rawAuthenticatorData = createRawAuthenticatorData();
        DIDLocalData authenticatorData = null;

        try {
            authenticatorData = new DIDLocalData(rawAuthenticatorData);
        } catch (DIDLocalData.LocalDataException e) {
            // do nothing
        }

        return authenticatorData;
    }

    private static String createRawAuthenticatorData() {
        String authenticatorStorageKey = retrieveAuthenticatorKey();
        String authenticatorValue = DIDGuest.getInstance().getToken().getAuthenticator();

        JSONObject keysJSON = new JSONObject();
        JSONObject authenticatorJSON = new JSONObject();

        try {
            authenticatorJSON.put(authenticatorStorageKey, authenticatorValue);
            keysJSON.put("keys", authenticatorJSON);
        } catch (Exception e) {
            // do nothing
        }

        // Renders compact JSON; for client id "abc" the result is {"keys":{"abc.auth":...}} with
        // the authenticator as the value.
        return keysJSON.toString();
    }

    public static DIDLocalData createAuthenticatorRetrievalKey() {
        DIDLocalData authenticatorRetrievalKey = null;

        try {
            authenticatorRetrievalKey = new DIDLocalData(createRawAuthenticatorRetrievalKey());
        } catch (DIDLocalData.LocalDataException e) {
            // do nothing
        }

        return authenticatorRetrievalKey;
    }

    private static String createRawAuthenticatorRetrievalKey() {
        String rawAuthenticatorKey = retrieveAuthenticatorKey();

        JSONObject keysJSON = new JSONObject();
        JSONObject authenticatorJSON = new JSONObject();

        try {
            // Same key that createRawAuthenticatorData stores under, paired with an empty string
            // instead of the authenticator.
            authenticatorJSON.put(rawAuthenticatorKey, "");
            keysJSON.put("keys", authenticatorJSON);
        } catch (Exception e) {
            // do nothing
        }

        return keysJSON.toString();
    }

    public static String retrieveAuthenticatorKey() {
        // For example, client id "abc" gives "abc.auth".
        return DIDSessionConfig.getClientId() + ".auth";
    }
}
