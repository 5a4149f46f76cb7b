package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.util.JSONUtil;

import org.json.JSONObject;

/** One tab of a tabbed screen: its title, its type ("webView") and the HTML it shows. */
public class NavContentsModel {
	private String mTitle;
	private String mType;
	private String mHTML;

	public NavContentsModel(JSONObject nav) {
		mTitle = JSONUtil.getString("TITLE", null, nav);
		mType = JSONUtil.getString("TYPE", null, nav);
		mHTML = JSONUtil.getString("HTML", null, nav);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	public String getHTML() {
		return mHTML;
	}
}
