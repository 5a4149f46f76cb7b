/*
 * Parses one matchup JSON response into flat fields for both teams, the list of button labels,
 * bye-week and drafted flags, a league id and a mail link. All fields are read in the constructor,
 * and only when the base model reports no error. Some lookups use the static JSONUtil helpers
 * while the rest use the inherited getString.
 */
package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a data model for matchup data.
 */
public class MatchupDataModel extends EspnModel {

	private String mAwayTeamDetailLine;
	private String mMatchupStatus;
	private String mHomeTeamDetailLine;
	private String mAwayTeamWinner;
	private String mAwayTeamName;
	/**
	 * Kept as the raw string from GAMES-IN-PROGRESS; it is not parsed into a boolean.
	 */
	private String mGames_In_Progress;
	private String mHomeTeamScore;
	private String mHomeTeamName;
	private String mHomeTeamWinner;
	private String mAwayTeamScore;
	/**
	 * Set from leagueId, with -1 when the key is missing. It stays 0 when the response carries an
	 * error, since it is then never assigned.
	 */
	private int mLeagueId;
	private String mEmailLMUrl;
	private List<String> mButtons = new ArrayList<String>();
	private boolean mByeWeek;
	private boolean mDrafted;

	public MatchupDataModel(JSONObject model) {
		super(model);
		if (!hasError()) {
			// Copies BUTTONS in order, one string per element, passing null as the fallback for an
			// entry that can't be read.
			JSONArray buttons = JSONUtil.getJSONArray("BUTTONS", model, true);
			for (int i = 0; i < buttons.length(); i++) {
				mButtons.add(JSONUtil.getString(i, null, buttons));
			}
			mByeWeek = JSONUtil.getBoolean("BYE_WEEK", false, model);
			mDrafted = JSONUtil.getBoolean("DRAFTED", false, model);
			mAwayTeamDetailLine = getString("awayTeamDetailLine", null, model);
			mMatchupStatus = getString("matchupStatus", null, model);
			mHomeTeamDetailLine = getString("homeTeamDetailLine", null, model);
			mAwayTeamWinner = getString("awayTeamWinner", null, model);
			mAwayTeamName = getString("awayTeamName", null, model);
			mGames_In_Progress = getString("GAMES-IN-PROGRESS", null, model);
			mHomeTeamScore = getString("homeTeamScore", null, model);
			mHomeTeamName = getString("homeTeamName", null, model);
			mHomeTeamWinner = getString("homeTeamWinner", null, model);
			mAwayTeamScore = getString("awayTeamScore", null, model);
			mLeagueId = JSONUtil.getInt("leagueId", -1, model);
			mEmailLMUrl = getString("EMAIL_LM_URL", null, model);
		}
	}

	public String getAwayTeamDetailLine() {
		return mAwayTeamDetailLine;
	}
	public String getMatchupStatus() {
		return mMatchupStatus;
	}
	public String getHomeTeamDetailLine() {
		return mHomeTeamDetailLine;
	}
	public String getAwayTeamWinner() {
		return mAwayTeamWinner;
	}
	public String getAwayTeamName() {
		return mAwayTeamName;
	}
	public String getGames_In_Progress() {
		return mGames_In_Progress;
	}
	public String getHomeTeamScore() {
		return mHomeTeamScore;
	}
	public String getHomeTeamName() {
		return mHomeTeamName;
	}
	public String getHomeTeamWinner() {
		return mHomeTeamWinner;
	}
	public String getAwayTeamScore() {
		return mAwayTeamScore;
	}
	public List<String> getButtons() {
		return mButtons;
	}
	public boolean isByeWeek() {
		return mByeWeek;
	}
	/**
	 * Returns a Boolean autoboxed from the primitive field, so the result is never null.
	 */
	public Boolean isDrafted() {
		return mDrafted;
	}
	
	public int getLeagueId() {
		return mLeagueId;
	}

	public String getEmailLMUrl() {
		return mEmailLMUrl;
	}

}
