/*
 * Sends a fire-and-forget GET to a tracking URL on a new thread, so the caller never waits. The
 * status code is read and the response body is ignored. A failure shows a dialog only in debug
 * mode, and the connection is closed in finally.
 */
package com.solrotix.adsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.solrotix.sharedcomponents.R;

import java.net.HttpURLConnection;
import java.net.URL;

class AdTracking {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void pingTrackingUrl(final Context context, final String urlString, final boolean debug) {
		
		new Thread() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					// A null URL makes the thread end without doing anything.
					if (urlString != null) {
						URL url = new URL(urlString.trim());
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setReadTimeout(10000);
						urlConnection.setConnectTimeout(15000);
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoInput(true);
						// Reading the status makes the request go out and waits for the reply.
						urlConnection.getResponseCode();
					}
				} catch (Exception e) {
					// Errors are swallowed outside debug mode; the dialog is posted through
					// AdUtils' handler, not shown from this thread.
					if (debug) {
						AdUtils.showErrorDialog(context, context.getResources().getString(R.string.failed_to_ping_tracking_title), context.getResources()
								.getString(R.string.failed_to_ping_tracking_message), urlString);
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}

		}.start();
	}
}
