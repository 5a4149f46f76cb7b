package com.evtetec.id.android;

import android.content.Context;
import android.content.Intent;

import com.evtetec.id.android.constants.DIDErrorCode;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.constants.DIDResponseCode;
import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.localization.DIDLocalizationManager;
import com.evtetec.id.android.log.DIDEventParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client entry point. Launch methods post requests through DIDSessionBase, and start() and stop()
 * bind and release DIDService.
 */
public class DIDSession extends DIDSessionBase implements DIDRequestCode, DIDErrorCode, DIDResponseCode, DIDEventParams {

    public DIDSession(Context context) {
        this(context, null);
    }

    /**
     * The Constructor Initializes the DIDSession object (LightBox).
     *
     * @param callback the callback
     */
    public DIDSession(Context context, DIDSessionDelegate callback) {
        this(context, callback, null);
    }


    /**
     * Every construction reloads the config and triggers a web view preload, even if start() is
     * never called.
     */
    public DIDSession(Context context, DIDSessionDelegate callback, DIDSilentServiceConnection serviceCallback) {
        super(callback, serviceCallback, context);
        DIDSessionConfig.loadConfig(context);
        new DIDWebViewPreloader(mContext).triggerLoad();
    }

    public void setDefaultOptionalConfigs(DIDOptionalConfigs defaultOptionalConfigs) {
        mDefaultOptionalConfigs = defaultOptionalConfigs;
    }

    public void clearDefaultOptionalConfigs() {
        setDefaultOptionalConfigs(null);
    }

    /**
     * Checks if is facebook capable.
     *
     * @return true, if is facebook capable
     */
    public boolean isFacebookCapable() {
        // Returns false when the factory has no implementation for this provider.
        DIDExternal external = DIDExternalFactory.instance().createExternal(REQUEST_FACEBOOK_LOGIN);
        boolean available = false;
        if (external != null) {
            external.setContext(mContext);
            available = external.isAvailable();
        }
        return available;
    }

    /**
     * Checks if is google capable.
     *
     * @return true, if is google capable
     */
    public boolean isGooglePlusCapable() {
        DIDExternal external = DIDExternalFactory.instance().createExternal(REQUEST_GOOGLE_LOGIN);
        boolean available = false;
        if (external != null) {
            external.setContext(mContext);
            available = external.isAvailable();
        }
        return available;
    }

    /* - Service Methods - */

