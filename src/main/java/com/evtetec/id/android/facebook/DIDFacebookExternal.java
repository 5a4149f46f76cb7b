package com.evtetec.id.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.external.DIDExternal;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class DIDFacebookExternal extends DIDExternal {

    static final String FACEBOOK_NAMESPACE = "AM-FACEBOOK";

    private static final String TAG = DIDFacebookExternal.class.getSimpleName();

    private DIDFacebookData data;
    private final Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Both the status callback and onActivityResult call handleSessionStateChange, so this flag
     * makes the profile request run once per login; getExternalData resets it.
     */
    private boolean alreadyExecutedCallback = false;

    @Override
    public boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    @Override
    public void getExternalData() {
        Log.d(TAG, "getExternalData() called");

        data = new DIDFacebookData();
        alreadyExecutedCallback = false;

        // Facebook SDK log output keeps access tokens out.
        Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

// start Facebook Login
        Session session = new Session(mContext);

        // The session is made active before opening so onStart, onStop and onActivityResult can
        // find it through getActiveSession.
        Session.setActiveSession(session);

        session.addCallback(statusCallback);

        // A new session is normally neither opened nor closed. The permissions asked for are the
        // email and birthday that parseSocialData reads. mContext must be an Activity, or the cast
        // throws.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest op = new Session.OpenRequest((Activity) mContext);
            op.setCallback(statusCallback);
            op.setPermissions(Arrays.asList("email", "user_birthday"));
            session = Session.getActiveSession();
            Session.setActiveSession(session);
            session.openForRead(op);
        }
        else {
            Session.openActiveSession((Activity) mContext, true, statusCallback);
        }
    }

    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public String getNamespace() {
        return FACEBOOK_NAMESPACE;
    }

    @Override
    public int getRequestCode() {
        return DIDRequestCode.REQUEST_FACEBOOK_LOGIN;
    }

    private void handleSessionStateChange(final Session session) {

        // This runs on every state change, but only the first opened state starts the profile
        // request.
        if(session.isOpened() && !alreadyExecutedCallback) {
            alreadyExecutedCallback = true;

            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(final GraphUser userData, Response response) {

                    // Each request ends in exactly one call: either onExternalData or onError.
                    if (userData != null) {

                        data.parseSocialData(userData);

                        data.setExternalToken(session.getAccessToken());

                        mCallback.onExternalData(data);

                    } else if (response.getError() != null) {

                        Log.e(TAG, "Facebook error: " + response.getError().getErrorMessage());

                        String message = response.getError().getErrorMessage();
                        mCallback.onError(new DIDException(message));

                    } else {

                        mCallback.onError(new DIDException());
                    }
                }
            });

            request.executeAsync();
        }
    }

    @Override
    public void onStart() {

        // Re-attach the status callback to the active session.
        Log.i("PRELOAD_INFO", "calling DIDFacebookExternal.onStart()");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(statusCallback);
        }
    }

    @Override
    public void onStop() {

        // Detach the status callback from the active session.
        Log.i("PRELOAD_INFO", "calling DIDFacebookExternal.onStop()");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PRELOAD_INFO", "calling DIDFacebookExternal.onActivityResult()");
        Session session = Session.getActiveSession();
        if (session != null) {

            // The result goes to the session first, so its state is current before the isOpened
            // check. A failed (not cancelled) login closes the session; the caller hears of it
            // here, since the status callback is detached below before the session reports it.
            if (session.onActivityResult((Activity) mContext, requestCode, resultCode, data)
                    && session.isClosed() && resultCode != Activity.RESULT_CANCELED) {
                mCallback.onError(new DIDException());
            }

            handleSessionStateChange(session);

            // The callback is detached once the result is handled; onStart attaches it again.
            session.removeCallback(statusCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("PRELOAD_INFO", "calling DIDFacebookExternal.onSaveInstanceState()");
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.saveSession(session, outState);
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            Log.i("PRELOAD_INFO", "Facebook is calling the callback");
            // A failed login closes the session with its exception. A cancelled one comes back as
            // RESULT_CANCELED, which the activity answers itself; a session that another active
            // session has replaced is no failure of this login.
            if (exception != null && session == Session.getActiveSession()
                    && !(exception instanceof FacebookOperationCanceledException)) {
                mCallback.onError(new DIDException(exception.getMessage()));
            }
            handleSessionStateChange(session);
        }
    }

}
