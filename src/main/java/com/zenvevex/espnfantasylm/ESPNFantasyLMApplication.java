/*
 * Sets up process-wide state when the app starts. It picks build-specific values, gathers device
 * and app identity into static fields, installs default HTTP headers and a cookie header, seeds
 * the stored login and registration URLs, and starts the analytics, request and image-cache
 * libraries. It also keeps per-user alert preferences in the "userInfo" preferences file and
 * drives push-alert subscription: subscribeToPushAlerts either registers with GCM or calls
 * subscribeToAlerts, which queues a background task whose result comes back to this same object as
 * its GoAsyncTaskListener. Until setBootStrapModel supplies a model with alert URLs, the subscribe
 * and unsubscribe methods do nothing.
 */
package com.zenvevex.espnfantasylm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.comscore.analytics.comScore;
import com.solrotix.analytics.EspnAnalytics;
import com.solrotix.imagecache.EspnImageCacheManager;
import com.solrotix.espnfantasylm.R;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.solrotix.utilities.volley.EspnRequestManager;
import com.google.android.gcm.GCMRegistrar;
import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTask;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.android.commons.imageloader.ImageLoader;
import com.zenvevex.android.commons.network.HttpManager;
import com.zenvevex.android.commons.util.GoLog;
import com.zenvevex.espnfantasylm.model.BootStrapModel;
import com.zenvevex.espnfantasylm.util.AnalyticsDataProvider;
import com.zenvevex.espnfantasylm.util.DebugLog;
import com.zenvevex.espnfantasylm.util.Network;
import com.zenvevex.espnfantasylm.util.SharedPreferenceHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class ESPNFantasyLMApplication.
 */
public class ESPNFantasyLMApplication extends Application implements GoAsyncTask.GoAsyncTaskListener {

	protected static String TAG = "EspnFantasyLMApplication";

	/**
	 * Assigned in onCreate, so getSingleton() returns null before the application object has been
	 * created.
	 */
	private static ESPNFantasyLMApplication sSingleton;
	/**
	 * GCM sender id, chosen per build type in onCreate()
	 */
	public static String GCM_SENDER_ID;

	/** Whether the device supports Google Cloud Messaging
	 * 
	 * Preference for user app alert in preferences activity
	 */
	public static boolean mPushNotificationConfigured = true;

	/**
	 * Filled once in onCreate from PackageInfo; if the package lookup fails, the code stays 0 and
	 * the name stays null, and both still flow into the user agent and headers.
	 */
	public static int APP_VERSION_CODE;
	public static String APP_VERSION_NAME;
	public static String USER_AGENT_STRING;
	/**
	 * Holds the telephony device id, or Build.SERIAL when that is null; it is used in the default
	 * headers, the cookie header and the subscription post parameters.
	 */
	public static String DEVICE_ID;
	public static String PACKAGE_NAME;
	public static String PRO_SPORT_ABBREV = "";
	public static String DEVICE_LANGUAGE;
	public static String DEVICE_LOCALE;
	public static String TIME_ZONE;
	/**
	 * Holds the text form of Time.gmtoff, in seconds east of UTC; for example, a zone five hours
	 * behind UTC gives "-18000".
	 */
	public static String SECONDS_OFF_GMT;

	public static String BUILD_TYPE;

	public static String REGISTRATION_URL = null;
	public static String LOGIN_URL = null;
	public static String FB_CONNECT_URL = null;

	public static String TRACKING_APP_NAME = null;
	public static String TRACKING_CHANNEL;
	public static String TRACKING_CHICLET;
	public static String TRACKING_SERVER = null;
	public static String TRACKING_RS = null;
	public static String TRACKING_SCOREBOARD = null;
	public static String TRACKING_PROP_1 = null;
	public static String TRACKING_PROP_25 = null;
	public static String TRACKING_PROP_26 = null;
	public static String TRACKING_EVAR_19 = null;
	public static String TRACKING_EVAR_21 = null;

	/**
	 * Static flag kept only for callers; nothing in this class reads it except the getter.
	 */
	private static boolean mForceMainMenuReload = false;

	/**
	 * Supplies the subscribe and unsubscribe URLs; while it is null, all three alert methods
	 * return without doing anything.
	 */
	private static BootStrapModel bootstrapModel;

