package com.evtetec.id.android;

/**
 * This is used for storing keys used by Shared Preference.
 */
final class SharedPreferenceUtils {

    /**
     * Preference file name. Renaming it leaves values stored under the old name unread.
     */
    static final String DID_CONFIG_PREF = "did_config_pref"; // name for the global settings created in the "did" section
}
