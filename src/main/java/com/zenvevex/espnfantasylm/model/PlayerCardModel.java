/*
 * Reads a player-card response into a list of navigation entries and three strings for the
 * activity URL, activity feed and player details. All of them are read only when the base model
 * reports no error.
 */
package com.zenvevex.espnfantasylm.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a data model for Player Card information.
 */
public class PlayerCardModel extends EspnModel {
	
	private List<NavContentsModel> mNavContents;
	private String mActivityUrl;
	private String mActivityFeed;
	private String mPlayerDetails;
	
	public PlayerCardModel(JSONObject playerCard) {
		super(playerCard);
		if (!hasError()) {
			// Left null on an error response, so getNavContents then returns null.
			mNavContents = new ArrayList<NavContentsModel>();
			JSONArray navContentsArray = getJSONArray("NAV_CONTENTS", new JSONArray(), playerCard);
			for (int i=0; i<navContentsArray.length(); i++) {
				// An element that isn't a JSON object makes getJSONObject throw. It is logged and
				// skipped, so the list can be shorter than NAV_CONTENTS.
				try {
					mNavContents.add(new NavContentsModel(navContentsArray.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mActivityUrl = getString("ACTIVITY_URL", null, playerCard);
			mActivityFeed = getString("ACTIVITY_FEED", null, playerCard);
			mPlayerDetails = getString("PLAYER_DETAILS", null, playerCard);
		}
	}

	public List<NavContentsModel> getNavContents() {
		return mNavContents;
	}

	public String getActivityFeed() {
		return mActivityFeed;
	}
	
	public String getActivityUrl() {
		return mActivityUrl;
	}

	public String getPlayerDetails() {
		return mPlayerDetails;
	}


}
