package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDGuestConst;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the guest model. The lazy creation in getInstance has no locking.
 */
public final class DIDGuest implements DIDGuestConst {
    private static DIDGuest instance = null;
    private JSONObject guest = null;

    public static DIDGuest getInstance() {
        if (instance == null) {
            instance = new DIDGuest();
        }
        return instance;
    }

    private DIDGuest() {
    }

    /**
     * Update runtime model with new data
     *
     * @param guest DID guest model object as JSON object
     */
    public void update(JSONObject guest) throws GuestException {
        // Null or empty input clears the stored guest without throwing.
        if (DIDUtils.isNullOrEmpty(guest)) {
            this.guest = null;
        } else {
            try {
                // The merge edits the caller's JSON object in place. isNull is true for absent
                // keys as well as JSON null. The second loop therefore fills in old keys the new
                // model lacks entirely.
                if (hasGuest()) {
                    // take values from old JSON if there are keys that [now]
                    // have null values
                    // and the old JSON has that key with a non-null value
                    for (Iterator<String> iter = guest.keys(); iter.hasNext(); ) {
                        String key = iter.next();

                        if (guest.isNull(key) && !getGuestJSON().isNull(key)) {
                            guest.put(key, getGuestJSON().get(key));
                        }
                    }

                    // copy over any non-null keys from the old model that are
                    // missing or null in the new one
                    for (Iterator<String> iter = getGuestJSON().keys(); iter.hasNext(); ) {
                        String key = iter.next();

                        if (guest.isNull(key) && !getGuestJSON().isNull(key)) {
                            guest.put(key, getGuestJSON().get(key));
                        }
                    }
                }

                // propagate local high trust value as long as local token shows trust
                if (hasToken() && getToken().hasHighTrust() && DIDUtils.hasKey(guest, "token")) {
                    guest.getJSONObject("token")
                            .put("high_trust",
                                 DIDUtils.toISO8601Time(getToken().getHighTrust()));
                }

                // Runs after the high trust step, so a propagated high_trust counts when checking
                // for missing timestamps.
                if (DIDUtils.hasKey(guest, "token")) {
                    guest.put("token", setTokenTimestamps(guest.getJSONObject("token")));
                }
            } catch (JSONException e) {
                // do nothing
            }

            // Only the token key is required. On failure the previously stored guest stays in
            // place.
            if (validGuestJSON(guest))
                this.guest = guest;
            else
                throw new GuestException();
        }
    }

    /**
     * Ensures the token carries created, expires and high trust timestamps, filling them in
     * on the client when any of them is missing.
     */
    private JSONObject setTokenTimestamps(JSONObject token) {
        // If any of the three keys is missing, all three setters run on a wrapping DIDToken. The
        // JSON it returns replaces the token.
        if (!DIDUtils.hasKey(token, "created") || !DIDUtils.hasKey(token, "expires")
                || !DIDUtils.hasKey(token, "high_trust")) {
            // create encapsulated JSON and immediately parse to establish timestamps
            DIDToken newToken = new DIDToken(token);
            newToken.setCreated();
            newToken.setExpired();
            newToken.setHighTrust();
            return newToken.getTokenJSON();
        } else {
            return token;
        }
    }

    /**
     * @return JSON guest model object
     */
    public JSONObject getGuestJSON() {
        // Returns the stored object itself, so edits by callers change the model.
        return guest;
    }

    /**
     * @return long value indicating how many seconds remained until the token expires
     */
    public long secondsUntilTokenExpiration() {
        // Returns 0 when there is no guest or no token.
        return hasGuest() && this.hasToken() ? getToken().secondsUntilTokenExpiration() : 0;
    }

    /**
     * @return long value indicating how many seconds remained until low trust is achieved
     */
    public long secondsUntilLowTrust() {
        return hasGuest() && this.hasToken() ? getToken().secondsUntilLowTrust() : 0;
    }

