/*
 * Stand-in for the audience-measurement library's com.comscore.analytics.comScore
 * (com.comscore:android-analytics, not served). Only the member the app calls; it does nothing.
 */
package com.comscore.analytics;

import android.content.Context;

public final class comScore {

    private comScore() {
    }

    public static void setAppContext(Context context) {
    }
}
