/*
 * Each constant carries its two-letter ISO 639-1 language code and returns itself as the value
 * that EspnUserManager.BaseSupportedLanguage asks for.
 */
package com.solrotix.onboarding.espnonboarding;

/**
 * The languages the onboarding pages are offered in.
 */
public enum BaseSupportedLocalization implements EspnUserManager.BaseSupportedLanguage {
    ENGLISH("en"),
    SPANISH("es");

    private final String mLanguage;

    BaseSupportedLocalization(String language) {
        mLanguage = language;
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public BaseSupportedLocalization getValue() {
        return this;
    }
}
