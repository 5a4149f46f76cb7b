package com.zenvevex.espnfantasylm.activity;

/** The team settings page, offered when the user's teams are hidden. */
public class TeamSettingsActivity extends WebPageActivity {
}
