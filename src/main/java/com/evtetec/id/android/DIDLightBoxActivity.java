/*
 * Hosts the lightbox web UI for one request at a time. onCreate reads the request from the intent,
 * wires a progress display and a stack of web views into the state handler, and attaches to the
 * cached interaction, which loads that request. Web-view events come back through the bridge owner
 * built in createBridgeOwner and are turned into handler messages that drive progress, navigation
 * and the window stack. Requests arriving through onNewIntent with a different code are queued,
 * and finish loads the next queued request instead of closing until the queue is empty.
 */
package com.evtetec.id.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.external.DIDExternalUtils;
import com.evtetec.id.android.guestcontrollerinteraction.DIDSocialRegistrationActivity;
import com.evtetec.id.android.log.DIDEventParams;
import com.evtetec.id.android.webviewinteraction.DIDProgressDisplay;
import com.evtetec.id.android.webviewinteraction.DIDWebViewGroup;
import com.evtetec.id.android.webviewinteraction.DIDWebViewStateHandler;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link DIDLightBoxActivity} - extends {@link android.support.v4.app.FragmentActivity}.
 */
public class DIDLightBoxActivity extends FragmentActivity implements
        DIDReachability.DIDReachabilityListener, DIDActivityLaunchBroadcast.DIDActivityLaunchListener, DIDEventParams {

    /**
     * Intent extra key under which the request parcelable travels; it is read both in onCreate and
     * in onNewIntent.
     */
    static final String REQUEST_EXTRA_NAME = "com.evtetec.id.android.REQUEST";

    private static final String TAG = DIDLightBoxActivity.class.getSimpleName();
    /**
     * Receives every UI message this activity posts; its progress display, web view group and
     * interaction are attached in onCreate and onAttachToLightBoxInteraction.
     */
    private final DIDWebViewStateHandler webViewStateHandler = new DIDWebViewStateHandler(this);
    private Context mContext;
    private DIDProgressDisplay progressTracking;
    /**
     * Set to null once unregistered, so reachability is dropped only once and is not watched again
     * for the rest of this instance's life.
     */
    private DIDReachability mDIDReachability;
    /**
     * The request being shown; finish replaces it with the head of the queue, and externalLogin
     * replaces it with a request built from the page's login JSON.
     */
    private DIDRequest mRequest;
    /**
     * Pending requests, holding at most one per request code because onNewIntent replaces a queued
     * request that has the same code.
     */
    private Queue<DIDRequest> mRequestQueue;
    private DIDLightBoxInteraction lightBoxInteraction;
    /**
     * Created in the constructor but only registered in onCreate, once a context exists; it is
     * unregistered in onDestroy.
     */
    private final DIDActivityLaunchBroadcast mDIDActivityLaunch;
    private DIDWebViewGroup webViewGroup;

    /**
     * Flag to determine if the navigation bar displays a close button.
     */
    private boolean mShowCloseButton = true;

    /**
     * Flag to determine if there is an event bound to close button.
     */
    private boolean mStopCloseEvent = false;


    /**
     * Only allocates helpers; nothing can be registered yet because the activity has no context
     * before onCreate.
     */
    public DIDLightBoxActivity() {
        super();
        mRequestQueue = new LinkedList<DIDRequest>();
        mDIDReachability = new DIDReachability();
        mDIDActivityLaunch = new DIDActivityLaunchBroadcast();
    }

    @Override
    public void onNetworkReachabilityChange(final boolean pReachable) {
        // Reacts only to a lost connection while the loader is visible and an interaction is
        // attached; then the page gets a no-internet error response and the activity finishes with
        // it.
        if (!pReachable && lightBoxInteraction != null && DIDUtils.isContextAlive(mContext)
            && progressTracking.isProgressShowing()) {
            Log.w(TAG, "No network connection available.");

            DIDResponse response = new DIDResponse(
                DID.ERROR_NO_INTERNET, mRequest,
                new DIDException(DID.ERROR_NO_INTERNET));
            lightBoxInteraction.setResponse(response);
            // finishWithResult calls finish, which moves on to the next queued request instead of
            // closing when one is waiting.
            finishWithResult(response);
        } else {
            Log.i("PRELOAD_INFO", "DIDLightBoxActivity reports that everything's fine on the connection front");
        }
    }

    @Override
    public void onActivityLaunched() {
        if (DIDUtils.isContextAlive(mContext)) {
            Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onActivityLaunched() called");
            Log.d(TAG, "onActivityLaunched() called.");
            // Update-profile, update-display-name and PPU requests survive another activity being
            // launched; a request with any other code is cancelled.
            if (mRequest.getRequestCode() != DID.REQUEST_UPDATE_PROFILE
                && mRequest.getRequestCode() != DID.REQUEST_UPDATE_DISPLAYNAME
                && mRequest.getRequestCode() != DID.REQUEST_PPU) {
                Log.i("PRELOAD_INFO", "onActivityLaunched() called, but we have to cancel the current request");
                lightBoxInteraction.cancelRequest();
            }
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onCreate() called");
        super.onCreate(pSavedInstanceState);
        configureLayout();
        // Must be set before the registrations below, which all receive mContext.
        mContext = this;
        mRequest = getIntent().getParcelableExtra(
            DIDLightBoxActivity.REQUEST_EXTRA_NAME);
        // The progress display exists before reachability is registered because
        // onNetworkReachabilityChange reads progressTracking as soon as it is called.
        progressTracking = new DIDProgressDisplay(this);
        webViewStateHandler.setProgressTracking(progressTracking);
        mDIDReachability.registerContext(mContext, this);
        mDIDActivityLaunch.registerContext(mContext, this);
        // The web view group must reach the handler before the interaction loads anything that
        // could post window messages.
        webViewGroup = new DIDWebViewGroup((LinearLayout) findViewById(R.id.did_webview_group));
        webViewStateHandler.setWebViewGroup(webViewGroup);
        // Runs last because it loads mRequest and the new bridge owner posts to the handler set up
        // above.
        onAttachToLightBoxInteraction();
    }

    private void configureLayout() {
        // The theme is applied before setContentView so the inflated layout picks it up.
        if (DIDSessionConfig.isStatusBarHidden()) {
            setTheme(R.style.DisneyIDTheme_NoStatusBar);
        }
        setContentView(R.layout.did_activity_layout);
        ImageView vPageContainer = (ImageView) findViewById(R.id.did_background);

        BitmapDrawable imageDrawable = new BitmapDrawable(getResources(),
            BitmapFactory.decodeResource(getResources(),
                R.drawable.did_background));
        // The background bitmap repeats horizontally only; API 16 and later use setBackground,
        // older versions the deprecated setter.
        imageDrawable.setTileModeX(Shader.TileMode.REPEAT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vPageContainer.setBackground(imageDrawable);
        } else {
            //noinspection deprecation
            vPageContainer.setBackgroundDrawable(imageDrawable);
        }
    }

    private void onAttachToLightBoxInteraction() {
        Log.i("PRELOAD_INFO", "onAttachToLightBoxInteraction() called");
        // From onCreate the field is still null, so the branch runs: it takes the factory's cached
        // interaction, which can outlive this activity, rebinds handler and bridge owner to it,
        // and loads the current request.
        if (lightBoxInteraction == null || !lightBoxInteraction.isLightBoxBridgeReady()) {
            lightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction(mContext);
            webViewStateHandler.setLightBoxInteraction(lightBoxInteraction);
            // The owner is built after lightBoxInteraction is assigned because it reads
            // isWebViewLoading when it is constructed.
            lightBoxInteraction.setBridgeOwner(createBridgeOwner());
            lightBoxInteraction.loadRequest(mRequest);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onNewIntent() called");
        super.onNewIntent(intent);
        if (DIDUtils.isContextAlive(mContext)) {

            DIDRequest newRequest = intent.getParcelableExtra(DIDLightBoxActivity.REQUEST_EXTRA_NAME);
            if (newRequest != null) {
                // A request with the same code as the one on screen is dropped. Example: with
                // queue [A(1), B(2)], a new B'(2) gives [A, B'] and a new C(3) gives [A, B, C].
                if (newRequest.getRequestCode() != mRequest.getRequestCode()) {
                    Log.d(TAG, newRequest.toString());
                    if (mRequestQueue.isEmpty()) {
                        mRequestQueue.add(newRequest);
                    } else {
                        Queue<DIDRequest> newQueue = new LinkedList<DIDRequest>();
                        // A queued request with the same code is replaced in place and keeps its
                        // position in the queue; any other new request joins the end.
                        boolean replaced = false;
                        for (DIDRequest request : mRequestQueue) {
                            if (request.getRequestCode() != newRequest.getRequestCode()) {
                                newQueue.add(request);
                            } else {
                                newQueue.add(newRequest);
                                replaced = true;
                            }
                        }
                        if (!replaced) {
                            newQueue.add(newRequest);
                        }
                        mRequestQueue = newQueue;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onResume() called with request "
            + mRequest);
        super.onResume();
        Log.d(TAG, "onResume() " + mRequest.toString());
        onResumeWebView();
    }

    /**
     * Also called by finish after a queued request is loaded, so the new page gets the same resume
     * handling as a real onResume.
     */
    private void onResumeWebView() {
        Log.i("PRELOAD_INFO","onResumeWebView() called");
        if (lightBoxInteraction != null) {
            Message msg = new Message();
            msg.what = DIDWebViewStateHandler.MSG_ON_RESUME;
            webViewStateHandler.sendMessage(msg);
            lightBoxInteraction.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean pHasFocus) {
        super.onWindowFocusChanged(pHasFocus);
        if (pHasFocus) {
            // trigger navigation UI hint when the lightbox UI gains focus
            webViewStateHandler.sendMessage(constructSetNavigationUIMessage());
        }
    }

    /**
     * Carries mShowCloseButton as the message object; it is sent on focus gain and whenever the
     * page calls showClose.
     */
    private Message constructSetNavigationUIMessage() {
        Message msg = new Message();
        msg.what = DIDWebViewStateHandler.MSG_SET_NAVIGATION;
        msg.obj = mShowCloseButton;
        return msg;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // back key: close a child window, request close, go back in history or cancel the request
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (lightBoxInteraction != null) ) {
            // More than one view means a child window opened through onCreateWindow is on top, so
            // that window is closed first.
            if (webViewGroup.count() > 1) {
                Message msg = new Message();
                msg.what = DIDWebViewStateHandler.MSG_REMOVE_TOP_WEB_VIEW;
                webViewStateHandler.sendMessage(msg);
            } else {
                // Set by showClose when the page binds its own close event, so back asks the page
                // to close instead of navigating.
                if (mStopCloseEvent) {
                    lightBoxInteraction.requestClose();
                } else {
                    if (lightBoxInteraction.getWebView() != null && lightBoxInteraction.getWebView().canGoBack()) {
                        lightBoxInteraction.getWebView().goBack();
                    } else {
                        // No history is left, so the request is cancelled and the interaction is
                        // readied for the next page it shows.
                        lightBoxInteraction.cancelRequest();
                        lightBoxInteraction.prepareToDisplayNextPage();
                    }
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onPause() called");
        super.onPause();
        // Monitoring is dropped here for good, because removeAnyActiveNetworkMonitoring nulls the
        // reachability object and nothing creates it again.
        removeAnyActiveNetworkMonitoring();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        removeAnyActiveNetworkMonitoring();
        // The launch broadcast stays registered while paused and is only removed here.
        mDIDActivityLaunch.unregisterContext(mContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.finish() called");
        // With queued work the activity stays open: it shows progress, makes the queue head
        // current, loads it and replays resume. Example: queue [B] makes B current and empties the
        // queue, so the next finish closes the activity.
        if (mRequestQueue.isEmpty()) {
            super.finish();
        } else {
            Message msg = new Message();
            msg.what = DIDWebViewStateHandler.MSG_SHOW_PROGRESS;
            webViewStateHandler.sendMessage(msg);
            mRequest = mRequestQueue.poll();
            lightBoxInteraction.loadRequest(mRequest);
            onResumeWebView();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        Log.i("PRELOAD_INFO", "Calling DIDLightBoxActivity.onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);
        // For request codes that DIDExternalFactory reports as external, the interaction is
        // readied for the next page before the result is passed on.
        if (DIDExternalFactory.isExternal(requestCode)) {
            // control's back to lightbox from external
            lightBoxInteraction.prepareToDisplayNextPage();
        }
        // Every activity result ends the current request with a response built from the result
        // code.
        finishWithResult(new DIDResponse(resultCode, mRequest));
    }

    /**
     * The session manager is told first, then the activity result is set on the launching intent,
     * then finish runs, which may load a queued request.
     */
    private void finishWithResult(final DIDResponse response) {
        DIDSessionManager.getInstance(mContext).sendResponse(
            response);
        setResult(response.getResponseCode(), getIntent());
        finish();
    }

    @NonNull
    private DIDWebViewBridgeOwner createBridgeOwner() {
        // Each web-view callback below is turned into a handler message or a change to this
        // activity's state.
        return new DIDWebViewBridgeOwner() {
            // Captured once, when onAttachToLightBoxInteraction builds the owner; true when the
            // reused interaction was already loading a page.
            private final boolean wasWebViewLoadingUponCreation = lightBoxInteraction.isWebViewLoading();
            private boolean hasStartedProgressTracking = false;
            @Override
            public void onPageStarted() {
                Log.i("PRELOAD_INFO", "web view owner's onPageStarted() called");
                Message msg = new Message();
                msg.what = DIDWebViewStateHandler.MSG_START_PROGRESS;
                webViewStateHandler.sendMessage(msg);
                hasStartedProgressTracking = true;
            }

            @Override
            public void onProgressChanged(int progress) {
                Message message = new Message();
                // Only the first progress callback for a page that was already loading starts the
                // loader, and its progress value is not forwarded; later callbacks report progress
                // normally.
                if (wasWebViewLoadingUponCreation && !hasStartedProgressTracking) {
                    // Handling the corner case of the LightBox Activity being recreated while the
                    // lightbox is loading. We want the user to still be able to see the preloader
                    Log.i("PRELOAD_INFO", "the web view has already been loading, but we hadn't been tracking progress in the WebActivity's bridge owner. That starts now");
                    hasStartedProgressTracking = true;
                    message.what = DIDWebViewStateHandler.MSG_START_PROGRESS;
                } else {
                    Log.i("PRELOAD_INFO", "web view owner's onProgressChanged() called, progress = "+progress);
                    message.what = DIDWebViewStateHandler.MSG_ON_PROGRESS;
                    message.arg1 = progress;
                }
                webViewStateHandler.sendMessage(message);
            }

            @Override
            public void onReady() {
                Log.i("PRELOAD_INFO", "web view owner's onReady() called");
                // Once the page is ready, losing the network no longer ends the request.
                removeAnyActiveNetworkMonitoring();
                // The request is handed to the page only once per interaction.
                if (!lightBoxInteraction.hasMadeRequest()){
                    lightBoxInteraction.handleRequest();
                }
                // Silent requests keep the loader state unchanged, except REQUEST_NEW_PROSPECT,
                // which resets progress like any non-silent request.
                if (!DIDWebUtils.isSilentRequest(mRequest.getRequestCode()) || mRequest.getRequestCode() == DID.REQUEST_NEW_PROSPECT) {
                    Message msg = new Message();
                    msg.what = DIDWebViewStateHandler.MSG_RESET_PROGRESS;
                    webViewStateHandler.sendMessage(msg);
                }
            }

            @Override
            public void onCloseWindow() {
                Log.i("PRELOAD_INFO", "web view owner's onCloseWindow() called");
                Message msg = new Message();
                msg.what = DIDWebViewStateHandler.MSG_RESTORE_WEB_VIEW;
                webViewStateHandler.sendMessage(msg);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.i("PRELOAD_INFO", "web view owner's onCreateWindow() called");
                try {
                    // Creates a child window: the new view is pushed on the group, handed back
                    // through the transport in resultMsg, and shown on top. Failures are only
                    // logged, and true is returned either way.
                    WebView childView = new WebView(mContext);
                    childView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Log.d(TAG, "shouldOverrideUrlLoading() " + url);
                            // A link to an external target closes the child window and stops the
                            // child from loading it.
                            if (DIDWebUtils.externalTargetUrl(mContext, url)) {
                                Message msg = new Message();
                                msg.what = DIDWebViewStateHandler.MSG_REMOVE_TOP_WEB_VIEW;
                                webViewStateHandler.sendMessage(msg);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Message msg = new Message();
                            msg.what = DIDWebViewStateHandler.MSG_RESET_PROGRESS;
                            webViewStateHandler.sendMessage(msg);
                        }
                    });
                    webViewGroup.push(childView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    if (transport != null) {
                        transport.setWebView(childView);
                    }
                    resultMsg.sendToTarget();
                    Message msg = new Message();
                    msg.what = DIDWebViewStateHandler.MSG_SHOW_TOP_WEB_VIEW;
                    webViewStateHandler.sendMessage(msg);

                } catch (Throwable t) {
                    Log.e(TAG, "onCreateWindow()", t);
                }
                return true;
            }

            @Override
            public void onResponse(DIDResponse response) {
                Log.i("PRELOAD_INFO", "web view owner's onResponse() called");
                // Reports a response without closing; a null response is ignored.
                if (response != null) {
                    setResult(response.getResponseCode(), getIntent());
                    DIDSessionManager.getInstance(mContext).sendResponse(response);
                }
            }

            @Override
            public void onFinish(DIDResponse response) {
                Log.i("PRELOAD_INFO", "web view owner's onFinish() called");
                // Sets the result if one is given, readies the interaction for its next page, then
                // calls finish, which may load a queued request.
                if (DIDUtils.isContextAlive(mContext)) {
                    if (response != null) {
                        setResult(response.getResponseCode(), getIntent());
                    }
                    lightBoxInteraction.prepareToDisplayNextPage();
                    DIDLightBoxActivity.this.finish();
                }
            }

            @Override
            public void showLoader(boolean show) {
                Log.i("PRELOAD_INFO", "web view owner's showLoader("+show+") called");
                Message msg = new Message();
                msg.what = show ? DIDWebViewStateHandler.MSG_SHOW_PROGRESS : DIDWebViewStateHandler.MSG_DISMISS_PROGRESS;
                webViewStateHandler.sendMessage(msg);
            }

            /**
             * A semantic way to indicate when the close button should be displayed.
             *
             * @param showCloseButton : is the close button displayed.
             * @param stopCloseEvent : is there an event bound to the close button.
             */
            @Override
            public void showClose(boolean showCloseButton, boolean stopCloseEvent) {
                Log.i("PRELOAD_INFO", "web view owner's showClose(showCloseButton="+showCloseButton+", stopCloseEvent="+stopCloseEvent+") called");
                // These flags decide what back does in onKeyDown and what the navigation bar
                // shows.
                mShowCloseButton = showCloseButton;
                mStopCloseEvent = stopCloseEvent;
                webViewStateHandler.sendMessage(constructSetNavigationUIMessage());
            }

            @Override
            public void externalLogin(String request) {
                Log.i("PRELOAD_INFO", "externalLogin called with request " + request);
                // Only JSON with a namespace key starts a login: the current request is replaced
                // by one whose code comes from the namespace and whose data is the raw string, and
                // the social registration activity is launched. Empty input, bad JSON or a missing
                // namespace does nothing.
                if (!DIDUtils.isNullOrEmpty(request)) {
                    try {
                        JSONObject reqJSON = new JSONObject(request);
                        if (DIDUtils.hasKey(reqJSON, "namespace")) {
                            mRequest = new DIDRequest(DIDExternalUtils.getRequestCode(reqJSON.getString("namespace")), request);
                            new DIDActivityLauncher(mContext, DIDSocialRegistrationActivity.class).attemptLaunchAndSaveCurrentActivity(mRequest);
                        }
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }
        };
    }

    /**
     * Repeated calls are no-ops because the field is nulled after the first unregistration.
     */
    private void removeAnyActiveNetworkMonitoring() {
        if (mDIDReachability != null) {
            mDIDReachability.unregisterContext(mContext);
            mDIDReachability = null;
        }
    }
}
