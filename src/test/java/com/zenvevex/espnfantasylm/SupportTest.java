/*
 * Exercises the helpers around the screens: analytics hits posted to a tracking endpoint and read
 * back from it, DebugLog's asynchronous write, read and trim, form posts through Network, the app
 * rater's launch count, and the flags that ESPNFantasyLMApplication stores. These tests skip
 * Screens.device() and use only Robolectric's application context and the HTTP endpoints they
 * call. Asynchronous results are awaited with Screens.until, which idles the main looper between
 * checks.
 */
package com.zenvevex.espnfantasylm;

import static com.zenvevex.espnfantasylm.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.zenvevex.espnfantasylm.util.AppRater;
import com.zenvevex.espnfantasylm.util.DebugLog;
import com.zenvevex.espnfantasylm.util.DebugLogCursor;
import com.zenvevex.espnfantasylm.util.Network;
import com.zenvevex.espnfantasylm.util.WebAppTrackingInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Tracking, the debug log, the app rater and the preferences the application keeps. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private static final String APP = "http://games.fantasy.example/fhl/mobile/app/";

    /**
     * Reads through the log's asynchronous getter and polls until the delegate answers; on failure
     * it returns what it has, an empty list, and each message read must be dated within a minute
     * of now.
     */
    private static List<String> messages(DebugLog log) {
        final List<String> read = new ArrayList<String>();
        final boolean[] done = new boolean[1];
        log.beginGetMessages(new DebugLog.GetMessagesDelegate() {
            public void getMessagesSuccess(DebugLog obj, DebugLogCursor cursor) {
                while (cursor.moveToNext()) {
                    assertTrue(Math.abs(cursor.getDate().getTime() - System.currentTimeMillis()) < 60000);
                    read.add(cursor.getMessage());
                }
                cursor.close();
                done[0] = true;
            }

            public void getMessagesFailure(DebugLog obj) {
                done[0] = true;
            }
        });
        until(() -> done[0]);
        return read;
    }

    @Test
    public void pagesTrackPageViewsAndEventsThroughFantasyTracking() {
        // A page name unique to this run, so the test counts only its own hits among everything
        // the endpoint has received.
        final String page = "fhl:test:" + System.nanoTime();
        WebAppTrackingInterface tracking = new WebAppTrackingInterface(RuntimeEnvironment.getApplication());
        tracking.track("{\"pageName\":\"" + page + "\",\"Section\":\"Team\"}");
        tracking.trackEvent("Lineup Saved", "{\"pageName\":\"" + page + "\"}");
        final List<String> hits = new ArrayList<String>();
        // The list is rebuilt on each poll; exactly two hits are expected, the page view and the
        // event, and both carry the page name in c.pageName.
        until(() -> {
            JSONArray received = new JSONArray(Network.getStringFromUrl("https://w88.m.espn.go.com/tracking/received")[0]);
            hits.clear();
            for (int i = 0; i < received.length(); i++) {
                JSONObject params = received.getJSONObject(i).getJSONObject("params");
                if (page.equals(params.optString("c.pageName"))) {
                    hits.add(params.optString("pageName") + "|" + params.optString("pev2") + "|" + params.optString("ch"));
                }
            }
            return hits.size() == 2;
        });
        // A page view sets pageName and leaves pev2 empty; an event sets pev2 to its name and
        // leaves pageName empty; both report the channel ma:espn:fhl:android.
        assertTrue(hits.toString(), hits.contains(page + "||ma:espn:fhl:android"));
        assertTrue(hits.toString(), hits.contains("|Lineup Saved|ma:espn:fhl:android"));
    }

    @Test
    public void debugLogWritesReadsBackAndTrims() throws Exception {
        // Drops any DebugLog singleton left by an earlier test, so init builds a new one for this
        // application.
        ReflectionHelpers.setStaticField(DebugLog.class, "sInstance", null);
        DebugLog log = DebugLog.init(RuntimeEnvironment.getApplication());
        DebugLog.log("first");
        DebugLog.log("second");
        // Writes land asynchronously, so the test polls until both messages read back, in the
        // order they were written.
        until(() -> messages(log).size() == 2);
        assertEquals("[first, second]", messages(log).toString());
        // A cutoff two seconds ahead lies after both messages, so trimming must remove them all.
        log.trimBeforeDate(new Date(System.currentTimeMillis() + 2000));
        until(() -> messages(log).isEmpty());
    }

    @Test
    public void debugLogTakesNoMessageAfterTerm() throws Exception {
        ReflectionHelpers.setStaticField(DebugLog.class, "sInstance", null);
        DebugLog log = DebugLog.init(RuntimeEnvironment.getApplication());
        Thread writer = ReflectionHelpers.getField(log, "mWriteThread");
        final Throwable[] crash = new Throwable[1];
        // Any exception on the writer thread is recorded here; logging after term must leave it
        // unset once the thread is joined for up to ten seconds.
        writer.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        log.term();
        DebugLog.log("after term");
        writer.join(10000);
        assertNull(crash[0]);
    }

    @Test
    public void aPostWithoutParametersIsAnswered() throws Exception {
        Network.BooleanResponseHandler handler = new Network.BooleanResponseHandler();
        // A null parameter list must still yield an answer; the handler holds FALSE and the post
        // does not throw.
        Network.doPost(APP + "alerts/subscribe", null, handler);
        assertEquals(Boolean.FALSE, handler.getBooleanObject());
    }

    @Test
    public void aPostedValueWithSpacesAndAmpersandsArrivesWhole() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("deliveryProviderId", "android"));
        params.add(new BasicNameValuePair("SWID", "NETWORK-TEST"));
        // A space and an ampersand would split or cut the value unless the form body is encoded;
        // reading the subscription back by SWID shows it arrived whole.
        params.add(new BasicNameValuePair("deviceId", "Pixel 7 & co"));
        params.add(new BasicNameValuePair("deliveryAddress", "token=1"));
        Network.doPost(APP + "alerts/subscribe", params, new Network.BooleanResponseHandler());
        JSONObject kept = new JSONArray(Network.getStringFromUrl(APP + "alerts/subscriptions?SWID=NETWORK-TEST")[0]).getJSONObject(0);
        assertEquals("Pixel 7 & co", kept.getString("deviceId"));
    }

    @Test
    public void appRaterAsksForARatingOnTheSeventhLaunch() {
        // Robolectric gives each test a fresh application, so the rater's launch count starts from
        // zero here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 6; i++) {
            AppRater.appLaunched(activity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppRater.appLaunched(activity);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Fantasy Hockey", shadowOf(rate).getTitle());
    }

    @Test
    public void applicationKeepsSubscriptionVersionAndEmailedFlags() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(ESPNFantasyLMApplication.userSubscriptionPrefsInitialized(app, "ABC"));
        // Written for "{ABC}" and read for "ABC", so the test expects both forms to name the same
        // entry; the stored false reads back false, while the initialized check turns true.
        ESPNFantasyLMApplication.setSubcriptionPrefs(false, app, "{ABC}");
        assertTrue(ESPNFantasyLMApplication.userSubscriptionPrefsInitialized(app, "ABC"));
        assertFalse(ESPNFantasyLMApplication.getSubcriptionPrefs(app, "ABC"));
        assertFalse(ESPNFantasyLMApplication.appUpdatedToCurrentVersion("1.0", app));
        ESPNFantasyLMApplication.setCurrentVersion("1.0", app);
        assertTrue(ESPNFantasyLMApplication.appUpdatedToCurrentVersion("1.0", app));
        // Set for the pair 5 and 42, so a read for 5 and 43 stays false: the flag is kept for each
        // pair.
        ESPNFantasyLMApplication.setEmailLMFlag(5, 42, app);
        assertTrue(ESPNFantasyLMApplication.getEmailLMFlag(5, 42, app));
        assertFalse(ESPNFantasyLMApplication.getEmailLMFlag(5, 43, app));
    }
}
