/*
 * Exercises the splash and the main menu end to end under Robolectric against the feed server at
 * the APP base URL. The static helpers are shared with PushTest: splash builds the splash, idles a
 * second and returns the intent it started, and mainMenu builds the menu from that intent and
 * waits until a known cell is shown. The tests read results through the Screens helpers (find,
 * text, tap, until, nextStarted) and through shadow dialogs. Each test starts with Screens.device
 * and ends with Screens.freshProcess, and several set APP_VERSION_NAME or HttpManager headers that
 * their later steps depend on.
 */
package com.zenvevex.espnfantasylm;

import static com.zenvevex.espnfantasylm.Screens.find;
import static com.zenvevex.espnfantasylm.Screens.nextStarted;
import static com.zenvevex.espnfantasylm.Screens.tap;
import static com.zenvevex.espnfantasylm.Screens.text;
import static com.zenvevex.espnfantasylm.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.network.HttpManager;
import com.zenvevex.espnfantasylm.activity.MainMenuActivity;
import com.zenvevex.espnfantasylm.activity.SplashActivity;
import com.zenvevex.espnfantasylm.model.BootStrapModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel;
import com.zenvevex.espnfantasylm.util.SharedPreferenceHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start, the splash's branches and the main menu (needs the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Base of the feed URLs the bootstrap hands out; the expected extras are built from it.
     */
    private static final String APP = "http://games.fantasy.example/fhl/mobile/app/";

    /** Splash until it starts the next screen: the bootstrap is fetched a second after start. */
    public static Intent splash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Screens.idleFor(Duration.ofSeconds(1));
        // The caller builds the next screen from this intent, so it carries the splash's extras.
        return nextStarted();
    }

    public static ActivityController<MainMenuActivity> mainMenu() {
        // The menu is built from the splash's intent, so it gets the same url and feed extras a
        // real start would.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, splash()).setup();
        final MainMenuActivity menu = controller.get();
        // Returns only after the "More from Fantasy" cell is in the scrollable layout, so callers
        // see a rendered feed.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return find(menu.findViewById(R.id.ScrollableLayout), "More from Fantasy") != null;
            }
        });
        return controller;
    }

    /**
     * Waits until the newest AlertDialog exists and is showing, then returns it; a dismissed
     * dialog does not count.
     */
    private static AlertDialog dialogShown() {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void setUp() {
        Screens.device();
    }

    @After
    public void tearDown() {
        // Runs after each test, because the tests change static state such as APP_VERSION_NAME and
        // HttpManager headers.
        Screens.freshProcess();
    }

    @Test
    public void startSetsHeadersCookiesAndPrefsAndOpensTheMainMenuWithTheInitialFeed() {
        Intent menu = splash();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The splash hands the menu its feed URL and its bottom-line feed URL as extras.
        assertEquals(APP + "summary", menu.getStringExtra("url"));
        assertEquals(APP + "bottomline", menu.getStringExtra("bottomLineFeed"));
        // Each of these headers must be set by the time the splash has started the menu.
        for (String header : new String[] {"Platform", "Udid", "Application-Version", "Device-Locale", "User-Agent", "Cookie"}) {
            assertTrue(header, HttpManager.hasHeader(header));
        }
        // The application's login URL must match the string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_url),
                ESPNFantasyLMApplication.getSingleton().getLoginUrl());
    }

    @Test
    public void splashOffersTheUpgradeOpensThePostSeasonPageAndRetriesAfterAnError() throws Exception {
        // A client older than the feed's latest version gets the upgrade message.
        ESPNFantasyLMApplication.APP_VERSION_NAME = "0.9";
        // The header is set along with the field, so the app's requests report the same old
        // version.
        HttpManager.addHeader("Application-Version", "0.9");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.idleFor(Duration.ofSeconds(1));
        AlertDialog upgrade = dialogShown();
        assertEquals("Update Available", shadowOf(upgrade).getTitle());
        // The negative button dismisses the prompt, and the splash still goes on to the main menu.
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.idleFor(Duration.ofSeconds(1));
        dialogShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.solrotix.espnfantasyhockey", nextStarted().getDataString());

        // After the season the splash opens the feed's page instead.
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The app is still at 0.9 and the latest is 1.0, yet the post-season screen type opens a
        // MiniBrowserActivity at FEED-URL instead of the upgrade prompt.
        splash.onGoAsyncTaskCompleted(R.id.BootstrapTask, new BootStrapModel(new JSONObject(
                "{LATEST-VERSION:'1.0',APP-UPGRADE-MESSAGE:{TITLE:'Season over',MESSAGE:'See you'},"
                + "INITIAL-UI-SCREEN:{TYPE:'post-season',FEED-URL:'" + APP + "more'}}"), splash.getApplication()));
        Intent page = nextStarted();
        assertTrue(page.getComponent().getClassName().endsWith("MiniBrowserActivity"));
        assertEquals(APP + "more", page.getStringExtra("url"));

        // An error shows the error dialog, and Retry fetches the bootstrap again.
        ESPNFantasyLMApplication.APP_VERSION_NAME = "1.0";
        // Back at 1.0, no upgrade prompt competes with the error dialog.
        HttpManager.addHeader("Application-Version", "1.0");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The error is delivered straight to the callback; Retry, the positive button, fetches
        // again, and with the server reachable the splash reaches the menu.
        splash.onGoAsyncTaskError(R.id.BootstrapTask, new GoAsyncError("Connection Error", "No Internet Connection", null));
        AlertDialog error = dialogShown();
        assertEquals("No Internet Connection", shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theUpgradePromptComparesVersionsByNumberAndSurvivesARotation() throws Exception {
        // A rotation restores the shown upgrade dialog (as the framework saves it) before the
        // bootstrap has loaded again.
        ESPNFantasyLMApplication.APP_VERSION_NAME = "0.9";
        HttpManager.addHeader("Application-Version", "0.9");
        Bundle dialogs = new Bundle();
        // These keys follow the state Activity saves for managed dialogs: a list of dialog ids
        // plus one bundle per id.
        dialogs.putIntArray("android:savedDialogIds", new int[] {R.id.DIALOG_APP_UPGRADE});
        dialogs.putBundle("android:dialog_" + R.id.DIALOG_APP_UPGRADE, new Bundle());
        Bundle rotated = new Bundle();
        rotated.putBundle("android:savedDialogs", dialogs);
        // setup(rotated) restores from the bundle, so the dialog is rebuilt before the bootstrap
        // has loaded.
        Robolectric.buildActivity(SplashActivity.class).setup(rotated);
        Screens.idleFor(Duration.ofSeconds(1));
        assertEquals("Update Available", shadowOf(dialogShown()).getTitle());

        // 1.9 against 1.10 compared as text puts 1.9 last, but compared by number 10 is greater
        // than 9, so the prompt must appear.
        ESPNFantasyLMApplication.APP_VERSION_NAME = "1.9";
        SplashActivity older = Robolectric.buildActivity(SplashActivity.class).setup().get();
        older.onGoAsyncTaskCompleted(R.id.BootstrapTask, new BootStrapModel(new JSONObject(
                "{LATEST-VERSION:'1.10',APP-UPGRADE-MESSAGE:{TITLE:'Version 1.10',MESSAGE:'New'},"
                + "INITIAL-UI-SCREEN:{TYPE:'summary',FEED-URL:'" + APP + "summary'}}"), older.getApplication()));
        assertEquals("Version 1.10", shadowOf(dialogShown()).getTitle());
    }

    @Test
    public void aForcedLogOutRunsOnceAndTheMenuThenLoads() {
        // The forceLogout extra makes the menu start the splash at once.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class,
                new Intent().putExtra("url", APP + "summary").putExtra("forceLogout", true)).setup();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After a pause and resume the menu must not log out a second time; it loads the
        // signed-out cells and starts nothing else.
        controller.pause().resume();
        final LinearLayout cells = (LinearLayout) controller.get().findViewById(R.id.ScrollableLayout);
        until(() -> find(cells, "Sign in to see") != null);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mainMenuRendersEverySectionFillsTheBannerAndReloadsWhenStaleAndOnSignInAndOut() throws Exception {
        ActivityController<MainMenuActivity> controller = mainMenu();
        MainMenuActivity menu = controller.get();
        LinearLayout cells = (LinearLayout) menu.findViewById(R.id.ScrollableLayout);
        String shown = text(cells);
        for (String cell : new String[] {"Sign in to see your Fantasy Hockey teams",
                "Goalies to start this week", "Trade targets", "Waiver wire pickups", "@FantasyHockey Lineups lock",
                "NHL Scoreboard", "Settings", "More from Fantasy"}) {
            assertTrue(cell + " in " + shown, shown.contains(cell));
        }
        // Signed out: no Log Out cell, no team greeting and no MatchupGallery view.
        assertTrue(shown, !shown.contains("Log Out") && !shown.contains("Fantasy Hockey teams for") && find(cells, "MatchupGallery") == null);
        LinearLayout root = (LinearLayout) menu.findViewById(R.id.RootLayout);
        // The ad banner is the last child of the root layout.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof PublisherAdView);

        // Within the feed's 5 minutes a resume keeps the cells; after them it fetches again.
        int count = cells.getChildCount();
        controller.pause().resume();
        assertEquals(count, cells.getChildCount());
        // Backdating mLastUpdate by the full 5 minutes makes the next resume treat the cells as
        // stale.
        ReflectionHelpers.setField(menu, "mLastUpdate", System.currentTimeMillis() - 5 * 60000L);
        controller.pause().resume();
        // A stale resume clears the cells at once and then refills them to the earlier count.
        assertEquals(0, cells.getChildCount());
        until(() -> cells.getChildCount() == count);

        // A sign-in restarts at the splash, which opens the menu again: the user's own cells.
        String name = Screens.signIn(false).getJSONObject("profile").getString("username");
        // This broadcast is what the menu reacts to after a sign-in, and it answers by starting
        // the splash.
        LocalBroadcastManager.getInstance(menu).sendBroadcast(new Intent("LOGIN_SUCCESSFUL"));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The menu receives the new splash's intent through newIntent and reloads on resume with
        // the signed-in session.
        controller.pause().newIntent(splash()).resume();
        until(() -> find(cells, "Log Out") != null);
        shown = text(cells);
        // The signed-in user's name appears in the team cells, and the sign-in prompt is gone.
        assertTrue(shown, shown.contains(name + ", you have no Fantasy Hockey teams") && !shown.contains("Sign in")
                && shown.contains(name + ", your Fantasy Hockey teams for the 2015-16 season are hidden"));
        assertNotNull(find(cells, "MatchupGallery"));

        // Log Out clears the session and starts over at the splash, and the menu is signed out.
        tap(find(cells, "Log Out"));
        // Log Out restarts at the splash and drops the Cookie header.
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(!HttpManager.hasHeader("Cookie"));
        controller.pause().newIntent(splash()).resume();
        until(() -> find(cells, "Sign in to see") != null);
        assertTrue(find(cells, "Log Out") == null && !text(cells).contains(name));
    }

    @Test
    public void mainMenuTapsOpenTheirScreensAndPremiumItemsTheUpgradePrompt() throws Exception {
        Screens.signIn(false);
        MainMenuActivity menu = mainMenu().get();
        LinearLayout cells = (LinearLayout) menu.findViewById(R.id.ScrollableLayout);
        // Each row holds the text or id name to tap, the expected activity class suffix, an extra
        // key and that extra's expected value.
        String[][] taps = {
            {"ButtonAccountInfo", "AccountInformationActivity", "url", APP + "account"},
            {"ButtonTeamSettings", "TeamSettingsActivity", "url", APP + "teamsettings"},
            {"Goalies to start", "MiniBrowserActivity", "url", APP + "story/goalies"},
            {"More News", "NewsAndAnalysisActivity", "initialTab", "News"},
            {"More Video", "NewsAndAnalysisActivity", "initialTab", "Video"},
            {"@FantasyHockey", "MiniBrowserActivity", "url", APP + "story/tweet"},
            {"NHL Scoreboard", "ScoreBoardActivity", "title", "NHL Scoreboard"},
            {"Settings", "SettingsActivity", "url", APP + "settings"},
            {"More from Fantasy", "MiniBrowserActivity", "url", APP + "more"},
        };
        for (String[] t : taps) {
            tap(find(cells, t[0]));
            Intent next = nextStarted();
            assertTrue(t[0], next.getComponent().getClassName().endsWith(t[1]));
            assertEquals(t[0], t[3], next.getStringExtra(t[2]));
        }
        // The gear icon opens the same settings URL as the Settings cell.
        tap(menu.findViewById(R.id.SettingsGear));
        assertEquals(APP + "settings", nextStarted().getStringExtra("url"));
        tap(find(cells, "Waiver wire"));
        // A video with a link opens it as the intent's data instead of an app screen.
        assertEquals("https://link.video.example/v/waivers", nextStarted().getDataString());
        tap(find(cells, "Trade targets"));
        // A premium item shows the Fantasy Insider prompt instead of opening a screen.
        assertEquals("Fantasy Insider", shadowOf(dialogShown()).getTitle());
        // a free video without a link opens nothing
        menu.onGoAsyncTaskCompleted(R.id.MainMenuTask, new MainMenuModel(new JSONObject(
                "{SUMMARY:[{SECTION-TYPE:'VideoSectionType',SECTION-ITEMS:[{VIDEO-TITLE:'Morning skate'}]}]}")));
        // The hand-fed summary replaces the cells, so "Morning skate" can be found, and tapping it
        // starts no activity.
        tap(find(cells, "Morning skate"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
