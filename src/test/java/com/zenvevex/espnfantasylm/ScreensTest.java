/*
 * Runs the app's screens under Robolectric against the pages and feeds served from
 * games.fantasy.example: the main menu's matchup gallery, the commands that web pages send as
 * JSON-shaped link URLs, the player card, push settings and the settings list. Each test begins
 * with Screens.device() and ends with Screens.freshProcess(), so sign-in and onboarding statics do
 * not carry over between tests that share a JVM. A test launches an activity, polls with
 * Screens.until while background fetches land, and then inspects what the activity started through
 * Robolectric's shadows. follow hands a URL straight to a web view's client, as if a link on the
 * page had been tapped.
 */
package com.zenvevex.espnfantasylm;

import static com.zenvevex.espnfantasylm.Screens.find;
import static com.zenvevex.espnfantasylm.Screens.html;
import static com.zenvevex.espnfantasylm.Screens.launch;
import static com.zenvevex.espnfantasylm.Screens.nextStarted;
import static com.zenvevex.espnfantasylm.Screens.tap;
import static com.zenvevex.espnfantasylm.Screens.text;
import static com.zenvevex.espnfantasylm.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.views.GoPageIndicator;
import com.zenvevex.android.commons.views.GoTabHost;
import com.zenvevex.espn.views.EspnWebView;
import com.zenvevex.espn.views.MatchupGallery;
import com.zenvevex.espnfantasylm.activity.AlertsActivity;
import com.zenvevex.espnfantasylm.activity.MainMenuActivity;
import com.zenvevex.espnfantasylm.activity.MiniBrowserActivity;
import com.zenvevex.espnfantasylm.activity.PlayerCardActivity;
import com.zenvevex.espnfantasylm.activity.PushNotificationsActivity;
import com.zenvevex.espnfantasylm.activity.SettingsActivity;
import com.zenvevex.espnfantasylm.activity.TeamClubhouseActivity;
import com.zenvevex.espnfantasylm.activity.TeamManagementActivity;
import com.zenvevex.espnfantasylm.util.Network;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gallery, the link language, the player card and the settings (needs the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Base of the mobile web app pages; tests append routes such as myTeam, playercard/101,
     * pushsettings or settings.
     */
    private static final String APP = "http://games.fantasy.example/fhl/mobile/app/";

    /**
     * Carries the page in the "url" extra, the same extra that the started intents are checked for
     * below.
     */
    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), TeamClubhouseActivity.class).putExtra("url", url);
    }

    private static String link(String command, String params) {
        return "http://games.fantasy.example/{\"commandName\":\"" + command + "\",\"params\":{" + params
                + "},\"callBack\":\"cb\"}";
    }

    /**
     * Nothing is loaded and the client's return value is dropped, so tests judge a link only by
     * its effects: started activities, dialogs or loaded URLs.
     */
    private static void follow(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Every test here needs the connected Wi-Fi network and bindable identity service that
     * device() installs.
     */
    @Before
    public void setUp() {
        Screens.device();
    }

    /**
     * Clears the statics that Robolectric keeps between tests, so this test's sign-in cannot reach
     * the next one.
     */
    @After
    public void tearDown() {
        Screens.freshProcess();
    }

    @Test
    public void matchupGalleryPagesWithItsIndicatorAndRefreshesOnTheFeedsInterval() throws Exception {
        Screens.signIn(false);
        MainMenuActivity menu = AppTest.mainMenu().get();
        final MatchupGallery gallery = (MatchupGallery) menu.findViewById(R.id.MatchupGallery);
        GoPageIndicator indicator = (GoPageIndicator) menu.findViewById(R.id.PageIndicator);
        // The indicator's page state is read from its private fields mPageCount and mCurrentPage;
        // this guest's matchups fill two pages.
        assertEquals(2, (int) ReflectionHelpers.getField(indicator, "mPageCount"));
        // Waits until the first page shows a non-empty away score, so before holds text that
        // parseInt can read later.
        until(() -> find(gallery, "AwayTeamScore") != null && ((TextView) find(gallery, "AwayTeamScore")).length() > 0);
        final TextView away = (TextView) find(gallery, "AwayTeamScore");
        String before = away.getText().toString();
        // Moving the gallery must move the indicator as well, and the second page's content ("Blue
        // Liners") must load.
        gallery.setCurrentItem(1);
        assertEquals(1, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
        until(() -> text(gallery).contains("Blue Liners"));
        gallery.setCurrentItem(0);
        // Live scores advance on each fetch; the feed asks for one every minute.
        Screens.idleFor(Duration.ofMinutes(1));
        // Requires a rise of at least two; with before at 3, the score must reach 5 or more.
        until(() -> Integer.parseInt(away.getText().toString()) > Integer.parseInt(before) + 1);
    }

    @Test
    public void linkLanguageCommandsStartTheirScreens() {
        Activity host = launch(TeamClubhouseActivity.class, page(APP + "myTeam"));
        final EspnWebView web = (EspnWebView) host.findViewById(R.id.EspnWebView);
        // Waits for the page's HTML before any link is followed from it.
        until(() -> html(web).contains("Slap Shots"));
        // Each row holds the command name, its params JSON, and the suffix of the activity class
        // that the command must start.
        String[][] commands = {
            {"loadScreen", "\"screenName\":\"playerCard\",\"URL\":\"" + APP + "playercard/101\"", "PlayerCardActivity"},
            {"loadScreen", "\"screenName\":\"teamClubhouse\",\"URL\":\"" + APP + "myTeam\"", "TeamClubhouseActivity"},
            {"loadScreen", "\"screenName\":\"fantasyCast\",\"URL\":\"" + APP + "scoreboard\"", "FantasyCastActivity"},
            {"loadScreen", "\"screenName\":\"scoreboardMatchup\",\"URL\":\"" + APP + "scoreboard\"", "WebViewActivity"},
            {"performTeamManagementAction", "\"action\":\"add\",\"URL\":\"" + APP + "teammanagement/201\",\"TITLE\":\"Add\",\"TEXT\":\"Add him\"", "TeamManagementActivity"},
            {"loadMinibrowserWithURL", "\"link\":\"" + APP + "more\",\"title\":\"More\"", "MiniBrowserActivity"},
        };
        // Each start must be for a result with REQUEST_CODE_GENERAL, pass on the cb callback, and
        // carry a url that appears within the params text, e.g. APP + "playercard/101".
        for (String[] c : commands) {
            follow(web, link(c[0], c[1]));
            IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertTrue(c[2], started.intent.getComponent().getClassName().endsWith(c[2]));
            assertEquals(R.id.REQUEST_CODE_GENERAL, started.requestCode);
            assertEquals("cb", started.intent.getStringExtra("callback"));
            assertTrue(c[1], c[1].contains(started.intent.getStringExtra("url")));
        }
        // Empties the application's queue of started activities, so each following nextStarted
        // returns only what the next command starts.
        Screens.drainStarted();
        // myTeam with no URL is not sent to a screen class; it becomes an intent with the action
        // loadMyTeam.
        follow(web, link("loadScreen", "\"screenName\":\"myTeam\""));
        assertEquals("loadMyTeam", nextStarted().getAction());
        // An external link is handed off as an intent whose data is that URL.
        follow(web, link("loadExternalURL", "\"link\":\"http://other.example/page\""));
        assertEquals("http://other.example/page", nextStarted().getDataString());
        // A tracking command starts nothing, and neither does a loadScreen that has a URL but no
        // screenName.
        follow(web, link("omnitureTrack", "\"pageName\":\"fhl:myteam\""));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        follow(web, link("loadScreen", "\"URL\":\"" + APP + "myTeam\""));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // The mini browser opened with the SDK browser's own extra alone loads that page.
        MiniBrowserActivity mini = launch(MiniBrowserActivity.class, new Intent().putExtra("browser_url", APP + "more"));
        assertEquals(APP + "more", shadowOf((WebView) mini.findViewById(R.id.espn_browser_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aViewThatHandlesLinksItselfStillOpensOutsideLinksOutside() {
        Activity host = launch(TeamClubhouseActivity.class, page(APP + "myTeam"));
        final EspnWebView web = (EspnWebView) host.findViewById(R.id.EspnWebView);
        until(() -> html(web).contains("Slap Shots"));
        // With internal link handling on, a link to another host still leaves the view's loaded
        // URL unset and goes out as an intent instead.
        web.setHandleLinksInternally(true);
        follow(web, "https://other.example/page");
        assertEquals(null, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://other.example/page", nextStarted().getDataString());
    }

    @Test
    public void aPlayerCardPausedWhileLoadingLoadsOnResume() {
        PausedExecutorService fetches = new PausedExecutorService(); // holds the fetch until the pause
        // AsyncTasks now queue on fetches instead of running, so the fetch begun during setup
        // cannot finish before the pause and resume.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<PlayerCardActivity> card = Robolectric.buildActivity(PlayerCardActivity.class,
                new Intent().putExtra("url", APP + "playercard/101")).setup();
        // Pauses and resumes while the fetch is still queued; runAll then completes it, and the
        // details page must still receive its HTML (an <h2>).
        card.pause().resume();
        fetches.runAll();
        final EspnWebView details = (EspnWebView) card.get().findViewById(R.id.PlayerDetailsWebView);
        until(() -> html(details).contains("<h2>"));
    }

    @Test
    public void pushSettingsPausedWhileLoadingLoadOnResume() throws Exception {
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<PushNotificationsActivity> alerts = Robolectric.buildActivity(PushNotificationsActivity.class,
                new Intent().putExtra("url", APP + "pushsettings")).setup();
        // Same order as the player card: the queued fetch runs only after pause and resume, and
        // the screen must then show a view whose id name or text is ToggleButton.
        alerts.pause().resume();
        fetches.runAll();
        final View screen = alerts.get().getWindow().getDecorView();
        until(() -> find(screen, "ToggleButton") != null);
    }

    @Test
    public void playerCardShowsItsFeedAndConfirmsADropWhoseMessageIsShown() throws Exception {
        // The player is put on the roster first, so the card offers the drop.
        Network.doPost(APP + "teammanagement/102", new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("action", "add"))), new Network.StringResponseHandler());
        final PlayerCardActivity card = launch(PlayerCardActivity.class,
                new Intent().putExtra("url", APP + "playercard/102"));
        final EspnWebView details = (EspnWebView) card.findViewById(R.id.PlayerDetailsWebView);
        // Carey Price in the details HTML shows that the card's feed has arrived.
        until(() -> html(details).contains("Carey Price"));
        // The tab host is the first child of the content layout; its current tab is a web view
        // whose HTML holds the stats line "2.21 GAA".
        GoTabHost tabs = (GoTabHost) ((FrameLayout) card.findViewById(R.id.ActivityConentLayout)).getChildAt(0);
        assertTrue(html((WebView) tabs.getCurrentView()).contains("2.21 GAA"));

        // Takes the drop link's href from the page HTML; following it must raise a confirmation
        // dialog instead of starting a screen at once.
        Matcher drop = Pattern.compile("id='drop' href='([^']*)'").matcher(html(details));
        assertTrue(drop.find());
        follow(details, drop.group(1));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Transaction", shadowOf(confirm).getTitle());
        // After accepting, the main looper idles briefly; the card must then have started the team
        // management screen for a result, with REQUEST_CODE_PLAYER_CARD and actionType drop.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleFor(Duration.ofMillis(1));
        IntentForResult run = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(R.id.REQUEST_CODE_PLAYER_CARD, run.requestCode);
        assertEquals("drop", run.intent.getStringExtra("actionType"));

        // Robolectric does not run the activities an app starts, so the started intent is launched
        // by hand; the screen finishes by itself and returns its message in the "msg" extra.
        final TeamManagementActivity move = launch(TeamManagementActivity.class, run.intent);
        until(() -> move.isFinishing());
        Intent result = shadowOf(move).getResultIntent();
        assertEquals("Carey Price has been dropped from your roster.", result.getStringExtra("msg"));
        // Handing that result back to the card must show the message as a toast and leave the card
        // open; tapping the right nav button then closes it.
        shadowOf(card).receiveResult(run.intent, Activity.RESULT_OK, result);
        assertEquals("Carey Price has been dropped from your roster.", ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());
        tap(card.findViewById(R.id.NavButtonRight));
        assertTrue(card.isFinishing());
    }

    @Test
    public void settingsListTheirFeedsRowsAndOpenPushNotificationsAndAlerts() throws Exception {
        // A subscriber's sign-in, since the settings list offers the alert rows to insiders.
        Screens.signIn(true); // the alert rows are an insider's
        GCMRegistrar.setRegisteredOnServer(RuntimeEnvironment.getApplication(), true);
        final SettingsActivity settings = launch(SettingsActivity.class,
                new Intent().putExtra("url", APP + "settings"));
        // Terms of Use signals that the rows have loaded; text() joins the shown texts with
        // newlines, so the next check also fixes their order: Alerts, Push Notifications, Lineup
        // and trade alerts, About.
        until(() -> find(settings.getWindow().getDecorView(), "Terms of Use") != null);
        assertTrue(text(settings.getWindow().getDecorView()).contains("Alerts\nPush Notifications\nLineup and trade alerts\nAbout"));
        // find returns the row's text view, and tap climbs to its clickable parent cell.
        tap(find(settings.getWindow().getDecorView(), "Push Notifications"));
        Intent push = nextStarted();
        assertEquals(PushNotificationsActivity.class.getName(), push.getComponent().getClassName());
        assertEquals(APP + "pushsettings", push.getStringExtra("url"));

        // The started intent is launched by hand, so the push settings screen reads the url it was
        // given.
        final PushNotificationsActivity alerts = launch(PushNotificationsActivity.class, push);
        final View screen = alerts.getWindow().getDecorView();
        until(() -> find(screen, "Lineup Alerts") != null);
        assertTrue(text(screen).contains("Fantasy Hockey Alerts\nAlerts for your teams\nPush Notifications"));
        tap(find(screen, "Lineup Alerts"));
        Intent lineup = nextStarted();
        assertEquals(AlertsActivity.class.getName(), lineup.getComponent().getClassName());
        assertEquals(APP + "alerts/lineup", lineup.getStringExtra("url"));
        // sbb must be present and false; the default of true makes a missing extra fail.
        assertFalse(lineup.getBooleanExtra("sbb", true));
        // each screen's nav bar button closes it
        tap(alerts.findViewById(R.id.NavButtonRight));
        tap(settings.findViewById(R.id.NavButtonRight));
        assertTrue(alerts.isFinishing() && settings.isFinishing());
    }
}
