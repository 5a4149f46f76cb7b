package com.zenvevex.espnfantasylm.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A settings feed: sections, each with a header, an optional sub-header, a base url and rows
 * whose url is relative to it. The push-notification settings also say whether the user is an
 * insider.
 */
public class PushNotificationsModel extends EspnModel {

	public class SectionModel {
		private String mHeader;
		private String mSubHeader;
		private String mBaseURL;
		private List<RowModel> mRows = new ArrayList<RowModel>();

		SectionModel(JSONObject section) {
			mHeader = getString("HEADER", null, section);
			mSubHeader = getString("SUB-HEADER", null, section);
			mBaseURL = getString("BASE-URL", "", section);
			JSONArray rows = getJSONArray("ROWS", section, true);
			for (int i = 0; i < rows.length(); i++) {
				mRows.add(new RowModel(getJSONObject(i, new JSONObject(), rows)));
			}
		}

		public String getHeader() {
			return mHeader;
		}

		public String getSubHeader() {
			return mSubHeader;
		}

		public String getBaseURL() {
			return mBaseURL;
		}

		public List<RowModel> getRows() {
			return mRows;
		}
	}

	public class RowModel {
		private String mName;
		private String mSubTitle;
		private String mUrl;
		private String mType;

		RowModel(JSONObject row) {
			mName = getString("NAME", null, row);
			mSubTitle = getString("SUBTITLE", null, row);
			mUrl = getString("URL", "", row);
			mType = getString("TYPE", null, row);
		}

		public String getName() {
			return mName;
		}

		public String getSubTitle() {
			return mSubTitle;
		}

		public String getUrl() {
			return mUrl;
		}

		/** What the row opens: "pushNotifications", or a page by default. */
		public String getType() {
			return mType;
		}
	}

	private boolean mInsider;
	private List<SectionModel> mSections = new ArrayList<SectionModel>();

	public PushNotificationsModel(JSONObject json) {
		super(json);
		if (!hasError()) {
			mInsider = getBoolean("INSIDER", false, json);
			JSONArray sections = getJSONArray("SECTIONS", json, true);
			for (int i = 0; i < sections.length(); i++) {
				mSections.add(new SectionModel(getJSONObject(i, new JSONObject(), sections)));
			}
		}
	}

	public boolean isInsider() {
		return mInsider;
	}

	public List<SectionModel> getSections() {
		return mSections;
	}
}
