/*
 * Stand-in for com.google.android.gms.ads.AdSize from the ads SDK
 * (play-services-ads, not served). Only the member the app uses.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
