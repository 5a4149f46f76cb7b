/*
 * Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdRequest from the ads SDK
 * (play-services-ads, not served). Only the builder calls the app makes.
 */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the added extras with no getters, unlike the SDK's request, which exposes them.
 */
public final class PublisherAdRequest {

    private final List<AdMobExtras> mNetworkExtras;

    private PublisherAdRequest(List<AdMobExtras> networkExtras) {
        mNetworkExtras = networkExtras;
    }

    public static final class Builder {

        private final List<AdMobExtras> mNetworkExtras = new ArrayList<AdMobExtras>();

        public Builder addNetworkExtras(AdMobExtras extras) {
            mNetworkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new ArrayList<AdMobExtras>(mNetworkExtras));
        }
    }
}