	/**
	 * Set to this application in onCreate and passed to GoAsyncTaskManager, so background alert
	 * tasks report back here.
	 */
	private static GoAsyncTask.GoAsyncTaskListener taskListener;
	
	/**
	 * 365 × 86,400,000 ms = 31,536,000,000, which is too large for an int, hence the long literal;
	 * it is used as the GCM server-registration lifespan.
	 */
	long ONE_YEAR_IN_MILLISECONDS = 31536000000L;

	public static ESPNFantasyLMApplication getSingleton() {
		return sSingleton;
	}

	/**
	 * Force the main menu to reload
	 */
	public static void setForceMainMenuReload(boolean forceReload) {
		mForceMainMenuReload = forceReload;
	}

	/**
	 * Check if the main menu should be forced to reload
	 */
	public static boolean getForceMainMenuReload() {
		return mForceMainMenuReload;
	}

	public static boolean isPushNotificationConfigured() {
		return mPushNotificationConfigured;
	}

	/**
	 * Strips one outer pair of braces only when the value both starts with '{' and ends with '}':
	 * "{AB-12}" becomes "AB-12", while "AB-12" or "{AB" come back unchanged and null comes back as
	 * null. Braced and unbraced forms therefore give the same key and the same SWID parameter.
	 */
	private static String getSwidIdentifier(String cookie) {
		String retVal = cookie;
		if(retVal != null) {
			if(cookie.startsWith("{") && cookie.endsWith("}")) {
				int begIndx = retVal.indexOf('{') + 1;
				int endIndx = retVal.lastIndexOf('}');
				retVal = retVal.substring(begIndx, endIndx);
			}
		}

		return retVal;
	}

	/**
	 * Set the state of the alerts subscription
	 * @param isEnabled
	 * @param context
	 */
	public static void setSubcriptionPrefs(boolean isEnabled, Context context, String swid) {
		// Get an editor
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		// The key is per user, so "{X}" and "X" both give "X-subscription-pref"; a null swid gives
		// "null-subscription-pref" through string concatenation.
		String swidCookiePrefKey = getSwidIdentifier(swid) + "-subscription-pref";
		spe.putBoolean(swidCookiePrefKey, isEnabled);

		// Commit the new user preference
		spe.commit();
	}


	/**
	 * Get the state of the subscription preference
	 * @param context
	 */
	public static boolean getSubcriptionPrefs(Context context, String swid) {
		SharedPreferences sp = 
			context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		String swidCookiePrefKey = getSwidIdentifier(swid) + "-subscription-pref";

		// Returns false both when the user turned alerts off and when nothing was ever stored;
		// userSubscriptionPrefsInitialized tells these two cases apart.
		return sp.getBoolean(swidCookiePrefKey, false);
	}

	public static boolean userSubscriptionPrefsInitialized(Context context, String swid) {
		SharedPreferences sp = 
			context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		String swidCookiePrefKey = getSwidIdentifier(swid) + "-subscription-pref";

		// Uses contains() so that a stored false still counts as initialized.
		return sp.contains(swidCookiePrefKey);
	}	

	/**
	 * Returns true only when a stored "version" exists and equals currentVersion; on first run
	 * nothing is stored, so the result is false.
	 */
	public static boolean appUpdatedToCurrentVersion(String currentVersion, Context context) {
		boolean retVal = false;

		SharedPreferences sp = 
			context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		String version = sp.getString("version", null);
		if(version != null) {
			retVal = version.equals(currentVersion);
		}
		GoLog.i(TAG, "version = " + version);
		GoLog.i(TAG, "currentVersion = " + currentVersion);
		GoLog.i(TAG, "result = " + retVal);
		return retVal;
	}


	public static void setCurrentVersion(String currentVersion, Context context) {
		// Get an editor
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		// Overwrites any earlier value; this is the value that appUpdatedToCurrentVersion compares
		// against.
		spe.putString("version", currentVersion);

		// Commit the new user preference
		spe.commit();
		
	}

	public static void setEmailLMFlag(int seasonId, int leagueId, Context context) {
		// Get an editor
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		// For example, season 2 and league 57 give the key "2-57-emailed-lm". This method only
		// ever writes true, and nothing here clears the flag.
		String emailLMKey = seasonId + "-" + leagueId + "-emailed-lm";
		spe.putBoolean(emailLMKey, true);
		spe.commit();
		
	}
	
