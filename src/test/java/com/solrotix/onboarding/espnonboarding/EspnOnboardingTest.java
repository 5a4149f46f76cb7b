/*
 * Runs the sign-in flows end to end: lightbox login and registration through the identity SDK, web
 * login, Facebook-linked login, sign-out and the premium check. setUp resets the shared guest, the
 * EspnUserManager singleton and the stored data, and fakes a connected Wi-Fi network. It also
 * records the login, register and logout local broadcasts in broadcasts and binds DIDService so
 * the SDK can reach it. lightBox, submit and page act in place of the page's script: they post the
 * form to the sign-in service over HTTP, then call the lightbox's JavaScript bridge methods by
 * reflection in the script's order. webPage does the same for the web login pages, and each test
 * waits on broadcasts and started-activity intents to know a step has finished.
 */
package com.solrotix.onboarding.espnonboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLightBoxActivity;
import com.evtetec.id.android.DIDLightBoxInteractionFactory;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDService;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.solrotix.Await;
import com.solrotix.data.EspnDataModule;
import com.solrotix.espnfantasyhockey.ESPNFantasyHockeyApplication;
import com.solrotix.web.EspnWebBrowserActivityTest;
import com.zenvevex.android.commons.network.HttpManager;
import com.zenvevex.espnfantasylm.AppTest;
import com.zenvevex.espnfantasylm.Screens;
import com.zenvevex.espnfantasylm.activity.MainMenuActivity;
import com.zenvevex.espnfantasylm.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Sign in and out from the main menu; register, web and social sign-in and the premium check from
 * EspnOnboarding.initialize as the main menu calls it. The pages run no script here: the tests do
 * what the forms and their scripts do with what the user enters, against the stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = EspnWebBrowserActivityTest.NoPackageMonitor.class)
public class EspnOnboardingTest {

    /** The app's side of onboarding, as the app's own helper gives it. */
    static class Helper extends AbstractOnboardingHelper {
        /**
         * The URLs below are read from the app's own string resources, so the tests follow
         * whatever the app is configured to open.
         */
        public EspnOnboarding.LightBoxEnv getDisneyIDEnv() { return EspnOnboarding.LightBoxEnv.PROD; }
        public void onTrackPage(String pageName) { }
        public void onActivityPause(Context context) { }
        public void onActivityResume(Context context) { }
        public void onActivityDestroy(Context context) { }
        public void onOptIn(String zipCode) { }
        public String getLoginUrl() { return app(com.solrotix.espnfantasylm.R.string.login_url); }
        public String getRegisterUrl() { return app(com.solrotix.espnfantasylm.R.string.registration_url); }
        public Uri getFacebookConnectUrl() { return Uri.parse(app(com.solrotix.espnfantasylm.R.string.fb_connect_url)); }
        public int getLogoResource() { return 0; }
        public boolean shouldUseLaterText() { return false; }
        /**
         * This client ID also names the key that submit writes the guest under,
         * FANTASY-HOCKEY.guest, so the two must match.
         */
        public String getDisneyIDClientID(Context context) { return "FANTASY-HOCKEY"; }
        public String getDisneyIDCSS(Context context) { return null; }
        public List<WelcomeImagePhoto> getWelcomeImagePhotos() { return Collections.emptyList(); }
        private static String app(int id) { return RuntimeEnvironment.getApplication().getString(id); }
    }

    private Application app;
    private Activity menu;
    /**
     * Actions of the local broadcasts received since setUp, in arrival order; tests poll it with
     * contains.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The lightbox screen last opened by lightBox, kept so that a test can send it a Back key.
     */
    private DIDLightBoxActivity lightBoxScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the SDK's shared guest so that no token survives from an earlier test.
        DIDGuest.getInstance().update(null);
        CookieSyncManager.createInstance(app); // as the app's start does
        ReflectionHelpers.setStaticField(EspnUserManager.class, "sInstance", null); // a new app each test
        // a connected Wi-Fi network, named the way a device names it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection because newInstance, as called here, takes no type name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Every test starts signed out. This runs after the singleton reset, so it acts on the new
        // instance.
        EspnUserManager.getInstance(app).logoutAndClearData();
        menu = Robolectric.buildActivity(Activity.class).setup().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // Only these three actions are recorded; other local broadcasts are ignored.
        IntentFilter filter = new IntentFilter("LOGIN_SUCCESSFUL");
        filter.addAction("REGISTER_SUCCESSFUL");
        filter.addAction("LOGOUT_SUCCESSFUL");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The created service's binder is registered for its component, so a bindService call to
        // DIDService receives it.
        DIDService service = Robolectric.buildService(DIDService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DIDService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Facebook's active session is static and would otherwise carry over into the next test.
        Session.setActiveSession(null);
    }

