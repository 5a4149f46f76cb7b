package com.solrotix.web;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.solrotix.adsdk.AdClientCallbacks;
import com.solrotix.sharedcomponents.R;
import com.solrotix.utilities.EspnUtils;
import com.solrotix.video.EspnVideoPlayer;

import java.util.Map;

public abstract class EspnWebBrowserActivity extends Activity implements WebViewHelper,
    ShareActionProvider.OnShareTargetSelectedListener, AdClientCallbacks,
    EspnSimpleLinkLanguage.EspnLinkLanguageListener {

  /**
   * Extra keys to get data from intent.
   */
  public static final String BROWSER_URL = "browser_url"; // url to load on start.
  public static final String BROWSER_DBL_CLK_KEY = "browser_dbl_clk_key"; // Key required for getting DBL ads.
  public static final String BROWSER_LOAD_AD = "browser_load_ad"; // Set to true if you want to load an ad.
  public static final String BROWSER_CURRENT_ZONE = "browser_current_zone"; // Current navigation zone for metrics calls.
  public static final String BROWSER_CURRENT_SECTION = "browser_current_section"; // Current navigation section for dbl ads.
  public static final String BROWSER_ANIMATE = "browser_animate"; // If you want to slide up and down when this page loads and closes.
  public static final String BROWSER_ALLOW_OPENING_IN_NATIVE_BROWSER = "browser_allow_opening_in_native_browser"; // If you want to enable "Open In Browser" menu option.
  public static final String BROWSER_ALLOW_REFRESH = "browser_allow_refresh"; // If you want to enable the refresh option.
  public static final String BROWSER_ALLOW_SHARE = "browser_allow_share"; // If you want to enable the share option.
  public static final String BROWSER_ALLOW_WEB_HISTORY_NAVIGATING = "browser_allow_web_history_navigating";
  // If you want to enable web history back and forth functionalities in the options menu. By default it won't.
  public static final String BROWSER_CUSTOM_ERROR_MESSAGE = "browser_custom_error_message"; // UI message if a loading error occurs.
  public static final String BROWSER_TOAST_CUSTOM_ERROR_MESSAGE = "browser_toast_custom_error_message"; // Toast message if a loading error occurs.
  private static final int TOAST_LENGTH = Toast.LENGTH_SHORT;
  // Length of time message will be displayed.

  /**
   * Flags used below.
   */
  protected String mDblClkKey;
  protected boolean mLoadAd;
  protected String mCurrentZone;
  protected String mCurrentSection;
  private boolean mAnimate;
  private boolean mAllowOpeningInNativeBrowser;
  private boolean mAllowRefresh;
  private boolean mAllowShare;
  private boolean mAllowWebHistoryNavigating;
  private String mCustomErrorMessage = null;
  private String mToastCustomErrorMessage = null;

  /**
   * This should be the one and only one view that should be recalculated when your ad loads or refreshes.
   */
  protected View mAdSafeView;
  /**
   * This is your ad container. It should always be invisible, and only be visible if the ad is the one getting loaded.
   */
  protected ViewGroup mAdContainer;
  private BrowserWebView mWebView;
  private ShareActionProvider mShareActionProvider;
  private ProgressBar mProgressBar;
  private String mUrl;
  private boolean mRefreshMode;

  private EspnWebChromeClient mWebChromeClient = null;
  private View mCustomView = null;

  /**
   * Closes Browser with closing animation if requested.
   */
  public void closeBrowser() {
    finish();
    if (mAnimate) {
      overridePendingTransition(R.anim.activity_no_anim, R.anim.slide_down);
    }
  }

  public void finish() {
    super.finish();
    if (mAnimate) {
      overridePendingTransition(R.anim.activity_no_anim, R.anim.slide_down);
    }
  }

  /**
   * Called when the ad finishes loading. You don't really need to override this. It is just a nice
   * place to warn you the ad is ready.
   */
  public void onAdLoaded() {
    if (mAdSafeView.getVisibility() == View.GONE) {
      mAdSafeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called when the ad fails to loads.
   */
  public void onAdLoadFail() {
    if (mAdSafeView.getVisibility() == View.VISIBLE) {
      mAdSafeView.setVisibility(View.GONE);
    }
  }

  /**
   * Not used. See {@link AdClientCallbacks#onAdExpanded()}
   */
  public void onAdExpanded() {
  }

  /**
   * Not used. See {@link AdClientCallbacks#onAdCollapsed()}
   */
  public void onAdCollapsed() {
  }

  /**
   * Not used. See {@link AdClientCallbacks#onAdDismissed()}
   */
  public void onAdDismissed() {
  }

  @Override
  public void onBackPressed() {
    if (mWebView.getVisibility() == View.GONE) { // full-screen video: Back only leaves it
      hideCustomView();
    } else if (mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.browser, menu);
    if (!mAllowOpeningInNativeBrowser) {
      menu.removeItem(menu.findItem(R.id.in_app_browser_open_native).getItemId());
    }

    if (!mAllowRefresh) {
      menu.removeItem(menu.findItem(R.id.in_app_browser_refresh).getItemId());
    }

    MenuItem item = menu.findItem(R.id.in_app_browser_share);
    if (mAllowShare) {
      mShareActionProvider = new ShareActionProvider(this);
      mShareActionProvider.setOnShareTargetSelectedListener(this);
      item.setActionProvider(mShareActionProvider);
      setShareIntent();
    } else {
      menu.removeItem(item.getItemId());
    }

    if (!mAllowWebHistoryNavigating) {
      menu.removeItem(menu.findItem(R.id.in_app_browser_forward).getItemId());
      menu.removeItem(menu.findItem(R.id.in_app_browser_back).getItemId());
    }
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = true;

    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {//CLOSE
      finish();
      if (mAnimate) {
        overridePendingTransition(R.anim.activity_no_anim, R.anim.slide_down);
      }
    } else if (itemId == R.id.in_app_browser_open_native) {
      openNativeBrowser();
    } else if (itemId == R.id.in_app_browser_back) {
      if (mWebView.canGoBack()) {
        mWebView.goBack();
      }
    } else if (itemId == R.id.in_app_browser_forward) {
      if (mWebView.canGoForward()) {
        mWebView.goForward();
      }
    } else if (itemId == R.id.in_app_browser_refresh) {
      mWebView.reload();
    } else if (itemId == R.id.in_app_browser_share) {
      setShareIntent();
      // Started from the application context, so a new task is required.
      getApplicationContext().startActivity(
          getShareIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      retVal = super.onOptionsItemSelected(item);
    } else {
      retVal = super.onOptionsItemSelected(item);
    }

    return retVal;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (mAllowRefresh) {
      MenuItem refreshItem = menu.findItem(R.id.in_app_browser_refresh);
      if (refreshItem != null) {
        if (mRefreshMode) { // if mRefreshMode setup refresh cancel view
          refreshItem.setActionView(R.layout.refresh_bar);//refresh bar action view
        } else { // setup refresh view
          refreshItem.setIcon(R.drawable.refresh);
        }
      }
    }

    if (mAllowWebHistoryNavigating) {

      MenuItem forward = menu.findItem(R.id.in_app_browser_forward);
      if (mWebView.canGoForward() && forward != null) {
        forward.setIcon(R.drawable.browser_forward);
      } else if (forward != null) {
        forward.setIcon(R.drawable.browser_forward_disabled);
      }

      MenuItem backward = menu.findItem(R.id.in_app_browser_back);
      if (mWebView.canGoBack() && backward != null) {
        backward.setIcon(R.drawable.browser_back);
      } else if (backward != null) {
        backward.setIcon(R.drawable.browser_back_disabled);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
    trackShare(intent);
    return true;
  }

  public void setBackEnabled(boolean enabled) {
    invalidateOptionsMenu();
  }

  public void setForwardEnabled(boolean enabled) {
    invalidateOptionsMenu();
  }

  @SuppressWarnings("deprecation")
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    if (mCustomErrorMessage != null) {
      view.loadData(mCustomErrorMessage, "text/html; charset=UTF-8", null);
    }

    if (mToastCustomErrorMessage != null) {
      Toast.makeText(getApplicationContext(), mToastCustomErrorMessage, TOAST_LENGTH).show();
    }
  }

  public void setLoadingAnimationVisibility(boolean visible) {
    if (visible) {
      startRefresh();
    } else {
      stopRefresh();
    }

  }

  public void showBrowser(String url) {
  }

  public void startRefresh() {
    mRefreshMode = true;
    mProgressBar.setVisibility(View.VISIBLE);
    invalidateOptionsMenu();
  }

  public void stopRefresh() {
    mRefreshMode = false;
    mProgressBar.setVisibility(View.GONE);
    invalidateOptionsMenu();

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browser);
    mWebView = (BrowserWebView) findViewById(R.id.espn_browser_web_view);
    mWebView.setHelper(this);
    mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    mWebView.addJavascriptInterface(new EspnSimpleLinkLanguage(this, this), "linklanguage");

    Intent intent = getIntent();
    mUrl = intent.getStringExtra(BROWSER_URL);
    mDblClkKey = intent.getStringExtra(BROWSER_DBL_CLK_KEY);
    mLoadAd = intent.getBooleanExtra(BROWSER_LOAD_AD, true);
    mCurrentZone = intent.getStringExtra(BROWSER_CURRENT_ZONE);
    mCurrentSection = intent.getStringExtra(BROWSER_CURRENT_SECTION);
    mAnimate = intent.getBooleanExtra(BROWSER_ANIMATE, false);
    mAllowOpeningInNativeBrowser =
        intent.getBooleanExtra(BROWSER_ALLOW_OPENING_IN_NATIVE_BROWSER, false);
    mAllowRefresh = intent.getBooleanExtra(BROWSER_ALLOW_REFRESH, false);
    mAllowShare = intent.getBooleanExtra(BROWSER_ALLOW_SHARE, false);
    mAllowWebHistoryNavigating =
        intent.getBooleanExtra(BROWSER_ALLOW_WEB_HISTORY_NAVIGATING, false);
    mAdContainer = (ViewGroup) findViewById(R.id.espn_browser_ad_container);
    mAdSafeView = findViewById(R.id.espn_browser_ad_safe);
    mCustomErrorMessage = intent.getStringExtra(BROWSER_CUSTOM_ERROR_MESSAGE);
    mToastCustomErrorMessage = intent.getStringExtra(BROWSER_TOAST_CUSTOM_ERROR_MESSAGE);

    FrameLayout customViewContainer =
        (FrameLayout) findViewById(R.id.fullscreen_custom_content);
    mWebChromeClient = new EspnWebChromeClient(this, mWebView);
    mWebChromeClient.initClient(mCustomView, customViewContainer, mWebView);
    mWebView.setWebChromeClient(mWebChromeClient);

    ActionBar ab = getActionBar();
    if (ab != null) {
      ab.setTitle("Close");
      ab.setDisplayShowHomeEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
    }
  }

  protected void onPostCreate(Bundle savedInstanceState) {
    String url = mUrl;
    Map<String, String> params = getAdditionalParamsForUrl(mUrl);

    if (params != null) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        url = EspnUtils.addParamToUrl(url, param.getKey(), param.getValue());
      }
    }

    mWebView.loadUrl(url);

    loadAd();
    super.onPostCreate(savedInstanceState);
  }

  protected void onPause() {
    if (mWebView != null) {
      mWebView.pause();
    }
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
    if (mWebView != null) {
      mWebView.resume();
    }
  }

  /**
   * @return Intent used to share the current url.
   */
  private Intent getShareIntent() {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    String processUrl = mWebView.getUrl();
    if (TextUtils.isEmpty(processUrl)) {
      processUrl = mUrl;
    }
    processUrl = processShareUrl(processUrl);
    sendIntent.putExtra(Intent.EXTRA_TEXT, processUrl);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
    sendIntent.setType("text/plain");
    return sendIntent;
  }

  protected abstract String processShareUrl(String url);

  /**
   * Loads a default ad.
   */
  protected abstract void loadAd();

  /**
   * This method will be called in the {@link EspnWebBrowserActivity#onPostCreate(Bundle)}. Do
   * whatever you need to processes this to be added to the url.
   *
   * @return Map with parameters, or null if not parameters are needed.
   */
  protected abstract Map<String, String> getAdditionalParamsForUrl(String url);

  /**
   * Open url in native browser.
   */
  private void openNativeBrowser() {
    String url = mWebView.getUrl();
    if (TextUtils.isEmpty(url)) {
      url = mUrl;
    }
    url = processOpenNativeUrl(url);
    if (!url.contains("http://") && !url.contains("https://")) {
      url = "http://" + url;
    }
    Intent i = new Intent(Intent.ACTION_VIEW);
    if (!TextUtils.isEmpty(url)) {
      i.setData(Uri.parse(url));
      startActivity(i);
    }
  }

  /**
   * @return change url
   */
  protected abstract String processOpenNativeUrl(String url);

  private void setShareIntent() {
    if (mShareActionProvider != null) {
      mShareActionProvider.setShareIntent(getShareIntent());
    }
  }

  /**
   * Called when a share target is selected, to do any tracking.
   */
  protected abstract void trackShare(Intent callBackIntent);

  public void startVideo(String url) {
    Uri uri = Uri.parse(url);
    EspnVideoPlayer.newPlayer(this).setContentUri(uri).play();
  }

  public void hideCustomView() {
    if (mWebChromeClient != null) {
      mWebChromeClient.onHideCustomView();
    }
  }

}
