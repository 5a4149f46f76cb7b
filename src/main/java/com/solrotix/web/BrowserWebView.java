/*
 * Hosts a web view that starts hidden, loads pages with extra request headers built from stored
 * account data and device metadata, and turns certain navigations into app actions. Every
 * constructor runs init, which records device and app metadata into static fields, enables
 * JavaScript and storage, and installs a client whose shouldOverrideUrlLoading decodes each URL
 * and routes it. A login-success URL or a JSON registration payload stores cookies or credentials
 * through EspnDataModule and closes the browser, while video, store, phone and app-scheme links
 * are handed off. mUrl, set by loadUrl and pause, is the reference for both the same-host check
 * and redirect detection. setHelper must be called before the login, store, video, pause and
 * resume paths run, because they call mHelper directly.
 */
package com.solrotix.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotix.data.EspnDataModule;
import com.solrotix.utilities.EspnUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserWebView extends WebView {

	private static final String TAG = BrowserWebView.class.getSimpleName();
	
	/**
	 * Filled by loadMetadata whenever any instance is constructed, so these statics are shared by
	 * all instances and hold the values from the latest construction; they stay null or zero until
	 * the first one.
	 */
	public static String VISITOR_ID;
	public static String DEVICE_ID;
	public static String DEVICE_LOCALE;
	public static String DEVICE_NAME;
	public static String APP_VERSION_NAME;
	public static int APP_VERSION_CODE;
	public static String OS_VERSION;
	public static String APP_DISPLAY_NAME;
	public static String DEVICE_LANGUAGE;
	public static String CARRIER_NAME;
	
	// Used to communicate with activities that
	// host this view.
	//
	private WebViewHelper mHelper;
	private boolean mIsFirstLoad = true;
	/**
	 * Context passed to the constructor, used for data-module calls, package lookups and the
	 * database path.
	 */
	private Context mContext;
	/**
	 * Last URL passed to loadUrl, or the page URL captured by pause; isLoadedHost compares hosts
	 * against it and onPageFinished compares the finished URL against it.
	 */
	private String mUrl;
	/**
	 * Optional listener notified at the end of each page load.
	 */
	private WebLoadingListener mWebLoadingListener;
	
	/**
	 * Each constructor stores the context before calling init, because init and loadMetadata read
	 * mContext.
	 */
	public BrowserWebView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BrowserWebView(Context context, AttributeSet attrs){

		super(context, attrs);
		mContext = context;
		init();
	}
	
	public BrowserWebView(Context context, AttributeSet attrs, int defStyle){

		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * Called from every constructor; calling it again re-reads the metadata and replaces the
	 * installed client.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void init(){
		
		// Start the view not visible. We will display the view once it has been fully
		// loaded along with the page content. This as supposed to it loding the page like
		// you see in desktop browsers.
		//
		setVisibility(View.INVISIBLE);
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// If the device running is Kitkat, and if the app is built with debug information
		// allow web debugging
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			
			ApplicationInfo appInfo = mContext.getApplicationInfo();
			
			// Remote debugging is switched on only for debuggable builds on API 19 and up, and the
			// setting applies to every WebView in the process.
			if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
				 WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		// Must run before any loadUrl, since loadUrl sends APP_VERSION_CODE and APP_VERSION_NAME
		// as headers.
		loadMetadata();
		
		WebSettings settings = getSettings();
		
		// Web storage goes to an app-private web_browser.db under the app's database directory;
		// form-data saving is off, and existing form data is cleared just below.
		if(settings != null){
			settings.setJavaScriptEnabled(true);
			settings.setSaveFormData(false);
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath(mContext.getDatabasePath("web_browser.db").toString());
		}
		
		// Clear past form data
		clearFormData();
		
		WebViewClient webViewClient = new WebViewClient() {
			
			  @Override
			  public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				  
			  	String decodedURL = null;
			  	boolean returnVal = false;
			  	
			    try {
					// Decoding first lets braces and schemes match even when percent-encoded, for
					// example %7B becomes {; a malformed escape such as a lone % throws
					// IllegalArgumentException and the raw URL is left to default handling.
					decodedURL = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					Log.i(TAG, "Invalid URL. Unable to decode " + url);
					return super.shouldOverrideUrlLoading(view, url);
				}
			    
			    // A { anywhere in the decoded URL routes to the JSON credential branch; otherwise
			    // the URL is tested against fixed patterns in order, so a login-success URL takes
			    // priority over a video suffix.
			    int jsonStartIndex = decodedURL.indexOf("{");
			    if (jsonStartIndex == -1)
			    {
			    	int loginSuccessIndex = decodedURL.indexOf("login?loginStatus=success");
			    	
			    	// The login-success URL carries the username as a query parameter; the cookies
			    	// for that URL are parsed by setCookies before the browser closes.
			    	if (loginSuccessIndex != -1){
						CookieManager manager = CookieManager.getInstance();
						String cookies = manager.getCookie(decodedURL);						

						Uri urlAsUri = Uri.parse(decodedURL);
						String username = urlAsUri.getQueryParameter("username");
						setCookies(cookies, username);
						mHelper.closeBrowser();
	    					returnVal = true;
					}
			    	else if(decodedURL.startsWith("rtsp://") | decodedURL.endsWith(".mp4") | decodedURL.endsWith(".3gp") | decodedURL.endsWith(".m3u8") | decodedURL.endsWith(".MP4") | decodedURL.endsWith(".3GP") | decodedURL.endsWith(".M3U8"))
					{
						// The navigation is consumed and the current page reloaded, so the view
						// stays where it was while the helper plays the video.
						startVideoPlayer(decodedURL);
						returnVal = true;
				    	view.reload();
					}						
					else if (decodedURL.startsWith("twitter:")) {
						// If the app package checked by isTwitterInstalled is present the link
						// opens there, otherwise that app's store listing opens; the return value
						// still comes from the default handler.
						if(isTwitterInstalled()) {
							Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW);
						    twitterAppIntent.setData(Uri.parse(decodedURL));
						    getContext().startActivity(twitterAppIntent);
						} else {
							Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW);
						    twitterAppIntent.setData(Uri.parse("market://details?id=com.twitter.android"));
						    getContext().startActivity(twitterAppIntent);
						}
						returnVal = super.shouldOverrideUrlLoading(view, decodedURL);
					} else if (decodedURL.startsWith("market:") || decodedURL.startsWith("play:")) {
		                try {
		                	view.getContext().startActivity(
		                			new Intent(Intent.ACTION_VIEW, Uri.parse(decodedURL)));
		                } catch (ActivityNotFoundException e) {
		                	// With no activity to handle the store link, the navigation is still
		                	// consumed but the browser stays open.
		                	Log.i(TAG, "No app to open " + decodedURL);
		                	return true;
		                }
						mHelper.closeBrowser();
	                	returnVal = true;
		            } else if(decodedURL.startsWith("tel:") || decodedURL.startsWith("tel://")) {
		            	// Keeps only digits and dials only 10 or 11 of them; for example tel:+1
		            	// (555) 010-0199 becomes 15550100199, 11 digits, so the dialer opens,
		            	// while a 7-digit number does not.
		            	String numbers = decodedURL.replaceAll("[^\\d]","");

		            	if(numbers.length()  > 9 && numbers.length() < 12) {
			            	Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(decodedURL));
						    // NEW_TASK is required because the intent is started from the
						    // application context rather than an activity.
						    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    view.getContext().getApplicationContext().startActivity(intent);
		            	}
		            	// The page reloads and the navigation is consumed whether or not a dialer
		            	// opened.
		            	view.reload();
		            	returnVal = true;
					}
			    	else {
			    		returnVal = super.shouldOverrideUrlLoading(view, decodedURL);
			    	}
			    }
			    
			    else{
				    // The payload runs from the first { to the end of the decoded URL; it is used
				    // only when the current page's host matches the host of mUrl.
				    String jsonPart = decodedURL.substring(jsonStartIndex);
				    // Credentials are taken only from a page on the host that was loaded.
				    if (!TextUtils.isEmpty(jsonPart) && isLoadedHost(view.getUrl()))
				    {
				    	try{
							// On success the stored username, just written by
							// setUserCredentialsFromJson, is paired with the cookies held for
							// mUrl.
							boolean loginSuccessful = setUserCredentialsFromJson(jsonPart);
							if (loginSuccessful){
								
								// Get the authorization token from the CookieManager to be parsed later
								CookieManager manager = CookieManager.getInstance();
								String cookies = manager.getCookie(mUrl);
								setCookies(cookies, EspnDataModule.getInstance().getUsername(mContext));
								mHelper.closeBrowser();
								
								returnVal = true;
							}
							else {
								try {
									// When the payload lacks the credential fields it is parsed
									// again and the params.link it carries is loaded through
									// loadUrl, which adds the account headers.
									RegisterResponse registerResponseObj = (RegisterResponse)EspnDataModule.getInstance().jsonStringToObject(mContext, jsonPart, RegisterResponse.class);
									loadUrl(registerResponseObj.params.link);
								} catch (IOException e) {
									e.printStackTrace();
									returnVal = false;
								}
							}
				    	}catch (Exception ex)
				    	{
				    		// The json found is possibly not an ESPN registration response
				    		Log.w("WebApplication", "The json found was not an ESPN registration");
				    		returnVal = super.shouldOverrideUrlLoading(view, decodedURL);
				    	}
				    }
				    else{
				    	returnVal = super.shouldOverrideUrlLoading(view, decodedURL);
				    }
			    }
			    
			      return returnVal;
			  }
			  
			  	@Override
			    public void onLoadResource(WebView view, String url) {
			  		super.onLoadResource(view, url);
			    }
			  	
			  	@Override
			  	public void onPageStarted(WebView view, String url, Bitmap favicon) {
			  		super.onPageStarted(view, url, favicon);

			  		// mHelper may be null here, so the loading indicator is only shown when a
			  		// helper is set.
			  		if (mHelper != null) {
			  			mHelper.setLoadingAnimationVisibility(true);
			  		}
			  	}

			  	@Override
			  	public void onPageFinished(WebView view, String url) {

			  		super.onPageFinished(view, url);

			  		// Reveals the view once the first page finishes, completing the hidden start
			  		// set in init.
			  		if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
			  			view.setVisibility(View.VISIBLE);
			  		}

			  		if (mHelper != null) {
			  			mHelper.setLoadingAnimationVisibility(false);
			  			// Back and forward state is refreshed after every load so the host's
			  			// navigation controls match the history.
			  			mHelper.setBackEnabled(canGoBack());
			  			mHelper.setForwardEnabled(canGoForward());
			  		}
					try {
			            CookieManager cookieManager = CookieManager.getInstance();
			            if(cookieManager != null) {
				            // Writes the visitor id (the ANDROID_ID read in loadMetadata) as a
				            // cookie for the fixed domain and syncs; any failure is swallowed so
				            // the listener below is still notified.
				            cookieManager.setCookie(".go.com", "viAppId="+VISITOR_ID);
			            }
			            if(CookieSyncManager.getInstance() != null) {
			                CookieSyncManager.getInstance().sync();
			            }
					} catch(Exception e) {
						
					}
					if(mWebLoadingListener != null) {
						boolean redirected = false;
						
						if(!TextUtils.equals(mUrl, url)) {
							redirected = true;
						}
						
						mWebLoadingListener.onLoadComplete(redirected);
					}
			    }
			  	
			  	@Override
			  	public void onReceivedError(WebView view, int errorCode,
			  			String description, String failingUrl) {

			  		super.onReceivedError(view, errorCode, description, failingUrl);

			  		if (mHelper != null) {

			  			// Hide the loading indicator.
			  			//
			  			mHelper.setLoadingAnimationVisibility(false);
			  			mHelper.onReceivedError(view, errorCode, description, failingUrl);
			  		} 
			  	}
		};
		
		setWebViewClient(webViewClient);
	}
	
	private boolean isLoadedHost(String pageUrl) {
		String host = pageUrl == null || mUrl == null ? null : Uri.parse(pageUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost());
	}
	
	/**
	 * Looks the package up through PackageManager; NameNotFoundException means it is not
	 * installed.
	 */
	public boolean isTwitterInstalled() {
		PackageManager pm = getContext().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Records url in mUrl before loading so later host checks and redirect detection refer to it;
	 * a null url records null and loads about:blank instead.
	 */
	@Override
	public void loadUrl(String url) {

	   	mUrl = url;
		if (url != null){

	        Map<String,String> headers = new HashMap<String,String>();  
	        // Account values are read fresh from EspnDataModule on each call, so a login stored
	        // earlier is sent on the next load.
	        headers.put("swid", EspnDataModule.getInstance().getSwid(mContext));
	        headers.put("username", EspnDataModule.getInstance().getUsername(mContext));
	        headers.put("Device-Secondsfromgmt", EspnUtils.getCurrentGMTOffsetInSeconds());
	        headers.put("Appbundle-Version", String.valueOf(APP_VERSION_CODE));
	        headers.put("Application-Version", APP_VERSION_NAME);

	        // Loading with headers needs API 8; older devices load the URL without them.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				  super.loadUrl(url, headers);
			} else{
				 super.loadUrl(url);
			}
      	}else{
			super.loadUrl("about:blank");
		}
	}
	
	/**
	 * Parses a cookie string of name=value pairs split on semicolons, stores the RED, BLUE, SWID
	 * and espnAuth values, then reports a login to the helper; a null string returns early without
	 * notifying anyone.
	 */
	public void setCookies(String cookies,String username){

		String RED = null;
		String BLUE = null;
		String SWID = null;
		String ESPN_AUTH = null;

		if (cookies == null) {
			return;
		}

		String[] cookieSplit = cookies.split(";");

		for (String subSplit: cookieSplit)
		{
			String[] innerCookie = subSplit.split("=");
			// Pairs that do not split into exactly two parts are skipped, so a value containing =
			// (such as a=b=c) or a bare name is ignored; names are matched case-sensitively after
			// trimming.
			if(innerCookie.length == 2){
				String key = innerCookie[0].trim();
				if(key.equals("RED")){
					RED =  innerCookie[1].trim();
				}
				else if (key.equals("BLUE")){
					BLUE = innerCookie[1].trim();
				}
				else if (key.equals("SWID"))
				{
					SWID = innerCookie[1].trim();
				}
				else if (key.equals("espnAuth"))
				{
					ESPN_AUTH = innerCookie[1].trim();
				}
			}
		}

		// Missing cookies are passed on as null; BLUE serves as both the auth token and the blue
		// cookie.
		EspnDataModule.getInstance().setAuthToken(mContext, BLUE);
		EspnDataModule.getInstance().setBlueCookie(mContext, BLUE);
		EspnDataModule.getInstance().setRedCookie(mContext, RED);
		EspnDataModule.getInstance().setSwid(mContext, SWID);
		EspnDataModule.getInstance().setUsername(mContext, username);
		EspnDataModule.getInstance().setEspnAuth(mContext, ESPN_AUTH);

		mHelper.onLoginStatusChanged(true);
	}
	
	/**
	 * Sets the helper used to communicate with the hosting activity.
	 * 
	 */
	public void setHelper(WebViewHelper helper){
		
		mHelper = helper;
	}
	
	/**
	 * Sets a new JSON string value containing user information.
	 * 
	 * @param jsonString
	 * @return true if the credentials were found and stored
	 */
	public boolean setUserCredentialsFromJson(String jsonString){
		
        RegisterResponse registerResponseObj = null;
        boolean returnValue = true;
		try {
			// A parse failure reports a logged-out state to the helper and returns false.
			registerResponseObj = (RegisterResponse)EspnDataModule.getInstance().jsonStringToObject(mContext, jsonString, RegisterResponse.class);
		} catch (IOException e) {
			e.printStackTrace();
			mHelper.onLoginStatusChanged(false);
			return false;
		}

		// Credentials count as found when swid and either casing of the blue field are present;
		// red is taken from the same casing as blue, and upper-case BLUE wins when both exist.
		if ((registerResponseObj.params.BLUE != null || registerResponseObj.params.blue != null) && registerResponseObj.params.swid != null){

			if(registerResponseObj.params.BLUE == null){
				String BLUE = registerResponseObj.params.blue;
				EspnDataModule.getInstance().setAuthToken(mContext, BLUE);
				EspnDataModule.getInstance().setBlueCookie(mContext, BLUE);
				EspnDataModule.getInstance().setRedCookie(mContext, registerResponseObj.params.red);

			}else{
				String BLUE =  registerResponseObj.params.BLUE;
				EspnDataModule.getInstance().setAuthToken(mContext, BLUE);
				EspnDataModule.getInstance().setBlueCookie(mContext, BLUE);
				EspnDataModule.getInstance().setRedCookie(mContext, registerResponseObj.params.RED);
			}
			
			EspnDataModule.getInstance().setSwid(mContext, registerResponseObj.params.swid);
			EspnDataModule.getInstance().setUsername(mContext, registerResponseObj.params.username);
			EspnDataModule.getInstance().setEspnAuth(mContext, registerResponseObj.params.espnAuth);

			mHelper.onLoginStatusChanged(true);
			
		} else {
      		
			mHelper.onLoginStatusChanged(false);
			returnValue = false;
      	}

		return returnValue;
	}
	
	public void pause(){
		
		// Saves the current page URL so resume can restore it; when the helper asks, the view is
		// blanked with about:blank, which resume then steps back from.
		mUrl = super.getUrl();

    	if(mHelper.useAboutBlankOnPause()){
    		super.loadUrl("about:blank");
    	}
	}
	
	public void resume(){
		
		String latestWebUrl = mUrl;
		
		// A blank page with history goes back to restore the page without a new header-carrying
		// load; otherwise the saved URL is reloaded, and with nothing saved the browser closes.
		if(TextUtils.isEmpty(super.getUrl()) == false && super.getUrl().equals("about:blank") && canGoBack()){
			goBack();
		}
		else if(!TextUtils.isEmpty(latestWebUrl)){
			loadUrl(latestWebUrl);
		}
		else{
			mHelper.closeBrowser();
		}
	}
	
	/**
	 * Lower-casing uses the resources' configured locale; if the package lookup or label read
	 * fails, the version and display-name fields keep their earlier values.
	 */
	private void loadMetadata(){
        
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null){
			try { DEVICE_ID = manager.getDeviceId(); } catch (SecurityException e) { DEVICE_ID = ""; } // unreadable since API 29
			CARRIER_NAME = manager.getNetworkOperatorName().toLowerCase(getResources().getConfiguration().locale);
		} else {
			DEVICE_ID = "";
			// The carrier is reported as wifi only when no telephony service exists at all.
			CARRIER_NAME = "wifi";
		}
    	DEVICE_LOCALE = Locale.getDefault().toString();
    	DEVICE_LANGUAGE = Locale.getDefault().getLanguage();
    	OS_VERSION = Build.VERSION.RELEASE.toLowerCase(getResources().getConfiguration().locale);
    	DEVICE_NAME = Build.DEVICE.toLowerCase(getResources().getConfiguration().locale);
    	PackageManager pm = mContext.getPackageManager();
    	try {
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			APP_VERSION_NAME = pi.versionName;
			APP_VERSION_CODE = pi.versionCode;
			Resources r = getResources();
			APP_DISPLAY_NAME = r.getString(pi.applicationInfo.labelRes);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// ANDROID_ID doubles as the visitor id written as a cookie after each page load.
		VISITOR_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private void startVideoPlayer(String videoUrl){
		mHelper.startVideo(videoUrl);
	}
	
	/**
	 * Receives the end of each page load; the flag is true when the final URL differs from the one
	 * last requested.
	 */
	public interface WebLoadingListener {
		public void onLoadComplete(boolean redirected);
	}
	
	public void setWebLoadingListener(WebLoadingListener loadingListener) {
		mWebLoadingListener = loadingListener;
	}
}
