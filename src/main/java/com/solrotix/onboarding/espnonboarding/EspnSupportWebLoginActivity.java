/*
 * Hosts the sign-in or registration web page inside the shared browser activity and reports the
 * outcome to the caller as an activity result. Intent extras choose the title and the page name
 * sent to the onboarding listener. When the page reports a login, the code stores the registration
 * and Facebook flags through EspnUserManager and closes with ACTION_SUCCESS. Web commands arrive
 * through JSONMessage and are dispatched by reflection to public methods such as
 * loginViaFacebookNatively. Most other browser callbacks are left empty.
 */
package com.solrotix.onboarding.espnonboarding;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.solrotix.adsdk.AdView;
import com.solrotix.web.EspnSupportWebBrowserActivity;
import com.solrotix.web.JavascriptMethod;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EspnSupportWebLoginActivity extends EspnSupportWebBrowserActivity {

    public final static String EXTRA_LOGIN = "extra_is_login";
    public final static String EXTRA_REGISTER = "extra_is_register";
    public final static String EXTRA_FACEBOOK_REGISTER = "extra_facebook_register";
    public final static String EXTRA_FACEBOOK_SIGN_IN = "extra_facebook_sign_in";
    public final static String EXTRA_SIGNED_IN_FROM_ONBOARDING = "extra_signed_in_from_onboarding";

    public final static int ACTION_SUCCESS = 1;
    public final static int ACTION_FAIL = 2;

    /**
     * Starts as ACTION_FAIL, so closing before any successful login reports failure to the caller.
     */
    private int mActivityResult = ACTION_FAIL;
    private Boolean mShowFirstLoginAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String pageName = "Browser";
        // EXTRA_LOGIN is checked first, so it wins if both extras are true. With neither extra,
        // mTitle is not assigned here and the page is tracked as "Browser". Both values are set
        // before super.onCreate runs.
        if (getIntent().getBooleanExtra(EXTRA_LOGIN, false))
        {
            mTitle = R.string.log_in;
            pageName = "Sign-In";
        }

        else if (getIntent().getBooleanExtra(EXTRA_REGISTER, false))
        {
            mTitle = R.string.sign_up;
            pageName = "Register";
        }
        super.onCreate(savedInstanceState);
        // If no onboarding instance exists, nothing is tracked and the activity finishes at once.
        if(EspnOnboarding.getInstance() != null){
            EspnOnboarding.getInstance().getListener().onTrackPage(pageName);
        }else{
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes results from activities started here, such as the native Facebook login, on to
        // the onboarding delegate.
        EspnOnboardingDelegate.onActivityResult(this,requestCode,resultCode,data);
    }


    @Override
    protected String processOpenNativeUrl(String url) {
        return null;
    }

    @Override
    protected String processShareUrl(String url) {
        return null;
    }

    @Override
    protected void trackShare(Intent intent) {
    }

    @Override
    public void updateEvent(ObjectNode eventParams) {
    }

    @Override
    public void openSettings() {
    }

    @Override
    public void fetchFavorites(String jsFunction) {

    }

    @Override
    public void openSignIn() {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
    }

    @Override
    public void JSONMessage(String message, ObjectNode params, JavascriptMethod callBack){
        try {
            // Dispatch the web command to the method of the same name
            Method method = this.getClass().getMethod(message, ObjectNode.class, JavascriptMethod.class );
            if (!EspnSupportWebLoginActivity.class.isAssignableFrom(method.getDeclaringClass())) {
                throw new NoSuchMethodException(message);
            }
            method.invoke( this, params, callBack );
        } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldOverrideVideoOpening(String videoUrl) {
        return false;
    }

    @Override
    public void openVideoAtUrl(String videoUrl) {
    }

    @Override
    public boolean shouldOverrideBrowserOpening(String url) {
        return false;
    }

    @Override
    public void openBrowserWithUrl(String url) {
    }

    @Override
    public void closeBrowser() {

        Intent i = new Intent();
        // The result is set before the alert check, so the caller gets it even when finishing is
        // deferred.
        setResult(mActivityResult, i);
        if(!mShowFirstLoginAlert){
            finish();
        }
    }

    @Override
    public void setBackEnabled(boolean enabled) {
    }

    @Override
    public void showBrowser(String url) {
    }

    @Override
    public void loadMiniBrowswerWithURLAndAd(String url, String adKey) {
        // Opens a new instance of the runtime class, not always this class, carrying the URL and
        // the ad key if one is given.
        Intent nextActivity = new Intent(this, this.getClass());
        nextActivity.putExtra(BROWSER_URL, url);
        if (adKey != null) {
            nextActivity.putExtra(BROWSER_DBL_CLK_KEY, adKey);
        }
        startActivity(nextActivity);
    }

    @Override
    public void shouldTrackAnalyticsEvent(String eventString, String eventDateString, String trackInteraction, String trackValue) {

    }

    @Override
    public void startVideo(String videoId) {
    }

    @Override
    public void setForwardEnabled(boolean enabled) {
    }

    @Override
    public void setLoadingAnimationVisibility(boolean visibility) {
        super.setLoadingAnimationVisibility(visibility);
    }

    @Override
    protected void loadAd() {
    }

    @Override
    protected Map<String, String> getAdditionalParamsForUrl(String url) {
        Map<String, String> map = new HashMap<String, String>();
        // Adds this fixed appsrc parameter to every URL the base browser asks about.
        map.put("appsrc", "src");
        return map;
    }

    @Override
    public void onLoginStatusChanged(boolean isLoggedin) {
        if (isLoggedin) {
            mActivityResult = ACTION_SUCCESS;
            // Given EXTRA_FACEBOOK_REGISTER, both the registration flag and the Facebook flag are
            // stored. EXTRA_FACEBOOK_SIGN_IN stores only the Facebook flag.
            if (getIntent().getBooleanExtra(EXTRA_REGISTER, false)
                    || getIntent().getBooleanExtra(EXTRA_FACEBOOK_REGISTER, false)) {
                EspnUserManager.getInstance(this).setUserDidRegister(true);
            }

            if (getIntent().getBooleanExtra(EXTRA_FACEBOOK_REGISTER, false)
                    || getIntent().getBooleanExtra(EXTRA_FACEBOOK_SIGN_IN, false)) {
                EspnUserManager.getInstance(this).setIsFacebookUser(true);
            }

            mActivityResult = ACTION_SUCCESS;
            closeBrowser();
        } else {
            // A logged-out status only changes the pending result and leaves the page open.
            mActivityResult = ACTION_FAIL;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onAdLoaded(AdView adview) {

    }

    @Override
    public void onAdCompleted() {
    }

    @Override
    public boolean useAboutBlankOnPause() {
        return false;
    }


    /**
     * Called through JSONMessage. A failed native Facebook login is only logged and the page is
     * not told.
     */
    public void loginViaFacebookNatively(ObjectNode node, JavascriptMethod javascriptMethod) {
        EspnUserManager.getInstance(this).signInWithFacebook(this, true, new EspnOnboardingDelegate.EspnOnboardingDelegateCallback() {
            @Override
            public void onDelegateError() {
                Log.d(EspnSupportWebLoginActivity.class.getSimpleName(),"Login Via Native Facebook failed");
            }
        });
    }
}
