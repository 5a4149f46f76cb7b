/*
 * Drives a minimal concrete subclass of the support web browser activity through Robolectric to
 * check how it loads its start page, answers its menu items, forwards JavaScript bridge commands,
 * captures sign-in credentials and handles full-screen video. Before each test, open() puts a swid
 * and username into the data module and builds the activity from an intent that enables refresh,
 * share, native-browser and history navigation. The Browser subclass records bridge and login
 * callbacks into calls and loggedIn so tests can assert on them. The shadow WebView exposes the
 * last loaded URL, its headers and history, and the installed WebViewClient and WebChromeClient.
 * Sign-in tests call shouldOverrideUrlLoading on that client directly, then read the credentials
 * back from the data module singleton.
 */
package com.solrotix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrotix.adsdk.AdView;
import com.solrotix.data.EspnDataModule;
import com.solrotix.sharedcomponents.R;
import com.solrotix.video.EspnVideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs on a plain Application, so the app's own Application class takes no part, and installs
 * NoPackageMonitor for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = EspnWebBrowserActivityTest.NoPackageMonitor.class)
public class EspnWebBrowserActivityTest {

    /** Robolectric's package manager can't watch packages, which the share provider asks for. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class NoPackageMonitor {
        /**
         * The empty body makes any register call on the hidden monitor a no-op, so starting the
         * share action does not fail.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) { }
    }

    /**
     * Start URL. The first test expects it loaded with ?appsrc=src appended from
     * getAdditionalParamsForUrl below, so changing either one means changing that assertion.
     */
    private static final String PAGE = "https://fantasy.espn.example/hockey/team";

    /** The smallest concrete browser: it records what the bridge and the login hand it. */
    public static class Browser extends EspnSupportWebBrowserActivity {
        /**
         * Each bridge or message callback appends one string here in arrival order.
         * bridgeHandsThePageCommandsOn compares the whole list, so these formats must stay in step
         * with its expected strings.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Boxed, so it stays null until onLoginStatusChanged runs. This lets tests tell a status
         * that was never reported (assertNull) apart from a reported sign-out (false).
         */
        Boolean loggedIn;

        public Browser() {
            // The first test reads this back as the action bar title and expects the text Refresh.
            mTitle = R.string.browser_menu_refresh;
        }

        protected String processShareUrl(String url) { return url; }
        protected String processOpenNativeUrl(String url) { return url; }
        protected void trackShare(Intent intent) { }
        protected void loadAd() { }
        protected Map<String, String> getAdditionalParamsForUrl(String url) {
            // Every loaded URL gets this one extra parameter. That is why the last loaded URL is
            // the start page plus ?appsrc=src, and why the redirect test passes that form to
            // onPageFinished.
            return Collections.singletonMap("appsrc", "src");
        }
        public void openSignIn() { calls.add("openSignIn"); }
        /**
         * The bridge call in the test gives no ad, so its recorded string ends in null.
         */
        public void loadMiniBrowswerWithURLAndAd(String url, String ad) { calls.add("mini " + url + " " + ad); }
        public void openSettings() { calls.add("settings"); }
        public void fetchFavorites(String paramsUrl) { calls.add("favorites " + paramsUrl); }
        public void updateEvent(ObjectNode params) { calls.add("update " + params); }
        public void JSONMessage(String command, ObjectNode params, JavascriptMethod callback) {
            // Records the command, the params printed as JSON and the callback's name, for example
            // saveLineup {"slot":3} saved.
            calls.add(command + " " + params + " " + callback.getMethodName());
        }
        public void onLoginStatusChanged(boolean isLoggedIn) { loggedIn = isLoggedIn; }
        public boolean useAboutBlankOnPause() { return false; }
        public void onAdLoaded(AdView adView) { }
        public void onAdCompleted() { }
        public void shouldTrackAnalyticsEvent(String e, String c, String a, String i) { }
        public boolean shouldOverrideVideoOpening(String url) { return false; }
        public void openVideoAtUrl(String url) { }
        public boolean shouldOverrideBrowserOpening(String url) { return false; }
        public void openBrowserWithUrl(String url) { }
    }

    private Browser browser;
    private WebView webView;
    private ShadowWebView shadowWeb;

