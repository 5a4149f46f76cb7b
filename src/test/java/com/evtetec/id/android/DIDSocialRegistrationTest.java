package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalCallback;
import com.evtetec.id.android.facebook.DIDFacebookData;
import com.evtetec.id.android.guestcontrollerinteraction.DIDSocialRegistrationActivity;
import com.facebook.AccessToken;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

/**
 * Social login. The social provider's own session is the boundary: the test opens it with a
 * token as the provider's login screen would; the provider's "me" request and the sign-in follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.facebook.", shadows = DIDSocialRegistrationTest.GetStaysGet.class)
public class DIDSocialRegistrationTest extends IdentityTestBase {

    /**
     * The social-login SDK puts every connection in streaming mode, which the platform ignores for
     * a GET; the desktop JVM's connection can't send a streamed GET. Here it opens them unstreamed.
     */
    @Implements(className = "com.facebook.Request", isInAndroidSdk = false)
    public static class GetStaysGet {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    @After
    public void closeSocialSession() {
        // the provider keeps a session's token for the next one
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    private Intent providerLogin;   // the provider's login screen, opened by the registration screen

    private ActivityController<DIDSocialRegistrationActivity> launchFacebookLogin(DIDSession session) {
        session.launchFacebookLogin();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DIDSocialRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DIDSocialRegistrationActivity> controller = Robolectric.buildActivity(DIDSocialRegistrationActivity.class, intent).setup();
        providerLogin = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", providerLogin.getComponent().getClassName());
        return controller;
    }

    /** The provider's login screen opens its session with the token and returns to the activity. */
    private void providerReturns(ActivityController<DIDSocialRegistrationActivity> controller, Intent login, String token) {
        Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(token, null, null, null,
                Arrays.asList("email", "user_birthday")), null);
        shadowOf(controller.get()).receiveResult(login, Activity.RESULT_OK, null);
    }

    @Test
    public void sessionTokenSignsInTheGuest() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session);
        String name = "fan" + Long.toHexString(System.nanoTime());
        // the provider's login screen opens its session with a token and returns
        providerReturns(controller, providerLogin, name + "-1");
        awaitCall("onLogin");
        assertTrue(session.isLoggedIn());
        assertEquals("mobile_social", DIDGuest.getInstance().getToken().getAuthenticator());
        assertEquals(name, DIDGuest.getInstance().getProfile().getUsername());
        assertTrue(DIDGuest.getInstance().getProfile().getGender().matches("[12]"));
        assertEquals(3, shadowOf(controller.get()).getResultCode());
        // a socially signed-in guest is told to reauthenticate with the provider, no lightbox
        session.launchReauth();
        assertEquals("[onLogin, onReauth]", calls.toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void providerRequestLogsLeaveTheAccessTokenOut() throws Exception {
        // the app has the provider's SDK log its requests, as in a debug build
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
        try {
            DIDSession session = startedSession();
            ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session);
            String token = "fan" + Long.toHexString(System.nanoTime()) + "-1";
            providerReturns(controller, providerLogin, token);
            awaitCall("onLogin");
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("graph.facebook.com")));
            assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(token)));
        } finally {
            Settings.removeLoggingBehavior(LoggingBehavior.REQUESTS);
            Settings.setIsDebugEnabled(false);
        }
    }

    @Test
    public void failedProviderLoginIsReported() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session);
        // the provider's login screen comes back without a login: its session closes with the failure
        shadowOf(controller.get()).receiveResult(providerLogin, Activity.RESULT_OK, null);
        awaitCall("onError");
        assertTrue(controller.get().isFinishing());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void providerClientLogsInAgainAfterLoggingOut() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session);
        String name = "fan" + Long.toHexString(System.nanoTime());
        providerReturns(controller, providerLogin, name + "-1");
        awaitCall("onLogin");
        // the same provider client logs out and in again
        DIDExternal external = ReflectionHelpers.getField(controller.get(), "mDIDExternal");
        external.logout();
        session.logout();
        awaitCall("onLogout");
        external.getExternalData();
        Intent again = shadowOf(controller.get()).getNextStartedActivity();
        providerReturns(controller, again, name + "-2");
        await(() -> calls.stream().filter(c -> c.equals("onLogin")).count() == 2);
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void unknownAccountReopensTheLightboxToRegister() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session);
        // the provider's data without an email (not granted)
        DIDFacebookData provided = new DIDFacebookData();
        provided.setExternalId("fb-" + UUID.randomUUID());
        provided.setExternalToken("fb-token");
        DIDExternal external = ReflectionHelpers.getField(controller.get(), "mDIDExternal");
        ((DIDExternalCallback) ReflectionHelpers.getField(external, "mCallback")).onExternalData(provided);
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        DIDRequest request = intent.getParcelableExtra("com.evtetec.id.android.REQUEST");
        assertEquals(768, request.getRequestCode());
        JSONObject data = new JSONObject(request.getRequestData());
        assertEquals(400, data.getInt("status"));
        assertEquals("AM-FACEBOOK", data.getString("namespace"));
        assertEquals("ACTIONABLE_INPUT", data.getJSONObject("response").getJSONObject("error").getString("keyCategory"));
        assertTrue(calls.isEmpty());
    }
}
