/*
 * Uses a LinearLayout as a stack of web views whose top is child index 0: push inserts at the
 * front, peek reads index 0, and pop removes it and makes the next child visible. Other methods
 * hide every child, replace all children with one view, set the visibility of the top view and the
 * layout together, and show or hide the system navigation bar. Most methods do nothing when the
 * layout is null, but count and setNavigationUI use it without that check.
 */
package com.evtetec.id.android.webviewinteraction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.evtetec.id.android.DIDUtils;

public class DIDWebViewGroup {

    private LinearLayout webViewGroup;

    public DIDWebViewGroup(LinearLayout webViewGroup) {
        this.webViewGroup = webViewGroup;
        // Only on API levels 12 through 20 is the layout switched to a software layer; other
        // levels keep their default layer type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.webViewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    View peek() {
        Log.i("PRELOAD_INFO", "top web view being looked at.");
        return this.webViewGroup == null ? null : this.webViewGroup.getChildAt(0);
    }

    public void push(View v) {
        Log.i("PRELOAD_INFO", "pushing web view.");
        if (this.webViewGroup != null) {
            this.webViewGroup.addView(v, 0);
        }
    }

    void pop() {
        Log.i("PRELOAD_INFO", "popping a webview");
        if (this.webViewGroup != null) {
            // A child must exist at index 0; DIDWebViewStateHandler checks peek before calling
            // pop.
            this.webViewGroup.removeViewAt(0);
            View newTop = this.webViewGroup.getChildAt(0);
            if (newTop != null) {
                newTop.setVisibility(View.VISIBLE);
            }
        }
    }

    void restoreWebView(final View webView) {
        Log.i("PRELOAD_INFO", "restoring a webview");
        if (this.webViewGroup != null) {
            // Clearing first leaves the given view as the only child, so it is also the top at
            // index 0.
            this.webViewGroup.removeAllViews();
            this.webViewGroup.addView(webView);
            this.webViewGroup.invalidate();
        }
    }

    void hideAll() {
        Log.i("PRELOAD_INFO", "hiding all webviews");
        if (this.webViewGroup != null) {
            int count = this.webViewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                this.webViewGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    void setTopWebViewState(int state) {
        if (this.webViewGroup != null) {
            View topWebView = this.webViewGroup.getChildAt(0);
            if (topWebView != null) {
                // The layout takes the same state, so GONE hides the whole group and VISIBLE shows
                // it again.
                topWebView.setVisibility(state);
                this.webViewGroup.setVisibility(state);
            }
        }
    }

    public int count() {
        return this.webViewGroup.getChildCount();
    }

    @SuppressLint("NewApi")
    void setNavigationUI(Context context, boolean showCloseButton) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && DIDUtils.isContextAlive(context)) {
            // Simply hide/show the Navigation Bar.
            boolean isNavigationBarShowing = (this.webViewGroup.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            if (!isNavigationBarShowing && showCloseButton) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.webViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    this.webViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } else if (isNavigationBarShowing && !showCloseButton) {
                // Flags add up by API level: on API 19 the value is HIDE_NAVIGATION, LAYOUT_STABLE
                // and IMMERSIVE together, while on API 15 it is HIDE_NAVIGATION alone.
                int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                this.webViewGroup.setSystemUiVisibility(flags);
            }
        }
    }
}
