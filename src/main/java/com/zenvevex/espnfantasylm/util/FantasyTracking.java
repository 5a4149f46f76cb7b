/*
 * Sends page views and events to the analytics library, and every call here tags them for
 * Omniture. Data comes either as a JSON object, whose values are copied into a string map with
 * surrounding whitespace trimmed, or as a map built here for game views and app launches. The
 * pause and resume methods forward activity lifecycle calls to the same library.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;
import android.util.Log;

import com.solrotix.analytics.EspnAnalytics;
import com.solrotix.analytics.EspnAnalyticsTrackingType;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FantasyTracking {
	public static final String TAG = "FantasyTracking";
   
    /**
     * Method to track screen views
     * 
     * @param context
     * @param data the omniture section of a json response; may be null
     */
    public static void track(Context context, JSONObject data){
    	Map<String, String> clickMapObj = new HashMap<String, String>();
		
		if(data != null){
			Iterator<String> iter = data.keys();
			while(iter.hasNext()){
				String key = iter.next();
				try {
					// A key whose value cannot be read as a string is skipped, while the other
					// keys are still copied.
					clickMapObj.put(key, data.getString(key).trim());
				} catch (JSONException e) {
					//if we get here, there has been a parse exception
				}
			}
		}
		
		// Null when data is null or has no pageName key; it is passed on to the library as it is.
		String pageName = clickMapObj.get("pageName");
		EspnAnalytics.trackPage(context, pageName, clickMapObj, EspnAnalyticsTrackingType.OMNITURE);
    }
    
    public static void trackChiclet(Context context, String pageLeagueID, String pageViewType, String pageTitle){
    	Map<String, String> clickMapObj = new HashMap<String, String>();
    	
    	clickMapObj.put("Section", "Game");
    	clickMapObj.put("pageName", ESPNFantasyLMApplication.PRO_SPORT_ABBREV + " - Game");
    	// Joins league id and view type with a plus, e.g. 123 and scores give "123+scores".
    	clickMapObj.put("GameIdentifier", pageLeagueID + "+" + pageViewType);
    	clickMapObj.put("ContentType", pageTitle);
		
    	String pageName = clickMapObj.get("pageName");
		EspnAnalytics.trackPage(context, pageName, clickMapObj, EspnAnalyticsTrackingType.OMNITURE);
    }
    
    public static void trackOnPause(Context context){
    	EspnAnalytics.onPause(context, EspnAnalyticsTrackingType.OMNITURE);
    	Log.d(TAG, "pause");
    }

    public static void trackOnResume(Context context){
    	EspnAnalytics.onResume(context, EspnAnalyticsTrackingType.OMNITURE);
    	Log.d(TAG, "resume");
    }

    public static void trackLaunch(Context context, boolean pushNotificationUsed){
		Map<String, String> clickMapObj = new HashMap<String, String>();
		clickMapObj.put("Section", "Top");
		clickMapObj.put("pageName", "Frontpage");
		
		// Push launches also set Type to News; direct launches set no Type.
		if (pushNotificationUsed) {
			clickMapObj.put("Action", "Push Notification Launch");
			clickMapObj.put("Method", "Push Notification");
			clickMapObj.put("Type", "News");
		}
		else {
			clickMapObj.put("Action", "App Launch");
			clickMapObj.put("Method", "Direct");
		}
		
		// The Action value also serves as the event name, so it is either "Push Notification
		// Launch" or "App Launch".
		String event = clickMapObj.get("Action");
		trackEvent(context, event, clickMapObj);
	}
    
    
    /**
	 * Method to track click/touch events
	 * @param context
	 * @param event name of the event
	 * @param data (parameters that go along with the event)
	 */
    public static void trackEvent(Context context, String event, JSONObject data){
    	Map<String, String> clickMapObj = new HashMap<String, String>();
		
		if(data != null){
			Iterator<String> iter = data.keys();
			while(iter.hasNext()){
				String key = iter.next();
				try {
					clickMapObj.put(key, data.getString(key).trim());
				} catch (JSONException e) {
					//if we get here, there has been a parse exception
				}
			}
		}
		
		// Hands the converted map to the map overload, so both forms end in the same library call.
		trackEvent(context, event, clickMapObj);
    }

    public static void trackEvent(Context context, String event, Map<String, String> jsonData){
		EspnAnalytics.trackEvent(context, event, jsonData, 0, EspnAnalyticsTrackingType.OMNITURE);
    }
}
