package com.zenvevex.espnfantasylm.activity;

/** One kind of alert of the push-notification settings: its page. */
public class AlertsActivity extends WebPageActivity {
}
