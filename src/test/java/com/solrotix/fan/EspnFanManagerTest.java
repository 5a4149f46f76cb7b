/*
 * Runs the fan manager's preference calls in order against a test server under one random SWID,
 * and checks both the reported operations and the feeds fetched in between. The listener appends
 * "type:success" to mOperations for every completed call, adds each fetched feed to mFeeds and
 * keeps the latest user info. awaitOperations paces the calls, so each change lands before the
 * next fetch reads it. The endpoints are templates that hold %@ placeholders.
 */
package com.solrotix.fan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.solrotix.composer.EspnComposerCookies;
import com.solrotix.composer.data.UserInfoFeed;
import com.solrotix.fan.EspnFanManager.EspnFanEndPointType;
import com.solrotix.fan.data.FanFeed;
import com.solrotix.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Needs the stand-in server (stubs/server/area_favorites.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EspnFanManagerTest {

    private static final String BASE = "https://fan.espn.example/v2/";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One shared instance used as it is; only the lists and mUserInfo are fresh for each test.
     */
    private final EspnFanManager mManager = EspnFanManager.INSTANCE;
    private final List<String> mOperations = new ArrayList<>();
    private final List<FanFeed> mFeeds = new ArrayList<>();
    /**
     * Only the latest user info is kept, since the test just checks that one arrived.
     */
    private UserInfoFeed mUserInfo;

    private final EspnFanManager.EspnFanListener mListener = new EspnFanManager.EspnFanListener() {
        public void onFavoritesUpdated(FanFeed feed) { mFeeds.add(feed); }
        public void onUserInfoObtained(UserInfoFeed userInfoFeed) { mUserInfo = userInfoFeed; }
        // The response text is ignored; only the type and the success flag are recorded.
        public void onFanOperationCompleted(EspnFanEndPointType method, boolean success, String response) {
            mOperations.add(method + ":" + success);
        }
    };

    private final EspnFanManager.EspnFanEndPointRetriever mEndPoints = new EspnFanManager.EspnFanEndPointRetriever() {
        public String getFanFetchEndpoint() { return BASE + "fans/%@"; }
        public String getFanAddPreferencesEndpoint() { return BASE + "fans/%@/preferences"; }
        public String getFanRemovePreferencesEndpoint() { return BASE + "fans/%@/preferences"; }
        // Has two placeholders, unlike the others; updateFavorite is also given the preference id
        // team-25.
        public String getFanUpdateFavoritesEndpoint() { return BASE + "fans/%@/preferences/%@"; }
        public String getUserInfoEndpoint() { return BASE + "user"; }
        public String getCreateFanEndpoint() { return BASE + "fans/%@"; }
    };

    private void awaitOperations(int n) throws InterruptedException {
        Await.until(() -> mOperations.size() == n);
    }

    @Test
    public void aNewFanIsCreatedOnTheFirstPreferenceAndPreferencesChangeOnTheServer() throws Exception {
        // No red cookie is set here; a fresh SWID means each run starts with no fan on the server.
        EspnComposerCookies cookies = new EspnComposerCookies();
        cookies.authCookie = "token";
        cookies.swid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";

        // The stand-in answers 404 for the unknown fan; the manager creates the fan and retries once.
        mManager.addFavorites(mContext, mListener, mEndPoints,
                "{\"id\":\"team-25\",\"typeId\":2,\"metaData\":{\"teamId\":\"25\",\"sportId\":\"90\"}}", cookies);
        // Creating the fan and retrying count as one completed call: only one AddPreference
        // appears in the final list.
        awaitOperations(1);
        mManager.getFavorites(mContext, mListener, mEndPoints, cookies);
        awaitOperations(2);
        FanFeed feed = mFeeds.get(0);
        // The fetched feed's id equals the SWID, so the fan is keyed by it.
        assertEquals(cookies.swid, feed.id);
        assertEquals("25", feed.preferences[0].metaData.teamId);
        // The server also returns a recommendation whose metaData carries sportId 90, matching the
        // added preference.
        assertEquals("90", feed.recommendations[0].metaData.sportId);

        // Sets sortGlobal of preference team-25 to 4; the next fetch, at mFeeds index 1, shows the
        // change.
        mManager.updateFavorite(mContext, mListener, mEndPoints, "{\"sortGlobal\":\"4\"}", "team-25", cookies);
        awaitOperations(3);
        mManager.getFavorites(mContext, mListener, mEndPoints, cookies);
        awaitOperations(4);
        assertEquals("4", mFeeds.get(1).preferences[0].sortGlobal);

        // Removes by preference id; the fetch after it, at index 2, is expected to hold no
        // preferences.
        mManager.deleteFavorites(mContext, mListener, mEndPoints, Arrays.asList("team-25"), cookies);
        awaitOperations(5);
        mManager.getFavorites(mContext, mListener, mEndPoints, cookies);
        awaitOperations(6);
        mManager.getUserInfo(mContext, mListener, mEndPoints, cookies);
        awaitOperations(7);

        assertEquals(0, mFeeds.get(2).preferences.length);
        assertNotNull(mUserInfo);
        // Each of the seven calls reports exactly once, in call order.
        assertEquals("[AddPreference:true, Fetch:true, UpdateFavorites:true, Fetch:true, RemovePreference:true, Fetch:true, GetUserInfo:true]",
                mOperations.toString());
    }
}
