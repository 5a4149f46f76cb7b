package com.zenvevex.espnfantasylm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDService;
import com.solrotix.Await;
import com.solrotix.data.EspnDataModule;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;

import java.net.URL;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app's screens in tests and in AppStart: waits, finds views, follows starts. */
public final class Screens {

    private Screens() {
    }

    /**
     * A fresh start on a device: no onboarding yet from an earlier test in this JVM, and what a
     * device has and Robolectric lacks: a connected Wi-Fi network (the identity SDK reads its type
     * name) and a bindable identity service.
     */
    public static void device() {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        DIDService service = Robolectric.buildService(DIDService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DIDService.class),
                service.onBind(null));
    }

    /**
     * Forgets what the onboarding and the identity SDK keep in statics (the sign-in session and
     * its settings), as the end of the app's process does; Robolectric keeps them between tests.
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(EspnOnboarding.class, "sInstance", null);
        try {
            DIDGuest.getInstance().update(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        try {
            Class<?> sessions = Class.forName("com.evtetec.id.android.DIDSessionManager");
            ReflectionHelpers.setStaticField(sessions, "activeSession", null);
            Class<?> config = Class.forName("com.evtetec.id.android.DIDSessionConfig");
            ReflectionHelpers.setStaticField(config, "loaded", false);
            ReflectionHelpers.setStaticField(config, "mConfigPrefs", null);
            ReflectionHelpers.setStaticField(config, "cssOverride", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in a guest that the identity stand-in issues, kept where the identity SDK and the data
     * module keep a sign-in, and sets the app's cookies as after a sign-in. An insider only when
     * asked: the feed stand-in's test-only route makes the SWID a subscriber. Returns the guest.
     */
    public static JSONObject signIn(boolean insider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject guest = new JSONObject(Await.body(Await.post("https://id-service.example/jgc/v2/client/FANTASY-HOCKEY-PROD/guest/login/blue",
                "application/json", new JSONObject().put("blueCookie", UUID.randomUUID().toString()).toString()))).getJSONObject("data");
        String swid = guest.getJSONObject("token").getString("swid");
        app.getSharedPreferences("did_local_data", 0).edit().putString("did.session.FANTASY-HOCKEY.guest", guest.toString()).commit();
        DIDGuest.getInstance().update(guest);
        EspnDataModule.getInstance().setSwid(app, swid);
        EspnDataModule.getInstance().setAuthToken(app, guest.getString("s2"));
        ESPNFantasyLMApplication.setCookies(app);
        if (insider) {
            Await.body(Await.post("http://games.fantasy.example/standin/insiders?SWID=" + swid, "text/plain", ""));
        }
        return guest;
    }

    /** Runs the main looper until the condition holds (background fetches finish meanwhile). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The intent of the next activity the app started, waiting for it. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Forgets the activities started so far. */
    public static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The first shown view whose id is named so or whose text is it, else contains it. */
    public static View find(View view, String textOrId) {
        View exact = find(view, textOrId, true);
        return exact != null ? exact : find(view, textOrId, false);
    }

    private static View find(View view, String textOrId, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() > 0 && textOrId.equals(idName(view))) {
            return view;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (exact ? text.equals(textOrId) : text.contains(textOrId)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrId, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest clickable parent (a cell). */
    public static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown texts of a view tree, one per line; a web view gives its page's text. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The HTML the web view was last given, or "". */
    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data != null && data.data != null ? data.data : "";
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String page = html((WebView) view).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (page.length() > 0) {
                out.append("[web] ").append(page).append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
