/*
 * Passes web view chrome events to the DIDWebViewBridgeOwner given at construction: progress
 * changes, window close and window creation are forwarded, while script alerts are confirmed with
 * no dialog and console messages are only logged.
 */
package com.evtetec.id.android;

import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * This class is a layer of abstraction on top of the WebChromeClient class.
 */
final class DIDWebChromeClient extends WebChromeClient {
    private static final String TAG = DIDWebChromeClient.class.getSimpleName();

    /**
     * Receives every forwarded event; it is never checked for null, so a null owner makes each
     * forwarding callback throw.
     */
    private DIDWebViewBridgeOwner callback;

    public DIDWebChromeClient(DIDWebViewBridgeOwner webViewBridgeOwner) {
        callback = webViewBridgeOwner;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.i("PRELOAD_INFO", "onJsAlert() called");

        // Returning true reports the alert as handled, so the WebView shows no dialog of its own.
        // Confirming the result lets the page's script go on.
        result.confirm();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.i("PRELOAD_INFO", "onProgressChanged() called");
        callback.onProgressChanged(newProgress);
    }

    @Override
    public boolean onConsoleMessage(@NonNull ConsoleMessage cm) {
        Log.d("PRELOAD_INFO", cm.messageLevel().name() + ": " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        Log.d(TAG, cm.messageLevel().name() + ": " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

        // Returning true marks the console message as handled, so the WebView does not report it
        // again on its own.
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        Log.i("PRELOAD_INFO", "onCloseWindow() called");
        Log.d(TAG, "onCloseWindow()");
        callback.onCloseWindow();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.i("PRELOAD_INFO", "onCreateWindow() called");
        Log.d(TAG, "onCreateWindow()");
        callback.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        // Returning true tells the WebView that a new window will be created and resultMsg sent to
        // its target, so the owner is expected to do that.
        return true;
    }
}
