package com.solrotix.espnfantasyhockey;

/** Build constants; ESPNFantasyLMApplication.getBuildConfigValue reads IS_QA by reflection. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solrotix.espnfantasyhockey";
    public static final Boolean IS_QA = false;

    private BuildConfig() {
    }
}
