/*
 * Hosts a WebView that loads a remote page and exchanges calls with it in both directions. Native
 * code drives the page by running JavaScript through "javascript:" URLs, and the page calls back
 * into DIDBridge methods exposed as didWebToNative. updateContext supplies the context and local
 * data store, and setBridgeOwner builds the WebView on first use. triggerWebViewLoad or onResume
 * then fetches the page with Volley, and either loads the returned HTML or reuses the current
 * page. After each page finishes, the page is asked to announce itself; its bridgeReady call sets
 * isLightBoxBridgeReady, after which handleRequest maps the pending DIDRequest to a page name.
 * Progress is tracked in shared flags (isWebViewLoading, isLightBoxBridgeReady, madeRequest,
 * isHandlingSocialInteraction) that both the lifecycle methods and the page's callbacks read and
 * write.
 */
package com.evtetec.id.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtetec.id.android.external.DIDExternalUtils;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.evtetec.id.android.webviewinteraction.DIDContextMonitor;
import com.evtetec.id.android.webviewinteraction.DIDLightBoxInteractionStatus;
import com.evtetec.id.android.webviewinteraction.DIDWebViewLoadRequest;
import com.evtetec.id.android.webviewinteraction.DIDWebViewLoadResponse;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status interface is served by isLoadingPage, which reports madeRequest rather than whether
 * the WebView is mid-load.
 */
public class DIDLightBoxInteraction implements DIDLightBoxInteractionStatus {   
	
    private static final String DID_NATIVE_TO_WEB = "didNativeToWeb";
    /**
     * Name under which DIDBridge is visible to page scripts, so the page calls it as
     * didWebToNative.bridgeReady(), didWebToNative.setData(...) and so on.
     */
    private static final String DID_WEB_TO_NATIVE = "didWebToNative";
    private static final String TAG = DIDLightBoxInteraction.class.getSimpleName();
	/**
	 * 15 minutes is 900,000 ms. Once that much time has passed since dateWebViewLastLoaded,
	 * isLightBoxReloadQueryRequired returns true.
	 */
	private static final long LIGHTBOX_RELOAD_TIME_THRESHOLD = TimeUnit.MINUTES.toMillis(15);	
	private static final Handler webViewLoadingHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Created by initWebView. It stays null until initialize runs, which setBridgeOwner triggers
	 * on its first call.
	 */
	private WebView webView;

    private DIDBridge bridgeToLightBox = new DIDBridge();

	/**
	 * Wall-clock milliseconds of the last page load or load response. Null means nothing has been
	 * loaded yet, which forces a reload query.
	 */
	private Long dateWebViewLastLoaded;
	/**
	 * Headers from the latest load response. They are passed into the next DIDWebViewLoadRequest
	 * and replaced wholesale on every response.
	 */
	private Map<String, String> existingHeaders = new HashMap<String, String>();

	/**
	 * URLs of pages that finished while the bridge was ready, with the current page on top. The
	 * overridden goBack pops the top and reloads the new top.
	 */
	private final Stack<String> webViewPreviousPages = new Stack<String>();

    /**
     * Receives UI and result callbacks. setBridgeOwner can swap it out after the WebView exists.
     */
    private DIDWebViewBridgeOwner mCallback;
    
    /**
     * Set true only when the page calls bridgeReady. It is reset by initialize and by
     * loadLightBoxPage, so every fresh page must announce itself again.
     */
    private boolean isLightBoxBridgeReady = false;
    /**
     * Volatile because it is written both by bridge methods on the WebView's background thread and
     * by lifecycle methods on the main thread. It is true once handleRequest has shown a page for
     * the current request.
     */
    private volatile boolean madeRequest = false;
    
    /**
     * True from externalLogin until loginSuccess, createSuccess, handleSocialSynchronization or
     * prepareToDisplayNextPage clears it. While true, handleRequest leaves madeRequest false.
     */
    private boolean isHandlingSocialInteraction = false;

