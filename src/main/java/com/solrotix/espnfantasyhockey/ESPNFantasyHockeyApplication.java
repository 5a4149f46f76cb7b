/*
 * Sets up the hockey variant of the shared fantasy application: it switches off push setup before
 * the base initialisation runs, then overwrites the base class's tracking and sport fields with
 * this variant's values.
 */
package com.solrotix.espnfantasyhockey;

import android.util.Log;

import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;

public class ESPNFantasyHockeyApplication extends ESPNFantasyLMApplication {
    @Override
    public void onCreate() {

    	// turn off push even before calling super
    	mPushNotificationConfigured = false;
    	
        Log.i(TAG, "calling super.onCreate()");
        super.onCreate();
        Log.i(TAG, "returned from super.onCreate()");

        // data integration keys
        TRACKING_CHANNEL = "ma:espn:fhl:android";
        TRACKING_RS = "wdgwespmafhlapps,wdgwespma";
        // IS_QA is read through the base helper and cast straight to a Boolean, so the build
        // config must define it. QA builds then replace the two-entry TRACKING_RS value with a
        // single dev value.
        boolean qa = (Boolean) getBuildConfigValue(getApplicationContext(), "IS_QA");
        if (qa) {
            TRACKING_RS = "wdgwespmafhlappsdev";
        }
        TRACKING_SERVER = "w88.m.espn.go.com";
        TRACKING_APP_NAME = "ma:espn:nhl";
        TRACKING_CHICLET = "FHL";
        TRACKING_SCOREBOARD = "fhl";

        PRO_SPORT_ABBREV = "NHL";

        Log.i(TAG, "done with onCreate()");
    }
}
