/*
 * Shows and hides the full-screen view a WebView hands over, such as HTML5 video, in place of the
 * page's content view. It holds the one displayed custom view and its callback between
 * onShowCustomView and onHideCustomView, and a non-null mCustomView marks that one is on screen.
 * initClient must run before the WebView first asks to show a custom view. Hiding the content view
 * is what the activity's Back handling checks before calling onHideCustomView.
 */
package com.solrotix.web;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrotix.sharedcomponents.R;

public class EspnWebChromeClient extends WebChromeClient {
  private static final String TAG = EspnWebChromeClient.class.getSimpleName();

  private Activity mActivity = null;
  private FrameLayout mCustomViewContainer;

  private View mCustomView;
  private CustomViewCallback mCustomViewCallback;
  private View mVideoProgressView;

  private View mContentView;
  private WebView mWebView = null;

  public EspnWebChromeClient(Activity activity, WebView webView) {
    mActivity = activity;
    mWebView = webView;
  }

  public void initClient(View customView,
                         FrameLayout customViewContainer, View contentView) {
    this.mCustomView = customView;
    this.mCustomViewContainer = customViewContainer;
    this.mContentView = contentView;
  }

  public void onShowCustomView(View view, CustomViewCallback callback) {
    // A second request while one view is already shown is refused at once by reporting it hidden.
    if (this.mCustomView != null && callback != null) {
      callback.onCustomViewHidden();
    } else {
      // The content view is hidden even when the view cannot be attached below.
      mContentView.setVisibility(View.GONE);
      if (mCustomViewContainer != null
          && mActivity != null
          && !mActivity.isFinishing()) {
        mCustomViewContainer.addView(view);
        this.mCustomView = view;
        this.mCustomViewCallback = callback;
        mCustomViewContainer.setVisibility(View.VISIBLE);
        mCustomViewContainer.bringToFront();
      }
    }
  }

  public void onHideCustomView() {
    try {
      if (mCustomView == null || mContentView == null || mCustomViewContainer == null) {
        return;
      }
      mCustomViewContainer.removeView(mCustomView);
      // Clearing the field lets the next onShowCustomView be accepted rather than refused.
      mCustomView = null;
      mCustomViewContainer.setVisibility(View.GONE);
      mCustomViewCallback.onCustomViewHidden();
      mContentView.setVisibility(View.VISIBLE);
      if (mWebView != null)
        mWebView.reload();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }


  public View getVideoLoadingProgressView() {
    // Inflated once and reused on later calls.
    if (mVideoProgressView == null) {
      LayoutInflater inflater = LayoutInflater.from(mActivity);
      mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
    }
    return mVideoProgressView;
  }
}
