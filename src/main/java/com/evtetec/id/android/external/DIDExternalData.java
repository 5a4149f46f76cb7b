/*
 * Holds the identity an external login provider returns and turns it into the JSON input for a
 * login request. The namespace, external id and external token live in plain fields, while every
 * profile value is a string kept under its key in one JSONObject, which the named setters and
 * getters reach through setProfileData and getProfileData. Subclasses fill the object by
 * overriding parseSocialData, and getLoginInput then reads the fields and the email back out.
 */
package com.evtetec.id.android.external;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DIDExternalData {

    public static final String NAMESPACE_KEY = "namespace";

    public static final String EXTERNAL_ID_KEY = "externalId";

    public static final String EXTERNAL_TOKEN_KEY = "externalToken";

    public static final String EMAIL_KEY = "email";

    public static final String ACCOUNT_NAME_KEY = "accountName";

    public static final String USER_PROFILE_KEY = "userProfile";

    private String namespace = null;

    private String externalId = null;

    private String externalToken = null;

    private JSONObject profile = new JSONObject();

    /**
     * Does nothing here; subclasses override it to copy a provider's user object into these
     * fields.
     */
    public void parseSocialData(Object data) {
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setExternalToken(String externalToken) {
        this.externalToken = externalToken;
    }

    /**
     * Recreates the object if setProfileJSON was given null, so the setters keep working; a
     * JSONException from put is swallowed and leaves the profile as it was.
     */
    protected void setProfileData(String key, String value) {
        if (profile == null) {
            profile = new JSONObject();
        }
        try {
            profile.put(key, value);
        } catch (JSONException e) {
            // can't set the key - not a big deal.
        }
    }

    public void setAccountName(String accountName) {
        setProfileData(ACCOUNT_NAME_KEY, accountName);
    }

    public void setEmail(String email) {
        setProfileData(EMAIL_KEY, email);
    }

    public void setDateOfBirth(String dateOfBirth) {
        setProfileData("dateOfBirth", dateOfBirth);
    }

    public void setPrefix(String prefix) {
        setProfileData("prefix", prefix);
    }

    public void setFirstName(String firstName) {
        setProfileData("firstName", firstName);
    }

    public void setMiddleName(String middleName) {
        setProfileData("middleName", middleName);
    }

    public void setLastName(String lastName) {
        setProfileData("lastName", lastName);
    }

    public void setSuffix(String suffix) {
        setProfileData("suffix", suffix);
    }

    public void setDisplayName(String displayName) {
        setProfileData("displayName", displayName);
    }

    public void setGender(String gender) {
        setProfileData("gender", gender);
    }

    public void setLanguagePreference(String languagePreference) {
        setProfileData("languagePreference", languagePreference);
    }

    public void setProfileJSON(JSONObject profile) {
        this.profile = profile;
    }

    /**
     * A null string leaves the current profile untouched, while text that does not parse as a JSON
     * object replaces it with an empty one, dropping every earlier profile value.
     */
    public void setProfileString(String profile) {
        if (profile != null) {
            try {
                setProfileJSON(new JSONObject(profile));
            } catch (JSONException e) {
                setProfileJSON(new JSONObject());
            }
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getExternalToken() {
        return externalToken;
    }

    /**
     * isNull is true both for an absent key and for a JSON null, so either gives null, and a value
     * getString cannot read also ends as null through the empty catch.
     */
    private String getProfileData(String key) {
        if (profile != null && !profile.isNull(key)) {
            try {
                return profile.getString(key);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public String getAccountName() {
        return getProfileData(ACCOUNT_NAME_KEY);
    }

    public String getEmail() {
        return getProfileData(EMAIL_KEY);
    }

    public String getDateOfBirth() {
        return getProfileData("dateOfBirth");
    }

    public String getPrefix() {
        return getProfileData("prefix");
    }

    public String getFirstName() {
        return getProfileData("firstName");
    }

    public String getMiddleName() {
        return getProfileData("middleName");
    }

    public String getLastName() {
        return getProfileData("lastName");
    }

    public String getSuffix() {
        return getProfileData("suffix");
    }

    public String getDisplayName() {
        return getProfileData("displayName");
    }

    public String getGender() {
        return getProfileData("gender");
    }

    public String getLanguagePreference() {
        return getProfileData("languagePreference");
    }

    /**
     * Returns the stored object itself, not a copy, so changes made through it alter this data; it
     * is null after setProfileJSON(null).
     */
    public JSONObject getProfileJSON() {
        return profile;
    }

    public String getProfileString() {
        return (profile != null ? profile.toString() : null);
    }

    /**
     * Builds the body for an external login from the namespace, external id and token, adding the
     * email only when the profile has one. A JSONException makes the whole result null, so callers
     * must check for it.
     */
    public JSONObject getLoginInput() {
        JSONObject loginInput = new JSONObject();

        try {
            loginInput.put(NAMESPACE_KEY, getNamespace());
            loginInput.put(EXTERNAL_ID_KEY, getExternalId());
            loginInput.put(EXTERNAL_TOKEN_KEY, getExternalToken());
            if (getEmail() != null) {
                loginInput.put(EMAIL_KEY, getEmail());
            }
        } catch (JSONException e) {
            loginInput = null;
        }

        return loginInput;
    }

}
