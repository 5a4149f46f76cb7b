package com.zenvevex.espnfantasylm.activity;

/** The pro sports scoreboard page, titled by the feed. */
public class ScoreBoardActivity extends WebPageActivity {
}
