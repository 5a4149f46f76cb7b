/*
 * Fills the shared external-data profile from a Facebook user, tagging it with the Facebook
 * namespace at construction and reshaping the birthday and gender values on the way in.
 */
package com.evtetec.id.android.facebook;

import com.evtetec.id.android.external.DIDExternalData;
import com.facebook.model.GraphUser;

public class DIDFacebookData extends DIDExternalData {

    public DIDFacebookData() {
        setNamespace(DIDFacebookExternal.FACEBOOK_NAMESPACE);
    }

    @Override
    public void parseSocialData(Object data) {
        // Anything but a GraphUser fails this cast with a ClassCastException, and null skips all
        // parsing. The email property serves as both account name and email.
        GraphUser fbUser = (GraphUser)data;
        if(fbUser != null) {
            setAccountName((String)fbUser.getProperty("email"));
            setEmail((String)fbUser.getProperty("email"));
            setExternalId(fbUser.getId());
            setDateOfBirth(fbUser.getBirthday());
            setFirstName(fbUser.getFirstName());
            setMiddleName(fbUser.getMiddleName());
            setLastName(fbUser.getLastName());
            setDisplayName(fbUser.getUsername());

            // Gender codes: "male" in any letter case gives "1", "female" gives "2", and any other
            // value or none gives "0".
            String gender = (String)fbUser.getProperty("gender");

            if (gender != null) {

                if (gender.equalsIgnoreCase("male")) {

                    setGender("1");

                } else if (gender.equals("female")) {

                    setGender("2");

                } else {
                    setGender("0");
                }

            } else {
                setGender("0");
            }
        }
    }

    /**
     * Converts a Facebook birthday (MM/DD/YYYY) into YYYY-MM-DD.
     */
    @Override
    public void setDateOfBirth(String dateOfBirth) {
        // Example: "07/04/1990" splits into three parts and is stored as "1990-07-04". Null, empty
        // or slash-free text is stored unchanged, and slashed text without three parts stores
        // nothing.
        if(dateOfBirth == null || dateOfBirth.length() == 0 || !dateOfBirth.contains("/")) {
            super.setDateOfBirth(dateOfBirth);
        }
        else {
            String[] split = dateOfBirth.split("/");
            if(split.length == 3) {
                StringBuilder builder = new StringBuilder();
                builder.append(split[2]).append("-");
                builder.append(split[0]).append("-");
                builder.append(split[1]);
                super.setDateOfBirth(builder.toString());
            }
        }
    }
}
