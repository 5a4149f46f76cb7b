package com.solrotix.analytics;

/**
 * The analytics service a page view or event goes to.
 */
public enum EspnAnalyticsTrackingType {
    OMNITURE
}