    /**
     * Starts without a context; updateContext supplies one before anything else asks
     * getCurrentContext().
     */
    private DIDContextMonitor contextMonitor = new DIDContextMonitor(null);
    /**
     * Built in updateContext. The bridge's setData, getData and clearData, along with loginSuccess
     * and reauthSuccess, use it, so updateContext has to run before the page calls those.
     */
    private DIDLocalDataHandler mLocalDataHandler;
    
    private DIDRequest mRequest;
    private DIDResponse mResponse;

    /**
     * Raised in onPageStarted and lowered in onPageFinished, onReceivedError and
     * onReceivedSslError.
     */
    private boolean isWebViewLoading = false;

    /**
     * Target URL of an in-progress goBack. onPageFinished uses it to avoid pushing that URL a
     * second time, then clears it.
     */
    private String mGoingBackToUrl;

    /**
     * Each call rebinds the monitor, resets the web cache from the application context, and
     * replaces the local data handler with one for the new context.
     */
    void updateContext(Context context)
    {
        Log.i("PRELOAD_INFO", "context was updated");
        contextMonitor.updateContext(context);
    	DIDWebCacheManager.setCache(contextMonitor.getCurrentContext().getApplicationContext());
    	
    	mLocalDataHandler = new DIDLocalDataHandler(contextMonitor.getCurrentContext());
    }

    /**
     * Always builds a new WebView, which drops the old page, so the ready flag is cleared to
     * match. setBridgeOwner calls this only when no WebView exists yet.
     */
    void initialize(DIDWebViewBridgeOwner owner)
    {
        Log.i("PRELOAD_INFO", "initialize() called");
    	initWebView();
    	isLightBoxBridgeReady = false;	   	
        mCallback = owner;        
    }

