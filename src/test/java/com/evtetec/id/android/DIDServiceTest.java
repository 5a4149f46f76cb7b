/*
 * Exercises DIDService through a started DIDSession against the guest controller. A blue-cookie
 * migration signs a guest in, then refresh, forced token refresh, a refused refresh and logout are
 * checked through the delegate's recorded calls and the stored guest. Further tests cover the
 * connectivity broadcast that triggers a refresh, a logout made with no network before the service
 * connects, shutdown of the service's scheduler, and converting ISO 8601 times on several threads
 * at once.
 */
package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Silent requests through DIDService against the guest controller, and the token refresh
 * timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDServiceTest extends IdentityTestBase {

    @Test
    public void silentRequestsSignInRefreshAndSignOut() throws Exception {
        DIDSession session = startedSession();
        session.migrateFromBlueCookie("blue-" + UUID.randomUUID());
        awaitCall("onLoginBlueSuccess");
        DIDToken token = DIDGuest.getInstance().getToken();
        assertTrue(session.isLoggedIn());
        assertTrue(DIDGuest.getInstance().secondsUntilTokenExpiration() > 3500);
        assertFalse(DIDGuest.getInstance().hasEntitlements());
        // The guest JSON is kept in did_local_data under did.session plus the client key, and
        // logout empties that file, as checked below.
        assertEquals(DIDGuest.getInstance().getGuestJSON().toString(),
                app.getSharedPreferences("did_local_data", 0).getString("did.session.FANTASY-HOCKEY.guest", null));

        String username = DIDGuest.getInstance().getProfile().getUsername();
        // Making the cached username stale shows that refreshGuestData replaces the profile with
        // the server's copy.
        DIDGuest.getInstance().getProfileJSON().put("username", "stale");
        session.refreshGuestData();
        awaitCall("onRefreshGuestDataSuccess");
        assertEquals(username, DIDGuest.getInstance().getProfile().getUsername());

        session.forceTokenRefresh();
        awaitCall("onForceTokenRefreshSuccess");
        assertEquals(token.getSWID(), DIDGuest.getInstance().getToken().getSWID());
        // A forced refresh keeps the guest's SWID but issues a new access token.
        assertNotEquals(token.getAccessToken(), DIDGuest.getInstance().getToken().getAccessToken());

        // the old refresh token was used up: the guest controller answers with its error block
        DIDGuest.getInstance().update(DIDGuest.getInstance().getGuestJSON().put("token",
                DIDGuest.getInstance().getTokenJSON().put("refresh_token", token.getRefreshToken())));
        session.forceTokenRefresh();
        awaitCall("onForceTokenRefreshFailure");
        // The refusal reaches onForceTokenRefreshFailure as the DIDException built from the error
        // key, and the guest stays signed in.
        assertTrue(calls.toString(), calls.contains("onForceTokenRefreshFailure:" + new DIDException("AUTHORIZATION_INVALID_REFRESH_TOKEN")));
        assertTrue(session.isLoggedIn());

        session.logout();
        awaitCall("onLogout");
        assertFalse(session.isLoggedIn());
        assertTrue(app.getSharedPreferences("did_local_data", 0).getAll().isEmpty());
    }

    @Test
    public void tokenNearExpiryIsRefreshedByTheTimer() throws Exception {
        DIDSession session = startedSession();
        session.migrateFromBlueCookie("blue-" + UUID.randomUUID());
        awaitCall("onLoginBlueSuccess");
        String access = DIDGuest.getInstance().getToken().getAccessToken();
        JSONObject guest = DIDGuest.getInstance().getGuestJSON();
        // Moves the token's expiry to one second from now, so the token is about to expire when
        // the refresh is scheduled.
        guest.getJSONObject("token").put("expires", DIDUtils.toISO8601Time(System.currentTimeMillis() + 1000));
        DIDGuest.getInstance().update(guest);

        // the network comes back: the service schedules the refresh of the token about to expire
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitCall("onForceTokenRefreshSuccess");
        assertNotEquals(access, DIDGuest.getInstance().getToken().getAccessToken());
        // More than 3500 seconds left shows that the token in use is the newly issued one.
        assertTrue(DIDGuest.getInstance().secondsUntilTokenExpiration() > 3500);
    }

    @Test
    public void logoutWithoutNetworkBeforeTheServiceConnectsIsQueued() throws Exception {
        DIDSession session = startedSession();
        session.migrateFromBlueCookie("blue-" + UUID.randomUUID());
        awaitCall("onLoginBlueSuccess");
        // the next screen's session starts binding; the network drops before the service connects
        DIDSession next = new DIDSession(app, delegate);
        next.start();
        // A null active network makes the device report that it is offline while the second
        // session is still binding.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next.logout();
        awaitCall("onLogout");
        assertFalse(next.isLoggedIn());
    }

    @Test
    public void destroyedServiceLeavesNoSchedulerThread() throws Exception {
        ServiceController<DIDService> service = Robolectric.buildService(DIDService.class).create();
        // Reads the service's private scheduler by reflection; awaitTermination returns false if
        // its threads are still running 5 seconds after destroy.
        ScheduledExecutorService scheduler = ReflectionHelpers.getField(service.get(), "scheduler");
        service.destroy();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void tokenTimesConvertRightOnManyThreadsAtOnce() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // The 4 threads start a day (86400000 ms) apart and each converts 3000 times, stepping
            // 997 ms, so milliseconds vary and each round trip must give back the exact time;
            // thread 1, for example, covers from plus 0 to 2991000 ms.
            long from = System.currentTimeMillis() + t * 86400000L;
            results.add(threads.submit((Callable<Boolean>) () -> {
                for (long time = from; time < from + 3000 * 997L; time += 997L) {
                    if (DIDUtils.toUnixTime(DIDUtils.toISO8601Time(time)) != time) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get rethrows any exception thrown in a thread, and the assertion fails on any false
            // result.
            assertTrue(result.get());
        }
        threads.shutdown();
    }
}
