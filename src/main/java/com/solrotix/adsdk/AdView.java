/*
 * Shows one ad creative inside a frame layout and moves it between a collapsed and an expanded
 * state. The constructor inflates an image view for image creatives, a script-enabled web view for
 * HTML creatives, a pager that is inflated later, and a close button. displayFirstAdComponent then
 * shows component 0 at its scaled size. A tap on the image either opens the click-through link or
 * starts ExpandTask, which loads the remaining components off the UI thread and pages through
 * components 1 onward while resizing the view. HTML creatives call the bridge object from script
 * instead, and every link goes through handleUriAction, which opens a player, a callback or a view
 * intent and reports an analytics event.
 */
package com.solrotix.adsdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solrotix.sharedcomponents.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.URL;
import java.util.List;

/**
 * Holds the ad's size in mCurrentWidth and mCurrentHeight and its state in mExpandState; the
 * resize, click and tracking paths below all read and write these fields on the UI thread.
 */
public class AdView extends FrameLayout {

    /**
     * Event names passed as the first argument of shouldTrackAnalyticsEvent; each marks a
     * different user action on the ad.
     */
    public static final String CLICK_TO_WEB_VIEW = "clicktowebview";
    public static final String CLICK_FROM_EXPAND_TO_WEB_VIEW = "clickfromexpandtowebview";
    public static final String CLICK_TO_VIDEO = "clicktovideo";
    public static final String CLICK_TO_EXPAND = "expand";
    public static final String CLICK_TO_CLOSE = "close";
    public static final String SWIPE_ON_EXPANDED = "expandwithswipe";
    /**
     * Bundle key shared by writeToBundle and getCreativeFromBundle, so both must keep using this
     * same constant.
     */
    private static final String KEY_MOBILE_CREATIVE = "mobile_creative";
    private static final float CIRCLE_INDICATOR_RADIUS = 12F;
    private final ImageView mAdImageView;
    private final WebView mAdWebView;
    private final MobileCreative mMc;
    private final ViewStub mViewPagerStub;
    private final Context mContext;
    private final AdClientCallbacks mCallbacks;
    private final ImageView mAdCloseImage;
    private final CirclePageIndicator mCircleIndicator;
    private final AdWebChromeClient mAdWebChromeClient;