    /**
     * Initializes onboarding from the plain menu activity, has it start its screen, and builds
     * that screen from the started intent. As the callers show, useDid true leads Sign In to the
     * lightbox and false leads it to EspnWebLoginActivity.
     */
    private ActivityController<EspnOnboardingActivity> openOnboarding(boolean useDid) {
        EspnOnboarding.initialize(menu, "onboarding", new Helper(), useDid);
        EspnOnboarding.getInstance().startOnboardingActivity(menu);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EspnOnboardingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EspnOnboardingActivity.class, intent).setup();
    }

    /**
     * Returns the object the cached lightbox WebView exposes to page script as didWebToNative, so
     * a lightbox must have been created first.
     */
    private static Object bridge() {
        WebView web = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction().getWebView();
        return shadowOf(web).getJavascriptInterface("didWebToNative");
    }

    /**
     * Calls a bridge method by name, the way page script would. The method is looked up with one
     * String parameter per argument, so only all-String methods can be reached.
     */
    private static void page(String call, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        java.lang.reflect.Method method = bridge().getClass().getMethod(call, types);
        method.setAccessible(true);
        method.invoke(bridge(), (Object[]) args);
    }

    /** Opens the lightbox the SDK asked for; the user submits one of its page's forms. */
    private JSONObject lightBox(int requestCode, String path, JSONObject form, String success) throws Exception {
        // Consumes the next started activity, which must be the lightbox carrying the expected
        // request code, for example REQUEST_LOGIN for Sign In.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(requestCode, ((DIDRequest) intent.getParcelableExtra("com.evtetec.id.android.REQUEST")).getRequestCode());
        lightBoxScreen = Robolectric.buildActivity(DIDLightBoxActivity.class, intent).setup().get();
        // bridgeReady goes first, as the page script's own start would, before any data reaches
        // the bridge.
        page("bridgeReady");
        return submit(path, form, success);
    }

    /** The sign-in service's answer to a form that the lightbox page's script posts. */
    private static JSONObject service(String path, JSONObject form) throws Exception {
        // Posts the form as JSON to the SDK's configured base URL plus path and parses the body.
        // No bridge call happens here, so premiumNeedsTheInsiderEntitlement can use it without a
        // lightbox.
        return new JSONObject(Await.body(Await.post(DIDSessionConfig.getGCBaseUrl() + path, "application/json", form.toString())));
    }

    /** The page's script: posts a form to the sign-in service and hands the guest it issued to the bridge. */
    private static JSONObject submit(String path, JSONObject form, String success) throws Exception {
        JSONObject answer = service(path, form);
        // A failed answer has null data, so the bridge is left alone and the lightbox stays open.
        // On success, setData stores the guest before the success call so the SDK already holds it
        // when success fires, and close comes last.
        if (!answer.isNull("data")) {
            page("setData", new JSONObject().put("keys", new JSONObject().put("FANTASY-HOCKEY.guest",
                    answer.getJSONObject("data").toString())).toString());
            page(success);
            page("close");
        }
        return answer;
    }

    private static JSONObject login(String name, String password) throws Exception {
        return new JSONObject().put("loginValue", name).put("password", password);
    }

    /**
     * Reads the SWID the service issued, at data.token.swid; it throws if data is null.
     */
    private static String swid(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getJSONObject("token").getString("swid");
    }

    /** The user fills in a web sign-in page; the WebView keeps its cookies and follows its redirect. Answers the SWID set. */
    private static String webPage(Activity web, String url, String form) throws Exception {
        // The URL must first serve a form, which shows that the browser URL really leads to a
        // login page.
        assertTrue(Await.read(url, "GET").contains("<form method=\"post\">"));
        HttpURLConnection answer = Await.post(url, "application/x-www-form-urlencoded", form);
        // A good sign-in answers with a 302. Its Location is resolved against the answer's URL, so
        // a relative path becomes absolute.
        assertEquals(302, answer.getResponseCode());
        String done = new URL(answer.getURL(), answer.getHeaderField("Location")).toString();
        String swid = null;
        // Each Set-Cookie is stored for the redirect target, as the WebView would store it. The
        // text after the five characters of SWID= is kept, and if several SWID cookies arrive the
        // last one wins.
        for (String cookie : answer.getHeaderFields().get("Set-Cookie")) {
            CookieManager.getInstance().setCookie(done, cookie);
            swid = cookie.startsWith("SWID=") ? cookie.substring(5) : swid;
        }
        WebView webView = web.findViewById(com.solrotix.sharedcomponents.R.id.espn_browser_web_view);
        // Hands the redirect to the activity's WebViewClient, after which the callers expect the
        // activity to be finishing with a result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, done);
        return swid;
    }

    @Test
    @Config(application = ESPNFantasyHockeyApplication.class)
    public void signInAndOutFromTheMainMenu() throws Exception {
        Screens.device();
        AppTest.mainMenu().pause().stop().destroy(); // an earlier menu, closed: it answers no sign-in
        // A second, live menu: this is the one the test taps and later resumes.
        ActivityController<MainMenuActivity> controller = AppTest.mainMenu();
        MainMenuActivity menu = controller.get();
        View cells = menu.findViewById(com.solrotix.espnfantasylm.R.id.ScrollableLayout);
        Screens.tap(Screens.find(cells, "Sign In"));
        ActivityController<EspnOnboardingActivity> onboarding =
                Robolectric.buildActivity(EspnOnboardingActivity.class, Screens.nextStarted()).setup();
        onboarding.get().findViewById(R.id.btn_signin).performClick();
        // a wrong password: the page shows the service's message for its error, nobody is signed in
        JSONObject wrong = lightBox(DIDRequestCode.REQUEST_LOGIN, "/guest/login", login("skater", "wrong"), "loginSuccess");
        // The service's error code for a wrong password. submit made no bridge calls for it.
        assertEquals("ERROR_AUTHENTICATION", wrong.getJSONObject("error").getJSONArray("errors").getJSONObject(0).getString("code"));
        WebView page = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction().getWebView();
        // The lightbox shows the error by loading data into its WebView. That data must carry the
        // message table mapping ERROR_AUTHENTICATION to its text.
        Await.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"ERROR_AUTHENTICATION\": \"The server could not verify your identity.\""));
        EspnUserManager users = EspnUserManager.getInstance(app);
        assertFalse(users.isLoggedIn());
        // Back closes the lightbox: the onboarding screen's controls come back, and Log In opens it again
        View controls = onboarding.get().findViewById(R.id.onboarding_controls);
        // While the lightbox is open, the onboarding controls are hidden.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        lightBoxScreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Await.until(() -> controls.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, onboarding.get().findViewById(R.id.onboarding_login_progress).getVisibility());
        onboarding.get().findViewById(R.id.btn_signin).performClick();

        JSONObject signedIn = lightBox(DIDRequestCode.REQUEST_LOGIN, "/guest/login", login("skater", "blue-line-9"), "loginSuccess");
        Await.until(() -> broadcasts.contains("LOGIN_SUCCESSFUL"));
        assertEquals(SplashActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // A second splash would mean the sign-in was handled twice, for example by the closed
        // earlier menu.
        assertNull("one splash", shadowOf(app).getNextStartedActivity());
        assertTrue(onboarding.get().isFinishing());
        assertEquals(swid(signedIn), users.getEspnCredentialSwid());
        assertEquals("skater", users.getUsername());
        assertEquals("M", users.getUserGender());
        // Read by reflection. The shared HTTP client's Cookie header must now carry the new SWID.
        Map<String, String> headers = ReflectionHelpers.callStaticMethod(HttpManager.class, "getHeaders");
        assertTrue(headers.get("Cookie"), headers.get("Cookie").contains("SWID=" + swid(signedIn)));
        // A fresh login carries no premium entitlement.
        assertFalse(users.isPremiumUser());

        // the splash opens the menu again, with the user's own cells and Log Out
        controller.pause().newIntent(AppTest.splash()).resume();
        Screens.until(() -> Screens.find(cells, "Log Out") != null);
        assertTrue(Screens.text(cells).contains("skater, you have no Fantasy Hockey teams"));
        Screens.tap(Screens.find(cells, "Log Out"));
        Await.until(() -> broadcasts.contains("LOGOUT_SUCCESSFUL"));
        assertFalse(users.isLoggedIn());
        // Sign-out leaves the stored SWID as an empty string, not null.
        assertEquals("", EspnDataModule.getInstance().getSwid(app));
        assertFalse(HttpManager.hasHeader("Cookie"));
        // The SDK guest's token is awaited rather than asserted at once.
        Await.until(() -> !DIDGuest.getInstance().hasToken());
    }

    @Test
    public void getStartedRegistersAndTellsTheApp() throws Exception {
        ActivityController<EspnOnboardingActivity> onboarding = openOnboarding(true);
        onboarding.get().findViewById(R.id.btn_get_started).performClick();
        // A name unique to each run, so registration never clashes with an account made by an
        // earlier run.
        String name = "fan" + Long.toHexString(System.nanoTime());
        // Registration uses the social-registration request code and the register path.
        // createSuccess is the bridge call for a successful registration.
        JSONObject created = lightBox(DIDRequestCode.REQUEST_SOCIAL_REGISTRATION, "/guest/register", new JSONObject().put("password", "pw-2").put("profile",
                new JSONObject().put("username", name).put("gender", "2").put("dateOfBirth", "1990-04-02")), "createSuccess");
        Await.until(() -> broadcasts.contains("REGISTER_SUCCESSFUL"));
        assertEquals(swid(created), EspnUserManager.getInstance(app).getEspnCredentialSwid());
        assertEquals(name, EspnUserManager.getInstance(app).getUsername());
        assertTrue(onboarding.get().isFinishing());
        // a sign-out that the identity SDK starts signs the app out too
        EspnOnboarding.getInstance().getDisneyIDSession().logout();
        Await.until(() -> broadcasts.contains("LOGOUT_SUCCESSFUL"));
        assertFalse(EspnUserManager.getInstance(app).isLoggedIn());
        assertEquals("", EspnDataModule.getInstance().getSwid(app));
    }

    @Test
    public void webSignInReturnsItsResultToTheOnboardingScreen() throws Exception {
        ActivityController<EspnOnboardingActivity> onboarding = openOnboarding(false);
        onboarding.get().findViewById(R.id.btn_signin).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(EspnWebLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(EspnSupportWebLoginActivity.EXTRA_LOGIN, false));
        // The web flow opens EspnWebLoginActivity in login mode at the app's login URL.
        assertEquals("http://games.fantasy.example/fhl/mobile/app/login?lang=en", login.getStringExtra("browser_url"));
        // the user leaves the page without signing in: the controls come back, and they try again
        EspnWebLoginActivity left = Robolectric.buildActivity(EspnWebLoginActivity.class, login).setup().get();
        // Closing the browser without signing in. Its result is delivered back to onboarding by
        // hand with receiveResult.
        left.closeBrowser();
        shadowOf(onboarding.get()).receiveResult(login, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
        assertEquals(View.GONE, onboarding.get().findViewById(R.id.onboarding_login_progress).getVisibility());
        onboarding.get().findViewById(R.id.btn_signin).performClick();
        login = shadowOf(app).getNextStartedActivity();

        EspnWebLoginActivity web = Robolectric.buildActivity(EspnWebLoginActivity.class, login).setup().get();
        // The SWID from the service's cookie is what the app must end up storing.
        String swid = webPage(web, login.getStringExtra("browser_url"), "username=goalie&password=glove-save-30");
        assertTrue(web.isFinishing());
        assertEquals(EspnSupportWebLoginActivity.ACTION_SUCCESS, shadowOf(web).getResultCode());

        // Only once this success result reaches the onboarding screen does the app-side sign-in
        // complete and broadcast.
        shadowOf(onboarding.get()).receiveResult(login, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Await.until(() -> broadcasts.contains("LOGIN_SUCCESSFUL"));
        assertEquals(swid, EspnUserManager.getInstance(app).getEspnCredentialSwid());
        assertEquals("goalie", EspnUserManager.getInstance(app).getUsername());
        assertTrue(EspnUserManager.getInstance(app).hasLoggedIn(swid));
    }

    /**
     * Opens a Facebook session with a token valid for one hour (3,600,000 ms) and the email and
     * birthday permissions, then starts the app's Facebook sign-in. In these tests the connect
     * answer depends on the token string.
     */
    private void socialSignIn(Activity activity, String token) {
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000),
                new Date(), AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, Arrays.asList("email", "user_birthday"));
        Session.openActiveSessionWithAccessToken(app, accessToken, null);
        EspnUserManager.getInstance(app).signInWithFacebook(activity, false, null);
    }

    @Test
    public void socialSignInFollowsTheConnectAnswer() throws Exception {
        ActivityController<EspnOnboardingActivity> onboarding = openOnboarding(false);
        // the social account has the email of an account from the data folder: sign in to link it
        socialSignIn(onboarding.get(), "goalie-7");
        // The connect answer arrives in the background, so the test waits until some activity has
        // been started.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        // For an account whose email is known, the web login opens at the login URL carrying the
        // same token.
        assertEquals("https://login.espn.example/login?token=goalie-7", signIn.getStringExtra("browser_url"));
        assertTrue(signIn.getBooleanExtra(EspnSupportWebLoginActivity.EXTRA_LOGIN, false));

        // a new one registers on the web page, which links it
        String name = "fan" + Long.toHexString(System.nanoTime());
        socialSignIn(onboarding.get(), name + "-8");
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent register = shadowOf(app).getNextStartedActivity();
        // An unknown account gets the web page in register mode instead.
        assertTrue(register.getBooleanExtra(EspnSupportWebLoginActivity.EXTRA_REGISTER, false));
        EspnWebLoginActivity web = Robolectric.buildActivity(EspnWebLoginActivity.class, register).setup().get();
        String swid = webPage(web, register.getStringExtra("browser_url"), "username=" + name + "&password=pw-8");
        assertEquals(EspnSupportWebLoginActivity.ACTION_SUCCESS, shadowOf(web).getResultCode());

        // signed out, the linked social account signs in at once
        EspnUserManager.getInstance(app).logoutAndClearData();
        // Same name, new suffix. The account is now linked, so no web page opens and sign-in
        // succeeds straight away.
        socialSignIn(onboarding.get(), name + "-9");
        Await.until(() -> broadcasts.contains("LOGIN_SUCCESSFUL"));
        EspnDataModule data = EspnDataModule.getInstance();
        // The stored credentials come from the linked account: the SWID issued at registration,
        // plus a blue cookie and espnAuth.
        assertEquals(swid, data.getSwid(app));
        assertNotNull(data.getBlueCookie(app));
        assertNotNull(data.getEspnAuth(app));
        assertTrue(EspnUserManager.getInstance(app).isFacebookUser());
        assertTrue(onboarding.get().isFinishing());
    }

    @Test
    public void premiumNeedsTheInsiderEntitlement() throws Exception {
        // The premium check reads the SDK guest's entitlements, so the test puts a guest with
        // chosen entitlements into DIDGuest directly and opens no lightbox.
        EspnOnboarding.initialize(menu, "onboarding", new Helper(), true);
        EspnUserManager users = EspnUserManager.getInstance(app);
        JSONObject guest = service("/guest/login", login("skater", "blue-line-9")).getJSONObject("data");
        // With productId 7 the check fails; the next step shows that productId 1 passes.
        DIDGuest.getInstance().update(guest.put("entitlements", new JSONArray().put(new JSONObject().put("productId", 7))));
        assertFalse(users.isPremiumUser());
        // paid, set by the test alone: the sign-in stand-in never grants it
        DIDGuest.getInstance().update(guest.put("entitlements", new JSONArray().put(new JSONObject().put("productId", 1))));
        assertTrue(users.isPremiumUser());
        // outside identity mode the stored flag decides
        EspnOnboarding.initialize(menu, "onboarding", new Helper(), false);
        // Re-initializing with useDid false switches the check to the stored flag, which this test
        // never sets.
        assertFalse(users.isPremiumUser());
    }
}
