/*
 * Tests push registration, subscriptions and notifications with push turned on through the static
 * configured flag. Each test signs in a new guest and keeps its SWID without braces, which keys
 * the feed server's subscription list. Robolectric only records started services, so
 * runPushService drains that queue and passes each GCMIntentService intent to one service instance
 * with a rising start id. awaitOnServer repeats this inside until, so registration results are
 * processed while the test waits. Teardown turns the flag off, updates the guest with null and
 * resets the process.
 */
package com.zenvevex.espnfantasylm;

import static com.zenvevex.espnfantasylm.Screens.find;
import static com.zenvevex.espnfantasylm.Screens.launch;
import static com.zenvevex.espnfantasylm.Screens.tap;
import static com.zenvevex.espnfantasylm.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.evtetec.id.android.DIDGuest;
import com.google.android.gcm.GCMRegistrar;
import com.solrotix.Await;
import com.solrotix.espnfantasyhockey.GCMIntentService;
import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.espnfantasylm.activity.MainMenuActivity;
import com.zenvevex.espnfantasylm.activity.PushNotificationsActivity;
import com.zenvevex.espnfantasylm.activity.SplashActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Push alerts with push turned on, as a caller that turns it on would (needs the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String APP = "http://games.fantasy.example/fhl/mobile/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    private String swid;
    /**
     * Created on the first matching intent and then reused, so the service's state carries across
     * starts.
     */
    private GCMIntentService push;
    /**
     * Rises with each delivered intent, like the start ids the system gives successive start
     * commands.
     */
    private int startId;

    /** Signs in a new guest that the test makes an insider, so the bootstrap says insider. */
    @Before
    public void setUp() throws Exception {
        Screens.device();
        // Set before the sign-in, so that the later splash takes the push path.
        ESPNFantasyLMApplication.mPushNotificationConfigured = true;
        // replaceAll strips the curly braces, e.g. "{ABC}" becomes "ABC", the form used in the
        // subscriptions query.
        swid = Screens.signIn(true).getJSONObject("token").getString("swid").replaceAll("[{}]", "");
    }

    @After
    public void tearDown() throws Exception {
        ESPNFantasyLMApplication.mPushNotificationConfigured = false;
        DIDGuest.getInstance().update(null);
        Screens.freshProcess();
    }

    /** Hands each intent the push client or its receiver started to the one push service, as the system would. */
    private void runPushService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and not handled.
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                if (push == null) {
                    push = Robolectric.buildService(GCMIntentService.class).create().get();
                }
                push.onStartCommand(started, 0, ++startId);
            }
        }
    }

    /** The feed server's subscriptions for the SWID. */
    private JSONArray subscriptions() throws Exception {
        return new JSONArray(Await.read(APP + "alerts/subscriptions?SWID=" + swid, "GET"));
    }

    private void awaitOnServer(final boolean registered) {
        until(() -> {
            runPushService();
            // Done once the registrar's on-server flag matches the wanted state.
            return GCMRegistrar.isRegisteredOnServer(app) == registered;
        });
    }

    @Test
    public void splashRegistersAndSubscribesAnInsiderAndLogOutUnsubscribes() throws Exception {
        MainMenuActivity menu = AppTest.mainMenu().get();
        // Opening the menu runs the splash, which registers the insider; the first subscription
        // then holds this device's registration id and device id.
        awaitOnServer(true);
        assertTrue(ESPNFantasyLMApplication.getSubcriptionPrefs(app, swid));
        JSONObject kept = subscriptions().getJSONObject(0);
        assertEquals(GCMRegistrar.getRegistrationId(app), kept.getString("deliveryAddress"));
        assertEquals(ESPNFantasyLMApplication.DEVICE_ID, kept.getString("deviceId"));

        // Log Out must unregister both on the server and locally, which leaves no subscriptions.
        tap(find(menu.findViewById(R.id.ScrollableLayout), "Log Out"));
        awaitOnServer(false);
        assertEquals(0, subscriptions().length());
        assertFalse(GCMRegistrar.isRegistered(app));
    }

    @Test
    public void eachPushMessagePostsTheNextNotificationWhichOpensTheSplash() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String message : new String[] {"Lineup locks soon", "Trade accepted"}) {
            // Each message arrives as a GCM receive broadcast for this package's category; any
            // service start that follows is delivered by runPushService.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(app.getPackageName()).putExtra("message", message));
        }
        until(() -> {
            runPushService();
            // One notification per message; index 1 is the second one, "Trade accepted".
            return shadowOf(manager).getAllNotifications().size() == 2;
        });
        Notification second = shadowOf(manager).getNotification(1);
        assertEquals("Trade accepted", String.valueOf(second.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's channel must exist, which notifications need from API 26 on.
        assertNotNull(manager.getNotificationChannel(second.getChannelId()));
        PendingIntent tap = shadowOf(manager).getNotification(0).contentIntent;
        assertTrue(shadowOf(tap).isImmutable()); // API 31+ refuses a pending intent without a mutability flag
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The saved intent tells the splash that it was opened from a notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theSettingsToggleSavesThePreferenceAndSubscribesOrUnsubscribes() throws Exception {
        // The user turned alerts off earlier, so the splash leaves the device unregistered.
        ESPNFantasyLMApplication.setSubcriptionPrefs(false, app, swid);
        AppTest.splash();
        final View screen = launch(PushNotificationsActivity.class,
                new Intent().putExtra("url", APP + "pushsettings")).getWindow().getDecorView();
        // The toggle appears once the settings page has loaded; it is enabled and starts
        // unchecked.
        until(() -> find(screen, "ToggleButton") != null);
        final CompoundButton toggle = (CompoundButton) find(screen, "ToggleButton");
        assertTrue(toggle.isEnabled() && !toggle.isChecked());
        assertFalse(GCMRegistrar.isRegistered(app));

        // Checking the toggle registers and subscribes once; unchecking it unsubscribes and saves
        // false.
        toggle.performClick();
        awaitOnServer(true);
        assertTrue(ESPNFantasyLMApplication.getSubcriptionPrefs(app, swid));
        assertEquals(1, subscriptions().length());

        toggle.performClick();
        awaitOnServer(false);
        assertFalse(ESPNFantasyLMApplication.getSubcriptionPrefs(app, swid));
        assertEquals(0, subscriptions().length());
    }

    @Test
    public void turningTheToggleOnAfterTheSplashsSubscriptionLandedKeepsIt() throws Exception {
        AppTest.splash();
        final View screen = launch(PushNotificationsActivity.class,
                new Intent().putExtra("url", APP + "pushsettings")).getWindow().getDecorView();
        until(() -> find(screen, "ToggleButton") != null);
        CompoundButton toggle = (CompoundButton) find(screen, "ToggleButton");
        assertFalse(toggle.isChecked());
        awaitOnServer(true); // the registration the splash asked for lands while the screen is shown
        toggle.performClick();
        // Waits until GoAsyncTaskManager's static sTasks map, read through reflection, is empty,
        // meaning no task is left pending.
        until(() -> ReflectionHelpers.<Map<?, ?>>getStaticField(GoAsyncTaskManager.class, "sTasks").isEmpty());
        // Turning the toggle on after the splash's subscription landed still leaves one
        // subscription, not two.
        assertTrue(GCMRegistrar.isRegisteredOnServer(app) && ESPNFantasyLMApplication.getSubcriptionPrefs(app, swid));
        assertEquals(1, subscriptions().length());
    }
}
