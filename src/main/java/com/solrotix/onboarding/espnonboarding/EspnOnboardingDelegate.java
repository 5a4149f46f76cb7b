/*
 * Runs Facebook login for onboarding and turns its outcome into stored credentials or a fallback
 * to web sign-in. startFacebookLogin reuses or creates the active Facebook Session and opens it
 * for read. When the session reports OPENED, the access token and the listener's connect URL go to
 * the native FB handler. The handler's reply either starts a web login or register activity under
 * request code 2, or, on LoggedIn, stores the returned credentials, sets webview cookies, notifies
 * the listener and finishes the activity. Host activities must forward results to the static
 * onActivityResult so the session sees them. cleanUp drops the activity and callback references
 * and closes the session.
 */
package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solrotix.data.EspnDataModule;
import com.solrotix.nativefb.EspnNativeFbCredentials;
import com.solrotix.nativefb.EspnNativeFbHandler;
import com.solrotix.nativefb.EspnNativeFbHandlerCallback;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.LinkedList;
import java.util.List;
import java.util.MissingFormatArgumentException;

/**
 * EspnOnboardingDelegate handles the delegation of facebook login/registration to
 * Facebook's SDK
 */

public class EspnOnboardingDelegate {
    private static final String TAG = EspnOnboardingDelegate.class.getSimpleName();

    /**
     * Page name given to onTrackPage when startFacebookLogin has to open a new session.
     */
    public static final String FACEBOOK_SIGN_IN = "Facebook Sign-In";

    /**
     * Read permissions requested by openSession; the list is filled once in the static block and
     * shared by every instance.
     */
    private static final List<String> mFacebookAppPermissions = new LinkedList<>();

    static {
        mFacebookAppPermissions.add("email");
        mFacebookAppPermissions.add("user_birthday");
    }

    /**
     * Read once from manifest meta-data in the constructor; stays null when the key or the
     * meta-data bundle is absent, and is passed as is to each new Session.
     */
    private final String mFacebookAppId;
    private final boolean mUseSupport;

    /**
     * Set to null by cleanUp; the FB handler callback checks it before starting activities or
     * storing credentials.
     */
    private Activity mActivity;
    /**
     * Receives onDelegateError; null when none is passed and the activity does not implement the
     * interface.
     */
    private EspnOnboardingDelegateCallback mDelegateCallback;

    public EspnOnboardingDelegate(final Activity activity) {
        this(activity, false);
    }

    public EspnOnboardingDelegate(final Activity activity, final boolean useSupport) {
        // Uses the activity itself as the error callback when it implements
        // EspnOnboardingDelegateCallback.
        this(activity, useSupport, activity instanceof EspnOnboardingDelegateCallback ? (EspnOnboardingDelegateCallback) activity : null);
    }

    public EspnOnboardingDelegate(final Activity activity, final boolean useSupport, final EspnOnboardingDelegateCallback callback) {
        mActivity = activity;
        mUseSupport = useSupport;
        mDelegateCallback = callback;
        // Creates the CookieSyncManager singleton up front, because CookieSyncManager.getInstance
        // throws until createInstance has run, and doLoginFromFB syncs through it.
        CookieSyncManager.createInstance(mActivity);
        // Must follow the assignment of mActivity, since getFacebookAppId reads the package
        // manager through it.
        mFacebookAppId = getFacebookAppId();
    }

