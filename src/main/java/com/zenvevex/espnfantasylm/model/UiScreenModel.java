package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.util.JSONUtil;

import org.json.JSONObject;

/** A screen the bootstrap names: its type (e.g. "post-season") and the feed it shows. */
public class UiScreenModel {
	private String mType;
	private String mFeedUrl;

	public UiScreenModel(JSONObject screen) {
		mType = JSONUtil.getString("TYPE", "", screen);
		mFeedUrl = JSONUtil.getString("FEED-URL", null, screen);
	}

	public String getType() {
		return mType;
	}

	public String getFeedUrl() {
		return mFeedUrl;
	}
}
