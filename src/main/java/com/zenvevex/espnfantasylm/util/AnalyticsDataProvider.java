/*
 * Supplies user, login and tracking-configuration values to the analytics library through one
 * lazily created instance, which keeps the context passed on first creation. User identity comes
 * from the ESPN user manager: the credential id when signed in, otherwise the application's device
 * id. The login type combines that sign-in state with whether a Facebook session is active. The
 * other answers are fixed: tracking settings come from application constants, the favorites,
 * premium, logging and alert-preference checks return false, and the Localytics key is null.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;

import com.solrotix.analytics.AnalyticsInitializationDataProvider;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.facebook.Session;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;

public class AnalyticsDataProvider implements AnalyticsInitializationDataProvider {
	private Context mContext;
	private static AnalyticsDataProvider sInstance;
	
	public String getSwid() {
		EspnUserManager userManager = EspnUserManager.getInstance(mContext.getApplicationContext());
		return userManager.isLoggedIn()
				? userManager.getEspnCredentialSwid()
						: ESPNFantasyLMApplication.DEVICE_ID;
	}
	
	public boolean isLoggedIn()
	{
		EspnUserManager userManager =
				EspnUserManager.getInstance(mContext.getApplicationContext());
		return userManager.isLoggedIn();
	}

	private static final String ANONYMOUS = "Anonymous";
	private static final String FACEBOOK = "Facebook";
	private static final String ESPN_SIGN_IN = "ESPN";
	public String getLoginType()
	{
		Session session = Session.getActiveSession();
		boolean isFacebook = session != null;
		boolean isLoggedIn = isLoggedIn();
		// Facebook when logged in with an active Facebook session, ESPN when logged in without
		// one, and Anonymous when not logged in, whatever the session state.
		return (isLoggedIn && isFacebook)
				? FACEBOOK
						: (isLoggedIn && !isFacebook)
								? ESPN_SIGN_IN : ANONYMOUS;
	}
	
	public boolean hasFavorites()
	{
		return false;
	}
	
	public boolean isPremiumUser() {
		return false;
	}
	
	public String getVisitorId()
	{
		return ESPNFantasyLMApplication.DEVICE_ID;
	}

	@Override
	public boolean isLoggingEnabled() {
		return false;
	}

	@Override
	public String getOmnitureChannel() {
		return ESPNFantasyLMApplication.TRACKING_CHANNEL;
	}

	@Override
	public String getOmnitureRSID() {
		return ESPNFantasyLMApplication.TRACKING_RS;
	}

	@Override
	public String getOmnitureTrackingServer() {
		return ESPNFantasyLMApplication.TRACKING_SERVER;
	}

	@Override
	public String getOmnitureAppName() {
		return ESPNFantasyLMApplication.TRACKING_APP_NAME;
	}

	@Override
	public String getLocalyticsKey() {
		return null;
	}

	@Override
	public boolean hasAlertPrefs() {
		return false;
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance; the context passed on later calls is ignored.
	 */
	public static AnalyticsDataProvider getInstance(Context context)
	{
		if (sInstance == null) {
			synchronized (AnalyticsDataProvider.class) {
				if (sInstance == null) {
					sInstance = new AnalyticsDataProvider(context);
				}
			}
		}

		return sInstance;
	}
	
	private AnalyticsDataProvider(Context context)
	{
		mContext = context;
	}
}
