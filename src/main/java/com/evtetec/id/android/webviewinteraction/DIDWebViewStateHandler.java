/*
 * Handler that turns message codes into changes to the progress overlay, the web view stack and
 * the navigation bar, so other code can post this UI work to the handler's looper thread. The
 * three setters must supply the light box interaction, the web view group and the progress display
 * before any message arrives, since handleMessage uses them without null checks. Codes with no
 * case are ignored.
 */
package com.evtetec.id.android.webviewinteraction;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evtetec.id.android.DIDLightBoxInteraction;

import java.lang.ref.WeakReference;

public class DIDWebViewStateHandler extends Handler {

    public static final int MSG_RESET_PROGRESS = 8;
    public static final int MSG_START_PROGRESS = 9;

    public static final int MSG_RESTORE_WEB_VIEW = 16;
    public static final int MSG_SHOW_TOP_WEB_VIEW = 17;
    public static final int MSG_REMOVE_TOP_WEB_VIEW = 18;
    public static final int MSG_SHOW_PROGRESS = 19;
    public static final int MSG_DISMISS_PROGRESS = 20;
    public static final int MSG_SET_NAVIGATION = 21;
    public static final int MSG_ON_RESUME = 22;
    public static final int MSG_ON_PROGRESS = 23;

    /**
     * Held weakly so the handler does not keep the context alive; get may return null, which is
     * passed on to setNavigationUI as it is.
     */
    private WeakReference<Context> contextRef;
    private DIDLightBoxInteraction lightBoxInteraction;
    private DIDWebViewGroup webViewGroup;
    private DIDProgressDisplay progressTracking;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so every message is handled on that thread.
     */
    public DIDWebViewStateHandler(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public void setLightBoxInteraction(DIDLightBoxInteraction lightBoxInteraction) {
        this.lightBoxInteraction = lightBoxInteraction;
    }

    public void setWebViewGroup(DIDWebViewGroup webViewGroup) {
        this.webViewGroup = webViewGroup;
    }

    public void setProgressTracking(DIDProgressDisplay progressTracking) {
        this.progressTracking = progressTracking;
    }

    @Override public void handleMessage(Message msg) {
        switch (msg.what) {
            // RESET and START are opposites: reset removes the overlay and shows the top web view
            // and its group, while start adds the overlay and sets both to GONE.
            case MSG_RESET_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle resetProgress()");
                this.progressTracking.stopProgress();
                this.webViewGroup.setTopWebViewState(View.VISIBLE);
                break;

            case MSG_START_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle startProgress()");
                this.progressTracking.startProgress();
                this.webViewGroup.setTopWebViewState(View.GONE);
                break;

            case MSG_RESTORE_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle restoreWebView()");
                this.webViewGroup.restoreWebView(this.lightBoxInteraction.getWebView());
                break;

            // Starts the progress overlay and sets every child of the group to GONE, not just the
            // top one.
            case MSG_SHOW_TOP_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle showTopWebView()");
                this.progressTracking.startProgress();
                this.webViewGroup.hideAll();
                break;

            case MSG_REMOVE_TOP_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle removeTopWebView()");
                // The peek check ensures pop only runs when the stack has a top view, and the
                // overlay is removed only in that case.
                if (this.webViewGroup.peek() != null) {
                    this.progressTracking.stopProgress();
                    this.webViewGroup.pop();
                }
                break;

            case MSG_SHOW_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle showProgress()");
                this.progressTracking.startProgress();
                break;

            case MSG_DISMISS_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle dismissProgress()");
                this.progressTracking.stopProgress();
                break;

            case MSG_SET_NAVIGATION:
                Log.i("PRELOAD_INFO", "About to handle setNavigationUI()");
                // msg.obj must hold a Boolean; a null or any other type fails here with an
                // exception.
                boolean shouldShowCloseButton = (Boolean) msg.obj;
                this.webViewGroup.setNavigationUI(contextRef.get(), shouldShowCloseButton);
                break;

            case MSG_ON_RESUME:
                // During a social interaction only the overlay is shown; otherwise the light box's
                // web view is taken from its LinearLayout parent, which clears every sibling too,
                // and pushed on top. If that parent is the group itself, the group empties and the
                // web view comes back as its only child.
                if (this.lightBoxInteraction.isHandlingSocialInteraction()) {
                    this.progressTracking.startProgress();
                } else {
                    Log.i("PRELOAD_INFO", "About to handle onResume()");
                    WebView webView = this.lightBoxInteraction.getWebView();
                    LinearLayout parent = (LinearLayout)webView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    this.webViewGroup.push(webView);
                }
                break;

            case MSG_ON_PROGRESS:
                Log.i("PRELOAD", "About to handle onProgress()");
                // arg1 carries the progress value passed to the overlay.
                this.progressTracking.onProgress(msg.arg1);
                break;
        }
    }

}
