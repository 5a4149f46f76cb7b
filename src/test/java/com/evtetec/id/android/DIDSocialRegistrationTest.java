package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalCallback;
import com.evtetec.id.android.facebook.DIDFacebookData;
import com.evtetec.id.android.guestcontrollerinteraction.DIDSocialRegistrationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/**
 * Job 3: social login. The social provider's own session is the boundary: the test hands the
 * provider's data to the callback the registration screen gave the provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDSocialRegistrationTest extends IdentityTestBase {

    private ActivityController<DIDSocialRegistrationActivity> launchFacebookLogin(DIDSession session, String email) throws Exception {
        session.launchFacebookLogin();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DIDSocialRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DIDSocialRegistrationActivity> controller = Robolectric.buildActivity(DIDSocialRegistrationActivity.class, intent).setup();
        assertEquals("com.facebook.LoginActivity", shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        DIDExternal external = ReflectionHelpers.getField(controller.get(), "mDIDExternal");
        DIDExternalCallback callback = ReflectionHelpers.getField(external, "mCallback");
        DIDFacebookData data = new DIDFacebookData();
        data.setExternalId("fb-" + UUID.randomUUID());
        data.setExternalToken("fb-token");
        data.setEmail(email);
        callback.onExternalData(data);
        return controller;
    }

    @Test
    public void providerDataSignsInTheGuest() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session, "pat@example.com");
        awaitCall("onLogin");
        assertTrue(session.isLoggedIn());
        assertEquals("mobile_social", DIDGuest.getInstance().getToken().getAuthenticator());
        assertEquals(3, shadowOf(controller.get()).getResultCode());
        // a socially signed-in guest is told to reauthenticate with the provider, no lightbox
        session.launchReauth();
        assertEquals("[onLogin, onReauth]", calls.toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownAccountReopensTheLightboxToRegister() throws Exception {
        DIDSession session = startedSession();
        ActivityController<DIDSocialRegistrationActivity> controller = launchFacebookLogin(session, null);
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
