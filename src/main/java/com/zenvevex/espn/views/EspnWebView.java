/*
 * A WebView that turns page links into app actions. URLs containing an opening brace, literal or
 * as %7B, are read as a JSON command and turned into an Intent for an app screen, a command
 * listener or an external viewer. Ordinary http(s) links either reload inside the view or open
 * through ACTION_VIEW. loadUrl fetches app pages on a background task, then hands the HTML and
 * base URL to loadDataWithBaseURL, which rewrites "chttp:" first. The hosting context is cast to
 * BaseActivity or Activity to drive loading indicators and start activities.
 */
package com.zenvevex.espn.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.activity.BaseActivity;
import com.zenvevex.android.commons.util.GoLog;
import com.zenvevex.android.commons.util.JSONUtil;
import com.zenvevex.espnfantasylm.activity.EspnBaseActivity;
import com.zenvevex.espnfantasylm.activity.FantasyCastActivity;
import com.zenvevex.espnfantasylm.activity.LeagueActivity;
import com.zenvevex.espnfantasylm.activity.MiniBrowserActivity;
import com.zenvevex.espnfantasylm.activity.PlayerCardActivity;
import com.zenvevex.espnfantasylm.activity.TeamClubhouseActivity;
import com.zenvevex.espnfantasylm.activity.TeamManagementActivity;
import com.zenvevex.espnfantasylm.activity.WebViewActivity;
import com.zenvevex.espnfantasylm.util.FantasyTracking;
import com.zenvevex.espnfantasylm.util.Network;
import com.zenvevex.espnfantasylm.util.WebAppTrackingInterface;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class EspnWebView extends WebView {

	/**
	 * Receives Intents that carry an "actionType" extra; only performTeamManagementAction sets
	 * that extra, so only its Intents come here instead of being started directly.
	 */
	public interface OnLinkLanguageCommandListener {

		public abstract void onLinkLanguageCommand(Intent aIntent);
	}

	/**
	 * Intercepts command links and tells the hosting BaseActivity when to show or hide its loading
	 * animation.
	 */
	class WebViewListener extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			GoLog.i(TAG, "onLoadResource = " + url);
			// Both the literal and the percent-encoded brace are checked, so a command is caught
			// whether or not the page escaped it; stopLoading then aborts that resource fetch.
			if (url.contains("{") || url.contains("%7B")) {
				GoLog.i(TAG, "Link Language! (onLoadResource)");
				doLinkLanguage(url, getContext());
				view.stopLoading();
			} else {
				super.onLoadResource(view, url);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			GoLog.i(TAG, "shouldOverrideUrlLoading = " + url);
			// The method always returns true, so the WebView never navigates on its own; each
			// branch below either handles the URL or drops it.
			if (url.contains("{") || url.contains("%7B")) {
				GoLog.i(TAG, "Link Language! (shouldOverrideUrlLoading)");
				doLinkLanguage(url, view.getContext());
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				// With internal handling on, app links go to loadUrl(url, true), which still sends
				// them to the background fetch because isESPNAppsUrl matches.
				if (mHandleLinksInternally && isESPNAppsUrl(url)) {
					loadUrl(url, true);
				} else {
					Intent _intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse(url));
					((BaseActivity) view.getContext())
							.startActivity(_intent);
				}
			}
			else if(url.startsWith("tel:") || url.startsWith("tel://")){
				GoLog.i(TAG, "market url : " + url);
				// Non-digits are stripped before the length check. For example, "tel:+1 (555)
				// 123-4567" becomes "15551234567", which has 11 digits and is dialled; a 9-digit
				// result is dropped silently.
				String _actual = url.replaceAll("[^\\d]","");
				GoLog.i(TAG,"NUMBER = " + _actual);
				if(_actual.length() > 9 && _actual.length() < 12 ){
					Intent _intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse(url));
					((BaseActivity) view.getContext())
							.startActivity(_intent);
				}
			}
			else {
				GoLog.i(TAG, "market url : " + url);
				// Any other scheme is handed to the system only when the host is a BaseActivity;
				// otherwise nothing happens.
				if (getContext() instanceof BaseActivity) {
					Intent _intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse(url));
					((BaseActivity) view.getContext())
							.startActivity(_intent);
				}

			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) view.getContext())
						.setLoadingAnimationVisibility(true);

			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			GoLog.i(TAG, "onPageFinished");
			super.onPageFinished(view, url);
			requestFocusFromTouch();
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) view.getContext())
						.setLoadingAnimationVisibility(false, true);
			}

			if (!"http://games.qa.fantasy.example/flb/mobile/app/settings/feedback".equals(url)
					&& "http://games.fantasy.example/flb/mobile/app/settings/feedback".equals(url)) {
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			GoLog.i(TAG, "onErrorReceived");
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) view.getContext())
						.setLoadingAnimationVisibility(false, true);
			}
		}

	}

	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm zzz");

	private static final String TAG = "EspnWebView";

	/**
	 * Holds the most recent fetch; each internal loadUrl overwrites this reference with a new
	 * task.
	 */
	private WebViewHelperTask mWebViewHelperTask;
	/**
	 * False by default, so app links tapped in a page open through ACTION_VIEW unless a caller
	 * turns this on.
	 */
	private boolean mHandleLinksInternally = false;
	private String mOmnitureScreenTitle;
	private OnLinkLanguageCommandListener mOnLinkLanguageCommandListener;

	public EspnWebView(Context context) {
		super(context);
		init();
	}

	public EspnWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EspnWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setHandleLinksInternally(boolean aHandleLinks){
		mHandleLinksInternally = aHandleLinks;
	}

	/** Takes the team-management commands; by default the hosting screen, if it is a listener. */
	public void setOnLinkLanguageCommandListener(OnLinkLanguageCommandListener aListener) {
		mOnLinkLanguageCommandListener = aListener;
	}

	/**
	 * JavaScript is enabled so pages can reach the "AndroidTracking" bridge and emit command
	 * links. The host becomes the command listener only if it implements the interface; a later
	 * setter call replaces it.
	 */
	public void init() {
		setBackgroundColor(Color.WHITE);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		final WebSettings _settings = getSettings();
		if (_settings != null) {
			_settings.setSavePassword(false);
			_settings.setJavaScriptEnabled(true);
			_settings.setBuiltInZoomControls(false);
		}

		requestFocus(View.FOCUS_DOWN);
		setWebViewClient(new WebViewListener());
		addJavascriptInterface(new WebAppTrackingInterface(getContext()), "AndroidTracking");
		if (getContext() instanceof OnLinkLanguageCommandListener) {
			setOnLinkLanguageCommandListener((OnLinkLanguageCommandListener) getContext());
		}
	}

	private String chttpToHttp(String aUrl) {
		return aUrl != null ? aUrl.replace("chttp:", "http:") : aUrl;
	}

	private void doLinkLanguage(String aUrl, Context aContext) {
		String _actual = aUrl.replace("%7B", "{");
		_actual = _actual.replace("%7D", "}");

		_actual = _actual.substring(_actual.indexOf("{"));

		try {
			String _decodedUrl = URLDecoder.decode(_actual);

			JSONObject _command = new JSONObject(_decodedUrl);
			if (_command != null) {
				Intent _intent = getCommandIntentFromJSON(aContext, _command);
				// Team-management Intents go to the listener. Any other Intent is started for a
				// result with R.id.REQUEST_CODE_GENERAL, and a hosting WebViewActivity then
				// finishes. A malformed JSON command is swallowed and does nothing.
				if (_intent != null && _intent.hasExtra("actionType") && mOnLinkLanguageCommandListener != null) {
					mOnLinkLanguageCommandListener.onLinkLanguageCommand(_intent);
				} else if (_intent != null) {
					GoLog.i(TAG, "@@@@ processUrl : launch act");
					((Activity) aContext).startActivityForResult(_intent,
							R.id.REQUEST_CODE_GENERAL);

					if (getContext() instanceof WebViewActivity) {
						((Activity) aContext).finish();
					}

				}
			}
		} catch (JSONException aE) {
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Calling invalidate here schedules another draw each time one happens, so the view keeps
		// redrawing while it is shown.
		invalidate();
		super.onDraw(canvas);
	}

	@Override
	public void loadUrl(String url) {
		if (url != null) {
			// Passing false means every non-javascript URL, external ones included, goes through
			// the background fetch.
			loadUrl(url, false);
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		// Applies to HTML from WebViewHelperTask as well, because onPostExecute calls this
		// override.
		data = chttpToHttp(data);
		GoLog.i(TAG, "loadDataWithBaseURL" + data);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public void loadUrl(String aUrl, boolean loadExternal) {
		if (getContext() instanceof BaseActivity) {
			((BaseActivity) getContext()).setLoadingAnimationVisibility(true);
		}
		// External and javascript URLs load directly; app URLs are fetched in the background
		if ((loadExternal && !isESPNAppsUrl(aUrl))
				|| aUrl.startsWith("javascript:")) {
			GoLog.i(TAG, "loadUrl : external url");
			super.loadUrl(aUrl);
		} else {
			GoLog.i(TAG, "loadUrl : url = " + aUrl);
			mWebViewHelperTask = new WebViewHelperTask();
			mWebViewHelperTask.execute(aUrl);
		}
	}

	private boolean isESPNAppsUrl(String aUrl) {
		// Only these two http prefixes match, so an https URL on the same hosts counts as
		// external.
		return aUrl != null
				&& (aUrl.startsWith("http://games.fantasy.example/") || aUrl
						.startsWith("http://fantasybeta.fantasy.example/"));

	}

	public String omnitureScreenTitle() {
		// Title defaults to the class name of the View.
		if (mOmnitureScreenTitle == null) {
			// Computed once and cached; for a plain instance the value is "EspnWebView".
			mOmnitureScreenTitle = getClass().getSimpleName();
		}
		return mOmnitureScreenTitle;
	}

	/**
	 * Returns null when a command is handled here (omnitureTrack, myTeam), when it is unknown, or
	 * when params are missing. Otherwise the Intent gets "url" and "callback" extras, except
	 * loadExternalURL, which returns early without them. For example,
	 * {"commandName":"loadScreen","params":{"screenName":"playerCard","URL":"u"},"callBack":"cb"}
	 * gives a PlayerCardActivity Intent with url "u" and callback "cb".
	 */
	private Intent getCommandIntentFromJSON(Context context, JSONObject json) {
		String commandName = JSONUtil.getString("commandName", null, json);
		JSONObject params = JSONUtil.getJSONObject("params", null, json);
		String callBack = JSONUtil.getString("callBack", null, json);

		Intent _intent = null;
		String _url = null;
		String _action = null;
		GoLog.i(TAG, "getCommandIntentFromJSON: " + commandName);

		if (commandName != null) {
			// These command names must match case exactly, unlike performTeamManagementAction,
			// loadExternalURL and the screen names.
			if (commandName.equals("omnitureTrack")) {
				FantasyTracking.track(context, params);
			} else if (commandName.equals("loadScreen")) {
				if (params != null) {
					GoLog.i(TAG,
							"loadscreen: "
									+ JSONUtil.getString("screenName", null,
											params));
					_url = JSONUtil.getString("URL", null, params);
					// The "" default keeps equalsIgnoreCase from failing on a missing screenName;
					// an unrecognised name leaves the Intent null.
					String screenName = JSONUtil.getString("screenName", "",
							params);
					if (screenName.equalsIgnoreCase("teamClubhouse")) {

						_intent = new Intent(context,
								TeamClubhouseActivity.class);
					}
					else if (screenName.equalsIgnoreCase("playerCard")) {
						_intent = new Intent(context, PlayerCardActivity.class);
					}
					else if (screenName.equalsIgnoreCase("myTeam")) {
						// started directly here, so no intent is returned
						_intent = new Intent(context, LeagueActivity.class);
						_intent.setAction("loadMyTeam");
						((Activity) context).startActivity(_intent);
						_intent = null;
					}
					else if (screenName.equalsIgnoreCase("fantasyCast")) {
						_intent = new Intent(context, FantasyCastActivity.class);
					}
					else if (screenName.equalsIgnoreCase("scoreboardMatchup")) {
						_intent = new Intent(context, WebViewActivity.class);
						// Copies the current screen's title and subtitle, which requires the host
						// to be an EspnBaseActivity.
						_intent.putExtra("title", ((EspnBaseActivity)getContext()).getTitle());
                        _intent.putExtra("subtitle", ((EspnBaseActivity)getContext()).getSubTitle());
					}
				}
			} else if (commandName.equalsIgnoreCase("performTeamManagementAction")) {
				if (params != null) {
					_url = JSONUtil.getString("URL", null, params);
					_action = JSONUtil.getString("action", null, params);

					_intent = new Intent(context, TeamManagementActivity.class);
					// The extra is set even when "action" is absent, so hasExtra("actionType") is
					// still true and the Intent still goes to the listener.
					_intent.putExtra("actionType", _action);
					// getString throws when a key is missing, and the exception is only printed.
					// If TITLE is present but TEXT is missing, the Intent is returned with TITLE
					// alone.
					try {
						_intent.putExtra("TITLE", params.getString("TITLE"));
						_intent.putExtra("TEXT", params.getString("TEXT"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				GoLog.i("performTeamManagementAction", "actionType = "
						+ _action);
			}
			else if (commandName.equals("loadMinibrowserWithURL")) {
				if (params != null) {
					_url = JSONUtil.getString("link", null, params);
					String title = JSONUtil.getString("title", null, params);
					_intent = new Intent(context, MiniBrowserActivity.class);
					_intent.putExtra("title", title);
				}
			}
			else if(commandName.equalsIgnoreCase("loadExternalURL")){
				if(params != null){
				_intent = new Intent();
				_intent.setAction(Intent.ACTION_VIEW);
				// A missing "link" yields an empty Uri, since the default is "".
				_intent.setData(Uri.parse(JSONUtil.getString("link", "",params)));
				return _intent;
				}
			}
		}

		if (_intent != null) {
			_intent.putExtra("url", _url);
			_intent.putExtra("callback", callBack);
		}

		return _intent;

	}

	/**
	 * Fetches a page off the main thread with Network.getStringFromUrl. onPostExecute uses element
	 * 0 as the HTML and element 1 as the base URL.
	 */
	private class WebViewHelperTask extends
			AsyncTask<String, Integer, String[]> {

		private String mBaseUrl;

		@Override
		protected void onPreExecute() {
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) getContext()).showLoading();
			}

		}

		@Override
		protected String[] doInBackground(String... params) {
			mBaseUrl = params[0];
			String[] doc;
			if (mBaseUrl != null) {
				Log.i(TAG, "mBaseUrl = " + mBaseUrl);
				doc = Network.getStringFromUrl(mBaseUrl);
			} else {
				// For a null URL the task cancels itself, so onCancelled runs instead of
				// onPostExecute and the empty array is discarded.
				cancel(true);
				doc = new String[2];
			}
			return doc;
		}

		@Override
		protected void onPostExecute(String[] result) {
			GoLog.i(TAG, "onPostExecute");
			if (result != null) {
				GoLog.i(TAG, "task result = " + result[0] );
				// A null result skips loading but still hides the indicator below.
				loadDataWithBaseURL(result[1], result[0], "text/html", "utf-8", null);
			}
			// Pairs with showLoading in onPreExecute; onCancelled does the same for cancelled
			// tasks.
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) getContext()).hideLoading();
			}

		}

		@Override
		protected void onCancelled() {
			GoLog.i(TAG, "onCancelled");
			if (getContext() instanceof BaseActivity) {
				((BaseActivity) getContext()).hideLoading();
			}
			super.onCancelled();

		}
	}

}