    /**
     * Credentials go into the data module before the activity is built, so the first page load
     * already carries them as the swid and username headers. setup() takes the activity through
     * create, start, resume and visible, so the page is loaded and the options menu built before
     * any test body runs.
     */
    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        EspnDataModule.getInstance().setSwid(app, "{SWID-1}");
        EspnDataModule.getInstance().setUsername(app, "skater");
        Intent intent = new Intent(app, Browser.class).putExtra(EspnWebBrowserActivity.BROWSER_URL, PAGE)
                .putExtra(EspnWebBrowserActivity.BROWSER_ALLOW_REFRESH, true)
                .putExtra(EspnWebBrowserActivity.BROWSER_ALLOW_SHARE, true)
                .putExtra(EspnWebBrowserActivity.BROWSER_ALLOW_OPENING_IN_NATIVE_BROWSER, true)
                .putExtra(EspnWebBrowserActivity.BROWSER_ALLOW_WEB_HISTORY_NAVIGATING, true);
        browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        // Tests read the page through this view's shadow and call its installed clients directly,
        // so no network load takes place.
        webView = browser.findViewById(R.id.espn_browser_web_view);
        shadowWeb = shadowOf(webView);
    }

    /**
     * One method covers the first load, the title, and every menu item that the intent in open()
     * enables.
     */
    @Test
    public void opensThePageWithIdentityHeadersAndServesTheMenu() {
        assertEquals(PAGE + "?appsrc=src", shadowWeb.getLastLoadedUrl());
        Map<String, String> headers = shadowWeb.getLastAdditionalHttpHeaders();
        assertEquals("{SWID-1}", headers.get("swid"));
        assertEquals("skater", headers.get("username"));
        assertTrue(headers.containsKey("Device-Secondsfromgmt"));
        assertEquals("Refresh", browser.getActionBar().getTitle().toString());

        shadowOf(browser).clickMenuItem(R.id.in_app_browser_refresh);
        assertEquals(1, shadowWeb.getReloadInvocations());
        // Two history entries are pushed first so there is a page to go back from. Back and
        // forward are then each expected to reach the WebView exactly once.
        shadowWeb.pushEntryToHistory(PAGE);
        shadowWeb.pushEntryToHistory(PAGE + "/roster");
        shadowOf(browser).clickMenuItem(R.id.in_app_browser_back);
        shadowOf(browser).clickMenuItem(R.id.in_app_browser_forward);
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals(1, shadowWeb.getGoForwardInvocations());

        shadowOf(browser).clickMenuItem(R.id.in_app_browser_share);
        // The share intent is taken from the application's shadow, while the open-native intent
        // below is taken from the activity's shadow.
        Intent share = shadowOf(browser.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(browser).clickMenuItem(R.id.in_app_browser_open_native);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(webView.getUrl(), view.getDataString());
    }

    @Test
    public void bridgeHandsThePageCommandsOn() throws Exception {
        // This is the object the activity registered as the page's JavaScript interface under
        // LINK_OBJECT. Its methods are called here as page script would call them.
        EspnSimpleLinkLanguage bridge =
                (EspnSimpleLinkLanguage) shadowWeb.getJavascriptInterface(EspnLinkLanguage.LINK_OBJECT);
        bridge.loadMinibrowserWithURL("https://fantasy.espn.example/news");
        bridge.fetchFavorites("favs");
        bridge.openSignIn();
        bridge.loadSettingsView();
        // Routing goes by commandName. saveLineup, which has a callBack, reaches JSONMessage with
        // a JavascriptMethod named saved. updateEvent reaches updateEvent with only the params
        // object.
        bridge.sendJSONMessage("{\"commandName\":\"saveLineup\",\"params\":{\"slot\":3},\"callBack\":\"saved\"}");
        bridge.sendJSONMessage("{\"commandName\":\"updateEvent\",\"params\":{\"id\":7}}");
        assertEquals(List.of("mini https://fantasy.espn.example/news null", "favorites favs", "openSignIn",
                "settings", "saveLineup {\"slot\":3} saved", "update {\"id\":7}"), browser.calls);

        String external = "https://scores.espn.example/game/1";
        // A resolver entry for exactly this VIEW intent lets the package manager find an app for
        // the external URL. The test then expects an activity started with that URL as its data.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.browser";
        handler.activityInfo.name = "Browser";
        shadowOf(browser.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(external)), handler);
        bridge.loadExternalURL(external, null);
        assertEquals(external, shadowOf(browser).getNextStartedActivity().getDataString());

        // playVideo and playVideoWithOmniture used to call each other until the stack overflowed.
        bridge.playVideo("https://media.video.example/clips/goal.mp4", "hockey", "12");
        // The player intent carries the clip URL as its data; the sport and id arguments passed to
        // playVideo are not checked.
        Intent video = shadowOf(browser).getNextStartedActivity();
        assertEquals(EspnVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://media.video.example/clips/goal.mp4", video.getDataString());
    }

    /**
     * Cookies are set on the success URL itself. The client is expected to copy blue, red, swid
     * and espnAuth into the data module, take the username from the query, report signed in and
     * finish the activity.
     */
    @Test
    public void loginSuccessUrlStoresTheCookiesAndCloses() {
        String done = "https://login.espn.example/login?loginStatus=success&username=puck";
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(done, "BLUE=blue-token");
        cookies.setCookie(done, "RED=red-token");
        cookies.setCookie(done, "SWID={SWID-2}");
        cookies.setCookie(done, "espnAuth=auth-2");
        // true means the WebView is told not to load this URL itself.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, done));
        EspnDataModule data = EspnDataModule.getInstance();
        assertEquals("blue-token", data.getBlueCookie(browser));
        assertEquals("red-token", data.getRedCookie(browser));
        assertEquals("{SWID-2}", data.getSwid(browser));
        assertEquals("auth-2", data.getEspnAuth(browser));
        assertEquals("puck", data.getUsername(browser));
        assertTrue(browser.loggedIn);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void registerResponseJsonStoresTheCredentials() throws Exception {
        // Here the credentials arrive as URL-encoded JSON after the # rather than as cookies. A
        // later fragment whose params hold only a link key flips loggedIn to false, so the same
        // path also reports a sign-out.
        String json = "{\"params\":{\"blue\":\"blue-3\",\"red\":\"red-3\",\"swid\":\"{SWID-3}\","
                + "\"username\":\"goalie\",\"espnAuth\":\"auth-3\"}}";
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://register.espn.example/done#" + URLEncoder.encode(json, "UTF-8"));
        EspnDataModule data = EspnDataModule.getInstance();
        assertEquals("blue-3", data.getBlueCookie(browser));
        assertEquals("{SWID-3}", data.getSwid(browser));
        assertEquals("goalie", data.getUsername(browser));
        assertTrue(browser.loggedIn);

        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://register.espn.example/done#" + URLEncoder.encode("{\"params\":{\"link\":\"x\"}}", "UTF-8"));
        assertFalse(browser.loggedIn);
    }

    @Test
    public void aPageOnAnotherHostCannotSignIn() throws Exception {
        // A page from another host becomes the current history entry. The same kind of credential
        // fragment is then not taken: the URL loads normally, the swid set in open() stays, and no
        // login status is reported.
        shadowWeb.pushEntryToHistory("https://pages.other.example/story");
        String json = "{\"params\":{\"blue\":\"blue-4\",\"swid\":\"{SWID-4}\",\"username\":\"intruder\"}}";
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://pages.other.example/done#" + URLEncoder.encode(json, "UTF-8")));
        assertEquals("{SWID-1}", EspnDataModule.getInstance().getSwid(browser));
        assertNull(browser.loggedIn);
    }

    @Test
    public void loginSuccessWithoutCookiesClosesSignedOut() {
        // The host has no cookies set, so none of the cookies stored for the login host apply. The
        // URL is still intercepted and the activity finishes, but the username stays as set in
        // open() and no status is reported.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://nocookies.espn.example/login?loginStatus=success&username=puck"));
        assertEquals("skater", EspnDataModule.getInstance().getUsername(browser));
        assertNull(browser.loggedIn);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aLinkWithABarePercentSignLoads() {
        // A lone % is not a valid escape, yet the link is still expected to load in the WebView
        // (false) rather than be taken over.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "?growth=5%"));
    }

    @Test
    public void aStoreLinkWithNoStoreAppKeepsThePage() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and no store app is registered. The market link is still expected to count as handled,
        // and the page stays open.
        shadowOf(browser.getApplication()).checkActivities(true);
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView,
                "market://details?id=com.example.game"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void thePageAskedForIsNoRedirect() {
        List<Boolean> redirects = new ArrayList<>();
        ((BrowserWebView) webView).setWebLoadingListener(redirects::add);
        // The URL as first loaded, with appsrc, reports false; any other finished URL reports
        // true, in call order.
        shadowWeb.getWebViewClient().onPageFinished(webView, PAGE + "?appsrc=src");
        shadowWeb.getWebViewClient().onPageFinished(webView, PAGE + "/roster");
        assertEquals(List.of(false, true), redirects);
    }

    @Test
    public void aCallbackGetsItsArgumentsInIndexOrder() {
        // Params are added out of order by explicit index. The generated call lists them by index,
        // each in single quotes.
        JavascriptMethod saved = new JavascriptMethod("saved");
        saved.addParam(1, new JavascriptMethod.MethodParameter("second"));
        saved.addParam(0, new JavascriptMethod.MethodParameter("first"));
        saved.executeOn(webView);
        // The main looper is idled before the last loaded URL is read, so the load may be posted
        // rather than run inline.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:saved('first', 'second');", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void aCallbackWithoutArgumentsIsCalled() {
        new JavascriptMethod("done").executeOn(webView);
        shadowOf(Looper.getMainLooper()).idle();
        // With no params the call has empty parentheses.
        assertEquals("javascript:done();", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoShowsOverThePageAndBackLeavesIt() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        View video = new View(browser);
        boolean[] hidden = {false};
        // The callback flips hidden when the activity leaves full screen, which is how the test
        // sees that back reached it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View fullScreen = browser.findViewById(R.id.fullscreen_custom_content);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertSame(fullScreen, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());

        // Back first leaves full screen instead of closing the activity. The callback runs, the
        // container hides, the web view shows again, and isFinishing stays false.
        browser.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(browser.isFinishing());
    }
}
