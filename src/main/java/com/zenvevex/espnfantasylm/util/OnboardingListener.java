/*
 * Supplies the onboarding library with this app's settings through one lazily created shared
 * instance: login, registration and Facebook-connect URLs from the application singleton, and the
 * logo, client id and CSS override from resources. Its welcome images are one entry built from the
 * onboarding background color. A staging flag chooses between the staging and production
 * environment. When the onboarding activity is destroyed it sends a local START_LANDING_INTENT
 * broadcast; the page-tracking, opt-in, pause and resume callbacks do nothing.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.solrotix.espnfantasylm.R;
import com.solrotix.onboarding.espnonboarding.AbstractOnboardingHelper;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.WelcomeImagePhoto;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;

import java.util.ArrayList;
import java.util.List;

public class OnboardingListener extends AbstractOnboardingHelper {

	private static OnboardingListener mInstance;
	private static String TAG = "OnboardingListener";
	private boolean isInStaging;

	/**
	 * The staging flag lives on this shared instance, so a value set through setIsInStaging is
	 * what getDisneyIDEnv reads for every caller.
	 */
	public static OnboardingListener getInstance() {
		if (mInstance == null) {
			mInstance = new OnboardingListener();
		}
		return mInstance;
	}

	@Override
	public EspnOnboarding.LightBoxEnv getDisneyIDEnv() {
		// PROD unless setIsInStaging(true) has been called, since the flag starts false.
		return isInStaging ? EspnOnboarding.LightBoxEnv.STG: EspnOnboarding.LightBoxEnv.PROD;
	}

	@Override
	public void onTrackPage(String pageName) {}

	@Override
	public void onActivityPause(Context context) {
	}

	@Override
	public void onActivityResume(Context context) {
	}

	@Override
	public void onActivityDestroy(Context context) {
		// broadcast that the landing screen should be started
		Intent bIntent = new Intent("START_LANDING_INTENT");
        // Sent through a local broadcast manager built from the onboarding application context, so
        // only receivers registered in this process for that action get it.
        LocalBroadcastManager.getInstance(EspnOnboarding.getInstance().getApplicationContext()).sendBroadcast(bIntent);
	}

	@Override
	public void onOptIn(String zipCode) {}

	@Override
	public String getLoginUrl() {
		return ESPNFantasyLMApplication.getSingleton().getLoginUrl();
	}

	@Override
	public String getRegisterUrl() {
		return ESPNFantasyLMApplication.getSingleton().getRegistrationUrl();
	}

	@Override
	public Uri getFacebookConnectUrl() {
		// Uri.parse does not validate its input, so a malformed string still yields a Uri rather
		// than an error.
		return Uri.parse(ESPNFantasyLMApplication.getSingleton().getFacebookConnectUrl());
	}

	@Override
	public int getLogoResource() {
		return R.drawable.onboarding_logo;
	}

	@Override
	public boolean shouldUseLaterText() {
		return false;
	}

	@Override
    public String getDisneyIDClientID(Context context) {
        return context.getString(R.string.CLIENT_ID);
    }

	@Override
	public String getDisneyIDCSS(Context context) {
		return context.getString(R.string.css_override);
	}

	@Override
	public List<WelcomeImagePhoto> getWelcomeImagePhotos()
	{
	    // A new list on each call, holding exactly one image.
	    List<WelcomeImagePhoto> welcomeImagePhotos = new ArrayList<WelcomeImagePhoto>();
	    WelcomeImagePhoto photo = new WelcomeImagePhoto(R.color.onboarding_background);
	    welcomeImagePhotos.add(photo);
	    return welcomeImagePhotos;
	}

	public void setIsInStaging(boolean inStaging) {
		this.isInStaging = inStaging;
	}

	public boolean isInStaging() {
		return isInStaging;
	}

}
