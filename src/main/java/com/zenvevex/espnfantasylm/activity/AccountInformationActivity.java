package com.zenvevex.espnfantasylm.activity;

/** The user's account page, offered when the user has no teams. */
public class AccountInformationActivity extends WebPageActivity {
}
