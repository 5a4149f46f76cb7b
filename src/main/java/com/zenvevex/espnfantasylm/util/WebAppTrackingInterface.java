package com.zenvevex.espnfantasylm.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages' "AndroidTracking" object: AndroidTracking.track(json) records a page view and
 * AndroidTracking.trackEvent(name, json) an event, both through FantasyTracking. Text that is not
 * a JSON object is tracked without data.
 */
public class WebAppTrackingInterface {
	private Context mContext;

	public WebAppTrackingInterface(Context context) {
		mContext = context;
	}

	@JavascriptInterface
	public void track(String json) {
		FantasyTracking.track(mContext, toJson(json));
	}

	@JavascriptInterface
	public void trackEvent(String event, String json) {
		FantasyTracking.trackEvent(mContext, event, toJson(json));
	}

	private static JSONObject toJson(String json) {
		try {
			return json != null ? new JSONObject(json) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
