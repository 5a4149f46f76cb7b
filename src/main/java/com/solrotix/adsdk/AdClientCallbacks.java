package com.solrotix.adsdk;

/**
 * What the caller of {@link AdClient} hears about its ad, and where it may take over opening
 * browsers and videos.
 */
public interface AdClientCallbacks {

    void onAdLoaded(AdView adView);

    void onAdLoadFail();

    void onAdCompleted();

    void onAdExpanded();

    void onAdCollapsed();

    void onAdDismissed();

    void shouldTrackAnalyticsEvent(String event, String creativeId, String advertiser, String interactionType);

    boolean shouldOverrideVideoOpening(String url);

    void openVideoAtUrl(String url);

    boolean shouldOverrideBrowserOpening(String url);

    void openBrowserWithUrl(String url);
}
