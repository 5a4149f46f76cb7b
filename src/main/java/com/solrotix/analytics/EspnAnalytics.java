/*
 * Builds a tracking URL for each page view, event and lifecycle change and sends it on one shared
 * background thread, so hits go out in the order they were made. Every public method funnels into
 * send, which reads the static provider set by initializeAnalytics or updateData. Hits are dropped
 * before either of those runs, and also whenever the tracking server is empty or the type isn't
 * OMNITURE. onResume and onPause share sResumedAt to measure how long a visit lasted.
 */
package com.solrotix.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends page views and events, as HTTPS GETs, to the tracking server the provider names, one at a
 * time on a background thread. The provider's values are read when each hit is made.
 */
public class EspnAnalytics {

    private static final String TAG = "EspnAnalytics";

    /**
     * One worker thread, so requests run one after another in the order they were submitted.
     */
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor();
    private static AnalyticsInitializationDataProvider sProvider;
    /**
     * Elapsed-realtime ms of the last onResume; 0 means no visit is open.
     */
    private static long sResumedAt;

    private EspnAnalytics() {
    }

    public static void initializeAnalytics(Context context, AnalyticsInitializationDataProvider provider) {
        sProvider = provider;
    }

    /**
     * Takes the provider's current data (e.g. after a sign-out) for the hits that follow.
     */
    public static void updateData(Context context, AnalyticsInitializationDataProvider provider) {
        sProvider = provider;
    }

    public static void trackPage(Context context, String pageName, Map<String, String> data,
                                 EspnAnalyticsTrackingType type) {
        send(type, "pageName", pageName, data, 0);
    }

    /**
     * An eventNumber above 0 also counts the hit as that numbered event.
     */
    public static void trackEvent(Context context, String event, Map<String, String> data, int eventNumber,
                                  EspnAnalyticsTrackingType type) {
        send(type, "pev2", event, data, eventNumber);
    }

    /**
     * Starts a visit; sends a launch event.
     */
    public static void onResume(Context context, EspnAnalyticsTrackingType type) {
        sResumedAt = SystemClock.elapsedRealtime();
        send(type, "pev2", "Lifecycle:Resume", null, 0);
    }

    /**
     * Ends a visit; sends its length in seconds.
     */
    public static void onPause(Context context, EspnAnalyticsTrackingType type) {
        // Resumed at 10000 ms and paused at 75500 ms gives 65500 / 1000 = 65 seconds by integer
        // division; a pause with no open visit reports 0.
        final long seconds = sResumedAt > 0 ? (SystemClock.elapsedRealtime() - sResumedAt) / 1000 : 0;
        // Resetting makes a second onPause without an onResume report 0 instead of counting the
        // same visit again.
        sResumedAt = 0;
        send(type, "pev2", "Lifecycle:Pause",
                Collections.singletonMap("sessionSeconds", String.valueOf(seconds)), 0);
    }

    private static void send(EspnAnalyticsTrackingType type, String nameKey, String name,
                             Map<String, String> data, int eventNumber) {
        // Read once, so the whole hit uses one provider even if updateData runs in the meantime.
        final AnalyticsInitializationDataProvider provider = sProvider;
        if (type != EspnAnalyticsTrackingType.OMNITURE || provider == null
                || TextUtils.isEmpty(provider.getOmnitureTrackingServer())) {
            return;
        }
        // For RSID "a,b" the path is /b/ss/a,b/0/A/s followed by the current time in ms.
        final Uri.Builder builder = new Uri.Builder().scheme("https")
                .authority(provider.getOmnitureTrackingServer())
                .path("/b/ss/" + provider.getOmnitureRSID() + "/0/A/s" + System.currentTimeMillis())
                .appendQueryParameter("AQB", "1")
                .appendQueryParameter("ndh", "1");
        // Events, sent under pev2, carry pe=lnk_o; page views go without it.
        if ("pev2".equals(nameKey)) {
            builder.appendQueryParameter("pe", "lnk_o");
        }
        if (name != null) {
            builder.appendQueryParameter(nameKey, name);
        }
        // eventNumber 3 adds events=event3; 0 or less adds nothing.
        if (eventNumber > 0) {
            builder.appendQueryParameter("events", "event" + eventNumber);
        }
        builder.appendQueryParameter("ch", provider.getOmnitureChannel())
                .appendQueryParameter("c.appName", provider.getOmnitureAppName())
                .appendQueryParameter("c.alertPrefs", String.valueOf(provider.hasAlertPrefs()));
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Each data entry becomes a c.-prefixed parameter, so team=NYR gives c.team=NYR;
                // Uri.Builder encodes the values.
                builder.appendQueryParameter("c." + entry.getKey(), entry.getValue());
            }
        }
        // AQE is appended after every other parameter, closing the list that AQB opened.
        final String url = builder.appendQueryParameter("AQE", "1").build().toString();
        // Read here on the caller's thread, so the worker never touches the provider.
        final boolean log = provider.isLoggingEnabled();
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(10000);
                    // Asking for the response code performs the request; the body is never read.
                    final int status = conn.getResponseCode();
                    if (log) {
                        Log.d(TAG, status + " " + url);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Tracking failed: " + e.getMessage());
                } finally {
                    // conn stays null if openConnection threw, hence the check.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
