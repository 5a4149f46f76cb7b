package com.solrotix.adsdk;

/**
 * The kind of ad asked for; {@link #toString()} is the value sent as ";int=" in the ad request.
 */
public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial");

    private final String mValue;

    AdType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
