package com.solrotix.onboarding.espnonboarding;

/**
 * One image of the onboarding screen's background.
 */
public class WelcomeImagePhoto {
    private final int mImageResource;

    public WelcomeImagePhoto(int imageResource) {
        mImageResource = imageResource;
    }

    public int getImageResource() {
        return mImageResource;
    }
}
