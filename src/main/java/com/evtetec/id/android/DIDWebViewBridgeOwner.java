package com.evtetec.id.android;

import android.os.Message;
import android.webkit.WebView;

/**
 * Interface through which web view events are passed back to their owner (activity or lightbox).
 */
interface DIDWebViewBridgeOwner {

    /**
     * Called by the DIDWebChromeClient in response to onProgressChanged in this class.
     *
     * @param newProgress
     *  the new progress value
     */
    public void onProgressChanged(int newProgress);

    /**
     * Called by the DIDWebViewClient in response to onPageStarted in this class.
     */
    public void onPageStarted();

    /**
     * Called when the the webview is displayed.
     */
    public void onReady();

    /**
     * This will cause behavior specific to the implementing class.
     */
    public void onCloseWindow();

    /**
     * The JavaScript function window.open is called for this activity.  Use the message parameter
     * to configure the WebView opened to handle this call properly.  You may need to use the view
     * parameter to determine how to handle the specific reference.
     *
     * @param view
     *  the web view containing the window opener
     *
     * @param isDialog
     *  boolean indicating whether the new window should be a dialog, rather than a full-size window
     *
     * @param isUserGesture
     *  Whether the new window was created in response to a user gesture. Very few web applications
     *  will use this flag; it indicates that a user intentionally requested the creation of a new
     *  window.
     *
     * @param resultMsg
     *  A Message to be posted (and handled by the new WebView) in order to indicate the desired
     *  response. The target (Message.obj) field of the Message will itself be a WebView Transport
     *  object; the caller can bind this appropriately to direct the new WebView's reply to the
     *  message. In most cases, this will be a message to a UiThread Handler in order to create
     *  window contents on request.
     *
     * @return true if the host application will create a new window, in which case resultMsg will
     * be sent to its target. Otherwise, return false.
     */
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    /**
     * Called when a processable action has completed.
     *
     * @param response
     *  the associated response, if any
     */
    public void onResponse(DIDResponse response);

    /**
     * Called when a processable action has completed and the associated view needs
     * to be closed.  This is also called as a result of receiving an error response that is not
     * recoverable by the plug-in.
     *
     * @param response
     *  the associated response, if any
     */
    public void onFinish(DIDResponse response);

    /**
     * Called when the view should show/hide the loading indicator.
     *
     * @param show
     *  true to show, false to hide
     */
    public void showLoader(boolean show);

    /**
     * Called as final step before processing close event (after logout or
     * login cancel or close event, for instance).
     * @param enableCloseEvent
     *  whether the close event is enabled
     * @param stopEvent
     *  when {@code true} will remove the close event from the lightbox overlay image
     */
    public void showClose(boolean enableCloseEvent, boolean stopEvent);

    /**
     * Called when external login requested, analytics data for response.
     *
     * @param analyticsParams analytics data
     */
    void externalLogin(String analyticsParams);
}