    /**
     * Inflated from mViewPagerStub on the first expansion only, so it stays null until ExpandTask
     * has finished once.
     */
    private ViewPager mViewPager;
    /**
     * Set together with mCustomView while a web page shows full-screen content, and told to hide
     * when that view is removed.
     */
    private WebChromeClient.CustomViewCallback mCustomCallback;
    private int mChildGravity;
    private View mCustomView;
    /**
     * True after an expand animation ends and false after a collapse; it decides whether a tap
     * opens the link or expands, and which click event is reported.
     */
    private boolean mExpandState;
    private boolean mDebug;
    /**
     * Target size in pixels that setLayoutParams forces on this view; both fields stay 0 until a
     * component is displayed or resized.
     */
    private int mCurrentWidth;
    private int mCurrentHeight;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    AdView(final Context context, final MobileCreative mc, final int childGravity,
           final AdClientCallbacks callbacks, final boolean debug) {

        // Constructed only from inside this package; the caller must pass a non-null creative, and
        // callbacks may be null, since every callback use below is guarded.
        super(context, null, 0);
        mContext = context;
        mCallbacks = callbacks;
        mDebug = debug;
        if (mDebug) {
            Toast.makeText(context, "Ad Client Debug Mode Active", Toast.LENGTH_SHORT).show();
        }
        /* Set the child gravity for the contents of this view */
        if (childGravity != 0) {
            mChildGravity = childGravity;
        } else {
            mChildGravity = Gravity.BOTTOM;
        }

        // The check comes before inflation, so a null creative fails fast and no child views are
        // built.
        if (mc == null) {
            throw new IllegalArgumentException("Mobile Creative cannot be null!");
        }
        mMc = mc;
        LayoutInflater.from(context).inflate(R.layout.ad_view_layout, this, true);

        mAdImageView = (ImageView) findViewById(R.id.ad_image_button);
        FrameLayout.LayoutParams childParams = (LayoutParams) mAdImageView.getLayoutParams();
        childParams.gravity = mChildGravity;
        // Image creatives are type 0, because displayFirstAdComponent sets a bitmap only for that
        // type; this listener therefore handles taps on image ads only.
        mAdImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Check that we have properly filled out models */
                if ((mMc == null) || (mMc.getCurrentAdUnit() == null)) {
                    return;
                }
                AdUnit currentUnit = mMc.getCurrentAdUnit();
                AdComponent currentComponent = currentUnit.getCurrentAdComponent();
                if (currentComponent == null) {
                    return;
                }
                // For landing ads, only an image unit opens its link. For expand ads, a tap on the
                // collapsed ad starts the expansion, and a tap on the expanded ad opens the
                // current component's link.
                switch (currentUnit.getInteractionType()) {
                    case INTERACTION_TYPE_LANDING:
                        switch (currentUnit.getType()) {
                            case 0:
                                /* Open the click through URI */
                                handleUriAction(currentComponent.getClickThroughUrl(),
                                        currentComponent.shouldOpenInNativeBrowser());
                                break;
                            default:
                                break;
                        }
                        break;
                    case INTERACTION_TYPE_EXPAND_SWIPE:
                        // Fall through
                    case INTERACTION_TYPE_EXPAND:
                        if (mExpandState) {
                            handleUriAction(currentComponent.getClickThroughUrl(),
                                    currentComponent.shouldOpenInNativeBrowser());
                        } else {
                            if (mCallbacks != null) {
                                mCallbacks.shouldTrackAnalyticsEvent(CLICK_TO_EXPAND, mMc.getCreativeID(),
                                        mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                                .toString());
                            }
                            // Runs on a background thread because it may load every secondary
                            // creative; the UI is touched only in onPostExecute.
                            new ExpandTask().execute();
                        }
                    default:
                        break;
                }
            }
        });
        // Hidden until displayFirstAdComponent shows either this view or the web view, depending
        // on the unit type.
        mAdImageView.setVisibility(View.GONE);

        mAdWebView = (WebView) findViewById(R.id.ad_webview);
        childParams = (LayoutParams) mAdWebView.getLayoutParams();
        childParams.gravity = mChildGravity;
        // Scripts, DOM storage and a database under the app's database directory are enabled so
        // that HTML creatives can run and keep state across loads.
        mAdWebView.getSettings().setJavaScriptEnabled(true);
        mAdWebView.getSettings().setDatabaseEnabled(true);
        mAdWebView.getSettings().setDatabasePath(context.getDatabasePath("ad_web_view.db").getPath());
        mAdWebView.getSettings().setDomStorageEnabled(true);
        // Allows media to autoplay without a tap; the setter exists only from API 17, so older
        // devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAdWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        mAdWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mAdWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support together with automatic window opening makes window.open reach
        // AdWebChromeClient.onCreateWindow, which sends the link to handleUriAction instead of
        // opening a new window.
        mAdWebView.getSettings().setSupportMultipleWindows(true);
        mAdWebView.getSettings().setNeedInitialFocus(false);
        mAdWebChromeClient = new AdWebChromeClient();
        mAdWebView.setWebChromeClient(mAdWebChromeClient);
        mAdWebView.setWebViewClient(new WebViewClient());
        // Exposes AndroidBridge to page scripts under this name; only its methods annotated with
        // JavascriptInterface can be called from script.
        mAdWebView.addJavascriptInterface(new AndroidBridge(), "linklanguage");
        mAdWebView.setVerticalScrollBarEnabled(false);
        mAdWebView.setHorizontalScrollBarEnabled(false);
        // Not focusable, so the ad never takes keyboard or initial focus from the host screen.
        mAdWebView.setFocusable(false);
        mAdWebView.setVisibility(View.GONE);

        mViewPagerStub = (ViewStub) findViewById(R.id.view_pager_stub);

        mAdCloseImage = (ImageView) findViewById(R.id.close_image);
        mAdCloseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the unit to component 0 before collapsing, because animateViewCollapse
                // sizes the view from the current component, and component 0 is the collapsed
                // creative.
                mMc.getCurrentAdUnit().setCurrentAdComponent(0);
                if (mCallbacks != null) {
                    mCallbacks.shouldTrackAnalyticsEvent(CLICK_TO_CLOSE, mMc.getCreativeID(),
                            mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                    .toString());
                }
                // Removes any full-screen video view the page opened before the collapse animation
                // starts.
                if (mAdWebChromeClient != null) {
                    mAdWebChromeClient.onHideCustomView();
                }
                animateViewCollapse();
            }
        });
        mAdCloseImage.setVisibility(View.GONE);

        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        mCircleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mCallbacks != null) {
                    mCallbacks.shouldTrackAnalyticsEvent(SWIPE_ON_EXPANDED, mMc.getCreativeID(),
                            mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                    .toString());
                }
                // The pager holds components 1 onward, so page p is component p + 1. For example,
                // with three components, selecting page 1 makes component 2 current.
                mMc.getCurrentAdUnit().setCurrentAdComponent(position + 1);
                AdComponent ad = mMc.getCurrentAdUnit().getCurrentAdComponent();
                // Each component's tracking URL is pinged at most once, guarded by the flag on the
                // component itself, so swiping back to a page sends no second ping.
                if (!ad.isCreativeTracked()) {
                    AdTracking.pingTrackingUrl(mContext, ad.getTrackingUrl(), mDebug);
                    ad.setCreativeTracked();
                }
            }
        });
        mCircleIndicator.setVisibility(View.GONE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Whatever width and height the caller passes are replaced by the stored target size, so
        // parents and layout code cannot change the ad's dimensions; only the code that updates
        // mCurrentWidth and mCurrentHeight can.
        if (params.height != mCurrentHeight) {
            params.height = mCurrentHeight;
        }
        if (params.width != mCurrentWidth) {
            params.width = mCurrentWidth;
        }
        super.setLayoutParams(params);
    }

    /**
     * Saves the whole creative, which must be Serializable, so that a rebuilt view can be given it
     * again through getCreativeFromBundle.
     */
    void writeToBundle(final Bundle outState) {
        outState.putSerializable(KEY_MOBILE_CREATIVE, mMc);
    }

    static MobileCreative getCreativeFromBundle(final Bundle inState) {
        // Returns null when the bundle has no entry under the key; the cast fails if another type
        // was stored there.
        return (MobileCreative) inState.getSerializable(KEY_MOBILE_CREATIVE);
    }

    /**
     * This should only be called from the UI thread in order to appear properly.
     */
    private void animateViewCollapse() {
        // INVISIBLE rather than GONE keeps the image's layout slot during the resize, and the
        // image is shown again when the animation ends.
        mAdImageView.setVisibility(View.INVISIBLE);

        // Hide the circle indicator while collapsed
        mCircleIndicator.setVisibility(View.GONE);
        hideCloseButton();

        // Image units animate to component 0's size natively. HTML units (types 1 and 2) instead
        // call the page's closeAd function and leave any resizing to the page.
        switch (mMc.getCurrentAdUnit().getType()) {
            case 0:
                AdComponent ad = mMc.getCurrentAdUnit().getCurrentAdComponent();

                float scale = AdUtils.getDeviceUiScale(mContext);
                // Scales the component's size by the device UI scale, adding 0.5 before truncating
                // to round to the nearest pixel. For example, a height of 50 at scale 2.625 gives
                // 131.25 + 0.5 = 131.75, which becomes 131.
                int height = (int) ((ad.getHeight() * scale) + 0.5f);
                int width = (int) ((ad.getWidth() * scale) + 0.5f);

                // The size is stored before the animation starts, so any setLayoutParams call made
                // during the animation already uses the collapsed size.
                mCurrentWidth = width;
                mCurrentHeight = height;
                Animation an = getAnimation(width, height, null);
                an.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Does not show circle indicator.

                        mViewPager.setVisibility(View.GONE);
                        mAdImageView.setVisibility(View.VISIBLE);
                        // The collapsed state and the onAdCollapsed callback come only after the
                        // animation ends, so a tap during the animation is still handled as a tap
                        // on the expanded ad.
                        setCollapsed();
                    }
                });
                startAnimation(an);
                break;
            case 1:
            case 2:
                mAdWebView.loadUrl("javascript:closeAd();");
                break;
            default:
                break;
        }
    }

    private void animateViewExpand() {
        // Called from onPostExecute after ExpandTask has made component 1 current, so the target
        // size is that of the first expanded page.
        AdComponent ad = mMc.getCurrentAdUnit().getCurrentAdComponent();

        float scale = AdUtils.getDeviceUiScale(mContext);
        // The same rounding as the collapse path: a width of 320 at scale 1.5 gives 480.0 + 0.5 =
        // 480.5, which becomes 480 pixels.
        int height = (int) ((ad.getHeight() * scale) + 0.5f);
        int width = (int) ((ad.getWidth() * scale) + 0.5f);
        mCurrentWidth = width;
        mCurrentHeight = height;

        // The pager is shown before the animation so it grows along with the view, while the
        // collapsed image is kept invisible but still laid out.
        mViewPager.setVisibility(View.VISIBLE);
        mAdImageView.setVisibility(View.INVISIBLE);
        Animation expandAnimation = getAnimation(width, height, null);
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // For now, we don't care if an animation started.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // We do nothing on repeat, we only care when an animation ends
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                switch (mMc.getCurrentAdUnit().getType()) {
                    case 0:
                        mAdImageView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Only swipe-style expand units show the page indicator; plain expand units show
                // only the close button.
                if (mMc.getCurrentAdUnit().getInteractionType() == AdInteractionType.INTERACTION_TYPE_EXPAND_SWIPE) {
                    mCircleIndicator.setVisibility(View.VISIBLE);
                }
                showCloseButton();
                setExpanded();
            }
        });
        startAnimation(expandAnimation);

    }

    private void setExpanded() {
        mExpandState = true;

        if (mCallbacks != null) {
            mCallbacks.onAdExpanded();
        }

    }

    private void setCollapsed() {
        mExpandState = false;

        if (mCallbacks != null) {
            mCallbacks.onAdCollapsed();
        }

    }

    private void showCloseButton() {
        // Fresh layout params are built each time, so the close button always sits at the top
        // right of the whole view, whatever the child gravity.
        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.TOP | Gravity.RIGHT;
        mAdCloseImage.setLayoutParams(rlp);

        mAdCloseImage.setVisibility(View.VISIBLE);
    }

    private void hideCloseButton() {
        mAdCloseImage.setVisibility(View.GONE);
    }

    /**
     * Builds the resize animation used for every size change so animations are consistent.
     *
     * @return an {@link android.view.animation.Animation} object
     */
    private Animation getAnimation(int width, int height, String direction) {
        mMc.getCurrentAdUnit().getAnimationDirection(direction).ordinal();

        // The animation works on this AdView itself, so the image, web view and pager all move
        // with it.
        ResizeAnimation an = new ResizeAnimation(this, width, height);
        an.setDuration(500);
        an.setFillAfter(true);
        return an;
    }

    /**
     * Sends a link to the player for video links, and otherwise to the browser or to a callback;
     * an empty or null link does nothing and reports no event.
     */
    void handleUriAction(String linkUri, boolean useInternalBrowser) {
        if (TextUtils.isEmpty(linkUri)) {
            return;
        }
        Uri uri = Uri.parse(linkUri);

        // MP4, 3GP and M3U8 links are opened as video
        String linkUriString = uri.toString();
        // A link counts as video when the string contains the extension in all-lowercase or
        // all-uppercase anywhere, even in a query string. A link with ".Mp4" matches neither and
        // takes the browser path.
        if (linkUriString.contains(".mp4") || linkUriString.contains(".3gp") || linkUriString.contains(".m3u8") ||
                linkUriString.contains(".MP4") || linkUriString.contains(".3GP") || linkUriString.contains(".M3U8")) {

            // The host app can take over video playback; otherwise a view intent with a video MIME
            // type lets the system choose a player.
            if (mCallbacks != null && mCallbacks.shouldOverrideVideoOpening(linkUri)) {
                mCallbacks.openVideoAtUrl(linkUri);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // NEW_TASK is needed because mContext may not be an Activity, and starting an
                // activity from a non-Activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (mDebug) {
                        AdUtils.showErrorDialog(mContext,
                                mContext.getString(R.string.failed_to_load_web_browser_title),
                                mContext.getString(R.string.failed_to_load_web_browser_message),
                                linkUri);
                    }
                }
            }
            // The video event is reported whether playback went to the callback, started, or
            // failed to find a player.
            if (mCallbacks != null) {
                mCallbacks.shouldTrackAnalyticsEvent(CLICK_TO_VIDEO, mMc.getCreativeID(),
                        mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                .toString());
            }
        } else {

            // When useInternalBrowser is true the callback is never asked, and a view intent
            // always opens the link; the callback is consulted only when the flag is false.
            if (mCallbacks != null && mCallbacks.shouldOverrideBrowserOpening(linkUri)
                    && !useInternalBrowser) {
                mCallbacks.openBrowserWithUrl(linkUri);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (mDebug) {
                        AdUtils.showErrorDialog(mContext,
                                mContext.getString(R.string.failed_to_load_web_browser_title),
                                mContext.getString(R.string.failed_to_load_web_browser_message),
                                linkUri);
                    }
                }
            }

            // The reported event depends on whether the link was opened from the expanded ad or
            // from the collapsed ad.
            if (mExpandState) {
                if (mCallbacks != null) {
                    mCallbacks.shouldTrackAnalyticsEvent(CLICK_FROM_EXPAND_TO_WEB_VIEW, mMc.getCreativeID(),
                            mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                    .toString());
                }
            } else {
                if (mCallbacks != null) {
                    mCallbacks.shouldTrackAnalyticsEvent(CLICK_TO_WEB_VIEW, mMc.getCreativeID(),
                            mMc.getAdvertiserName(), mMc.getCurrentAdUnit().getInteractionType()
                                    .toString());
                }
            }
        }
    }

    /**
     * Changes only later behaviour, such as error dialogs and tracking pings; the toast from the
     * constructor is not shown again.
     */
    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    /**
     * Notifies the host first, then hides the view, loads a blank page so the creative's scripts
     * and media stop, and detaches the view from its parent.
     */
    public void dismissAd() {
        if (mCallbacks != null) {
            mCallbacks.onAdDismissed();
        }
        setVisibility(View.GONE);
        if (mAdWebView != null) {
            mAdWebView.loadUrl("about:blank");
        }
        ViewParent vg = getParent();
        if ((vg != null) && (vg instanceof ViewGroup)) {
            ((ViewGroup) vg).removeView(this);
        }
    }

    public String getAdvertisementName() {
        // Returns the creative ID, or an empty string when no creative is present.
        return (mMc != null) ? mMc.getCreativeID() : "";
    }

    public String getAdvertiserName() {
        return (mMc != null) ? mMc.getAdvertiserName() : "";
    }

    public String getAdType() {
        // Unlike the two getters above, this one does not check mMc for null.
        return mMc.getCurrentAdUnit().getInteractionType().toString();
    }

    /**
     * Resets the ad to its collapsed first component and shows it; this must run before any tap or
     * bridge call, because only it makes the matching child view visible.
     */
    void displayFirstAdComponent() {

        mMc.getCurrentAdUnit().setCurrentAdComponent(0);
        AdComponent ad = mMc.getCurrentAdUnit().getCurrentAdComponent();

        this.setVisibility(View.VISIBLE);

        switch (mMc.getCurrentAdUnit().getType()) {
            case 0:
                mAdImageView.setImageBitmap(ad.getBitmap());
                mAdImageView.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Both HTML types are loaded the same way
            case 2:
                // Both HTML types load the component's HTML straight into the web view as UTF-8
                // text.
                mAdWebView.loadData(ad.getHTML(), "text/html", "UTF-8");
                mAdWebView.setVisibility(View.VISIBLE);
                break;
            default:
                // No action
        }
        // Takes the target size from the component's width and height using the display metrics;
        // the result replaces the 0x0 default that setLayoutParams enforces.
        ViewGroup.LayoutParams params = AdUtils.convertFromPixelsToDip(ad.getWidth(), ad.getHeight(), mContext.getResources().getDisplayMetrics());
        mCurrentWidth = params.width;
        mCurrentHeight = params.height;
        // a view added in onAdLoaded took the 0x0 size; give it the component's size
        if (getLayoutParams() != null) setLayoutParams(getLayoutParams());

        // Pings the collapsed creative's tracking URL once, the same way the pager and expand
        // paths do for their components.
        if (!ad.isCreativeTracked()) {
            AdTracking.pingTrackingUrl(mContext, ad.getTrackingUrl(), mDebug);
            ad.setCreativeTracked();
        }
        // The state is reset directly, without calling setCollapsed, so the host receives no
        // onAdCollapsed callback for the first display.
        mExpandState = false;
    }

    private void loadSecondaryCreative() {
        // Loads the creative for every component in the unit, including component 0; this runs on
        // the ExpandTask background thread.
        for (AdComponent component : mMc.getCurrentAdUnit().getAdComponents()) {
            AdUtils.loadCreativeForComponent(mContext, component, mDebug);
        }
    }

    private class ExpandTask extends AsyncTask<URL, Void, PagerAdapter> {

        @Override
        protected PagerAdapter doInBackground(URL... params) {
            // wasExpanded is set only in onPostExecute, so the secondary creatives are loaded only
            // on the first expansion of a unit and reused afterwards.
            AdUnit currentUnit = mMc.getCurrentAdUnit();
            if (!currentUnit.wasExpanded()) {
                loadSecondaryCreative();
            }
            currentUnit.setCurrentAdComponent(1);
            AdComponent ad = currentUnit.getCurrentAdComponent();

            if (!ad.isCreativeTracked()) {
                AdTracking.pingTrackingUrl(mContext, ad.getTrackingUrl(), mDebug);
                ad.setCreativeTracked();
            }
            // The pager gets components 1 through the end. With four components, for example, the
            // pager has three pages: components 1, 2 and 3.
            List<AdComponent> vpList = currentUnit.getAdComponents().subList(1,
                    currentUnit.getAdComponents().size());
            return new AdViewPagerAdapter(mContext, AdView.this, vpList,
                    mChildGravity);
        }

        @Override
        protected void onPostExecute(PagerAdapter adapter) {

            // The stub can be inflated only once, so later expansions reuse the existing pager and
            // adapter and ignore the newly built adapter.
            if (mViewPager == null) {
                mViewPager = (ViewPager) mViewPagerStub.inflate();
                FrameLayout.LayoutParams childParams = (LayoutParams) mViewPager.getLayoutParams();
                childParams.gravity = mChildGravity;

                mViewPager.setVisibility(View.VISIBLE);
                mViewPager.setAdapter(adapter);
                // Keeps every page alive offscreen, so swiping never reloads a creative.
                mViewPager.setOffscreenPageLimit(adapter.getCount());
                mCircleIndicator.setViewPager(mViewPager);
                mCircleIndicator.setRadius(CIRCLE_INDICATOR_RADIUS);
                mCircleIndicator.setCurrentItem(0);
                mCircleIndicator.setCentered(true);
                // The indicator stays hidden here; the expand animation's end listener shows it
                // for swipe units only.
                mCircleIndicator.setVisibility(View.GONE);
            }

            animateViewExpand();

            // The unit is marked expanded only after the UI work is started, and the next
            // ExpandTask checks this flag to skip reloading.
            mMc.getCurrentAdUnit().setExpanded(true);
        }
    }

    private class AdWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Adds the page's full-screen view, for example a video, on top of the ad's other
            // children, filling the whole AdView.
            if (view != null) {
                mCustomView = view;
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                AdView.this.addView(view, params);
            }
            if (callback != null) {
                mCustomCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Does nothing when no custom view is showing, so the close button can call this on
            // every tap.
            if (mCustomView != null) {
                AdView.this.removeView(mCustomView);
                mCustomView = null;
                mCustomCallback.onCustomViewHidden();
                mCustomCallback = null;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // For a non-dialog window request, such as window.open, the page is handed a throwaway
            // WebView. Its first navigation is caught and sent to handleUriAction, and returning
            // true stops the page load, so the link opens outside the ad. Dialog requests use the
            // default handling.
            if (!isDialog) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                WebView webview = new WebView(view.getContext());
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        handleUriAction(url, false);
                        return true;
                    }
                });
                transport.setWebView(webview);
                resultMsg.sendToTarget();
                return true;
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Shows an indeterminate spinner while the page's video is still loading.
            ProgressBar progressBar = new ProgressBar(mContext);
            progressBar.setIndeterminate(true);
            return progressBar;
        }
    }

    /**
     * Its methods are called from page scripts on a background thread that WebView uses, not on
     * the UI thread, so each one posts its work to the view's UI thread before touching views or
     * state.
     */
    @SuppressWarnings("unused")
    private class AndroidBridge {

        @JavascriptInterface
        public void loadMinibrowserWithURL(final String url) {
            AdView.this.post(new Runnable() {
                @Override
                public void run() {
                    // Passes false, so the host's browser callback may take over the link.
                    handleUriAction(url, false);
                }
            });
        }

        @JavascriptInterface
        public void loadNativeBrowser(final String url) {
            AdView.this.post(new Runnable() {
                @Override
                public void run() {
                    // Passes true, so the link always goes to a system view intent without asking
                    // the callback.
                    handleUriAction(url, true);
                }
            });
        }

        @JavascriptInterface
        public void changeFrame(final String pixelWidthString, final String pixelHeightString, final String animationType) {
            AdView.this.post(new Runnable() {
                @Override
                public void run() {
                    // The page sends its sizes as strings of whole numbers, which are scaled and
                    // rounded the same way as component sizes. For example, "300" at scale 2.0
                    // gives 600.5, which becomes 600 pixels.
                    int pixelWidth = Integer.valueOf(pixelWidthString);
                    int pixelHeight = Integer.valueOf(pixelHeightString);
                    float scale = AdUtils.getDeviceUiScale(mContext);

                    int width = (int) ((pixelWidth * scale) + 0.5f);
                    int height = (int) ((pixelHeight * scale) + 0.5f);
                    mCurrentWidth = width;
                    mCurrentHeight = height;
                    // Each call flips the state. If the ad is expanded, the resize ends by marking
                    // it collapsed. If it is collapsed, the close button is hidden during the
                    // resize, then shown when the ad is marked expanded.
                    if (mExpandState) {
                        Animation an = getAnimation(width, height, animationType);
                        an.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setCollapsed();
                                mAdWebView.clearAnimation();
                            }
                        });
                        startAnimation(an);
                    } else {
                        hideCloseButton();
                        Animation an = getAnimation(width, height, animationType);
                        an.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showCloseButton();
                                setExpanded();
                            }
                        });
                        startAnimation(an);
                    }
                }
            });
        }

        @JavascriptInterface
        public void changeToCreative(final String creativeNumber) {
            AdView.this.post(new Runnable() {
                @Override
                public void run() {
                    AdUnit currentUnit = mMc.getCurrentAdUnit();
                    // The script picks the component by its index in the unit, given as a decimal
                    // string.
                    currentUnit.setCurrentAdComponent(Integer.parseInt(creativeNumber));

                    String urlString = currentUnit.getCurrentAdComponent().getCreativeUrl();
                    // The page has the linklanguage bridge, so its scripts come over https only.
                    String adHtmlForJs = String.format(AdClient.HTML_TEMPLATE_FOR_AD_JS, TextUtils.htmlEncode(urlString.replaceFirst("(?i)^http:", "https:")));
                    // Clears the cache before loading, so the newly chosen creative is fetched
                    // fresh instead of a cached copy of the previous one being reused.
                    mAdWebView.clearCache(true);
                    mAdWebView.loadDataWithBaseURL(null, adHtmlForJs, "text/html", "UTF-8", null);
                }
            });
        }

        @JavascriptInterface
        public void adCompleted(String adName) {
            // Only tells the host that the ad finished; the view itself is not changed here.
            AdView.this.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallbacks != null) {
                        mCallbacks.onAdCompleted();
                    }
                }
            });
        }
    }

}
