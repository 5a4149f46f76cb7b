/*
 * Keeps one shared manager that holds a list of registered delegates and turns each DIDResponse
 * into notifications. sendResponse first sends a local broadcast with the request and result
 * codes. For requests that are not internal, it then posts a task to the main thread, and that
 * task posts one further task per delegate, which calls the delegate method matching the response
 * code. Registration and iteration both lock the callbacks list, so delegates can be added or
 * removed from any thread.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtetec.id.android.log.DIDEventParams;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the added callbacks and notifies them of responses.
 */
public class DIDSessionManager implements DIDEventParams {

    private static final String TAG = DIDSessionManager.class.getSimpleName();

    /**
     * Lazily created by getInstance and never replaced afterwards.
     */
    private static DIDSessionManager activeSession = null;
    /**
     * Static and set only in the constructor, so it always holds the application context from the
     * first getInstance call.
     */
    private static Context mContext;

    private final List<DIDSessionDelegate> callbacks;
    private final Handler handler;

    private DIDSessionManager(Context context) {
        mContext = context.getApplicationContext();
        // Bound to the main looper, so delegate methods run on the main thread whichever thread
        // calls sendResponse.
        handler = new Handler(Looper.getMainLooper());
        callbacks = new ArrayList<>();
    }

    /**
     * Returns an instance of DIDSessionManager.
     * Can be called anywhere in the application and does not require network connectivity.
     *
     * @param context context used to obtain the application context
     * @return instance of DIDSessionManager
     */
    public static synchronized DIDSessionManager getInstance(Context context) {
        // The context passed by any later caller is ignored once the instance exists.
        if (activeSession == null) {
            activeSession = new DIDSessionManager(context);
        }
        return activeSession;
    }

    /**
     * Use to add a delegate to the callbacks list, a duplicate delegate will not be added
     *
     * @param callback delegate to add; null is ignored
     */
    final void addCallback(DIDSessionDelegate callback) {
        synchronized (callbacks) {
            // Duplicates are detected with equals through contains, so each delegate is notified
            // at most once per response.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Use to remove a delegate from the callbacks list
     *
     * @param callback delegate to remove
     */
    final void removeCallback(DIDSessionDelegate callback) {
        synchronized (callbacks) {
            // Removing a delegate that is not registered changes nothing.
            callbacks.remove(callback);
        }
    }

    /**
     * Broadcast the response of login / guest creation etc...
     * The response is always broadcast locally; for requests that are not internal, every
     * registered callback is notified on the main thread.
     *
     * @param response response to deliver
     */
    public void sendResponse(final DIDResponse response) {
        Log.d(TAG, response.toString());

        // The broadcast is sent for every response, including internal ones, and carries only the
        // two codes.
        Intent resultIntent = new Intent(DIDSessionBase.RESULT_INTENT_ACTION);
        resultIntent.putExtra(DIDSessionBase.REQUEST_EXTRA, response.getRequest().getRequestCode());
        resultIntent.putExtra(DIDSessionBase.RESULT_EXTRA, response.getResponseCode());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);

        // Internal request codes end after the broadcast, so delegates never hear about them.
        if (!DIDWebUtils.isInternalRequest(response.getRequest().getRequestCode())) {
            Runnable runCallbacks = new Runnable() {
                @Override
                public void run() {
                    // The lock is held only while tasks are posted; because each delegate runs in
                    // its own later task, a delegate may add or remove callbacks without
                    // disturbing this loop.
                    synchronized (callbacks) {
                        for (final DIDSessionDelegate callback : callbacks) {
                            // The delegate is captured when the task is created, so one removed
                            // after posting still receives this response.
                            Runnable closure = new Runnable() {
                                @Override
                                public void run() {
                                    // Every network and request error code goes to onError, and a
                                    // fresh DIDException is passed when the response carries no
                                    // error, so onError never receives null.
                                    switch (response.getResponseCode()) {
                                        //Request Errors
                                        case DID.ERROR_TOO_MANY_REQUESTS:
                                        case DID.ERROR_FILE_NOT_FOUND:
                                        case DID.ERROR_FILE:
                                        case DID.ERROR_BAD_URL:
                                        case DID.ERROR_FAILED_SSL_HANDSHAKE:
                                        case DID.ERROR_UNSUPPORTED_SCHEME:
                                        case DID.ERROR_REDIRECT_LOOP:
                                        case DID.ERROR_TIMEOUT:
                                        case DID.ERROR_IO:
                                        case DID.ERROR_CONNECT:
                                        case DID.ERROR_PROXY_AUTHENTICATION:
                                        case DID.ERROR_AUTHENTICATION:
                                        case DID.ERROR_UNSUPPORTED_AUTH_SCHEME:
                                        case DID.ERROR_HOST_LOOKUP:
                                        case DID.ERROR_INTERNAL:
                                        case DID.ERROR_NO_INTERNET:
                                            callback.onError(response.getError() != null ? response.getError() : new DIDException());
                                            break;
                                        case DID.RESULT_CANCELED:
                                            callback.onClose();
                                            break;
                                        case DID.RESULT_LOGGED_IN:
                                            callback.onLogin();
                                            break;
                                        case DID.RESULT_PROFILE_CREATE:
                                            callback.onCreate();
                                            break;
                                        case DID.RESULT_PROFILE_UPDATE:
                                            callback.onUpdate(response.getResponseData());
                                            break;
                                        // The force-refresh, guest-data and blue-login codes come
                                        // in success and failure pairs; each failure call gets the
                                        // same non-null error fallback as onError.
                                        case DID.RESULT_FORCE_TOKEN_REFRESH_SUCCESS:
                                            callback.onForceTokenRefreshSuccess();
                                            break;
                                        case DID.RESULT_FORCE_TOKEN_REFRESH_FAILURE:
                                            callback.onForceTokenRefreshFailure(response.getError() != null ? response.getError() : new DIDException());
                                            break;
                                        case DID.RESULT_LOW_TRUST:
                                            callback.onLowTrust();
                                            break;
                                        case DID.RESULT_OPT_IN:
                                            callback.onOptIn(response.getResponseData());
                                            break;
                                        case DID.RESULT_REAUTH:
                                            callback.onReauth();
                                            break;
                                        case DID.RESULT_REFRESH:
                                            callback.onRefresh();
                                            break;
                                        case DID.RESULT_REFRESH_GUEST_DATA_SUCCESS:
                                            callback.onRefreshGuestDataSuccess();
                                            break;
                                        case DID.RESULT_REFRESH_GUEST_DATA_FAILURE:
                                            callback.onRefreshGuestDataFailure(response.getError() != null ? response.getError() : new DIDException());
                                            break;
                                        case DID.RESULT_LOGGED_BLUE_SUCCESS:
                                            callback.onLoginBlueSuccess();
                                            break;
                                        case DID.RESULT_LOGGED_BLUE_FAILURE:
                                            callback.onLoginBlueFailure(response.getError() != null ? response.getError() : new DIDException());
                                            break;
                                        case DID.RESULT_LOG_OUT_HANDLED:
                                            callback.onLogout();
                                            break;
                                        default:
                                            // Unrecognised codes are only logged, and no delegate
                                            // method is called.
                                            Log.d(TAG, "Error unsupported response");
                                    }
                                }
                            };
                            handler.post(closure);
                        }
                    }
                }
            };
            handler.post(runCallbacks);
        }
    }
}
