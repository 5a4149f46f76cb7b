package com.zenvevex.espnfantasylm.activity;

import com.solrotix.espnfantasylm.R;

/**
 * The user's league. The "loadMyTeam" action opens the user's own team, which the feed server
 * finds from the user's cookies; otherwise the "url" extra.
 */
public class LeagueActivity extends WebPageActivity {

	@Override
	protected String getUrl() {
		if ("loadMyTeam".equals(getIntent().getAction())) {
			return getString(R.string.my_team_url);
		}
		return super.getUrl();
	}
}
