package com.zenvevex.espnfantasylm.activity;

/** Live scoring of a matchup (the FantasyCast page). */
public class FantasyCastActivity extends WebPageActivity {
}
