/*
 * Checks that EspnAnalytics sends tracking hits to the server the provider names, carrying the
 * provider's channel, app name and map values. Each Provider has its own rsid, and received polls
 * the tracking server for hits under that rsid, so runs do not see each other's hits. The test
 * tracks a resume, a page, an event and a pause, then switches providers with updateData and
 * checks that the next page carries the new channel.
 */
package com.solrotix.analytics;

import static org.junit.Assert.*;

import android.content.Context;

import com.solrotix.Await;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** Needs the stand-in tracking server (stubs/server/area_tracking.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EspnAnalyticsTest {

    static class Provider implements AnalyticsInitializationDataProvider {
        String server;
        String channel;
        /**
         * The server groups hits by this value, so a nanoTime suffix keeps each provider's hits
         * apart.
         */
        final String rsid = "rs" + System.nanoTime();

        Provider(String channel) {
            this.channel = channel;
        }

        public boolean isLoggingEnabled() { return true; }
        public String getOmnitureChannel() { return channel; }
        public String getOmnitureRSID() { return rsid; }
        /**
         * Null until the test sets it; the test expects hits to go to whatever this returns when
         * they are sent.
         */
        public String getOmnitureTrackingServer() { return server; }
        public String getOmnitureAppName() { return "ma:espn:nhl"; }
        public String getLocalyticsKey() { return null; }
        public boolean hasAlertPrefs() { return true; }
    }

    private static JSONArray received(Provider provider, int count) throws Exception {
        String url = "https://w88.m.espn.go.com/tracking/received?rsid=" + provider.rsid;
        // A one-element array lets the lambda hand the last response back to the caller.
        JSONArray[] hits = new JSONArray[1];
        Await.until(() -> {
            try {
                hits[0] = new JSONArray(Await.read(url, "GET"));
            } catch (Exception e) {
                // Rethrowing as an AssertionError lets a failed read escape the BooleanSupplier
                // and fail the test at once.
                throw new AssertionError(e);
            }
            // Waits for at least count hits; callers check the exact number themselves.
            return hits[0].length() >= count;
        });
        return hits[0];
    }

    @Test
    public void pageViewsEventsAndVisitsGoToTheProvidersServerWithItsValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Provider provider = new Provider("ma:espn:fhl:android");
        EspnAnalytics.initializeAnalytics(context, provider);
        // The app names its tracking server only after initializing.
        EspnAnalytics.trackPage(context, "dropped", null, EspnAnalyticsTrackingType.OMNITURE);
        // The "dropped" page was tracked before any server was set, so it must not be among the
        // four hits counted below.
        provider.server = "w88.m.espn.go.com";

        EspnAnalytics.onResume(context, EspnAnalyticsTrackingType.OMNITURE);
        EspnAnalytics.trackPage(context, "NHL - Game", Map.of("Section", "Game"), EspnAnalyticsTrackingType.OMNITURE);
        EspnAnalytics.trackEvent(context, "App Launch", Map.of("Method", "Direct"), 3, EspnAnalyticsTrackingType.OMNITURE);
        EspnAnalytics.onPause(context, EspnAnalyticsTrackingType.OMNITURE);

        // Hits are expected in send order: resume, page, event, pause.
        JSONArray hits = received(provider, 4);
        assertEquals(4, hits.length());
        JSONObject resume = hits.getJSONObject(0).getJSONObject("params");
        JSONObject page = hits.getJSONObject(1).getJSONObject("params");
        JSONObject event = hits.getJSONObject(2).getJSONObject("params");
        JSONObject pause = hits.getJSONObject(3).getJSONObject("params");
        assertEquals("Lifecycle:Resume", resume.getString("pev2"));
        assertEquals("NHL - Game", page.getString("pageName"));
        // Map values are sent under keys prefixed with c., so Section becomes c.Section.
        assertEquals("Game", page.getString("c.Section"));
        assertEquals("ma:espn:fhl:android", page.getString("ch"));
        assertEquals("ma:espn:nhl", page.getString("c.appName"));
        assertEquals("true", page.getString("c.alertPrefs"));
        assertEquals("App Launch", event.getString("pev2"));
        assertEquals("lnk_o", event.getString("pe"));
        // The event number 3 passed to trackEvent is sent as events=event3, and the event itself
        // as a custom link, pe=lnk_o.
        assertEquals("event3", event.getString("events"));
        assertEquals("Direct", event.getString("c.Method"));
        assertEquals("Lifecycle:Pause", pause.getString("pev2"));
        // Only the presence of the session length is checked, because its value depends on timing.
        assertTrue(pause.has("c.sessionSeconds"));

        Provider afterLogout = new Provider("ma:espn:other");
        afterLogout.server = provider.server;
        // updateData switches the provider in use; the new provider has its own rsid, so its hits
        // are read separately.
        EspnAnalytics.updateData(context, afterLogout);
        EspnAnalytics.trackPage(context, "Frontpage", null, EspnAnalyticsTrackingType.OMNITURE);
        assertEquals("ma:espn:other", received(afterLogout, 1).getJSONObject(0).getJSONObject("params").getString("ch"));
    }
}
