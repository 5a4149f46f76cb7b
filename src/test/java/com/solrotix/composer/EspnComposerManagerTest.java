/*
 * Drives the composer manager's favorites calls against a test server and records what its
 * listener gets back. Each call gets a listener that appends "type:success" strings to mOperations
 * and feeds to mFeeds, plus an endpoint set rooted at BASE. The test waits for each answer before
 * it issues the next call, so the server applies the changes in order. A fresh random SWID per
 * cookies() call gives each test its own favorites on the server. The manager is one shared
 * instance, while both lists are new for every test because JUnit builds a new test object for
 * each test method.
 */
package com.solrotix.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.solrotix.composer.EspnComposerManager.EspnComposerEndPointType;
import com.solrotix.composer.EspnComposerManager.EspnComposerInteractionType;
import com.solrotix.composer.data.PersonalizedFeed;
import com.solrotix.composer.data.UserInfoFeed;
import com.solrotix.network.EspnNetworkManager;
import com.solrotix.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Needs the stand-in server (stubs/server/area_favorites.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EspnComposerManagerTest {

    private static final String BASE = "https://composer.espn.example/v1/";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final EspnComposerManager mManager = EspnComposerManager.getInstance();
    /**
     * Filled by onComposerOperationCompleted with entries such as "AddTeam:true"; the expected
     * strings rely on each endpoint type printing as that short name.
     */
    private final List<String> mOperations = new ArrayList<>();
    /**
     * Holds both feed kinds in arrival order, so the indexes depend on the call order: the first
     * test expects index 0 to be the fetched favorites and index 1 the user info.
     */
    private final List<Object> mFeeds = new ArrayList<>();

    private final EspnComposerManager.EspnComposerListener mListener = new EspnComposerManager.EspnComposerListener() {
        public void onFavoritesUpdated(PersonalizedFeed feed) { mFeeds.add(feed); }
        public void onUserInfoObtained(UserInfoFeed userInfoFeed) { mFeeds.add(userInfoFeed); }
        public void onComposerOperationCompleted(EspnComposerEndPointType operation, boolean success) {
            mOperations.add(operation + ":" + success);
        }
    };

    private final EspnComposerManager.EspnComposerEndPointRetriever mEndPoints = new EspnComposerManager.EspnComposerEndPointRetriever() {
        public String getComposerFetchEndpoint() { return BASE + "favorites"; }
        public String getComposerAddSportEndpoint() { return BASE + "favorites/sports/add?ids="; }
        public String getComposerAddTeamEndpoint() { return BASE + "favorites/teams/add?ids="; }
        public String getComposerRemoveSportEndpoint() { return BASE + "favorites/sports/remove?ids="; }
        public String getComposerRemoveTeamEndpoint() { return BASE + "favorites/teams/remove?ids="; }
        public String getComposerUpdateFavoritesEndpoint() { return BASE + "favorites/order?v=1"; }
        public String getComposerUserInfoEndpoint() { return BASE + "user"; }
    };

    /**
     * Sets the given auth value; the SWID is a new upper-case UUID in braces, so favorites kept
     * per SWID start empty for every call.
     */
    private static EspnComposerCookies cookies(String authCookie) {
        EspnComposerCookies cookies = new EspnComposerCookies();
        cookies.authCookie = authCookie;
        cookies.red = "red";
        cookies.swid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        return cookies;
    }

    /** Waits for the n-th answer, so each change reaches the server before the next one. */
    private void awaitOperations(int n) throws InterruptedException {
        Await.until(() -> mOperations.size() == n);
    }

    @Test
    public void favoritesChangeOnTheServerAndEachResultReachesTheListener() throws Exception {
        EspnComposerCookies cookies = cookies("token");
        // Adds teams 10, 20 and 30; the later steps remove 20 and reorder the rest, leaving 30 and
        // then 10.
        mManager.addFavorites(mContext, mListener, mEndPoints, new String[]{"10", "20", "30"}, EspnComposerInteractionType.EspnComposerInteractionTypeTeam, cookies);
        awaitOperations(1);
        mManager.addFavorites(mContext, mListener, mEndPoints, new String[]{"46"}, EspnComposerInteractionType.EspnComposerInteractionTypeSport, cookies);
        awaitOperations(2);
        mManager.deleteFavorites(mContext, mListener, mEndPoints, new String[]{"20"}, EspnComposerInteractionType.EspnComposerInteractionTypeTeam, cookies);
        awaitOperations(3);
        // Gives team 30 sort order 1 and team 10 sort order 2; the fetch below is expected to
        // return the teams in that order.
        mManager.reorderFavorites(mContext, mListener, mEndPoints, new EspnComposerFavoriteData[]{
                new EspnComposerFavoriteData("30", "1"), new EspnComposerFavoriteData("10", "2")},
                EspnComposerInteractionType.EspnComposerInteractionTypeTeam, cookies);
        awaitOperations(4);
        mManager.getFavorites(mContext, mListener, mEndPoints, cookies);
        awaitOperations(5);
        mManager.getUserInfo(mContext, mListener, mEndPoints, cookies);
        awaitOperations(6);

        assertEquals("[AddTeam:true, AddSport:true, RemoveTeam:true, UpdateFavorites:true, Fetch:true, GetUserInfo:true]", mOperations.toString());
        PersonalizedFeed favorites = (PersonalizedFeed) mFeeds.get(0);
        // The one sport 46 has sortOrder 1 although it was never reordered; teams[1] is 10 because
        // the reorder put it second.
        assertEquals("46:1", favorites.sports[0].id + ":" + favorites.sports[0].sortOrder);
        assertEquals("10:2", favorites.teams[1].id + ":" + favorites.teams[1].sortOrder);
        assertEquals(cookies.swid, ((UserInfoFeed) mFeeds.get(1)).swid);
        // Three favorites remain: sport 46 and teams 30 and 10, since team 20 was removed.
        assertEquals(3, ((UserInfoFeed) mFeeds.get(1)).favoriteCount);
        // The stand-in keeps the favorites per SWID cookie; the caller's cookies are still stored.
        assertEquals("{\"sports\": [{\"id\": \"46\", \"sortOrder\": \"1\"}], \"teams\": [{\"id\": \"30\", \"sortOrder\": \"1\"}, {\"id\": \"10\", \"sortOrder\": \"2\"}]}",
                EspnNetworkManager.getStringFromUrl(mContext, BASE + "favorites"));
    }

    @Test
    public void withoutAnAuthCookieTheFetchFailsAndTheListenerGetsNoFeed() throws Exception {
        // An empty auth cookie is expected to make the fetch report failure.
        mManager.getFavorites(mContext, mListener, mEndPoints, cookies(""));
        awaitOperations(1);

        assertEquals("[Fetch:false]", mOperations.toString());
        // The listener is still called, with a null feed, so mFeeds holds one null entry rather
        // than staying empty.
        assertNull(mFeeds.get(0));
    }
}