    /**
     * Binds to the DIDService.
     */
    public void start() {
        DIDLocalizationManager.getInstance().initialize(mContext);
        try {
            // The stored guest is restored before binding, so isLoggedIn and getGuestData reflect
            // it as soon as start() returns. A GuestException leaves the in-memory guest
            // unchanged.
            DIDGuest.getInstance().update(mDIDLocalDataHandler.getGuestData());
        } catch (DIDGuest.GuestException e) {
        }

        // Binding is skipped when already bound; mIsBinding marks a bind in progress.
        if (!mIsBound) {
            mIsBinding = true;
            mContext.bindService(new Intent(mContext, DIDService.class), mDIDServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (mCallback != null) {
            DIDSessionManager.getInstance(mContext).addCallback(mCallback);
        }
    }

    /**
     * Releases the ServiceConnection
     */
    public void stop() {
        mIsBinding = false;
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // call stop() only after start().
        mContext.unbindService(mDIDServiceConnection);
        mContext.stopService(new Intent(mContext, DIDService.class));
        mIsBound = false;
        // Resets the cached lightbox interaction, so the next session builds a new one.
        DIDLightBoxInteractionFactory.getInstance().resetCache();
        if (mCallback != null) {
            DIDSessionManager.getInstance(mContext).removeCallback(mCallback);
        }
    }

    /**
     * Retrieve guest data.
     *
     * @return the JSON object
     */
    public JSONObject getGuestData() {
        return DIDGuest.getInstance().getGuestJSON();
    }

    /* - Web Request Methods - */

    public void launchLogin(DIDOptionalConfigs transactionalConfigs) {
        // Login, social registration, Facebook, Google and plain registration all log out first.
        // logout does nothing unless a token exists.
        logout();
        startRequest(REQUEST_LOGIN, getJSON(transactionalConfigs));
    }

    /* The LightBox Methods */

    /**
     * Launch login.
     */
    public void launchLogin() {
        launchLogin((DIDOptionalConfigs) null);
    }

    /**
     * Launch login.
     *
     * @param transactionalId the transactional id
     */
    @Deprecated
    public void launchLogin(String transactionalId) {
        // The id is ignored; this behaves exactly like launchLogin().
        launchLogin();
    }

    /**
     * Launch reauth.
     */
    public void launchReauth(DIDOptionalConfigs transactionalConfigs) {
        // Socially authenticated guests get the onReauth callback instead of a reauth request.
        // Without a callback, nothing happens.
        if (isAuthenticatedViaSocial()) {
            if (mCallback != null) {
                mCallback.onReauth();
            }
        } else {
            startRequest(REQUEST_REAUTH, getJSON(transactionalConfigs));
        }
    }

    /**
     * Launch Reauth
     *
     */
    public void launchReauth() {
        launchReauth((DIDOptionalConfigs) null);
    }

    /**
     * Launch reauth.
     *
     * @param transactionalId the transactional id
     */
    @Deprecated
    public void launchReauth(String transactionalId) {
        launchReauth();
    }

    public void launchSocialRegistration(DIDOptionalConfigs transactionalConfigs) {
        logout();
        startRequest(REQUEST_SOCIAL_REGISTRATION, getJSON(transactionalConfigs));
    }

    /**
     * Launch social registration.
     */
    public void launchSocialRegistration() {
        launchSocialRegistration((DIDOptionalConfigs) null);
    }

    /**
     * Launch social registration.
     *
     * @param trans the trans
     */
    public void launchSocialRegistration(String trans) {
        // The argument is ignored.
        launchSocialRegistration();
    }

    /**
     * Starts a Facebook Login request.
     */
    public void launchFacebookLogin(DIDOptionalConfigs transactionalConfigs) {
        logout();
        startRequest(REQUEST_FACEBOOK_LOGIN, getJSON(transactionalConfigs));
    }

    /**
     * Launch facebook login.
     */
    public void launchFacebookLogin() {
        launchFacebookLogin((DIDOptionalConfigs) null);
    }

    /**
     * Launch facebook login.
     *
     * @param trans the trans
     */
    @Deprecated
    public void launchFacebookLogin(String trans) {
        launchFacebookLogin();
    }

    /**
     * Starts a Google Plus Login request.
     */
    public void launchGooglePlusLogin(DIDOptionalConfigs transactionalConfigs) {
        logout();
        // Unlike the other launches, this passes the isSilent flag for its request code.
        startRequest(REQUEST_GOOGLE_LOGIN, getJSON(transactionalConfigs), isSilent(REQUEST_GOOGLE_LOGIN));
    }

    /**
     * Launch google plus login.
     */
    public void launchGooglePlusLogin() {
        launchGooglePlusLogin((DIDOptionalConfigs) null);
    }

    /**
     * Launch google plus login.
     *
     * @param trans the trans
     */
    @Deprecated
    public void launchGooglePlusLogin(String trans) {
        launchGooglePlusLogin();
    }

    /**
     * Launch registration.
     */
    public void launchRegistration(DIDOptionalConfigs transactionalConfigs) {
        logout();
        startRequest(REQUEST_CREATE_PROFILE, getJSON(transactionalConfigs));
    }
    /**
     * Launch registration.
     */
    public void launchRegistration() {
        launchRegistration((DIDOptionalConfigs) null);
    }

    /**
     * Launch registration.
     *
     * @param trans the trans
     */
    @Deprecated
    public void launchRegistration(String trans) {
        launchRegistration();
    }

    /**
     * Launch profile.
     */
    public void launchProfile(DIDOptionalConfigs transactionalConfigs) {
        startRequest(REQUEST_UPDATE_PROFILE, getJSON(transactionalConfigs));
    }
    /**
     * Launch profile.
     */
    public void launchProfile() {
        launchProfile((DIDOptionalConfigs) null);
    }

    /**
     * Launch profile.
     *
     * @param trans the trans
     */
    @Deprecated
    public void launchProfile(String trans) {
        launchProfile();
    }

    public void launchRecoverUsername(DIDOptionalConfigs optionalConfigs) {
        startRequest(REQUEST_FORGOT_USERNAME, getJSON(optionalConfigs));
    }

    /**
     * Launch recover username screen
     */
    public void launchRecoverUsername() {
        launchRecoverUsername((DIDOptionalConfigs) null);
    }

    /**
     * Launch recover username screen
     *
     * @param s  dummy extra
     */
    @Deprecated
    public void launchRecoverUsername(String s) {
        launchRecoverUsername();
    }

    public void launchResetPassword(DIDOptionalConfigs optionalConfigs) {
        startRequest(REQUEST_FORGOT_PASSWORD, getJSON(optionalConfigs));
    }
    /**
     * Launch reset password screen.
     */
    public void launchResetPassword() {
        launchResetPassword((DIDOptionalConfigs) null);
    }

    /**
     * Launch reset password screen.
     *
     * @param s the s
     */
    @Deprecated
    public void launchResetPassword(String s) {
        launchResetPassword();
    }
    /**
     * Launch display name.
     */
    public void launchDisplayName(DIDOptionalConfigs transactionalConfigs) {
        startRequest(REQUEST_UPDATE_DISPLAYNAME, getJSON(transactionalConfigs));
    }
    /**
     * Launch display name.
     */
    public void launchDisplayName() {
        launchDisplayName((DIDOptionalConfigs) null);
    }

    /**
     * Launch display name.
     *
     * @param trans the trans
     */
    @Deprecated
    public void launchDisplayName(String trans) {
        launchDisplayName();
    }

    /**
     * Log out of the current session
     */
    public void logout() {
        // The logout request is queued first. Each third-party provider is then logged out only if
        // it is available.
        if (DIDGuest.getInstance().hasToken()) { // Must be logged in to log out
            startRequest(REQUEST_LOGOUT);
            if (isFacebookCapable()) {
                DIDExternal external = DIDExternalFactory.instance().createExternal(REQUEST_FACEBOOK_LOGIN);
                if (external != null) {
                    external.setContext(mContext);
                    external.logout();
                }
            }
            if (isGooglePlusCapable()) {
                DIDExternal external = DIDExternalFactory.instance().createExternal(REQUEST_GOOGLE_LOGIN);
                if (external != null) {
                    external.setContext(mContext);
                    external.logout();
                }
            }
        }
    }

    /**
     * Checks if a guest is logged in.
     */
    public boolean isLoggedIn() {
        return DIDGuest.getInstance().hasGuest();
    }

    /**
     * Has low trust.
     *
     * @return boolean - true if there is not low trust
     */
    public boolean getLowTrust() {
        // Returns false only when a guest exists and its token is in low trust. Otherwise it
        // returns true, including when getToken() raises NullPointerException.
        boolean lowTrust = true;
        try {
            if (DIDGuest.getInstance().hasGuest() && DIDGuest.getInstance().getToken().getLowTrust()) {
                lowTrust = false;
            }
        } catch (NullPointerException e) {}
        return lowTrust;
    }

    /**
     * Can use site.
     *
     * @return boolean true if the site can be used
     */
    public boolean getCanUseSite() {
        return DIDSessionConfig.getCanUseSite();
    }

    /**
     * Do not disturb
     *
     * @return boolean
     */
    public Boolean getDoNotDisturb() {
        return DIDSessionConfig.getDoNotDisturb();
    }

    /**
     * Do not disturb set method
     *
     * @param doNotDisturbParam
     */
    public void setDoNotDisturb(Boolean doNotDisturbParam) {
        DIDSessionConfig.setDoNotDisturb(doNotDisturbParam);
        // A server request is made only when do-not-disturb is off and site use is not already
        // allowed.
        if (!DIDSessionConfig.getDoNotDisturb() && !DIDSessionConfig.getCanUseSite()) {
            // this means we have to get the can use site value from the server.
            startRequest(DIDSessionConfig.getCanUseSiteRequest(), false);
        }
    }

    /**
     * Refreshes GuestData
     */
    public void refreshGuestData() {
        startRequest(REQUEST_REFRESH_GUEST_DATA);
    }

    public void forceTokenRefresh() {
        startRequest(REQUEST_REFRESH_TOKEN);
    }

    public void migrateFromBlueCookie(String token) {
        DIDRequest request = new DIDRequest(REQUEST_LOGIN_BLUE, token);
        startRequest(request, isSilent(REQUEST_LOGIN_BLUE));
    }

    /**
     * Launches Newsletters
     * @param promoId id of the promotion
     * @param transactionalConfigs
     */
    public void launchNewsletters(DIDOptionalConfigs transactionalConfigs, String promoId) {
        // With a null or empty promoId, nothing is sent and no callback fires.
        if (!DIDUtils.isNullOrEmpty(promoId)) {
            JSONObject params = getJSON(transactionalConfigs);
            try {
                // If the put fails, the request is still sent, just without promotionId.
                params.put("promotionId", promoId);
            } catch (JSONException e) {
            }
            startRequest(REQUEST_NEW_PROSPECT, params);
        }
    }

    /**
     * Launches Newsletter
     */
    public void launchNewsletters(String promoId) {
        launchNewsletters((DIDOptionalConfigs) null, promoId);
    }

    /**
     * Launches Newsletter
     */
    @Deprecated
    public void launchNewsletters(String promoId, DIDOptionalConfigs optConfigs) {
        launchNewsletters(optConfigs, promoId);
    }

    /**
     * Connection notifications for callers that pass it to the three-argument constructor.
     */
    public interface DIDSilentServiceConnection {
        public void onServiceConnected();
        public void onServiceDisconnected();
    }
}
