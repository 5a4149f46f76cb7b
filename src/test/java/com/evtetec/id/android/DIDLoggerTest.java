/*
 * Checks that the insights logger sends its events to the log host, and that an event refused once
 * is kept until a later send goes through. Each test writes a fresh random install id into the
 * preferences, so it can pick its own event out of everything the host has received. The logger is
 * stopped with term at the end.
 */
package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evtetec.id.android.log.DIDNewRelicInsightsLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;

/**
 * The event logger sends its events to the log host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDLoggerTest extends IdentityTestBase {

    @Test
    public void eventsReachTheLogHost() throws Exception {
        DIDSessionConfig.loadConfig(app);
        String install = UUID.randomUUID().toString();
        // The install id is written before the logger is built, so the events carry this run's id.
        app.getSharedPreferences("DisneyID", 0).edit().putString("newrelic.uuid", install).commit();
        DIDNewRelicInsightsLogger logger = new DIDNewRelicInsightsLogger(app);
        logger.logStandardEvent("event:guest:refresh", Collections.<String, Object>singletonMap("success", "true"));

        // A one-element array lets the polling lambda hand the matching event out; await repeats
        // the lambda until it returns true.
        JSONObject[] event = new JSONObject[1];
        await(() -> {
            JSONArray events = standin("https://log.go.com/log/events").getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (install.equals(events.getJSONObject(i).optString("mobile_install_id"))) {
                    event[0] = events.getJSONObject(i);
                }
            }
            return event[0] != null;
        });
        logger.term();
        assertEquals("event:guest:refresh", event[0].getString("action_name"));
        assertEquals("FANTASY-HOCKEY-PROD", event[0].getString("client_id"));
        assertEquals("DTSS-DISNEYID-UI", event[0].getString("appid"));
        assertEquals("wifi", event[0].getString("connection_type"));
    }

    @Test
    public void eventRefusedOnceIsSentWithTheNextOne() throws Exception {
        DIDSessionConfig.loadConfig(app);
        String install = UUID.randomUUID().toString();
        app.getSharedPreferences("DisneyID", 0).edit().putString("newrelic.uuid", install).commit();
        DIDNewRelicInsightsLogger logger = new DIDNewRelicInsightsLogger(app);
        // the log host refuses a connection; the sender then stops with the service (term)
        ReflectionHelpers.setField(logger, "mLoggingURL", "https://127.0.0.2:1/log");
        logger.logStandardEvent("event:guest:refused", Collections.<String, Object>singletonMap("success", "true"));
        await(() -> !(Boolean) ReflectionHelpers.getField(logger, "mInternetIsReachable"));
        logger.term();
        // Waiting until mThread is null makes sure the first sender has stopped before the url is
        // pointed back at the real host.
        await(() -> ReflectionHelpers.getField(logger, "mThread") == null);

        // the network never changed: the next event sends the refused one too
        ReflectionHelpers.setField(logger, "mLoggingURL", "https://log.go.com/log");
        logger.logStandardEvent("event:guest:refresh", Collections.<String, Object>singletonMap("success", "true"));
        // Passes only when the refused event reaches the host, which shows it was kept and sent
        // along with the second event.
        await(() -> {
            JSONArray events = standin("https://log.go.com/log/events").getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (install.equals(events.getJSONObject(i).optString("mobile_install_id"))
                        && "event:guest:refused".equals(events.getJSONObject(i).optString("action_name"))) {
                    return true;
                }
            }
            return false;
        });
        logger.term();
    }
}