    @SuppressLint({"NewApi", "AddJavascriptInterface"})
    private void initWebView() {
        Log.i("PRELOAD_INFO", "initWebView() called");

        // Back navigation is driven by webViewPreviousPages instead of the WebView's own history.
        webView = new WebView(contextMonitor.getCurrentContext()) {

            @Override
            public void goBack() {

                if (canGoBack()) {

                    try {

                        // For example, with the stack [A, B, C], pop removes C and peek yields B,
                        // which is reloaded. When B finishes, onPageFinished sees it equals
                        // mGoingBackToUrl and does not push it, leaving [A, B].
                        webViewPreviousPages.pop();
                        mGoingBackToUrl = webViewPreviousPages.peek();

                        loadURL(mGoingBackToUrl);

                    } catch (EmptyStackException e) {

                        // Nothing left to go back to.

                    }
                }
            }

            @Override
            public boolean canGoBack() {
                // Going back needs both the current entry and at least one earlier entry.
                return webViewPreviousPages.size() > 1;
            }


        };

        // The client keeps the loading flag, history stack and bridge injection in step with page
        // loads.
        webView.setWebViewClient(getWebViewClient(contextMonitor.getCurrentContext()));
        webView.addJavascriptInterface(bridgeToLightBox, DID_WEB_TO_NATIVE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(params);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Software rendering for API levels 12 to 20.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Runs after the WebView exists, since it configures that instance's settings.
        setWebViewSettings();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setWebViewSettings() {
        Log.i("PRELOAD_INFO", "setWebViewSettings() called");

        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled(true);                                                                  // Tells the WebView to enable JavaScript execution.
        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true);                                                                  // Sets whether DOM storage API is enabled. Default is false.
        ws.setDatabaseEnabled(true);                                                                    // Sets whether the database storage API is enabled. Default is false.
        ws.setAppCacheEnabled(true);                                                                    // Sets whether the application caches are enabled. The default is false. Note that in order for the Application Caches API to be used, you should also provide a path via setAppCachePath(String).
        ws.setAppCachePath(DIDWebCacheManager.getCacheBaseDir(contextMonitor.getCurrentContext()));     // Sets the path to the Application Caches files. See setAppCacheEnabled(boolean) to enable the cache.

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ws.setAppCacheMaxSize(DIDWebCacheManager.CACHE_MAX_SIZE); // 5MB cache
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below API 19 the database path is set explicitly to the app's data directory plus
            // "/databases/".
            ws.setDatabasePath(contextMonitor.getCurrentContext().getApplicationContext().getFilesDir().getParentFile().getPath() + "/databases/");
        }

        ws.setCacheMode(WebSettings.LOAD_DEFAULT);                                                      // Override the way the cache is used.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);                                              // Allows JavaScript to open windows automatically.
        ws.setBuiltInZoomControls(false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ws.setSavePassword(false);                                                                  // Sets whether the WebView should save passwords or not.
        }

        ws.setSaveFormData(false);                                                                      // Don't save form data.

        // Remote debugging is turned on only on API 19 and above, and only when the session config
        // reports debug.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DIDSessionConfig.getDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);                                               // Enable remote debugging via chrome dev tools.
        }
    }

    /**
     * The page request is asynchronous, so the loader is shown or hidden from isWebViewLoading as
     * it stands before any response arrives.
     */
    void triggerWebViewLoad() {
        Log.i("PRELOAD_INFO", "triggerWebViewLoad() called");
        if(isLightBoxReloadQueryRequired()) {
            Log.i("PRELOAD_INFO", "The page might be out of date, we need to request information from LightBox");
            requestLightBoxPageData();
        }

        Log.i("PRELOAD_INFO", "showLoader(" + isWebViewLoading + ") called");
        mCallback.showLoader(isWebViewLoading);
    }

	/**
	 * True in three cases: nothing has loaded yet; the last load is at least 15 minutes old; or
	 * the WebView is idle without a ready bridge. For example, a load 20 minutes ago gives
	 * 1,200,000 ms, which is at least 900,000, so the result is true.
	 */
	private boolean isLightBoxReloadQueryRequired() {
		return dateWebViewLastLoaded == null 
                || getTimeElapsedSinceLastWebViewLoad() >= LIGHTBOX_RELOAD_TIME_THRESHOLD
                || (!isWebViewLoading && !isLightBoxBridgeReady);
	}
	
	/**
	 * Requires dateWebViewLastLoaded to be non-null; the null check before it in
	 * isLightBoxReloadQueryRequired short-circuits that case.
	 */
	private long getTimeElapsedSinceLastWebViewLoad() {
		long offset = System.currentTimeMillis() - dateWebViewLastLoaded;
        Log.i("PRELOAD_INFO", "Time since last web view load: " + offset / 1000 + " seconds");
		return offset;
	}

	/**
	 * No error listener is given, so a failed request leaves every field here unchanged. Volley
	 * delivers the listener on the main thread.
	 */
	private void requestLightBoxPageData() {
		DIDWebViewLoadRequest loadRequest = new DIDWebViewLoadRequest(getLightBoxUrl(), existingHeaders,
                new Response.Listener<DIDWebViewLoadResponse>() {
                    @Override public void onResponse(DIDWebViewLoadResponse response) {
                        // The timestamp is refreshed whether or not the page changed, so both
                        // outcomes restart the 15-minute window.
                        dateWebViewLastLoaded = System.currentTimeMillis();
                        existingHeaders = response.getResponseHeaders();

                        // A modified response replaces the page with the new payload. Otherwise
                        // the existing page is asked to sync and report bridgeReady, which sets
                        // the ready flag again.
                        if (response.isModified()) {
                            Log.i("PRELOAD_INFO", "The response was modified, need to reload page");

                            loadLightBoxPage(response.getPayload());
                        } else {
                            Log.i("PRELOAD_INFO", "A 304 was returned, we can safely reuse the existing page.");

                            bridgeToLightBox.reuseExistingPage();
                        }
                    }
                }, null);

        // A new request queue is created for every call.
        Volley.newRequestQueue(contextMonitor.getCurrentContext()).add(loadRequest);
	}

    /**
     * Only the first call builds the WebView; later calls just swap the owner. Each call installs
     * a new DIDWebChromeClient bound to the current owner.
     */
    void setBridgeOwner(DIDWebViewBridgeOwner callback) {
        if (webView == null) {
            initialize(callback);
        }
        else {
            mCallback = callback;
        }

        webView.setWebChromeClient(new DIDWebChromeClient(mCallback));
    }
    
    /**
     * While the WebView is loading, this does nothing. When the bridge is ready and the data is
     * fresh, it shows the pending request unless one is already shown. In every other case it
     * fetches the page again.
     */
    void onResume()
    {
        // This method determines if this page should ask LightBox to reload the page

        if(isWebViewLoading) {

            Log.i("PRELOAD_INFO", "web view is loading, so we can't handle requests and we shouldn't attempt to load LB again");

        }
        else if(isLightBoxBridgeReady() && !isLightBoxReloadQueryRequired()) {

            // Prevents the same request from being shown again on every resume.
            if(!hasMadeRequest())
            {
                handleRequest();
            }

        }
        else {

            Log.i("PRELOAD_INFO", "Bad bridge connection or stale data, need to reload LB");
            requestLightBoxPageData();

        }
    }

    /**
     * Stops any load in progress before the page is replaced. Clearing the ready flag makes
     * onPageFinished skip history and lets bridgeInject run again for the new page.
     */
    private void loadLightBoxPage(String responseData) {
    	webView.stopLoading();

        isLightBoxBridgeReady = false;
        dateWebViewLastLoaded = System.currentTimeMillis();
    	// The HTML is loaded with the LightBox URL as its base, so relative links and the page
    	// origin resolve against that URL.
    	loadPageFromExistingData(getLightBoxUrl(), responseData);
    }

    /**
     * The parts are joined with "&" and no "?" is added, so the base URL has to carry the start of
     * the query string itself.
     */
    String getLightBoxUrl() {
        Log.i("PRELOAD_INFO", "getLightBoxUrl() called");
    	return DIDSessionConfig.getLBBaseUrl()
        		+ "&" + DIDExternalUtils.getSupportedExternalsQuery(contextMonitor.getCurrentContext())
        		+ "&" + DIDStateManager.getInstance(contextMonitor.getCurrentContext()).getCurrentStateQueryParam();
    }

    /**
     * mRequest must have been set through loadRequest, because its toString and getRequestCode are
     * called directly. The forgot-username and forgot-password pages are sent no data, and the
     * Facebook and Google codes share one page. An unknown code is logged, but it still marks
     * madeRequest unless a social interaction is in progress.
     */
    void handleRequest()
    {
        Log.i("PRELOAD_INFO", "DIDLightBoxInteraction.handleRequest() called for request " + mRequest.toString());

        switch (mRequest.getRequestCode())
        {
            case DID.REQUEST_LOGIN:
                bridgeToLightBox.showPage(PageName.LOGIN, mRequest.getRequestData());
                break;
            case DID.REQUEST_CREATE_PROFILE:
                bridgeToLightBox.showPage(PageName.CREATE_PROFILE, mRequest.getRequestData());
                break;
            case DID.REQUEST_UPDATE_PROFILE:
                bridgeToLightBox.showPage(PageName.UPDATE_PROFILE, mRequest.getRequestData());
                break;
            case DID.REQUEST_FORGOT_USERNAME:
                bridgeToLightBox.showPage(PageName.FORGOT_USERNAME);
                break;
            case DID.REQUEST_FORGOT_PASSWORD:
                bridgeToLightBox.showPage(PageName.FORGOT_PASSWORD);
                break;
            case DID.REQUEST_REAUTH:
                bridgeToLightBox.showPage(PageName.REAUTH, mRequest.getRequestData());
                break;
            case DID.REQUEST_SOCIAL_REGISTRATION:
                bridgeToLightBox.showPage(PageName.SOCIAL_REGISTRATION, mRequest.getRequestData());
                break;
            case DID.REQUEST_FACEBOOK_LOGIN:
            case DID.REQUEST_GOOGLE_LOGIN:
                bridgeToLightBox.showPage(PageName.SOCIAL_LOGIN_EXCEPTION_HANDLER, mRequest.getRequestData());
                break;
            case DID.REQUEST_PPU:
            	bridgeToLightBox.showPage(PageName.PPU, mRequest.getRequestData());
            	break;
            case DID.REQUEST_UPDATE_DISPLAYNAME:
            	bridgeToLightBox.showPage(PageName.UPDATE_DISPLAYNAME, mRequest.getRequestData());
            	break;
            case DID.REQUEST_NEW_PROSPECT:
            	bridgeToLightBox.showPage(PageName.NEWSLETTERS, mRequest.getRequestData());
            	break;
            default:
                Log.e(TAG, "Invalid request");
                break;
        }

        if (!isHandlingSocialInteraction)
        {
            // During a social interaction madeRequest stays false so the next page can still be requested.
            madeRequest = true;
        }
    }

    /**
     * Tells the page to sync and clears madeRequest. If no request exists, a logout request is
     * created so the response has one. The result goes to onResponse only; the owner is not
     * finished.
     */
    void handleLogout() {
        Log.i("PRELOAD_INFO", "handleLogout() called.");

    	bridgeToLightBox.sync();
    	
    	madeRequest = false;

        if (mRequest == null) {
            mRequest = new DIDRequest(DID.REQUEST_LOGOUT);
        }

        mResponse = new DIDResponse(DID.RESULT_LOG_OUT_HANDLED, mRequest);
        mCallback.onResponse(mResponse);
    }
    
    /**
     * Ends the social interaction, then does the same sync and reset as native synchronization.
     */
    public void handleSocialSynchronization() {
    	isHandlingSocialInteraction = false;
    	handleNativeSynchronization();
    }
    
    /**
     * Runs sync on the page and clears madeRequest so a new request can be shown.
     */
    public void handleNativeSynchronization() {
        Log.i("PRELOAD_INFO", "handleNativeSynchronization() called.");

    	bridgeToLightBox.sync();
    	madeRequest = false;
    }
    
    /**
     * mRequest may still be null here; the canceled response is built from it either way. The
     * response is sent to the session manager before the owner is finished.
     */
    void cancelRequest() {
        Log.i("PRELOAD_INFO", "cancelRequest() called.");

    	mResponse = new DIDResponse(DID.RESULT_CANCELED, mRequest);
    	madeRequest = false;

        DIDSessionManager.getInstance(contextMonitor.getCurrentContext()).sendResponse(mResponse);

    	mCallback.onFinish(mResponse);
    }

    /**
     * The "ready" page is shown, and madeRequest cleared, only when the bridge is ready. The
     * social flag is cleared in either case.
     */
    public void prepareToDisplayNextPage()
    {
        Log.i("PRELOAD_INFO", "prepareToDisplayNextPage() called.");

        if (isLightBoxBridgeReady())
        {
            madeRequest = false;
            bridgeToLightBox.showPage(PageName.READY);
        }

        if(isHandlingSocialInteraction)
        	isHandlingSocialInteraction = false;
    }
    
    void requestClose() {
    	bridgeToLightBox.requestClose();
    }

    /**
     * The captured context is used only to decide whether a URL is opened externally.
     */
    private WebViewClient getWebViewClient(final Context context) {
        final String TAG = "WebViewClient";

        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("PRELOAD_INFO", "shouldOverrideUrlLoading() " + url);
                Log.d(TAG, "shouldOverrideUrlLoading() " + url);

                // Returning true stops the WebView from loading the URL itself; DIDWebUtils makes
                // that decision.
                return DIDWebUtils.externalTargetUrl(context, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("PRELOAD_INFO", "onPageStarted() " + url);
                Log.d(TAG, "onPageStarted() " + url);

                isWebViewLoading = true;
                contextMonitor.pageLoadStarted();
                mCallback.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PRELOAD_INFO", "onPageFinished() " + url);
                Log.d(TAG, "onPageFinished() " + url);

                isWebViewLoading = false;

                // The first page after a fresh load finishes before bridgeReady arrives, so it is
                // not pushed. When mGoingBackToUrl is null, the else-if comparison is false and
                // nothing changes.
                if (isLightBoxBridgeReady() && (mGoingBackToUrl == null || ! url.equals(mGoingBackToUrl))) {
                    webViewPreviousPages.push(url);
                } else if (url.equals(mGoingBackToUrl)) {

                    // Once going back is complete, we need to clear out the 'mGoingBackToUrl' variable,
                    // so that goBack() works again.

                    mGoingBackToUrl = null;

                }

                // Called after every finished page, but it acts only while the bridge is not
                // ready.
                bridgeToLightBox.bridgeInject();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("PRELOAD_INFO", "onReceivedError(): " + description + " with failing URL: " + failingUrl);
                Log.d(TAG, "onReceivedError(): " + description + " failingUrl: " + failingUrl);

                isWebViewLoading = false;

                mResponse = new DIDResponse(errorCode, mRequest, new DIDException(errorCode));

                mCallback.onResponse(mResponse);
                mCallback.onFinish(mResponse);
            }
            
            @Override
            public void onReceivedSslError(WebView view, @NonNull final SslErrorHandler handler, SslError error) {
                if (error != null)
                	{
                	Log.i("PRELOAD_INFO", "onReceivedSslError(): " + error.toString());
                    Log.d(TAG, "onReceivedSslError(): " + error.toString());
                	}
                
                isWebViewLoading = false;

                // Reject pages whose certificate could not be verified.
                handler.cancel();
            }
        };
    }

    private void loadURL(String url) {
        Log.d(TAG, "loadURL(): " + url);
        load(url);
    }

    /**
     * For example, "didNativeToWeb.sync();" becomes "javascript:didNativeToWeb.sync();", which
     * loadUrl runs inside the current page.
     */
    private void loadJS(String js) {
        js = "javascript:" + js;

        Log.d(TAG, "loadJS(): " + js);
        load(js);
    }

    /**
     * Posted to the main-thread handler because callers include bridge methods running off the
     * main thread.
     */
    private void load(final String data) {
        webViewLoadingHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(data);
            }
        });
    }

    private void loadPageFromExistingData(final String url, final String pageData) {
        webViewLoadingHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(url, pageData, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Only stores the request; handleRequest or onResume shows it later.
     */
    void loadRequest(DIDRequest request) {
		this.mRequest = request;
	}

    DIDRequest getRequest() {
    	return this.mRequest;
    }

    void setResponse(DIDResponse response) {
        this.mResponse = response;
    }

    public WebView getWebView() {
    	return this.webView;
    }

    public boolean isLightBoxBridgeReady() {
    	return isLightBoxBridgeReady;
    }

    boolean hasMadeRequest() {
    	return this.madeRequest;
    }

    boolean isWebViewLoading() {
        return isWebViewLoading;
    }

    public boolean isHandlingSocialInteraction() {
        return this.isHandlingSocialInteraction;
    }

    @Override
    public boolean isLoadingPage() {
        return this.madeRequest;
    }

    final class DIDBridge {
        private static final String TAG = "DIDBridge";

        private void sync() {
            Log.i("PRELOAD_INFO", "didNativeToWeb.sync(); called");
            loadJS("didNativeToWeb.sync();");
        }

        public void showPage(PageName pageName) {
            showPage(pageName, null);
        }

        /**
         * For example, showPage(LOGIN, "{\"x\":1}") runs didNativeToWeb.showPage('login',
         * {"x":1});. The data is inserted as-is, so it must be a JavaScript expression, and null
         * or empty data drops the second argument.
         */
        public void showPage(PageName pageName, String data) {
            Log.i("PRELOAD_INFO", "showPage(\"" + pageName.getName() + "\") called");
            String js = "didNativeToWeb.showPage('" + pageName.getName() + "'";

            if (! DIDUtils.isNullOrEmpty(data)) {
                js += ", " + data;
            }

            js += ");";

            loadJS(js);
        }

        /**
         * Has the page run sync and report bridgeReady back, which restores the ready flag after
         * an unmodified response.
         */
        void reuseExistingPage() {
            loadJS("didNativeToWeb.sync().then(didWebToNative.bridgeReady());");
        }

        /**
         * The page is expected to answer by calling bridgeReady.
         */
        private void bridgeInject() {
            if (! isLightBoxBridgeReady()) {
                Log.i("PRELOAD_INFO", "bridgeInject() called");
                Log.d(TAG, "bridgeInject() called.");

                loadJS("window.notifyBridgeInjected()");
            }
        }

        public void requestClose() {
            loadJS("didNativeToWeb.requestClose()");
        }

        /**
         * Once this sets the flag, onPageFinished starts recording history and onResume can show
         * pending requests.
         */
        @JavascriptInterface
        public void bridgeReady() {
            Log.i("PRELOAD_INFO", "bridgeReady() called");
            Log.d(TAG, "bridgeReady() called.");

            contextMonitor.bridgeReady();
            isLightBoxBridgeReady = true;

            mCallback.onReady();
        }

        /**
         * Input that does not parse is logged and dropped, and no callback reply is sent.
         * JSONObject.quote turns the callback name into a string literal for the bracket lookup,
         * so "done" becomes didNativeToWeb["done"]().
         */
        @JavascriptInterface
        public void setData(String data) {
            Log.i("PRELOAD_INFO", "setData() called");
            Log.d(TAG, "setData() called.");

            DIDLocalData localData;

            try {
                localData = new DIDLocalData(data);
            } catch (DIDLocalData.LocalDataException e) {
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }

            mLocalDataHandler.setData(localData);

            // Response to callback only needed if callback is provided
            if (localData.hasCallback()) {
                loadJS("didNativeToWeb[" + JSONObject.quote(localData.getCallback()) + "]()");
            }
        }

        /**
         * Works like setData, but the reply passes the stored result from formatResponse as the
         * callback's argument.
         */
        @JavascriptInterface
        public void getData(String data) {
            Log.i("PRELOAD_INFO", "getData() called");
            Log.d(TAG, "getData() called.");

            DIDLocalData localData;

            try {
                localData = new DIDLocalData(data);
            } catch (DIDLocalData.LocalDataException e) {
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }

            localData = mLocalDataHandler.getData(localData);

            // Only respond to callback if callback is provided
            if (localData.hasCallback()) {
                loadJS("didNativeToWeb[" + JSONObject.quote(localData.getCallback()) + "](" + localData.formatResponse() + ")");
            }
        }

        /**
         * Parses like setData and replies only when the page named a callback.
         */
        @JavascriptInterface
        public void clearData(String data) {
            Log.i("PRELOAD_INFO", "clearData() called");
            Log.d(TAG, "clearData() called.");

            DIDLocalData localData;

            try {
                localData = new DIDLocalData(data);
            } catch (DIDLocalData.LocalDataException e) {
                Log.d(TAG, e.getLocalizedMessage());
                return;
            }

            mLocalDataHandler.clearData(localData);

            // Response to callback only needed if callback is provided
            if (localData.hasCallback()) {
                loadJS("didNativeToWeb[" + JSONObject.quote(localData.getCallback()) + "]()");
            }
        }

        /**
         * Runs the same logout handling as a native call: the page syncs, and the owner gets
         * RESULT_LOG_OUT_HANDLED.
         */
        @JavascriptInterface
        public void logout() {
            Log.i("PRELOAD_INFO", "logout() called over the bridge");
            Log.d(TAG, "logout() called.");

        	handleLogout();
        }

        /**
         * Forwards the page's loader state straight to the owner.
         */
        @JavascriptInterface
        public void showLoader(boolean show) {
            Log.i("PRELOAD_INFO", "showLoader(" + show + ") called");
            Log.d(TAG, "showLoader(" + show + ") called.");

            mCallback.showLoader(show);
        }

        /**
         * Passes both flags unchanged to the owner's showClose.
         */
        @JavascriptInterface
        public void showCloseShouldPreventBackButtonAction(boolean showCloseButton, boolean stopCloseEvent) {
            Log.i("PRELOAD_INFO", "showClose(showCloseButton=" + showCloseButton + ", stopCloseEvent=" + stopCloseEvent + ") called");
            Log.d(TAG, "showClose(" + showCloseButton + ", " + stopCloseEvent + ") called.");

            mCallback.showClose(showCloseButton, stopCloseEvent);
        }

        /**
         * Finishes the owner with the last response set, which is null if no result has been
         * produced yet.
         */
        @JavascriptInterface
        public void close() {
            Log.i("PRELOAD_INFO", "close() called");
            Log.d(TAG, "close() called.");

            mCallback.onFinish(mResponse);
        }

        /**
         * Ends any social interaction and stores fresh authenticator data before reporting
         * RESULT_LOGGED_IN. The owner is not finished here.
         */
        @JavascriptInterface
        public void loginSuccess() {
            Log.i("PRELOAD_INFO", "loginSuccess() called");
            Log.d(TAG, "loginSuccess() called.");
            
            isHandlingSocialInteraction = false;

            /** Create auth data for local data store */
            mLocalDataHandler.setData(DIDAuthenticatorUtils.createAuthenticatorData());

            mResponse = new DIDResponse(DID.RESULT_LOGGED_IN, mRequest);
            mCallback.onResponse(mResponse);
        }

        /**
         * Upgrades the guest token with newHighTrust and writes the guest JSON back to the local
         * store. JSON or guest failures are ignored, so RESULT_REAUTH is still reported.
         */
        @JavascriptInterface
        public void reauthSuccess() {
            Log.d(TAG, "reauthSuccess() called.");
            DIDToken token = DIDGuest.getInstance().getToken();
            token.newHighTrust();

            try {
                DIDGuest.getInstance().update(DIDGuest.getInstance().getGuestJSON().put("token", token.getTokenJSON()));
                mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
            } catch (JSONException | DIDGuest.GuestException e) {
                // Ignored.
            }

            mResponse = new DIDResponse(DID.RESULT_REAUTH, mRequest);
            mCallback.onResponse(mResponse);
        }

        /**
         * Also ends any social interaction before reporting RESULT_PROFILE_CREATE.
         */
        @JavascriptInterface
        public void createSuccess() {
            Log.d(TAG, "createSuccess() called.");
            
            isHandlingSocialInteraction = false;

            mResponse = new DIDResponse(DID.RESULT_PROFILE_CREATE, mRequest);
            mCallback.onResponse(mResponse);
        }

        /**
         * The delta string from the page is carried in the RESULT_PROFILE_UPDATE response.
         */
        @JavascriptInterface
        public void updateSuccess(String delta) {
            Log.d(TAG, "updateSuccess() called.");

            mResponse = new DIDResponse(DID.RESULT_PROFILE_UPDATE, delta, mRequest);
            mCallback.onResponse(mResponse);
        }

        /**
         * Marks a social interaction and clears madeRequest, so the next handleRequest can show a
         * page without marking the request as made.
         */
        @JavascriptInterface
        public void externalLogin(String data) {
            Log.i("PRELOAD_INFO", "externalLogin() called.");
            Log.d(TAG, "externalLogin() called.");
            
            isHandlingSocialInteraction = true;
            madeRequest = false;
            
            mCallback.externalLogin(data);
        }

        /**
         * The page's log text is only written to the debug log.
         */
        @JavascriptInterface
        public void sendLogs(String data) {
            Log.d(TAG, "sendLogs() called.: " + data);
        }

        /**
         * The raw metrics string goes unchanged to the state manager for dispatch tracking.
         */
        @JavascriptInterface
        public void sendMetrics(String data) {
            Log.d(TAG, "sendMetrics() called.: " + data);
            DIDStateManager.getInstance(contextMonitor.getCurrentContext()).trackDispatchEvent(data);
        }

        /**
         * The newsletters string from the page is carried in the RESULT_OPT_IN response.
         */
        @JavascriptInterface
        public void optInSuccess(String newsletters) {
            Log.d(TAG, "optInSuccess() called.");

            mResponse = new DIDResponse(DID.RESULT_OPT_IN, newsletters, mRequest);
            mCallback.onResponse(mResponse);
        }
    }

    /**
     * Each name is the identifier passed to didNativeToWeb.showPage. READY is used only by
     * prepareToDisplayNextPage.
     */
    private enum PageName {
        LOGIN("login"),
        REAUTH("reauth"),
        FORGOT_USERNAME("recoverUsername"),
        FORGOT_PASSWORD("resetPassword"),
        CREATE_PROFILE("registration"),
        UPDATE_PROFILE("profile"),
        UPDATE_DISPLAYNAME("displayName"),
        SOCIAL_REGISTRATION("socialRegistration"),
        SOCIAL_LOGIN_EXCEPTION_HANDLER("socialLoginExceptionHandler"),
        PPU("ppu"),
        NEWSLETTERS("newsletters"),
        READY("ready");

        private String name;

        PageName(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }
}
