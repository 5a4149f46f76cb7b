/*
 * Stand-in for com.google.android.gms.ads.mediation.admob.AdMobExtras from the ads SDK
 * (play-services-ads, not served). It only holds the extras.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    private final Bundle mExtras;

    public AdMobExtras(Bundle extras) {
        mExtras = extras != null ? new Bundle(extras) : new Bundle();
    }
}