    /**
     * @return JSON token model object
     */
    public JSONObject getTokenJSON() {
        // Null when the token key is absent or its value is not a JSON object.
        if (this.hasToken()) {
            try {
                return guest.getJSONObject("token");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return DIDToken model object
     */
    public DIDToken getToken() {
        // A new DIDToken is built on every call, possibly over null JSON, so it always reflects
        // the current guest.
        return new DIDToken(getTokenJSON());
    }

    /**
     * @return JSON profile model object
     */
    public JSONObject getProfileJSON() {
        if (this.hasProfile()) {
            try {
                return guest.getJSONObject("profile");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return DIDProfile model object
     */
    public DIDProfile getProfile() {
        return new DIDProfile(getProfileJSON());
    }

    /**
     * @return String s2 token for use receiving entitlements
     */
    public String getS2() {
        if (this.hasS2()) {
            try {
                return guest.getString("s2");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return JSON entitlements model object
     */
    public JSONArray getEntitlementsJSONArray() {
        if (this.hasEntitlements()) {
            try {
                return guest.getJSONArray("entitlements");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return DIDEntitlements model object
     */
    public DIDEntitlements getEntitlements() {
        return new DIDEntitlements(getEntitlementsJSONArray());
    }

    /**
     * @return DIDDisplayName model object
     */
    public DIDDisplayName getDisplayName() {
        // Wraps the whole guest object, not just the displayName entry.
        return new DIDDisplayName(guest);
    }

    /**
     * @return JSON display name model object
     */
    public JSONObject getDisplayNameJSON() {
        if (this.hasDisplayName()) {
            try {
                return guest.getJSONObject("displayName");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return String value of the ETag value
     */
    public String getEtag() {
        if (this.hasEtag()) {
            try {
                return guest.getString("etag");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return true if there is guest data, false otherwise
     */
    public boolean hasGuest() {
        return !DIDUtils.isNullOrEmpty(guest);
    }

    /**
     * @return true if there is token data, false otherwise
     */
    public boolean hasToken() {
        return DIDUtils.hasKey(guest, "token");
    }

    /**
     * @return true if there is profile data, false otherwise
     */
    public boolean hasProfile() {
        return DIDUtils.hasKey(guest, "profile");
    }

    /**
     * @return true if there is display name data, false otherwise
     */
    public boolean hasDisplayName() {
        return DIDUtils.hasKey(guest, "displayName");
    }

    /**
     * @return true if there is S2 data, false otherwise
     */
    public boolean hasS2() {
        return DIDUtils.hasKey(guest, "s2");
    }

    /**
     * @return true if there is entitlements data, false otherwise
     */
    public boolean hasEntitlements() {
        // An empty array or a non-array value counts as no entitlements.
        boolean hasEntitlements = false;

        try {
            if (DIDUtils.hasKey(guest, "entitlements")) {
                JSONArray array = guest.getJSONArray("entitlements");
                hasEntitlements = array.length() > 0;
            }
        } catch (JSONException e) {
            hasEntitlements = false;
        }

        return hasEntitlements;
    }

    /**
     * Static, so update can check a candidate before storing it.
     */
    static boolean validGuestJSON(JSONObject candidateGuestObject) {
        boolean validGuest = true;

        if (DIDUtils.isNullOrEmpty(candidateGuestObject)) {
            validGuest = false;
        } else if (!DIDUtils.hasKey(candidateGuestObject, "token")) {
            // NOTE: token is the only required element of guest model object
            validGuest = false;
        }

        return validGuest;
    }

    /**
     * @return true if there is etag data, false otherwise
     */
    public boolean hasEtag() {
        return DIDUtils.hasKey(guest, "etag");
    }

    /**
     * Inner class, so an instance can only be created through a DIDGuest.
     */
    public class GuestException extends Exception {
        private static final long serialVersionUID = 1L;
        private static final String DEFAULT_MESSAGE = "Invalid DIDGuest object";

        public GuestException() {
            super(DEFAULT_MESSAGE);
        }
    }
}