    /**
     * Static so a host can forward results without holding a delegate. Request code 2 matches the
     * web login and register activities started by mFbCallback; only an ACTION_SUCCESS result
     * closes every onboarding screen and finishes the given activity.
     */
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
        if (requestCode == 2 && resultCode == EspnSupportWebLoginActivity.ACTION_SUCCESS) {
            closeAllOnboarding();
            activity.finish();
        }
    }

    /**
     * The same instance is added in startFacebookLogin and removed in closeFacebookSession, so
     * removeCallback finds it.
     */
    private final Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * NeedsSignIn and NeedsCreateAccount open the web login with the handler's URL, flagged by
     * EXTRA_LOGIN or EXTRA_REGISTER, under request code 2. LoggedIn stores the credentials, and
     * Error goes to the delegate callback.
     */
    private final EspnNativeFbHandlerCallback mFbCallback = new EspnNativeFbHandlerCallback() {
        @Override
        public void handleCallback(final EspnNativeFbHandler.EspnFbHandlerResponseType responseType,
                                   final String urlString, final EspnNativeFbCredentials loginCreds) {
            switch (responseType) {
                case NeedsSignIn: {
                    if (mActivity != null) {
                        final Intent signInIntent = EspnOnboardingUtil.getWebLoginIntent(mActivity, mUseSupport, urlString, EspnSupportWebLoginActivity.EXTRA_LOGIN);
                        mActivity.startActivityForResult(signInIntent, 2);
                    }
                    break;
                }
                case NeedsCreateAccount: {
                    if (mActivity != null) {
                        final Intent registerIntent = EspnOnboardingUtil.getWebLoginIntent(mActivity, mUseSupport, urlString, EspnSupportWebLoginActivity.EXTRA_REGISTER);
                        mActivity.startActivityForResult(registerIntent, 2);
                    }
                    break;
                }
                case LoggedIn: {
                    if (mActivity != null) {
                        doLoginFromFB(loginCreds);
                    }
                    // Runs even when mActivity is null after cleanUp, so the onboarding screens
                    // still close through the broadcast.
                    closeAllOnboarding();
                    break;
                }
                case Error: {
                    reportDelegateError();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handed to UiLifecycleHelper by the fragment, so SDK state changes reach
     * onSessionStateChange.
     */
    public Session.StatusCallback getSessionCallback() {
        return mSessionCallback;
    }

    /**
     * A cancellation exception is ignored, and any other exception is reported. Without an
     * exception, only OPENED acts; every other state falls through the switch.
     */
    private void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {
        if (exception != null) {
            if (!(exception instanceof FacebookOperationCanceledException)) {
                reportDelegateError();
            }
        } else {
            switch (state) {
                case OPENED: {
                    checkForCredsAssociation(session);
                    break;
                }
            }
        }
    }

    /**
     * Static because the static onActivityResult calls it. It uses the application context from
     * the EspnOnboarding singleton, so it needs no live activity.
     */
    private static void closeAllOnboarding() {
        // Broadcast the "FINISH_ONBOARDING_ACTION" event, which will be handled by all of the
        // initial onboarding activites.  That will cause them to close themselves
        final Intent intent = new Intent(EspnOnboardingActivity.FINISH_ONBOARDING_ACTION);
        LocalBroadcastManager.getInstance(EspnOnboarding.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Succeeds only when the connect URL exists, contains the "%@" placeholder and the activity is
     * still set; that path returns early. Every other path, including a
     * MissingFormatArgumentException from the try block, ends in reportDelegateError. For example,
     * a URL without "%@" logs a warning and reports an error.
     */
    private void checkForCredsAssociation(final Session session) {
        try {
            final Uri connectUri = EspnOnboarding.getInstance().getListener().getFacebookConnectUrl();
            if (connectUri != null) {
                final String connectUrlString = connectUri.toString();
                if (connectUrlString != null && connectUrlString.contains("%@") && mActivity != null) {
                    EspnNativeFbHandler.getInstance().determinFbActionWithUrl(mActivity,
                            connectUrlString, session.getAccessToken(), mFbCallback);
                    return;
                } else {
                    Log.w(TAG, "ZZZ onCompleted connectUri.toString() returned null ");
                }
            } else {
                Log.w(TAG, "ZZZ onCompleted getNetworkFacade().getFbConnectUrl() returned null or malformed string");
            }
        } catch (final MissingFormatArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
        reportDelegateError();
    }

    /**
     * The caller checks mActivity for null first. The blue value is stored both as the auth token
     * and as the blue cookie. The cookie values are then taken from EspnUserManager getters rather
     * than from loginCreds.
     */
    private void doLoginFromFB(final EspnNativeFbCredentials loginCreds) {
        // Put SWID into shared prefs.
        EspnDataModule.getInstance().setSwid(mActivity, loginCreds.getSwid());
        EspnDataModule.getInstance().setAuthToken(mActivity, loginCreds.getBlue());
        EspnDataModule.getInstance().setBlueCookie(mActivity, loginCreds.getBlue());
        EspnDataModule.getInstance().setRedCookie(mActivity, loginCreds.getRed());
        EspnDataModule.getInstance().setEspnAuth(mActivity, loginCreds.getEspnAuth());
        EspnUserManager.getInstance(mActivity).setIsFacebookUser(true);

        // Get user manager to store the tokens
        final EspnUserManager userManager = EspnUserManager.getInstance(mActivity);

        // update webview cookies with creds from
        // AMP. This will ensure all requests are authenticated from now on.
        final CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            // Domain-wide cookies, so later webview requests to that domain carry the credentials.
            cookieManager.setCookie(".go.com", "BLUE=" + userManager.getAuthToken());
            cookieManager.setCookie(".go.com", "RED=" + userManager.getEspnCredentialRed());
            cookieManager.setCookie(".go.com", "SWID=" + userManager.getEspnCredentialSwid());
            cookieManager.setCookie(".go.com", "espnAuth=" + userManager.getEspnAuthCredential());
        }

        if (CookieSyncManager.getInstance() != null) {
            CookieSyncManager.getInstance().sync();
        }
        // The listener is notified before the activity is finished.
        EspnOnboarding.getInstance().getListener().onSignInSuccessful(mActivity);

        mActivity.finish();
    }

    /**
     * Callbacks that arrive after this skip all work that needs the activity, and errors are no
     * longer reported.
     */
    public void cleanUp() {
        mActivity = null;
        mDelegateCallback = null;
        closeFacebookSession();
    }

    public void closeFacebookSession() {
        final Session session = Session.getActiveSession();
        if (session != null) {
            // Detaches the callback before closing, so the close is not delivered here. Clearing
            // the token closes the session, so the next startFacebookLogin builds a fresh one.
            session.removeCallback(mSessionCallback);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * isLoggedIn may create and register a new active session as a side effect, so the check below
     * only replaces a closed session. An already-open session goes straight to the credential
     * check. Otherwise the result of openSession arrives later through mSessionCallback.
     */
    public void startFacebookLogin() {
        if (isLoggedIn()) {
            checkForCredsAssociation(Session.getActiveSession());
        } else {
            final AbstractOnboardingHelper helper = EspnOnboarding.getInstance().getListener();
            if (helper != null) {
                helper.onTrackPage(FACEBOOK_SIGN_IN);
            }

            Session session = Session.getActiveSession();
            if (session == null || session.isClosed()) {
                session = createAndSetNewSession();
            }

            session.addCallback(mSessionCallback);

            if (!session.isOpened()) {
                openSession(session);
            } else {
                checkForCredsAssociation(session);
            }
        }
    }

    /**
     * A missing meta-data bundle causes the NullPointerException caught below, and the method
     * returns null.
     */
    private String getFacebookAppId() {
        String app_id = null;
        try {
            final ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            app_id = bundle.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // do nothing, handle null later
        }
        return app_id;
    }

    /**
     * Has a side effect: with no active session it creates one and sets it active, and that new
     * session reports not opened.
     */
    private boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = createAndSetNewSession();
        }
        return session.isOpened();
    }

    private void openSession(final Session session) {
        final Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
        openRequest.setPermissions(mFacebookAppPermissions);
        // The SDK's result comes back through the host's onActivityResult, which must reach
        // Session.onActivityResult.
        session.openForRead(openRequest);
    }

    private Session createAndSetNewSession() {
        final Session newSession = new Session.Builder(mActivity.getApplicationContext())
                .setApplicationId(mFacebookAppId)
                .build();
        // Making it active lets Session.getActiveSession in onActivityResult and
        // closeFacebookSession find it.
        Session.setActiveSession(newSession);
        return newSession;
    }

    protected void reportDelegateError() {
        if (mDelegateCallback != null) {
            mDelegateCallback.onDelegateError();
        }
    }

    /**
     * Implemented by hosts such as EspnOnboardingFragment to restore their UI when login fails.
     */
    public interface EspnOnboardingDelegateCallback {
        void onDelegateError();
    }
}
