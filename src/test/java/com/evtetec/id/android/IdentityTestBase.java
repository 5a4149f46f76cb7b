/*
 * Gives identity SDK tests a shared fixture. Each test starts with the shared DIDGuest reset and a
 * connected Wi-Fi network reported, and a proxy delegate records every callback as a string in
 * calls. startedSession registers a real DIDService's binder for its component, so session.start()
 * is answered with it, then drains the main looper. The await helpers alternate condition checks
 * with looper idling and short sleeps, since network answers come from other threads and are
 * delivered through the main looper. webView, lastJs and bridge all read the WebView of the
 * lightbox interaction that DIDLightBoxInteractionFactory has cached.
 */
package com.evtetec.id.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared set-up for the identity SDK tests: the app, a delegate that records its callbacks, the
 * service bound the way the SDK binds it, and waiting for network answers (stand-in server).
 */
abstract class IdentityTestBase {

    Application app;
    /**
     * Copy-on-write, so awaitCall can stream over the list on the test thread while a callback on
     * another thread appends to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final DIDSessionDelegate delegate = (DIDSessionDelegate) Proxy.newProxyInstance(
            DIDSessionDelegate.class.getClassLoader(), new Class<?>[]{DIDSessionDelegate.class},
            (proxy, m, args) -> {
                // Object methods are answered here so that comparing or hashing the delegate
                // records no call; equals is identity.
                switch (m.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "delegate";
                }
                // Each callback becomes its name, plus a colon and its first argument when it has
                // arguments: m(x, y) is recorded as "m:x", and a no-argument callback, whose args
                // is null, as just "m".
                calls.add(m.getName() + (args == null ? "" : ":" + args[0]));
                return null;
            });

    @Before
    public void resetGuest() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Passes null to the shared DIDGuest instance before every test, so no test starts from
        // another test's guest state.
        DIDGuest.getInstance().update(null);
        // a connected Wi-Fi network, named the way a device names it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads mTypeName, which is set by reflection so the network reports "WIFI"
        // the way a device does.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** A session whose silent requests go to a started DIDService. */
    DIDSession startedSession() {
        DIDService service = Robolectric.buildService(DIDService.class).create().get();
        // With the binder registered for this component, a bindService call for DIDService is
        // answered with the started service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DIDService.class), service.onBind(null));
        DIDSession session = new DIDSession(app, delegate);
        session.start();
        // Runs the service connection and anything start() posted to the main looper before the
        // session is handed back.
        idle();
        return session;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Waits up to 15 s of wall-clock time. The deadline is checked only after a failed check,
        // so a condition that turns true on the last try still passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    void awaitCall(String call) throws Exception {
        // Matches by prefix, so "onX" also matches "onX:arg" and any recorded name beginning with
        // onX.
        await(() -> calls.stream().anyMatch(c -> c.startsWith(call)));
    }

    static WebView webView() {
        return DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction().getWebView();
    }

    static String lastJs() {
        idle();
        // Idles first so script loads queued on the main looper reach the WebView before its last
        // loaded URL is read.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The bridge object the lightbox page calls as window.didWebToNative. */
    static DIDLightBoxInteraction.DIDBridge bridge() {
        // Tests call this object's methods directly, as the page's script would.
        return (DIDLightBoxInteraction.DIDBridge) shadowOf(webView()).getJavascriptInterface("didWebToNative");
    }

    static JSONObject standin(String url) throws Exception {
        // Reads the whole body as UTF-8 and parses it as one JSON object; an HTTP error or a
        // non-JSON body throws.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