	public static boolean getEmailLMFlag(int seasonId, int leagueId, Context context) {
		SharedPreferences sp =
			context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String emailLMKey = seasonId + "-" + leagueId + "-emailed-lm";
		return sp.getBoolean(emailLMKey, false);
	}

	@Override
	public void onCreate() {
		// Reads IS_QA by reflection on BuildConfig; this one flag chooses the GCM sender id here
		// and the default URLs seeded further down.
		boolean isQA = ((Boolean)getBuildConfigValue(getApplicationContext(), "IS_QA")).booleanValue();
		if(isQA) {
			GCM_SENDER_ID = getString(R.string.GCM_SENDER_ID_QA);
		} else {
			GCM_SENDER_ID = getString(R.string.GCM_SENDER_ID_PROD);
		}


		// Assigned before the helpers below run, so any of them that reaches getSingleton() sees
		// this instance.
		sSingleton = this;
		CookieSyncManager.createInstance(this);

		// The "filters" preference file is emptied on every process start, so saved filters never
		// outlive the process.
		SharedPreferences sp = getSharedPreferences("filters", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.clear();
		spe.commit();

		DebugLog.init(this);
		// 21 × 86,400,000 ms = 1,814,400,000, which still fits in an int; log entries older than
		// three weeks are dropped.
		DebugLog.getInstance().trimBeforeDate(new Date(new Date().getTime()-21*24*60*60*1000));//trim to three weeks

		DEVICE_LOCALE = Locale.getDefault().toString();
		DEVICE_LANGUAGE = Locale.getDefault().getLanguage();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		DEVICE_ID = telephonyManager.getDeviceId();

		// fall back to the serial number when the device has no telephony id
		if(DEVICE_ID == null) {
			DEVICE_ID = android.os.Build.SERIAL;
		}
		// Must run after DEVICE_ID is set, because the cookie values embed it.
		ESPNFantasyLMApplication.setCookies(getApplicationContext());
		GoLog.i(TAG, "DEVICE_ID = " + DEVICE_ID);
        
        taskListener = this;
		
		// Obtain and store custom package name
		PACKAGE_NAME = getPackageName();
		// Obtain PackageManager
		PackageManager pm = getPackageManager();

		// A NameNotFoundException is only logged, and startup continues with the version fields at
		// their defaults.
		try {
			PackageInfo pi = pm.getPackageInfo(PACKAGE_NAME, 0);
			APP_VERSION_NAME = pi.versionName;
			APP_VERSION_CODE = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// Produces something like "Android/4.4; <app name>;<model> build 31"; note there is no
		// space after the second semicolon.
		USER_AGENT_STRING = "Android/" + android.os.Build.VERSION.RELEASE + "; " +
		getString(R.string.app_name) + ";" + android.os.Build.MODEL + " build " + APP_VERSION_CODE;
		// Seconds off GMT for the current time zone
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		SECONDS_OFF_GMT = String.valueOf(now.gmtoff);


		comScore.setAppContext(this.getApplicationContext());

		// Every header value is taken from the fields set above, so these steps must stay after
		// them.
		HashMap<String, String> customHeaders = new HashMap<String, String>();
		customHeaders.put("Platform", "Android");
		customHeaders.put("Udid", DEVICE_ID);
		customHeaders.put("Application-Version", APP_VERSION_NAME);
		customHeaders.put("Appbundle-Version", String.valueOf(APP_VERSION_CODE));
		customHeaders.put("Application-Display-Name",getString(R.string.app_name));

		// Device headers
		customHeaders.put("Device-Timezone", Time.getCurrentTimezone());
		customHeaders.put("Device-Secondsfromgmt", SECONDS_OFF_GMT);
		customHeaders.put("Device-Language", DEVICE_LANGUAGE);
		customHeaders.put("Device-Locale", DEVICE_LOCALE);

		customHeaders.put("User-Agent", USER_AGENT_STRING);
		HttpManager.addHeaders(customHeaders);
		
		// How long, in milliseconds, GCMRegistrar treats a server registration as valid: here, one
		// year.
		GCMRegistrar.setRegisterOnServerLifespan(this, ONE_YEAR_IN_MILLISECONDS);

		// Push notifications are disabled when the device or the manifest doesn't support GCM.
		try {
			// Either check throwing, for any reason, clears mPushNotificationConfigured, which
			// disables the subscribe and unsubscribe methods for the rest of the process.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			mPushNotificationConfigured = false;
			GoLog.i(TAG,"Device does not support GCM - disabling Push Notifications");
		}
		// A URL is seeded only when none is stored, so a value saved on an earlier run is kept
		// even if the build switches between QA and production.
		if(SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "login_url", null) == null) {
			if(isQA) {
				SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "login_url", getString(R.string.qa_login_url));
			} else {
				SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "login_url", getString(R.string.login_url));
			}
		}
		if(SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "registration_url", null) == null) {
			if(isQA) {
				SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "registration_url", getString(R.string.qa_registration_url));
			} else {
				SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "registration_url", getString(R.string.registration_url));
			}
		}
		// Unlike the two URLs above, this default does not depend on the QA flag.
		if(SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "fb_connect_url", null) == null) {
				SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), "com.solrotix.fantasy.lm.registration_prefs", "fb_connect_url", getString(R.string.fb_connect_url));
		}
		
		EspnAnalytics.initializeAnalytics(getApplicationContext(), AnalyticsDataProvider.getInstance(getApplicationContext()));
		EspnRequestManager.init(getApplicationContext());
		EspnImageCacheManager.getInstance().init(getApplicationContext());
		
		// The superclass call comes last, after all static state and libraries are ready.
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		// Frees the image loader's in-memory cache when the system reports low memory, then lets
		// the superclass run.
		ImageLoader.clearInMemoryCache();
		super.onLowMemory();
	}

	/**
	 * Subscribe to push alerts. For insiders the alerts subscription preference defaults to enabled;
	 * if it is enabled the device is registered with GCM first, or subscribed right away when it
	 * already is registered.
	 * @param context - the context
	 * @param isInsider - does the user have an active league manager insider subscription
	 */
	public void subscribeToPushAlerts(final Context context, boolean isInsider, String swid) {
		// All three conditions must hold; if the device lacks GCM support or there is no bootstrap
		// URL, the call does nothing.
		if(mPushNotificationConfigured && bootstrapModel != null && bootstrapModel.getSubscribeAlertsUrl() != null) {

			// Get the user preferences for the push subscription.
			if(isInsider) {
				// The first call for an insider stores true; later calls keep whatever the user
				// chose, so a stored false blocks subscription. Non-insiders never reach this
				// step.
				if(userSubscriptionPrefsInitialized(context, swid) == false) {
					setSubcriptionPrefs(true, context, swid);
				}
				
				if(this.getSubcriptionPrefs(context, swid)) {
					// When the device is not yet registered, this branch only starts GCM
					// registration and does not subscribe on the server itself.
					if (!GCMRegistrar.isRegistered(context)) {
						// Register the device with GCM.
						GCMRegistrar.register(this, GCM_SENDER_ID);
					} else {
						// Device is already registered on GCM, subscribe on the server.
						Log.v(TAG, "Already registered");
						// This repeats the same guard and preference checks before queuing the
						// server call.
						subscribeToAlerts(context, isInsider, swid);
					}
				}
			}
		}
	}

	/**
	 * Subscribe to push alerts if the user's alert preferences are set to on.
	 * @param context
	 * @param isInsider
	 * @param swid
	 */
	public void subscribeToAlerts(final Context context, boolean isInsider, String swid) {
		if(mPushNotificationConfigured && bootstrapModel != null && bootstrapModel.getSubscribeAlertsUrl() != null) {

			// Get the user preferences for the push subscription.
			if(isInsider) {
				if(userSubscriptionPrefsInitialized(context, swid) == false) {
					setSubcriptionPrefs(true, context, swid);
				}

				if(this.getSubcriptionPrefs(context, swid)) {
					// Queues the task with params [url, swid], which onGoAsyncTaskDoInBackground
					// reads as params[0] and params[1].
					GoAsyncTaskManager.executeTask(R.id.SubscribeToAlertsTask, taskListener, 
							bootstrapModel.getSubscribeAlertsUrl(), swid);
				}
			}
		}

	}

	/**
	 * unsubscribe from alerts
	 */
	public void unsubscribeToPushAlerts(String swid) {
		// Unlike subscribing, there is no insider or preference check; the request is sent only
		// when GCMRegistrar records the device as registered on the server.
		if(mPushNotificationConfigured && bootstrapModel != null && bootstrapModel.getUnsubscribeAlertsUrl() != null) {

			if (GCMRegistrar.isRegisteredOnServer(this)) {
				GoAsyncTaskManager.executeTask(R.id.UnsubscribeToAlertsTask, taskListener, 
						bootstrapModel.getUnsubscribeAlertsUrl(), swid);
			}
		}
	}

	public void setBootStrapModel(BootStrapModel bsModel) {
		bootstrapModel = bsModel;
	}

	/**
	 * Get the parameters for the subscribe/unsubscribe calls
	 * @param swid
	 */
	private List<NameValuePair> getSubscriptionParams(String swid) {
		// Builds four pairs: the provider, the brace-stripped SWID, DEVICE_ID, and the GCM
		// registration id as the delivery address.
		List<NameValuePair>postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("deliveryProviderId", "android"));
		postParams.add(new BasicNameValuePair("SWID", getSwidIdentifier(swid)));
		postParams.add(new BasicNameValuePair("deviceId", DEVICE_ID));
		String regId = GCMRegistrar.getRegistrationId(this);
		// As a side effect, the registration id also becomes the HTTP header token for later
		// requests.
		HttpManager.setHttpHeaderToken(regId);
		postParams.add(new BasicNameValuePair("deliveryAddress", regId));

		// Logs only whether a token exists, never its value.
		GoLog.i(TAG, "getSubscriptionParams: token set = " + (regId != null && regId.length() > 0));
		return postParams;
	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId,
			String... params) {
		GoLog.i(TAG, "onGoAsyncTaskDoInBackground");
		GoAsyncResult retVal = null;
		// Subscribe and unsubscribe post the same parameters and differ only in the URL passed as
		// params[0].
		if (taskId == R.id.SubscribeToAlertsTask || 
				taskId == R.id.UnsubscribeToAlertsTask) {
			retVal = new GoAsyncResult();
			/** get Swid from the task parameters */
			String swid = params[1];
			// Records whether this call added the headers, so the finally block removes only those
			// and leaves a Cookie header that setCookies installed untouched.
			boolean neededToAddSwid = false;
			
			/** add the cookie header */
			if(HttpManager.hasHeader("Cookie") == false && swid != null) {
				// The whole raw swid becomes the Cookie header value, and its brace-stripped form
				// is sent as Swid.
				HttpManager.addHeader("Cookie", swid);
				HttpManager.addHeader("Swid", getSwidIdentifier(swid));
				neededToAddSwid = true;
			}
			Network.BooleanResponseHandler httpHandler = new Network.BooleanResponseHandler();
			try {
				Network.doPost(params[0], getSubscriptionParams(params[1]), httpHandler);
				Boolean result = httpHandler.getBooleanObject();
				// A false reply from the server is reported as an error on the result instead of
				// being thrown.
				if(result == false) {
					retVal.setError(new GoAsyncError("Subscription Error", "Error with subscription", 
							params[0]));
				}
			}
			catch (IOException e) {
				// A network failure is reported with the same error, so callers cannot tell it
				// apart from a rejection.
				e.printStackTrace();
				retVal.setError(new GoAsyncError("Subscription Error", "Error with subscription", 
						params[0]));
			}
			finally {
				if(neededToAddSwid) {
					/** remove the cookie header, after a failed post too */
					HttpManager.remove("Swid");
					HttpManager.remove("Cookie");
				}
			}
			GoLog.i(TAG, "subscribe/unsubscribe result has errors = " + retVal.hasError());
		} else if (taskId == R.id.LogoutTask) {
			retVal = new GoAsyncResult();

		} else {
			retVal = new GoAsyncResult();
		}

		return retVal;
	}

	@Override
	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
		GoLog.i(TAG, "onGoAsyncTaskCompleted");
		// The registered-on-server flag set here is what later gates unsubscribeToPushAlerts.
		if (taskId == R.id.UnsubscribeToAlertsTask) {
			GCMRegistrar.setRegisteredOnServer(this, false);
		}
		else if (taskId == R.id.SubscribeToAlertsTask) {
			GoLog.i(TAG, "ResubscribeToAlertsTask: subscribed");
			GCMRegistrar.setRegisteredOnServer(this, true);
		} else if (taskId == R.id.LogoutTask) {

		}
	}

	@Override
	public void onGoAsyncTaskError(int taskId, GoAsyncError error) {
		GoLog.i(TAG, "onGoAsyncTaskError");
		if (taskId == R.id.SubscribeToAlertsTask) {
		}
		else if (taskId == R.id.UnsubscribeToAlertsTask) {
			// An unsubscribe error also clears the flag, so after any unsubscribe attempt the
			// device counts as not registered; subscribe errors leave the flag unchanged.
			GCMRegistrar.setRegisteredOnServer(this, false);
		}
	}

	/**
	 * This listener has no UI, so the loading hooks do nothing.
	 */
	@Override
	public void showLoading() {
	}

	@Override
	public void hideLoading() {         
	}

	/**
	 * Builds one Cookie header: viAppId and s_vi, both set to DEVICE_ID, always come first, and
	 * each credential value the user manager holds is appended in a fixed order. For example,
	 * DEVICE_ID "abc" with only a SWID "{X}" gives "viAppId=abc; s_vi=abc; SWID={X}".
	 */
	public static void setCookies(Context context) {
		//define cookies here
		String cookie = "";
		boolean isQA = ((Boolean)getBuildConfigValue(context.getApplicationContext(),"IS_QA")).booleanValue();
		String bootstrapUrlString = context.getString(R.string.bootstrap_url);
		if(isQA) {
			bootstrapUrlString = context.getString(R.string.bootstrap_url_qa);
		}
		EspnUserManager manager = EspnUserManager.getInstance(context.getApplicationContext());

		String viAppId = "viAppId="+ESPNFantasyLMApplication.DEVICE_ID;//anonymous cookie

		String s_vi = "s_vi="+ESPNFantasyLMApplication.DEVICE_ID;
		cookie = viAppId+"; "+s_vi;			

		if(manager.getEspnCredentialSwid() != null ) {
			String swid = "SWID=" + manager.getEspnCredentialSwid();
			cookie += "; " + swid;
			// The Swid header here carries the raw value, braces included, unlike the
			// brace-stripped form used in the subscription task.
			HttpManager.addHeader("Swid", manager.getEspnCredentialSwid());
		}


		if(manager.getEspnCredentialBlue() != null) {
			String blueCookie="BLUE=" + manager.getEspnCredentialBlue();
			cookie += "; " + blueCookie;
		}


		if (manager.getEspnAuthCredential() != null) {
			String espnauth = "espnAuth=" + manager.getEspnAuthCredential();
			cookie += "; " + espnauth;
		}

		if(manager.getS2Cookie() != null) {
			String espnS2 = "espn_s2=" + manager.getS2Cookie();
			cookie += "; " + espnS2;
		}
		HttpManager.addHeader("Cookie", cookie);
	}

	/**
	 * Returns the URL seeded in onCreate, or null if none was ever stored.
	 */
	public String getLoginUrl() {
		return SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), 
				"com.solrotix.fantasy.lm.registration_prefs",
				"login_url", null);
	}
	
	public String getRegistrationUrl() {
		return SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), 
				"com.solrotix.fantasy.lm.registration_prefs",
				"registration_url", null);

	}
	
	public String getFacebookConnectUrl(){
		return SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), 
				"com.solrotix.fantasy.lm.registration_prefs",
				"fb_connect_url", null);
	}

	/**
	 * Drops a trailing ".qa" so both package variants load the same class; for example,
	 * "com.a.b.qa" becomes "com.a.b", which loads "com.a.b.BuildConfig". A missing class or field,
	 * or a field it cannot access, prints a stack trace and returns null; the field is read as a
	 * static field, hence field.get(null).
	 */
	public static Object getBuildConfigValue(Context context, String fieldName) {
		Object value = null;
		try {
			String packageName = context.getPackageName();
			if(packageName.endsWith(".qa")) {
				packageName = packageName.substring(0, packageName.lastIndexOf(".qa"));
			}
			Class<?> c = Class.forName(packageName + ".BuildConfig");
			Field field = c.getField(fieldName);
			value = field.get(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return value;
	}
}
