/*
 * Loads the lightbox web view ahead of time, acting as its owner while nothing is shown. The
 * constructor resets the factory cache and takes the cached interaction. triggerLoad initializes
 * that interaction with this owner and starts the page load once the network is reported
 * reachable. onReady then prepares the next page and drops the interaction. Responses go to the
 * session manager, and the remaining callbacks only log.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

public class DIDWebViewPreloader implements DIDWebViewBridgeOwner {

    private DIDLightBoxInteraction lightBoxInteraction;
    private Context context;

    DIDWebViewPreloader(Context context) {
        this.context = context;
        DIDLightBoxInteractionFactory.getInstance().resetCache();
        lightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction(context);
    }

    void triggerLoad() {
        Log.i("PRELOAD_INFO", "preloader's triggerLoad() called");
        lightBoxInteraction.initialize(this);
        final DIDReachability reachability = new DIDReachability();
        // The listener unregisters itself on its first notification, so only one reachability
        // change is acted on; if that first report is disconnected, no load is started later.
        reachability.registerContext(context, new DIDReachability.DIDReachabilityListener() {
            @Override
            public void onNetworkReachabilityChange(boolean isConnected) {
                reachability.unregisterContext(context);
                if (isConnected) {
                    Log.i("PRELOAD_INFO", "preloader is connected");
                    lightBoxInteraction.triggerWebViewLoad();
                }
            }
        });
    }

    @Override
    public void onPageStarted() {
        Log.i("PRELOAD_INFO", "preloader's onPageStarted() called");
    }

    @Override
    public void onProgressChanged(int newProgress) {
        Log.i("PRELOAD_INFO", "preloader's onProgressChanged() called");
    }

    @Override
    public void onReady() {
        Log.i("PRELOAD_INFO", "preloader's onReady() called");
        lightBoxInteraction.prepareToDisplayNextPage();
        // Clearing the field means onReady must come once and after triggerLoad; a second onReady
        // or a later triggerLoad would dereference null.
        lightBoxInteraction = null;
    }

    @Override
    public void onCloseWindow() {
        Log.i("PRELOAD_INFO", "preloader's onClose() called");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.i("PRELOAD_INFO", "preloader's onCreateWindow() called, returning false");
        // Returning false refuses window.open requests while preloading, so the WebView creates no
        // new window.
        return false;
    }

    @Override
    public void onResponse(DIDResponse response) {
        Log.i("PRELOAD_INFO", "preloader's onResponse() called");
        // Null responses are dropped; others are sent on through the session manager instance.
        if (response != null) {
            DIDSessionManager.getInstance(null).sendResponse(response);
        }
    }

    @Override
    public void onFinish(DIDResponse response) {
        Log.i("PRELOAD_INFO", "preloader's onFinish() called");
    }

    @Override
    public void showLoader(boolean show) {
        Log.i("PRELOAD_INFO", "preloader's showLoader(" + show + ") called");
    }

    @Override
    public void showClose(boolean showCloseButton, boolean stopCloseEvent) {
        Log.i("PRELOAD_INFO", "preloader's showClose(showCloseButton=" + showCloseButton + ", stopCloseEvent=" + stopCloseEvent + ") called");
    }

    @Override
    public void externalLogin(String data) {
        Log.i("PRELOAD_INFO", "preloader's externalLogin() method called with data " + data);
    }
}
