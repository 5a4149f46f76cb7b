package com.zenvevex.espnfantasylm.activity;

/** A team's clubhouse page: roster, schedule and moves. */
public class TeamClubhouseActivity extends WebPageActivity {
}
