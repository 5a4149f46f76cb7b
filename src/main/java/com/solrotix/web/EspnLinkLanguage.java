/*
 * Declares the methods a web page can call through a JavaScript bridge, each marked
 * @JavascriptInterface, leaving most as abstract methods for subclasses. loadExternalURL,
 * loadMinibrowserWithURL and playVideo have shared bodies, and the last two forward to their
 * fuller forms with null for the extra argument, so a subclass handles each action in one method.
 * String constants for bridge and command names are also declared here.
 */
package com.solrotix.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.solrotix.utilities.EspnUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public abstract class EspnLinkLanguage {

	private static final String TAG = "LINK_LANGUAGE";
	public static final String LINK_OBJECT = "linklanguage";

	public static final String LOAD_BROWSER_URL_AUTHENTICATED = "loadMinibrowserWithURLAuthenticated";
	public static final String SHOW_ARTICLE_WITH_URL_AND_TRACKING = "showArticleWithUrlAndTracking";
	public static final String LOAD_CLUBHOUSE = "loadClubhouseWithUID";
	public static final String LOAD_EXTERNAL_URL = "loadExternalURL";

	// Link language mContext used to start new activities/intents
	//
	private Context mContext;

	/**
	 * Keeps the context for opening external links.
	 */
	public EspnLinkLanguage(Context context){
		mContext = context;
	}
	/**
	* 		CALLED METHODS FROM CLIENT
	*/
	@JavascriptInterface
	public abstract void fetchFavorites(String paramsUrl);

	@JavascriptInterface
	public void loadExternalURL(String paramsUrl, String paramStoreUrl){
		EspnUtils.handleExternalLink(mContext, paramsUrl, paramStoreUrl);
	}

	/**
	*
	* @param paramUrl - the url to open in the mini browser
	*/
	@JavascriptInterface
	public void loadMinibrowserWithURL(String paramUrl) {
		// Forwards with a null ad so subclasses implement the mini-browser action once.
		loadMinibrowserWithURLAndAd(paramUrl, null); 
	}

	@JavascriptInterface
	public abstract void loadMinibrowserWithURLAndAd(String url, String ad);
	
	@JavascriptInterface
	public abstract void loadSettingsView();

	@JavascriptInterface
	public abstract void playVideoWithOmniture(String videoUrl, String siteSection, String id, String omnitureID);

	@JavascriptInterface
	public void playVideo(String videoUrl, String siteSection, String id) {
		// Forwards with a null tracking id so subclasses implement playback once.
		playVideoWithOmniture(videoUrl, siteSection, id, null); 
	}
	
	@JavascriptInterface
	public abstract void openSignIn();

	@JavascriptInterface
	public abstract void sendJSONMessage(String data) throws JsonParseException, JsonMappingException, IOException;


}
