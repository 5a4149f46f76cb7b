package com.solrotix.analytics;

/**
 * What the app tells {@link EspnAnalytics}: where and under which report suite its page views and
 * events go. EspnAnalytics asks for the values each time it sends, so later changes count.
 */
public interface AnalyticsInitializationDataProvider {

    /** Whether each hit is written to the log. */
    boolean isLoggingEnabled();

    String getOmnitureChannel();

    /** Report suite ids, comma separated. */
    String getOmnitureRSID();

    /** Host that receives the hits, e.g. "metrics.example.com"; null sends nothing. */
    String getOmnitureTrackingServer();

    String getOmnitureAppName();

    /** Key for the second analytics service; null when the app doesn't use it. */
    String getLocalyticsKey();

    boolean hasAlertPrefs();
}
