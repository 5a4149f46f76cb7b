/*
 * Parses a main-menu JSON response into an ordered list of sections plus a few top-level settings.
 * The outer constructor walks the SUMMARY array and builds one SectionModel per entry. Each
 * SectionModel reads its SECTION-TYPE first and uses it to pick the item subclass that parses
 * every entry of SECTION-ITEMS, so all items in one section share one subtype. Matchup items hold
 * a further nested list of MatchupItemModel. The section and item classes are inner classes, so
 * they need an enclosing MainMenuModel and call its inherited JSON helpers.
 */
package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.async.GoAsyncJsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a data model for the Main Menu contents.
 */
public class MainMenuModel extends EspnModel {

	/**
	 * Section type names are compared case-insensitively against SECTION-TYPE. Only the headlines,
	 * matchups, video and twitter values select a dedicated item parser; every other value falls
	 * back to SectionItemModel.
	 */
	public static final String kFantasySummaryHeadlinesSectionType = "HeadlinesSectionType";
	public static final String kFantasySummaryTwitterSectionType = "TwitterSectionType";
	public static final String kFantasySummaryVideoSectionType = "VideoSectionType";
	public static final String kFantasySummaryMatchupsSectionType = "MatchupsSectionType";
	public static final String kFantasySummaryWebViewFantasyCastSectionType = "WebViewFantasyCastSectionType";
	public static final String kFantasySummaryScoreboardSectionType = "ScoreboardSectionType";
	public static final String kFantasySummarySettingsSectionType = "SettingsSectionType";
	public static final String kFantasySummaryHiddenTeamsSectionType = "HiddenTeamsSectionType";
	public static final String kFantasySummaryNoTeamsSectionType = "NoTeamsSectionType";
	public static final String kFantasySummaryMoreSectionType = "MoreSectionType";
	public static final String kFantasySummaryLogoutSectionType = "LogoutSectionType";
	public static final String kFantasySummaryLoginSectionType = "LoginSectionType";
	
	/**
	 * One menu section: its type, titles, URLs for sign-in and registration flows, and its parsed
	 * items. Each string field is null when its key is absent.
	 */
	public class SectionModel {
		private String mSectionType;
		private String mLoginUrl;
		private String mRegistrationUrl;
		private String mFacebookConnectUrl;
		private String mCssOverrideUrl;
		private String mClientId;
		private String mSectionTitle;
		private String mNavTitle;
		private String mTabTitle;
		private String mNavUrl;
		private String mFeedUrl;
		private String mUsername;
		/**
		 * Filled once in the constructor, in JSON order. getSectionItems hands out this same list,
		 * so changes made by callers show up here.
		 */
		private List<SectionItemModel> mSectionItems = new ArrayList<SectionItemModel>();
		public SectionModel(JSONObject section) {
			super();
			mSectionType = getString("SECTION-TYPE", null, section);
			mLoginUrl = getString("DID-LOGIN-URL", null, section);
			mRegistrationUrl = getString("DID-REGISTRATION-URL", null, section);
			mFacebookConnectUrl = getString("DID-FACEBOOK-CONNECT-URL", null, section);
			mCssOverrideUrl = getString("DID-CSS-URL", null, section);
			mClientId = getString("DID-CLIENT-ID", null, section);
			mSectionTitle = getString("SECTION-TITLE", null, section);
			mNavTitle = getString("NAV-TITLE", null, section);
			mTabTitle = getString("TAB-TITLE", null, section);
			mNavUrl = getString("NAV-URL", null, section);
			mFeedUrl = getString("FEED_URL", null, section);
			mUsername = getString("USERNAME", null, section);
			JSONArray sectionItems = GoAsyncJsonResult.getJSONArray("SECTION-ITEMS", section, true);
			for (int itemIndex=0; itemIndex < sectionItems.length(); itemIndex++) {
				SectionItemModel sectionItem;
				// A fresh empty JSONObject is passed as the fallback for this index. An element
				// that can't be read as an object is therefore parsed with every field defaulted
				// rather than skipped.
				JSONObject item = getJSONObject(itemIndex, new JSONObject(), sectionItems);
				// mSectionType was set above, so it decides the subtype here. For example, a
				// section typed "videosectiontype" still yields SectionVideoItemModel because the
				// match ignores case, while a ScoreboardSectionType section yields a plain
				// SectionItemModel.
				if (kFantasySummaryHeadlinesSectionType.equalsIgnoreCase(mSectionType)) {
					sectionItem = new SectionHeadlinesItemModel(item);
				} else if (kFantasySummaryMatchupsSectionType.equalsIgnoreCase(mSectionType)) {
					sectionItem = new SectionMatchupsItemModel(item);
				} else if (kFantasySummaryVideoSectionType.equalsIgnoreCase(mSectionType)) {
					sectionItem = new SectionVideoItemModel(item);
				} else if (kFantasySummaryTwitterSectionType.equalsIgnoreCase(mSectionType)) {
					sectionItem = new SectionTwitterItemModel(item);
				} else {
					sectionItem = new SectionItemModel(item);
				}
				mSectionItems.add(sectionItem);
			}
			
		}
		public String getSectionType() {
			return mSectionType;
		}
		public String getLoginUrl() {
			return mLoginUrl;
		}
		public String getRegistrationUrl() {
			return mRegistrationUrl;
		}
		public String getFacebookConnectUrl() {
			return mFacebookConnectUrl;
		}
		public String getCssOverrideUrl() {
			return mCssOverrideUrl;
		}
		public String getClientId() {
			return mClientId;
		}
		public String getSectionTitle() {
			return mSectionTitle;
		}
		public String getNavTitle() {
			return mNavTitle;
		}
		public String getTabTitle() {
			return mTabTitle;
		}
		public String getNavUrl() {
			return mNavUrl;
		}
		public String getFeedUrl() {
			return mFeedUrl;
		}
		public String getUsername() {
			return mUsername;
		}
		public List<SectionItemModel> getSectionItems() {
			return mSectionItems;
		}
		
	}
	
