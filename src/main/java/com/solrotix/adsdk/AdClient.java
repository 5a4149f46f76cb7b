/*
 * Public entry point for loading and showing ads. createAd checks its arguments and fills in a
 * random ord value when none is given. It caches a WebView user agent in AdUtils and starts a
 * LoadAdTask in the background. displayAdFromXML starts the same task on caller-supplied XML
 * instead of a network request. writeToBundle and restoreFromBundle save a creative in a Bundle
 * and rebuild its AdView later, without a new request.
 */
package com.solrotix.adsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.Random;

public class AdClient {

	private static final String TAG = AdClient.class.getSimpleName();

	static final String CRBLM_GET = "http://log.example/log?srvc=sz&guid=%1$s&a=100";
	static final String DOUBLE_CLICK_BASE = "http://ad.doubleclick.net/NETWORK_ID/adx/%1$sapp=espn;dcmt=text/xml;sz=%2$s;ord=%3$s;lang=%4$s";
	static final String HTML_TEMPLATE_FOR_AD_JS = "<html><head><script>var isESPNSDK = true;</script><script src=\"https://cdn.example/combiner/c?v=2&js=m/apps/common/android/linkLanguage.js&minify=false\"></script><script src=\"%1$s\"></script><style>html, body { margin: 0; padding: 0; }</style></head><body></body></html>";

	/**
	 * Pads to nine digits, so nextInt returning 4711 gives "000004711"; createAd uses it as the
	 * ord value when the caller passes none.
	 */
	public static String getOrdinalValueString() {
		return String.format("%09d", new Random().nextInt(1000000000));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void createAd(Context context, Rect size, int position, String key, AdType type, String ord, String swid, String DMA, boolean debug, AdClientCallbacks callback) {

		// These three checks throw before any work starts; swid, DMA and ord may be empty.
		if (TextUtils.isEmpty(key)) throw new RuntimeException("Key cannot be empty/null value!");
		if (size == null) throw new RuntimeException("size cannot be null value!");
		if (type == null) throw new RuntimeException("type cannot be null value!");

		if (TextUtils.isEmpty(ord)) ord = getOrdinalValueString();
		
		// Only the first call builds a WebView. Later calls reuse the static value, which
		// handleXmlParsing sends as the User-Agent header of the feed request.
		if(TextUtils.isEmpty(AdUtils.getUserAgent(context))){
			AdUtils.setUserAgent(context, new WebView(context).getSettings().getUserAgentString());
		}

		// Passes true and a null XML string, whereas displayAdFromXML passes false with the XML
		// and null key, size and ord.
		LoadAdTask task = new LoadAdTask(context, position, key, size, ord, type.toString(), DMA, swid, true, null, callback, debug);

		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
		// several ad loads run at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else {
        	task.execute(new Void[0]);
        }

	}

	/**
	 * Display ad from raw XML
	 */
	public static void displayAdFromXML(Context context, int position, String textXML, boolean debug, AdClientCallbacks callback) {
		// Plain execute puts this task on the default executor, unlike createAd.
		new LoadAdTask(context, position, null, null, null, null, null, null, false, textXML, callback, debug).execute();
	}

	public static void writeToBundle(AdView view, Bundle savedInstanceState) {
		view.writeToBundle(savedInstanceState);
	}

	/**
	 * Does nothing when the bundle is null or holds no creative; callback must be non-null once a
	 * creative is found.
	 */
	public static void restoreFromBundle(Context context, Bundle savedInstanceState, int position, boolean debug, AdClientCallbacks callback) {

		if (savedInstanceState != null) {
			MobileCreative mc = AdView.getCreativeFromBundle(savedInstanceState);

			if (mc != null) {
				// update orientation information
				mc.setOrientation(AdUtils.getCurrentOrientation(context));
				// check for tracking
				trackOrientationChangeIfNeeded(context, mc, debug);
				// create the view
				AdView view = new AdView(context, mc, position, callback, debug);
				// The callback gets the view before its first component is displayed.
				callback.onAdLoaded(view);
				view.displayFirstAdComponent();
			}
		}
	}

	/**
	 * The ping runs on its own thread and is skipped once the current ad unit reports its
	 * orientation as tracked.
	 */
	private static void trackOrientationChangeIfNeeded(Context context, MobileCreative mc, boolean debug) {
		if (!mc.getCurrentAdUnit().wasOrientationTracked()) {
			AdTracking.pingTrackingUrl(context, mc.getOrientationTrackingUrl(), debug);
		}
	}
}
