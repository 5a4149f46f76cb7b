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

import java.util.Collections;
import java.util.UUID;

/**
 * Job 5: the event logger sends its events to the log host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDLoggerTest extends IdentityTestBase {

    @Test
    public void eventsReachTheLogHost() throws Exception {
        DIDSessionConfig.loadConfig(app);
        String install = UUID.randomUUID().toString();
        app.getSharedPreferences("DisneyID", 0).edit().putString("newrelic.uuid", install).commit();
        DIDNewRelicInsightsLogger logger = new DIDNewRelicInsightsLogger(app);
        logger.logStandardEvent("event:guest:refresh", Collections.<String, Object>singletonMap("success", "true"));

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
}