	/**
	 * Fields common to every section item. PREMIUM defaults to false and the string fields default
	 * to null when their keys are missing.
	 */
	public class SectionItemModel {
		private boolean mIsPremium;
		private String mNavTitle;
		private String mTabTitle;
		private String mNavUrl;
		public SectionItemModel(JSONObject item) {
			super();
			mIsPremium = getBoolean("PREMIUM", false, item);
			mNavTitle = getString("NAV-TITLE", null, item);
			mTabTitle = getString("TAB-TITLE", null, item);
			mNavUrl = getString("NAV-URL", null, item);
		}
		public boolean isPremium() {
			return mIsPremium;
		}
		public String getNavTitle() {
			return mNavTitle;
		}
		public String getTabTitle() {
			return mTabTitle;
		}
		public String getNavUrl() {
			return mNavUrl;
		}
		
	}
	/**
	 * Headline entry built for HeadlinesSectionType sections. The base constructor runs first,
	 * then the HEADLINE-* keys are read from the same object.
	 */
	public class SectionHeadlinesItemModel extends SectionItemModel {
		private String mTitle;
		private String mCaption;
		private String mTimeStamp;
		private String mUrl;
		private String mImageUrl;
		private String mLargeImageUrl;
		public SectionHeadlinesItemModel(JSONObject item) {
			super(item);
			mTitle = getString("HEADLINE-TITLE", null, item);
			mCaption = getString("HEADLINE-CAPTION", null, item);
			mTimeStamp = getString("HEADLINE-TIMESTAMP", null, item);
			mUrl = getString("HEADLINE-URL", null, item);
			mImageUrl = getString("HEADLINE-IMAGE", null, item);
			mLargeImageUrl = getString("HEADLINE-IMAGE-LARGE", null, item);
		}
		public String getTitle() {
			return mTitle;
		}
		public String getCaption() {
			return mCaption;
		}
		public String getTimeStamp() {
			return mTimeStamp;
		}
		public String getUrl() {
			return mUrl;
		}
		/**
		 * Prefers the large image. With both HEADLINE-IMAGE and HEADLINE-IMAGE-LARGE present, the
		 * large URL is returned; with only HEADLINE-IMAGE present, that one is returned; with
		 * neither, the result is null.
		 */
		public String getImageUrl() {
			if (mLargeImageUrl != null) {
				return mLargeImageUrl;
			}
			return mImageUrl;
		}
		
	}
	
	/**
	 * Video entry for VideoSectionType sections, read from the VIDEO-* keys on top of the common
	 * fields.
	 */
	public class SectionVideoItemModel extends SectionItemModel {
		private String mTitle;
		private String mDetail;
		private String mTimeStamp;
		private String mUrl;
		private String mImageUrl;
		public SectionVideoItemModel(JSONObject item) {
			super(item);
			mTitle = getString("VIDEO-TITLE", null, item);
			mDetail = getString("VIDEO-DETAIL", null, item);
			mTimeStamp = getString("VIDEO-TIMESTAMP", null, item);
			mUrl = getString("VIDEO-URL", null, item);
			mImageUrl = getString("VIDEO-IMAGE", null, item);
		}
		public String getTitle() {
			return mTitle;
		}
		public String getDetail() {
			return mDetail;
		}
		public String getTimeStamp() {
			return mTimeStamp;
		}
		public String getUrl() {
			return mUrl;
		}
		public String getImageUrl() {
			return mImageUrl;
		}
	}
	
