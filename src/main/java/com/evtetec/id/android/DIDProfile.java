/*
 * Reads the guest's profile one key at a time from the wrapped JSON object, handing every lookup
 * to DIDUtils. The has-methods let a caller check whether the age band or detected country key is
 * present before reading its value.
 */
package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * The guest's profile. A null profile answers null to every getter.
 */
public class DIDProfile {

    /**
     * Kept by reference, so later changes to the passed object show through the getters.
     */
    private final JSONObject profile;

    public DIDProfile(JSONObject profile) {
        this.profile = profile;
    }

    public boolean hasAgeBand() {
        return DIDUtils.hasKey(profile, "ageBand");
    }

    public String getAgeBand() {
        return DIDUtils.getString(profile, "ageBand");
    }

    public boolean hasCountryCodeDetected() {
        return DIDUtils.hasKey(profile, "countryCodeDetected");
    }

    public String getCountryCodeDetected() {
        return DIDUtils.getString(profile, "countryCodeDetected");
    }

    public String getUsername() {
        return DIDUtils.getString(profile, "username");
    }

    public String getFirstName() {
        return DIDUtils.getString(profile, "firstName");
    }

    public String getLastName() {
        return DIDUtils.getString(profile, "lastName");
    }

    /**
     * "0" unknown, "1" male, "2" female.
     */
    public String getGender() {
        return DIDUtils.getString(profile, "gender");
    }

    /**
     * yyyy-MM-dd
     */
    public String getDateOfBirth() {
        return DIDUtils.getString(profile, "dateOfBirth");
    }
}
