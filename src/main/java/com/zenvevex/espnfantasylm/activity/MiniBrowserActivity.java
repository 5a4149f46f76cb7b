package com.zenvevex.espnfantasylm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrotix.adsdk.AdView;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.web.EspnWebBrowserActivity;
import com.solrotix.web.JavascriptMethod;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.util.FantasyTracking;

import java.util.Map;

import org.json.JSONObject;

/**
 * The in-app browser: opens the "url" extra (as the browser's browser_url), or browser_url when
 * given alone, titled by the "title" extra. It shows no ad and adds nothing to the url.
 */
public class MiniBrowserActivity extends EspnWebBrowserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent.hasExtra("url")) {
			intent.putExtra(BROWSER_URL, intent.getStringExtra("url"));
		}
		super.onCreate(savedInstanceState);
		if (intent.getStringExtra("title") != null) {
			setTitle(intent.getStringExtra("title"));
		}
	}

	@Override
	protected String processShareUrl(String url) {
		return url;
	}

	@Override
	protected void loadAd() {
	}

	@Override
	protected Map<String, String> getAdditionalParamsForUrl(String url) {
		return null;
	}

	@Override
	protected String processOpenNativeUrl(String url) {
		return url;
	}

	@Override
	protected void trackShare(Intent callBackIntent) {
		FantasyTracking.trackEvent(this, "Share", (JSONObject) null);
	}

	/** A sign-in in the page: later requests carry the new cookies, and the menu reloads. */
	public void onLoginStatusChanged(boolean isLoggedIn) {
		if (isLoggedIn) {
			ESPNFantasyLMApplication.setCookies(getApplicationContext());
			ESPNFantasyLMApplication.setForceMainMenuReload(true);
		}
	}

	public boolean useAboutBlankOnPause() {
		return false;
	}

	// No ad is loaded, so the ad callbacks have nothing to do.
	public void onAdLoaded(AdView adView) {
	}

	public void onAdCompleted() {
	}

	public void shouldTrackAnalyticsEvent(String event, String creativeId, String advertiser, String interactionType) {
	}

	public boolean shouldOverrideVideoOpening(String url) {
		return false;
	}

	public void openVideoAtUrl(String url) {
	}

	public boolean shouldOverrideBrowserOpening(String url) {
		return false;
	}

	public void openBrowserWithUrl(String url) {
	}

	public void openSignIn() {
		if (EspnOnboarding.getInstance() != null) {
			EspnOnboarding.getInstance().startOnboardingActivity(this);
		}
	}

	public void loadMiniBrowswerWithURLAndAd(String url, String paramsUrl) {
		startActivity(new Intent(this, MiniBrowserActivity.class).putExtra("url", url));
	}

	public void openSettings() {
	}

	public void fetchFavorites(String paramsUrl) {
	}

	public void updateEvent(ObjectNode params) {
	}

	public void JSONMessage(String command, ObjectNode params, JavascriptMethod callback) {
	}
}