	/**
	 * Twitter entry for TwitterSectionType sections. TWITTER-USERIMAGE is exposed through
	 * getImageUrl.
	 */
	public class SectionTwitterItemModel extends SectionItemModel {
		private String mUsername;
		private String mBody;
		private String mTimeStamp;
		private String mUrl;
		private String mImageUrl;
		public SectionTwitterItemModel(JSONObject item) {
			super(item);
			mUsername = getString("TWITTER-USERNAME", null, item);
			mBody = getString("TWITTER-BODY", null, item);
			mTimeStamp = getString("TWITTER-TIMESTAMP", null, item);
			mUrl = getString("TWITTER-URL", null, item);
			mImageUrl = getString("TWITTER-USERIMAGE", null, item);
		}
		public String getUserName() {
			return mUsername;
		}
		public String getBody() {
			return mBody;
		}
		public String getTimeStamp() {
			return mTimeStamp;
		}
		public String getUrl() {
			return mUrl;
		}
		public String getImageUrl() {
			return mImageUrl;
		}
	}
	
	/**
	 * Matchup entry for MatchupsSectionType sections. Besides the common fields, it holds a nested
	 * list built from MATCHUP-ITEMS, with one MatchupItemModel per element in array order.
	 */
	public class SectionMatchupsItemModel extends SectionItemModel {
		private List<MatchupItemModel> mMatchupsItems = new ArrayList<MatchupItemModel>();

		public SectionMatchupsItemModel(JSONObject item) {
			super(item);
			JSONArray matchupItems = GoAsyncJsonResult.getJSONArray("MATCHUP-ITEMS", item, true);
			for (int index=0; index<matchupItems.length(); index++) {
				// As with section items, an unreadable element is replaced by an empty object, so
				// the nested list keeps one entry per array slot.
				JSONObject matchupItem = getJSONObject(index, new JSONObject(), matchupItems);
				mMatchupsItems.add(new MatchupItemModel(matchupItem));
			}
		}

		public List<MatchupItemModel> getMatchupItems() {
			return mMatchupsItems;
		}
	}
	
	/**
	 * Top-level settings. They keep Java defaults (null, 0, false) when the base model reports an
	 * error, because they are only assigned inside the no-error branch.
	 */
	private String mFantasyProScoreBoardTitle;
	private String mFantasyProScoreBoardFeedUrl;
	private String mMoreFromEspn;
	private int mMatchupRefreshInterval;
	private int mSummaryRefreshInterval;
	private boolean mGamesInProgress;
	private String mSettingsFeed;
	
	private List<SectionModel> mSummary = new ArrayList<SectionModel>();
	/**
	 * Parsing happens only when hasError() is false; otherwise getSummary returns an empty list.
	 * Sections are parsed before the scalar fields, and an unreadable SUMMARY element becomes a
	 * section built from an empty object.
	 */
	public MainMenuModel(JSONObject model) {
		super(model);
		if (!hasError()) {
			JSONArray summary = getJSONArray("SUMMARY", model, true);
			for (int itemIndex=0; itemIndex<summary.length(); itemIndex++) {
				JSONObject section = getJSONObject(itemIndex, new JSONObject(), summary);
				mSummary.add(new SectionModel(section));
			}
			mFantasyProScoreBoardTitle = getString("FantasyProScoreboardTitle", null, model);
			mFantasyProScoreBoardFeedUrl = getString("FantasyProScoreboardFeedURL", null, model);
			mMoreFromEspn = getString("MORE_FROM_ESPN", null, model);
			// Both refresh intervals fall back to 0 when their key is missing.
			mMatchupRefreshInterval = getInt("MATCHUP-REFRESH-INTERVAL", 0, model);
			mSummaryRefreshInterval = getInt("SUMMARY-REFRESH-INTERVAL", 0, model);
			mGamesInProgress = getBoolean("GAMES-IN-PROGRESS", false, model);
			mSettingsFeed = getString("SETTINGS_FEED", null, model);
		}
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public List<SectionModel> getSummary() {
		return mSummary;
	}
	public String getFantasyProScoreBoardTitle() {
		return mFantasyProScoreBoardTitle;
	}
	public String getFantasyProScoreBoardFeedUrl() {
		return mFantasyProScoreBoardFeedUrl;
	}
	public String getMoreFromEspn() {
		return mMoreFromEspn;
	}
	public int getMatchupRefreshInterval() {
		return mMatchupRefreshInterval;
	}
	public int getSummaryRefreshInterval() {
		return mSummaryRefreshInterval;
	}
	public boolean isGamesInProgress() {
		return mGamesInProgress;
	}
	public String getSettingsFeed() {
		return mSettingsFeed;
	}
}
