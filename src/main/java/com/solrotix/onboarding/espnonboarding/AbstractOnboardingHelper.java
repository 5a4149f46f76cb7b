package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/**
 * What an app supplies to onboarding (urls, art, identity settings) and the hooks onboarding
 * calls. The success hooks tell the app through the local broadcasts LOGIN_SUCCESSFUL and
 * REGISTER_SUCCESSFUL and close the onboarding screens.
 */
public abstract class AbstractOnboardingHelper {

    public abstract EspnOnboarding.LightBoxEnv getDisneyIDEnv();

    public abstract void onTrackPage(String pageName);

    public abstract void onActivityPause(Context context);

    public abstract void onActivityResume(Context context);

    public abstract void onActivityDestroy(Context context);

    public abstract void onOptIn(String zipCode);

    public abstract String getLoginUrl();

    public abstract String getRegisterUrl();

    public abstract Uri getFacebookConnectUrl();

    public abstract int getLogoResource();

    public abstract boolean shouldUseLaterText();

    public abstract String getDisneyIDClientID(Context context);

    public abstract String getDisneyIDCSS(Context context);

    public abstract List<WelcomeImagePhoto> getWelcomeImagePhotos();

    public void onSignInSuccessful(Activity activity) {
        finishOnboarding(activity, "LOGIN_SUCCESSFUL");
    }

    public void onRegisterSuccess(Activity activity) {
        finishOnboarding(activity, "REGISTER_SUCCESSFUL");
    }

    /**
     * Called before the success hooks; the app's landing screen is opened by its own receivers.
     */
    public void onStartLandingIntent(Activity activity, boolean firstLogin) {
        EspnUserManager.getInstance(activity).setPassOnboarding(true);
    }

    public void onGetStartedClicked(Activity activity, boolean useSupport) {
        EspnUserManager.getInstance(activity).register(activity, useSupport);
    }

    private static void finishOnboarding(Context context, String action) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(new Intent(action));
        manager.sendBroadcast(new Intent(EspnOnboardingActivity.FINISH_ONBOARDING_ACTION));
    }
}
