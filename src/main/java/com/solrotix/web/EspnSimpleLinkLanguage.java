/*
 * Implements the bridge by forwarding page calls to an EspnLinkLanguageListener, ignoring them
 * when no listener is set. Video playback instead goes straight to EspnVideoPlayer and uses only
 * the URL. sendJSONMessage parses a JSON message into a command name, params and an optional
 * callback name, sends update events to updateEvent, and sends every other command to JSONMessage
 * with a JavascriptMethod wrapper when a callback is named.
 */
package com.solrotix.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solrotix.data.EspnDataModule;
import com.solrotix.video.EspnVideoPlayer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class EspnSimpleLinkLanguage extends EspnLinkLanguage {

	/**
	 * Its own copy of the context, used for the video player and JSON parsing.
	 */
	private Context mContext;
	private EspnLinkLanguageListener mLinkListener;
	
	private static final String UPDATE_EVENT = "updateEvent";

	/**
	 * Receiver for bridge calls; the bridge's ad argument arrives as the second parameter of
	 * loadMiniBrowswerWithURLAndAd.
	 */
	public interface EspnLinkLanguageListener {
		abstract void openSignIn();
		abstract void loadMiniBrowswerWithURLAndAd(String url, String paramsUrl);
		abstract void openSettings();
		abstract void fetchFavorites(String paramsUrl);
		abstract void updateEvent(ObjectNode params);
		abstract void JSONMessage(String command, ObjectNode params, JavascriptMethod callback);
	}
	
	public EspnSimpleLinkLanguage(Context context, EspnLinkLanguageListener linkListener){
		super(context);
		mContext = context;
		mLinkListener = linkListener;
	}
	
	@JavascriptInterface
	public void fetchFavorites(String paramsUrl){
		if(mLinkListener != null) {
			mLinkListener.fetchFavorites(paramsUrl);
		}
	}
	
	@JavascriptInterface
	public void loadMinibrowserWithURLAndAd(String url, String ad) {
		if(mLinkListener != null) {
			mLinkListener.loadMiniBrowswerWithURLAndAd(url, ad);
		}
	}
	
	@JavascriptInterface
	public void loadSettingsView() {
		
		if(mLinkListener != null) {
			mLinkListener.openSettings();
		}
	}
	
	@JavascriptInterface
	public void openSignIn() {
		if(mLinkListener != null) {
			mLinkListener.openSignIn();
		}
	}
	
	/**
	 * This method does nothing with the Omniture ID. It just plays the video.
	 * 
	 * If you're subclassing this, you should override this method.
	 */
	@JavascriptInterface
	public void playVideoWithOmniture(String videoUrl, String siteSection, String id, String omnitureID) {
		// Only the video URL is used; siteSection, id and omnitureID are dropped.
		EspnVideoPlayer.newPlayer(mContext).setContentUri(Uri.parse(videoUrl)).play();
	}
	
	@JavascriptInterface
	public void sendJSONMessage(String data) throws IOException {
		
		// Without a listener the message is logged and dropped before any parsing.
		if(mLinkListener == null) {
			Log.d(getClass().getSimpleName(), "Cannot complete " + data);
		} else {
			LinkLanguageMessage linkLanguageData = (LinkLanguageMessage)EspnDataModule.getInstance().jsonStringToObject(mContext, data, LinkLanguageMessage.class);
	
			// The command name matches ignoring case, so UpdateEvent also goes to updateEvent,
			// which gets no callback.
			if(linkLanguageData.commandName.equalsIgnoreCase(UPDATE_EVENT)){
	
				mLinkListener.updateEvent(linkLanguageData.params);
			} else {
				JavascriptMethod jsMethod = null;
				
				// An empty or missing callback name leaves the callback null when passed to
				// JSONMessage.
				if(!TextUtils.isEmpty(linkLanguageData.callBack)) {
					jsMethod = new JavascriptMethod(linkLanguageData.callBack);
				}
				
				mLinkListener.JSONMessage(linkLanguageData.commandName, linkLanguageData.params, jsMethod);
			}
		}
	}
}
