/*
 * Parses the bootstrap feed once in the constructor. Nothing but the error is read when EspnModel
 * found one, so then every field keeps its Java default.
 */
package com.zenvevex.espnfantasylm.model;

import android.app.Application;

import org.json.JSONObject;

/**
 * The bootstrap feed: the screen to start with, the newest app version and its upgrade message,
 * the user's insider state and the alert and bottom-line urls.
 */
public class BootStrapModel extends EspnModel {

	/**
	 * Inner, not static, so it can use the enclosing model's getString; a missing TITLE or MESSAGE
	 * gives null.
	 */
	public class AppUpgradeMessage {
		private String mTitle;
		private String mMessage;

		AppUpgradeMessage(JSONObject message) {
			mTitle = getString("TITLE", null, message);
			mMessage = getString("MESSAGE", null, message);
		}

		public String getTitle() {
			return mTitle;
		}

		public String getMessage() {
			return mMessage;
		}
	}

	private UiScreenModel mInitialUiScreen;
	private String mLatestVersion;
	private AppUpgradeMessage mAppUpgradeMessage;
	private boolean mInsiderActive;
	private String mBottomLineFeed;
	private String mSubscribeAlertsUrl;
	private String mUnsubscribeAlertsUrl;

	public BootStrapModel(JSONObject bootstrap, Application application) {
		super(bootstrap);
		// On an error, the screen, message and urls stay null, the version too, and insider stays
		// false.
		if (!hasError()) {
			JSONObject screen = getJSONObject("INITIAL-UI-SCREEN", null, bootstrap);
			if (screen != null) {
				mInitialUiScreen = new UiScreenModel(screen);
			}
			// An empty string when the key is missing, but null when the feed had an error.
			mLatestVersion = getString("LATEST-VERSION", "", bootstrap);
			JSONObject message = getJSONObject("APP-UPGRADE-MESSAGE", null, bootstrap);
			if (message != null) {
				mAppUpgradeMessage = new AppUpgradeMessage(message);
			}
			// False when the key is missing.
			mInsiderActive = getBoolean("INSIDER-ACTIVE", false, bootstrap);
			mBottomLineFeed = getString("BOTTOM-LINE-FEED", null, bootstrap);
			mSubscribeAlertsUrl = getString("SUBSCRIBE-ALERTS-URL", null, bootstrap);
			mUnsubscribeAlertsUrl = getString("UNSUBSCRIBE-ALERTS-URL", null, bootstrap);
		}
	}

	public UiScreenModel getInitialUiScreen() {
		return mInitialUiScreen;
	}

	public String getLatestVersionAvailableFromFeed() {
		return mLatestVersion;
	}

	/**
	 * True only when the feed had no error and included APP-UPGRADE-MESSAGE.
	 */
	public boolean hasAppUpgradeMessage() {
		return mAppUpgradeMessage != null;
	}

	public AppUpgradeMessage getAppUpgradeMessage() {
		return mAppUpgradeMessage;
	}

	public boolean isInsiderActive() {
		return mInsiderActive;
	}

	public String getBottomLineFeed() {
		return mBottomLineFeed;
	}

	public String getSubscribeAlertsUrl() {
		return mSubscribeAlertsUrl;
	}

	public String getUnsubscribeAlertsUrl() {
		return mUnsubscribeAlertsUrl;
	}
}
