/*
 * Drives DIDSession's launch calls under Robolectric and checks three things: the lightbox intent
 * with its request code, the javascript the native side sends into the cached web view, and the
 * delegate calls the page's bridge triggers. The tests use app, delegate, calls, await, awaitCall,
 * startedSession, webView(), bridge() and lastJs(), all inherited from IdentityTestBase. Most
 * tests first wait until the web view has loaded the preloaded page, and only then drive the
 * bridge.
 */
package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.JsResult;

import com.solrotix.Await;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * DIDSession's launch calls open the lightbox on the right page; the page's bridge calls
 * reach the delegate and store the guest the sign-in service issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDLightBoxTest extends IdentityTestBase {

    /**
     * Covers the whole login round trip: the launch intent, the sync and showPage exchange, the
     * guest stored through setData, then onLogin and the activity's result, and after that each
     * remaining bridge callback in order.
     */
    @Test
    public void loginPageSignsInTheGuestAndTheBridgeReachesTheDelegate() throws Exception {
        DIDSession session = startedSession();
        await(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        session.launchLogin();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        DIDRequest request = intent.getParcelableExtra("com.evtetec.id.android.REQUEST");
        // 256 is the login request code; eachLaunchCallOpensItsPage checks the other launches, 257
        // to 264.
        assertEquals(256, request.getRequestCode());
        // launched from the application context: in a new task, cleared down to the lightbox
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());

        ActivityController<DIDLightBoxActivity> controller = Robolectric.buildActivity(DIDLightBoxActivity.class, intent).setup();
        // the page was preloaded: the lightbox asks again and reuses it (not modified)
        await(() -> String.valueOf(lastJs()).startsWith("javascript:didNativeToWeb.sync()"));
        // Only after bridgeReady answers the sync is the showPage for the pending login request
        // sent.
        bridge().bridgeReady();
        assertEquals("javascript:didNativeToWeb.showPage('login', {\"optionalConfigs\":{}});", lastJs());

        // the page's script: its form posts to the guest controller, the answer goes to the bridge
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains(DIDSessionConfig.getGCBaseUrl()));
        // Posts the credentials straight to the guest controller, as the page's form would, and
        // keeps the answer's data object as the guest to store.
        JSONObject guest = new JSONObject(Await.body(Await.post(DIDSessionConfig.getGCBaseUrl() + "/guest/login",
                "application/json", "{\"loginValue\":\"skater\",\"password\":\"blue-line-9\"}"))).getJSONObject("data");
        bridge().setData(new JSONObject().put("keys", new JSONObject().put("FANTASY-HOCKEY.guest", guest.toString()))
                .put("callback", "stored").toString());
        // setData answers by calling, on didNativeToWeb, the callback name it was given, here
        // "stored".
        assertEquals("javascript:didNativeToWeb[\"stored\"]()", lastJs());
        bridge().loginSuccess();
        bridge().close();
        // loginSuccess followed by close produces onLogin; the activity then finishes with result
        // code 3.
        awaitCall("onLogin");
        assertTrue(session.isLoggedIn());
        assertEquals(guest.getJSONObject("token").getString("swid"), DIDGuest.getInstance().getToken().getSWID());
        assertTrue(DIDGuest.getInstance().secondsUntilTokenExpiration() > 3500);
        assertEquals(3, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());

        // getData reads the stored guest back and passes it, keyed as requested, to the callback
        // "got".
        bridge().getData("{\"keys\":[\"FANTASY-HOCKEY.guest\"],\"callback\":\"got\"}");
        assertTrue(lastJs().startsWith("javascript:didNativeToWeb[\"got\"]({\"FANTASY-HOCKEY.guest\":{\"profile\""));
        bridge().createSuccess();
        bridge().updateSuccess("{\"firstName\":\"Pat\"}");
        bridge().optInSuccess("[\"news\"]");
        bridge().reauthSuccess();
        bridge().logout();
        awaitCall("onLogout");
        // calls records each delegate call in order, with its argument after a colon when the
        // callback takes one.
        assertEquals("[onLogin, onCreate, onUpdate:{\"firstName\":\"Pat\"}, onOptIn:[\"news\"], onReauth, onLogout]", calls.toString());
        // reauthSuccess set the token's high-trust time to about now; the 60000 ms window allows
        // for the test's own run time.
        assertTrue(DIDGuest.getInstance().getToken().getHighTrust() > System.currentTimeMillis() - 60000);
    }

    /**
     * Works on the cached interaction directly, with no activity: each request is loaded and
     * handled by hand, and prepareToDisplayNextPage clears the interaction before the next launch.
     */
    @Test
    public void eachLaunchCallOpensItsPage() throws Exception {
        DIDSession session = new DIDSession(app, delegate);
        await(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        bridge().bridgeReady();
        // Each row holds the launch call, the request code its intent must carry, and the page
        // name that showPage must open.
        Object[][] launches = {
                {(Runnable) session::launchRegistration, 259, "registration"},
                {(Runnable) session::launchProfile, 258, "profile"},
                {(Runnable) session::launchReauth, 257, "reauth"},
                {(Runnable) session::launchDisplayName, 262, "displayName"},
                {(Runnable) session::launchRecoverUsername, 260, "recoverUsername"},
                {(Runnable) session::launchResetPassword, 261, "resetPassword"},
                {(Runnable) () -> session.launchNewsletters("P1"), 263, "newsletters"},
                {(Runnable) session::launchSocialRegistration, 264, "socialRegistration"},
        };
        // One interaction object is reused for every row, so the loop depends on
        // prepareToDisplayNextPage running after each page.
        DIDLightBoxInteraction interaction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction();
        for (Object[] launch : launches) {
            ((Runnable) launch[0]).run();
            DIDRequest request = shadowOf(app).getNextStartedActivity().getParcelableExtra("com.evtetec.id.android.REQUEST");
            assertEquals(launch[1], request.getRequestCode());
            interaction.loadRequest(request);
            interaction.handleRequest();
            assertTrue(lastJs(), lastJs().startsWith("javascript:didNativeToWeb.showPage('" + launch[2] + "'"));
            interaction.prepareToDisplayNextPage();
        }
    }

    /**
     * Three launches made before the page is ready are kept and shown in turn; each close moves on
     * to the next one, and only the last close finishes the activity.
     */
    @Test
    public void requestsLaunchedWhileThePageLoadsAreShownInTurn() throws Exception {
        DIDSession session = startedSession();
        await(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        session.launchLogin();
        ActivityController<DIDLightBoxActivity> controller = Robolectric.buildActivity(DIDLightBoxActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // before the page is ready two more launches reach the open lightbox
        session.launchRegistration();
        // newIntent hands the next launch to the activity that is already open instead of building
        // a second one.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        session.launchResetPassword();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        await(() -> String.valueOf(lastJs()).startsWith("javascript:didNativeToWeb.sync()"));
        bridge().bridgeReady();
        for (String page : new String[]{"login", "registration", "resetPassword"}) {
            assertTrue(lastJs(), lastJs().startsWith("javascript:didNativeToWeb.showPage('" + page + "'"));
            assertFalse(controller.get().isFinishing());
            bridge().close();
        }
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The JsResult's callback sets answered[0]; onJsAlert must call confirm or cancel on it,
     * because an unanswered alert keeps the page's script waiting.
     */
    @Test
    public void pageAlertIsAnsweredSoItsScriptGoesOn() throws Exception {
        new DIDSession(app, delegate).launchLogin();
        Robolectric.buildActivity(DIDLightBoxActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        boolean[] answered = {false};
        JsResult alert = new JsResult(result -> answered[0] = true);
        shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), "https://cdn.id-service.example/", "Hi", alert);
        assertTrue(answered[0]);
    }
}
