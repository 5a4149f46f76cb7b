package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.util.JSONUtil;

import org.json.JSONObject;

/** One matchup of the main menu's gallery: the feed (a MatchupDataModel) that scores it. */
public class MatchupItemModel {
	private String mFeedUrl;

	public MatchupItemModel(JSONObject item) {
		mFeedUrl = JSONUtil.getString("FEED-URL", null, item);
	}

	public String getFeedUrl() {
		return mFeedUrl;
	}
}
