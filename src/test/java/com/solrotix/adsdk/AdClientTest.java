/*
 * Drives AdClient end to end against a local ad server. Each test loads an ad with createAd or
 * displayAdFromXML and idles the main looper until the Calls recorder receives the AdView. It then
 * acts on the ad's views, its WebView bridge or its saved state, and checks layout, started
 * intents, recorded events and what the server saw. A fresh ord from System.nanoTime keys every
 * load, so the server's record of requests and pings can be queried per test without mixing with
 * other loads. await both runs the looper and sleeps, because responses, image loads and pings
 * happen off the main thread.
 */
package com.solrotix.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solrotix.sharedcomponents.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The ad client against the ad service stand-in (stubs/server/area_ads.py), which must be running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdClientTest {

    /**
     * Base of the ad server's URLs; the expected click-through and creative URLs are built from
     * it, and the https form is derived by swapping the scheme.
     */
    private static final String AD = "http://ad.doubleclick.net";
    private Activity activity;
    private FrameLayout root;
    /**
     * JUnit makes a new test instance per test, so the recorder and its events start empty each
     * time.
     */
    private final Calls calls = new Calls();

    /** Records every callback as an event; adds the loaded view to the screen as a caller would. */
    class Calls implements AdClientCallbacks {
        final List<String> events = new ArrayList<>();
        /**
         * Set by onAdLoaded; load clears it first so await can tell the new ad from a previous
         * one.
         */
        AdView view;
        /**
         * When true, both shouldOverride methods return true, and the checks expect URLs to go to
         * openBrowserWithUrl instead of a started activity.
         */
        boolean override;

        public void onAdLoaded(AdView v) {
            view = v;
            // Attaching the view to root gives it a parent and layout params, which the size
            // checks and the dismiss check rely on.
            root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        public void onAdLoadFail() { events.add("fail"); }
        public void onAdCompleted() { events.add("completed"); }
        public void onAdExpanded() { events.add("expanded"); }
        public void onAdCollapsed() { events.add("collapsed"); }
        public void onAdDismissed() { events.add("dismissed"); }
        public void shouldTrackAnalyticsEvent(String event, String id, String advertiser, String type) {
            events.add("track:" + event);
        }
        public boolean shouldOverrideVideoOpening(String url) { return override; }
        public void openVideoAtUrl(String url) { events.add("video:" + url); }
        public boolean shouldOverrideBrowserOpening(String url) { return override; }
        public void openBrowserWithUrl(String url) { events.add("browser:" + url); }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views lay out and
        // started intents are recorded.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void createAdShowsFirstComponentAndFailureReachesCallbacks() throws Exception {
        String ord = ord();
        AdView view = load("hockey/landing", ord, null);
        ImageView image = view.findViewById(R.id.ad_image_button);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);
        // The server keeps the request path it received for each ord; the expected path holds the
        // key, the 320x50 size, the ord, the dma 501 passed by load and the client's defaults.
        assertEquals("/NETWORK_ID/adx/hockey/landing;app=espn;dcmt=text/xml;sz=320x50;ord=" + ord
                + ";lang=en;int=banner;dma=501", seen(ord).getJSONArray("ads").getString(0));
        // Showing the first component must produce ping "0" exactly once.
        awaitPings(ord, "0");

        // A key the test expects to yield no ad; the failure must reach onAdLoadFail.
        AdClient.createAd(activity, new Rect(0, 0, 320, 50), 0, "hockey/none", AdType.BANNER, ord(), null, null, false, calls);
        await(() -> calls.events.contains("fail"));
    }

    @Test
    public void clickThroughOpensBrowserOrCallersOverride() throws Exception {
        String ord = ord();
        View image = load("hockey/landing", ord, null).findViewById(R.id.ad_image_button);
        image.performClick();
        // Without the override, a click must start an ACTION_VIEW activity on component 0's click
        // URL and be tracked as a banner click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AD + "/click/" + ord + "/0", intent.getDataString());
        assertTrue(calls.events.contains("track:" + AdView.CLICK_TO_WEB_VIEW));

        calls.override = true;
        image.performClick();
        // With the override on, nothing is started and the same URL goes to openBrowserWithUrl.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(calls.events.contains("browser:" + AD + "/click/" + ord + "/0"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void expandShowsPagerCollapseReturnsAndDismissRemoves() throws Exception {
        String ord = ord();
        AdView view = load("hockey/swipe", ord, null);
        // The creatives are drawn over their whole slot: 320x50 dp is 640x100 px on xhdpi.
        ImageView banner = view.findViewById(R.id.ad_image_button);
        await(() -> banner.getWidth() > 0);
        assertEquals(new Rect(0, 0, 640, 100), banner.getDrawable().getBounds());
        view.findViewById(R.id.ad_image_button).performClick();
        await(() -> calls.events.contains("expanded"));
        // child looks only at the AdView's direct children; expanding must show two pages, the dot
        // indicator and the close button, with the height grown to 500 px.
        ViewPager pager = child(view, ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.circles).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.close_image).getVisibility());
        assertEquals(500, view.getLayoutParams().height);
        // After expanding, the server must have seen exactly pings "0" and "1" for this ord.
        awaitPings(ord, "0", "1");

        pager.setCurrentItem(1);
        // Turning to page 1 must add ping "2" and repeat none of the earlier ones.
        awaitPings(ord, "0", "1", "2");
        // At density 2, the page drawable fills 640x500 px, which is 320x250 dp.
        assertEquals(new Rect(0, 0, 640, 500), ((ImageView) ((ViewGroup) pager.getChildAt(1)).getChildAt(0)).getDrawable().getBounds());
        ((ViewGroup) pager.getChildAt(1)).getChildAt(0).performClick();
        // A click inside the pager goes through component 2's click URL with the advertiser page
        // as the to parameter, and it is tracked only as an expand click.
        assertEquals(AD + "/click/" + ord + "/2?to=http://advertiser.example/page2",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(calls.events.contains("track:" + AdView.CLICK_FROM_EXPAND_TO_WEB_VIEW));
        assertFalse(calls.events.contains("track:" + AdView.CLICK_TO_WEB_VIEW));

        view.findViewById(R.id.close_image).performClick();
        await(() -> calls.events.contains("collapsed"));
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_image_button).getVisibility());
        // Collapsed again, the view is 100 px high, 50 dp at density 2.
        assertEquals(100, view.getLayoutParams().height);

        view.findViewById(R.id.ad_image_button).performClick();
        // Waits for an expanded event that comes after the first collapsed; expanding again must
        // send no new ping, so the set stays 0, 1, 2.
        await(() -> calls.events.lastIndexOf("expanded") > calls.events.indexOf("collapsed"));
        awaitPings(ord, "0", "1", "2");

        view.dismissAd();
        assertTrue(calls.events.contains("dismissed"));
        // Besides reporting dismissed, dismissAd must remove the view from root.
        assertNull(view.getParent());
    }

    @Test
    public void linkLanguageBridgeCommands() throws Exception {
        String ord = ord();
        AdView view = load("hockey/html-expand", ord, null);
        ShadowWebView web = shadowOf((WebView) view.findViewById(R.id.ad_webview));
        // The page has the bridge: its scripts, the ad's own too, come over https only.
        String secure = AD.replace("http:", "https:");
        // The loaded HTML must reference this ord's creative 0 over https, and no script src may
        // use plain http.
        assertTrue(web.getLastLoadData().data.contains(secure + "/creative/" + ord + "-0.js"));
        assertFalse(web.getLastLoadData().data.contains("src=\"http:"));
        // The page reaches this object as window.linklanguage; call invokes its methods by
        // reflection, as page script would.
        Object bridge = web.getJavascriptInterface("linklanguage");

        // changeFrame takes width, height and direction as strings; going up to 320x250 must
        // expand the view to 250 px high.
        call(bridge, "changeFrame", "320", "250", "up");
        await(() -> calls.events.contains("expanded"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.close_image).getVisibility());
        assertEquals(250, view.getLayoutParams().height);
        call(bridge, "changeToCreative", "1");
        // changeToCreative 1 must reload the page from HTML_TEMPLATE_FOR_AD_JS, filled with
        // creative 1's https URL and loaded with a base URL.
        assertEquals(String.format(AdClient.HTML_TEMPLATE_FOR_AD_JS, secure + "/creative/" + ord + "-1.js"),
                web.getLastLoadDataWithBaseURL().data);
        assertFalse(web.getLastLoadDataWithBaseURL().data.contains("src=\"http:"));
        call(bridge, "changeFrame", "320", "50", "down");
        await(() -> calls.events.contains("collapsed"));

        // With the override on, the mini-browser URL goes to the callback, while loadNativeBrowser
        // must still start an activity.
        calls.override = true;
        call(bridge, "loadMinibrowserWithURL", "http://advertiser.example/mini");
        assertTrue(calls.events.contains("browser:http://advertiser.example/mini"));
        call(bridge, "loadNativeBrowser", "http://advertiser.example/native");
        assertEquals("http://advertiser.example/native", shadowOf(activity).getNextStartedActivity().getDataString());
        call(bridge, "adCompleted", "ad");
        assertTrue(calls.events.contains("completed"));

        view.findViewById(R.id.close_image).performClick();
        // Closing an HTML ad runs closeAd() in the page rather than removing the view natively.
        assertEquals("javascript:closeAd();", web.getLastLoadedUrl());
    }

    @Test
    public void segmentCookieFetchedOnceStoredAndSent() throws Exception {
        // A fresh swid gives a per-test fetch count on the server; the first load uses another ord
        // so that the second load's request can be inspected alone.
        String swid = "SWID-" + ord(), ord = ord();
        load("hockey/landing", ord(), swid);
        load("hockey/landing", ord, swid);
        JSONObject server = new JSONObject(get("http://log.example/segments?swid=" + swid));
        // Two loads with the same swid must fetch segments only once; the second load uses the
        // stored copy.
        assertEquals(1, server.getInt("fetches"));
        Map<String, String> expected = new HashMap<>();
        for (Iterator<String> keys = server.getJSONObject("segments").keys(); keys.hasNext(); ) {
            String key = keys.next();
            expected.put(key, server.getJSONObject("segments").getString(key));
        }
        // The locally stored segments must equal the ones the server reports serving for this
        // swid.
        assertEquals(expected, CrblmStorage.getCrblmValue(activity));
        assertFalse(CrblmStorage.isCrblmExpired(activity));
        String adPath = seen(ord).getJSONArray("ads").getString(0);
        // The ad request must carry the swid and one seg entry per stored segment key.
        assertTrue(adPath.contains(";swid=" + swid));
        for (String key : expected.keySet()) {
            assertTrue(adPath.contains(";seg=" + key));
        }

        // Rewrites the stored segments with a time 1 ms in the past, which the test expects to
        // count as expired, so the next load must fetch again and bring the count to 2.
        CrblmStorage.storeCrblm(activity, expected, System.currentTimeMillis() - 1);
        load("hockey/landing", ord(), swid);
        assertEquals(2, new JSONObject(get("http://log.example/segments?swid=" + swid)).getInt("fetches"));
    }

    @Test
    public void displayAdFromXmlAndBundleRoundTrip() throws Exception {
        String ord = ord();
        // Fetches the ad XML directly, so displayAdFromXML is tested without createAd's own
        // request.
        String xml = get(AD + "/NETWORK_ID/adx/hockey/expand;sz=300x60;ord=" + ord);
        AdClient.displayAdFromXML(activity, Gravity.TOP, xml, false, calls);
        await(() -> calls.view != null);
        AdView first = calls.view;
        awaitPings(ord, "0");

        Bundle out = new Bundle();
        // The bundle goes through a real Parcel round trip, so restoreFromBundle sees only what
        // survives marshalling.
        AdClient.writeToBundle(first, out);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle in = parcel.readBundle(getClass().getClassLoader());
        AdClient.restoreFromBundle(activity, in, Gravity.TOP, false, calls);
        // Restoring must build a new AdView that still shows the 300 px creative and must report
        // an "orientation" ping besides the original "0".
        assertNotSame(first, calls.view);
        ImageView image = calls.view.findViewById(R.id.ad_image_button);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        awaitPings(ord, "0", "orientation");
    }

    @Test
    public void aCreativeOfANewerVersionIsNotShown() throws Exception {
        String xml = get(AD + "/NETWORK_ID/adx/hockey/landing;sz=320x50;ord=" + ord());
        // Only the version attribute changes, from 1.2 to 1.4; the client must then reject the ad
        // through onAdLoadFail and never deliver a view.
        AdClient.displayAdFromXML(activity, Gravity.TOP, xml.replace("version=\"1.2\"", "version=\"1.4\""), false, calls);
        await(() -> calls.events.contains("fail"));
        assertNull(calls.view);
    }

    @Test
    public void anEmptyCreativePathBeforeTheClickThroughDropsTheComponent() throws Exception {
        // The regex moves each ClickThroughURL after the CreativePath that follows it and empties
        // that path: <ClickThroughURL a/><CreativePath b>img</CreativePath> becomes <CreativePath
        // b></CreativePath><ClickThroughURL a/>. The whole ad must then fail.
        String xml = get(AD + "/NETWORK_ID/adx/hockey/landing;sz=320x50;ord=" + ord())
                .replaceAll("(<ClickThroughURL[^>]*/>)(<CreativePath[^>]*>)[^<]*(</CreativePath>)", "$2$3$1");
        AdClient.displayAdFromXML(activity, Gravity.TOP, xml, false, calls);
        await(() -> calls.events.contains("fail"));
    }

    private AdView load(String key, String ord, String swid) throws Exception {
        calls.view = null;
        // Every load requests a 320x50 banner at the bottom with dma 501; swid may be null.
        AdClient.createAd(activity, new Rect(0, 0, 320, 50), Gravity.BOTTOM, key, AdType.BANNER, ord, swid, "501", false, calls);
        await(() -> calls.view != null);
        return calls.view;
    }

    private static String ord() {
        // A nanoTime string gives each call a fresh ord, so the server's records for different
        // loads stay apart.
        return String.valueOf(System.nanoTime());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static JSONObject seen(String ord) throws Exception {
        // The server's JSON record for one ord, with request paths under ads and pings under
        // pings.
        return new JSONObject(get(AD + "/standin/requests?ord=" + ord));
    }

    /** Waits until the stand-in has seen exactly these pings (each once) for the ord. */
    private void awaitPings(String ord, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        await(() -> {
            JSONArray pings = seen(ord).getJSONArray("pings");
            List<String> got = new ArrayList<>();
            for (int i = 0; i < pings.length(); i++) got.add(pings.getString(i));
            // The sorted comparison ignores arrival order, so expected must be given in sorted
            // order; a duplicated ping makes the lists differ.
            got.sort(null);
            return got.equals(want);
        });
        // The extra 200 ms and the recount catch a duplicate ping that arrives after the set first
        // matched.
        Thread.sleep(200);
        assertEquals(want.size(), seen(ord).getJSONArray("pings").length());
    }

    /** Runs the main looper (tasks, animations) until done holds, up to 10 s. */
    private void await(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of a 50 ms sleep plus 100 ms of looper time, about 10 s of wall-clock
        // time; the final assert checks once more.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    private void call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // Every bridge method used here takes only Strings, so the parameter types come from the
        // argument count; setAccessible lets the call work even when the bridge class is not
        // public.
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
        // A full second of looper time after each call lets posted UI work and animations finish
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the first direct child of the given type, or null; deeper descendants are not
     * searched.
     */
    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        return null;
    }
}
