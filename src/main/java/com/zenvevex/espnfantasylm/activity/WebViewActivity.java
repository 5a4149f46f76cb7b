package com.zenvevex.espnfantasylm.activity;

/** A page opened by a link of another page (scoreboard matchups); a link it follows replaces it. */
public class WebViewActivity extends WebPageActivity {
}
