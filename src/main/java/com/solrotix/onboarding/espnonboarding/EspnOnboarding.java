package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDSession;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionDelegate;

/**
 * Entry point of onboarding: holds the app's helper and, in identity mode, the DIDSession whose
 * delegate it is. getInstance() is null until initialize.
 */
public class EspnOnboarding {

    public static final String SHARED_PREFS_NAME = "com.solrotix.onboarding";

    public enum LightBoxEnv {
        STG,
        PROD
    }

    private static EspnOnboarding sInstance;

    private final Context mApplicationContext;
    private final Context mContext;
    private final AbstractOnboardingHelper mListener;
    private final boolean mIsDIDSignIn;
    private DIDSession mDIDSession;

    private EspnOnboarding(Context context, AbstractOnboardingHelper helper, boolean useDid) {
        mContext = context;
        mApplicationContext = context.getApplicationContext();
        mListener = helper;
        mIsDIDSignIn = useDid;
    }

    public static EspnOnboarding getInstance() {
        return sInstance;
    }

    /**
     * @param context an Activity; identity requests are started from it
     * @param name the name the app gives this onboarding
     * @param useDid sign in through the identity SDK's lightbox instead of the web pages
     */
    public static void initialize(Context context, String name, AbstractOnboardingHelper helper, boolean useDid) {
        if (sInstance != null && sInstance.mDIDSession != null) {
            sInstance.mDIDSession.stop();
        }
        sInstance = new EspnOnboarding(context, helper, useDid);
        if (useDid) {
            DIDSessionConfig.loadConfig(context);
            DIDSessionConfig.setClientId(helper.getDisneyIDClientID(context));
            DIDSessionConfig.setEnv(helper.getDisneyIDEnv() == LightBoxEnv.PROD ? "prod" : "stg");
            DIDSessionConfig.setCssOverrideUrl(helper.getDisneyIDCSS(context));
            sInstance.mDIDSession = new DIDSession(context, sInstance.mDelegate);
            sInstance.mDIDSession.start();
        }
    }

    public void startOnboardingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, EspnOnboardingActivity.class));
    }

    /**
     * Signs out of the identity session (identity mode), clears the stored credentials and tells
     * the app through LOGOUT_SUCCESSFUL.
     */
    public void logout(Activity activity, AbstractOnboardingHelper helper) {
        if (mIsDIDSignIn && mDIDSession != null) {
            mDIDSession.logout();
        }
        EspnUserManager.getInstance(activity).logoutAndClearData();
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent("LOGOUT_SUCCESSFUL"));
    }

    public AbstractOnboardingHelper getListener() {
        return mListener;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public boolean getIsDIDSignIn() {
        return mIsDIDSignIn;
    }

    public DIDSession getDisneyIDSession() {
        return mDIDSession;
    }

    private Activity getActivity() {
        return mContext instanceof Activity ? (Activity) mContext : null;
    }

    private final DIDSessionDelegate mDelegate = new DIDSessionDelegate() {
        @Override
        public void onLogin() {
            EspnOnboardingUtil.updateCookieAndDataModule();
            mListener.onStartLandingIntent(getActivity(), false);
            mListener.onSignInSuccessful(getActivity());
        }

        @Override
        public void onCreate() {
            EspnOnboardingUtil.updateCookieAndDataModule();
            mListener.onStartLandingIntent(getActivity(), true);
            mListener.onRegisterSuccess(getActivity());
        }

        @Override
        public void onUpdate(String data) {
            EspnOnboardingUtil.updateCookieAndDataModule();
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent("UPDATE_SUCCESSFUL_INTENT"));
        }

        @Override
        public void onOptIn(String data) {
            mListener.onOptIn(data);
        }

        @Override
        public void onError(DIDException e) {
            onClose();
        }

        /** The lightbox closed without a sign-in: the onboarding screen brings its controls back. */
        @Override
        public void onClose() {
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent(EspnOnboardingActivity.LIGHTBOX_CLOSED_ACTION));
        }

        @Override
        public void onForceTokenRefreshSuccess() {
        }

        @Override
        public void onForceTokenRefreshFailure(DIDException e) {
        }

        @Override
        public void onLowTrust() {
        }

        @Override
        public void onReauth() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onRefreshGuestDataSuccess() {
        }

        @Override
        public void onRefreshGuestDataFailure(DIDException e) {
        }

        @Override
        public void onLoginBlueSuccess() {
        }

        @Override
        public void onLoginBlueFailure(DIDException e) {
        }

        /** A sign-out the SDK started (refresh failure, logout, elsewhere) signs the app out too. */
        @Override
        public void onLogout() {
            EspnUserManager users = EspnUserManager.getInstance(mApplicationContext);
            if (users.isLoggedIn()) { // the app's own logout has cleared and told already
                users.logoutAndClearData();
                LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent("LOGOUT_SUCCESSFUL"));
            }
        }
    };
}
