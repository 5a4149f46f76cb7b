/*
 * Routes identity requests either to a background service bound through the ServiceConnection
 * defined here, or to an activity launched through DIDActivityLauncher. Requests that belong to
 * the service but arrive before binding completes wait in mRequestQueue, and onServiceConnected
 * drains that queue in insertion order. The mIsBound and mIsBinding flags are shared by the
 * routing code: mIsBound decides between queueing and direct dispatch, and mIsBinding gates
 * whether any request counts as silent. getJSON merges default and per-call optional configs into
 * the request parameters.
 */
package com.evtetec.id.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.guestcontrollerinteraction.DIDSocialRegistrationActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class DIDSessionBase {
    private static final String TAG = DIDSession.class.getSimpleName();

    final static String REQUEST_EXTRA = "com.evtetec.id.android.REQUEST";
    final static String RESULT_EXTRA = "com.evtetec.id.android.RESULT";
    final static String RESULT_INTENT_ACTION = "com.evtetec.id.android.ACTION";

    protected final DIDSessionDelegate mCallback;
    protected final Context mContext;
    protected DIDOptionalConfigs mDefaultOptionalConfigs;
    protected final DIDSession.DIDSilentServiceConnection mServiceConnection;
    protected final DIDLocalDataHandler mDIDLocalDataHandler;
    private DIDService mDIDService;
    protected boolean mIsBound = false; // flag indicating whether we're bound to the service.
    protected boolean mIsBinding = false; // flag indicating whether we're attempting to bind to the
    // service.
    private Queue<DIDRequest> mRequestQueue = new LinkedList<>();

    /**
     * On connect, the binder is cast to DIDService.SessionBinder to get the service, the optional
     * listener is notified, and then every queued request is replayed through startRequest with
     * silent set to true, each removed after dispatch.
     */
    protected final ServiceConnection mDIDServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            DIDService.SessionBinder binder = (DIDService.SessionBinder) service;
            mDIDService = binder.getService();
            // Set before the queue is drained, so replayed requests go straight to the service
            // instead of being added again to the queue being iterated.
            mIsBound = true;
            if (mServiceConnection != null) {
                mServiceConnection.onServiceConnected();
            }

            if (mRequestQueue != null && !mRequestQueue.isEmpty()) {
                for (Iterator<DIDRequest> iterator = mRequestQueue.iterator(); iterator.hasNext(); ) {
                    DIDRequest didRequest = iterator.next();
                    startRequest(didRequest, true);
                    iterator.remove();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so requests that arrive after this are queued again until
            // the next onServiceConnected.
            mIsBound = false;
            if (mServiceConnection != null) {
                mServiceConnection.onServiceDisconnected();
            }
        }
    };

    public DIDSessionBase(DIDSessionDelegate callback,
                          DIDSession.DIDSilentServiceConnection serviceConnection, Context context) {
        this.mCallback = callback;
        this.mContext = context;
        this.mDIDLocalDataHandler = new DIDLocalDataHandler(mContext);
        this.mServiceConnection = serviceConnection;
    }

    /**
     * Looks up the stored authenticator and returns true only if it exactly matches one of the
     * five listed names; a missing entry yields null and therefore false.
     */
    protected boolean isAuthenticatedViaSocial() {
        List<String> ignoredAuthenticators = Arrays.asList("mobile_social", "facebook_token",
                "google_token", "amazon_token", "gamenetwork");

        DIDLocalData authenticatorData = DIDAuthenticatorUtils.createAuthenticatorRetrievalKey();
        authenticatorData = mDIDLocalDataHandler.getData(authenticatorData);
        String authenticator = parseAuthenticator(authenticatorData);
        return ignoredAuthenticators.contains(authenticator);
    }

    private String parseAuthenticator(DIDLocalData authenticatorData) {
        String authenticatorKey = DIDAuthenticatorUtils.retrieveAuthenticatorKey();
        JSONObject rawAuthenticatorData = authenticatorData.getKeys();
        String authenticator = null;
        try {
            // getString throws when the key is absent, and that exception is swallowed, so the
            // method returns null in that case.
            authenticator = rawAuthenticatorData.getString(authenticatorKey);
        } catch (JSONException ignored) {
        }
        return authenticator;
    }

    /**
     * Defaults are merged first and per-call configs second, so per-call keys overwrite defaults:
     * defaults {"a":1,"b":1} plus per-call {"a":2} give {"optionalConfigs":{"a":2,"b":1}}.
     */
    protected JSONObject getJSON(DIDOptionalConfigs transactionalConfigs) {
        JSONObject optionalConfigsJSON = new JSONObject();
        mergeOptionalConfigsIntoJSON(optionalConfigsJSON, mDefaultOptionalConfigs);
        mergeOptionalConfigsIntoJSON(optionalConfigsJSON, transactionalConfigs);
        JSONObject json = new JSONObject();
        try {
            json.put("optionalConfigs", optionalConfigsJSON);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void mergeOptionalConfigsIntoJSON(JSONObject json, DIDOptionalConfigs optionalConfigs) {
        // Either config may be null; a null source adds nothing, so two nulls give
        // {"optionalConfigs":{}}.
        if (optionalConfigs != null) {
            JSONObject configsJSON = optionalConfigs.toJSON();
            Iterator<String> keys = configsJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    json.put(key, configsJSON.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "Exception occurred trying to add profileContext fields to json.", e);
                }
            }
        }
    }

    protected void startRequest(int requestCode) {
        startRequest(requestCode, (JSONObject) null);
    }

    protected void startRequest(int requestCode, JSONObject params) {
        // When the caller gives no silent flag, it is derived from the request code and the
        // current binding state.
        startRequest(requestCode, params, isSilent(requestCode));
    }

    protected void startRequest(int requestCode, JSONObject params, boolean silent) {
        String paramsString = params != null ? params.toString() : null;
        startRequest(new DIDRequest(requestCode, paramsString), silent);
    }

    protected void startRequest(DIDRequest request, boolean silent) {
        // without a connection only silent offline requests are handled, everything else reports
        // a network error
        if (!DIDWebUtils.isConnected(mContext)) {
            // In the offline branch the silent argument is ignored; only the request code's own
            // silent status and offline capability count.
            if (DIDWebUtils.isOfflineRequest(request.getRequestCode()) && isSilent(request.getRequestCode())) {
                if (!mIsBound) {
                    mRequestQueue.add(request);
                } else {
                    mDIDService.handleRequest(request);
                }
            } else {
                Log.w(TAG, "No network connection available.");
                DIDWebUtils.reportNetworkError(mContext, request);
            }
        } else {
            // only silent requests are able to be launched from within the Service, all other must
            // be launched from an Activity
            if (isSilent(request.getRequestCode()) && silent) {
                if (!mIsBound) {
                    // Queued until onServiceConnected replays it.
                    mRequestQueue.add(request);
                } else {
                    mDIDService.handleRequest(request);
                }
            } else {
                // Non-silent requests, and silent requests called with silent false, always go
                // through an activity.
                Class<? extends FragmentActivity> activityToLaunch = determineActivityToLaunch(request);
                new DIDActivityLauncher(mContext, activityToLaunch).attemptLaunch(request);
            }
        }
    }

    private Class<? extends FragmentActivity> determineActivityToLaunch(DIDRequest request) {
        // External request codes open the social registration screen; all others open the light
        // box.
        return DIDExternalFactory.isExternal(request.getRequestCode()) ?
                DIDSocialRegistrationActivity.class : DIDLightBoxActivity.class;
    }

    protected boolean isSilent(int requestCode) {
        // Returns false whenever the binding flag is unset, so while it is unset every request is
        // routed to an activity or to the network error report.
        return (mIsBinding && DIDWebUtils.isSilentRequest(requestCode));
    }
}
