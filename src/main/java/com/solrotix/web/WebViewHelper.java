package com.solrotix.web;

import android.webkit.WebView;

/**
 * What a {@link BrowserWebView} asks of the screen that hosts it.
 */
public interface WebViewHelper {

    void closeBrowser();

    void showBrowser(String url);

    void startVideo(String url);

    void setLoadingAnimationVisibility(boolean visible);

    void setBackEnabled(boolean enabled);

    void setForwardEnabled(boolean enabled);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /** Called once a web sign-in has stored (true) or failed to store (false) the credentials. */
    void onLoginStatusChanged(boolean isLoggedIn);

    /** True to load about:blank while paused (stops sound and scripts of the page). */
    boolean useAboutBlankOnPause();
}
