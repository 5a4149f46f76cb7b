/*
 * Bound, sticky Android service that runs requests one at a time on a background HandlerThread and
 * keeps the guest token alive. handleRequest and RefreshRunnable post requests to the handler,
 * which passes them to executeRequest; that step takes a one-permit semaphore, released when a
 * local result broadcast arrives. The broadcast result picks the next step: logout cancels the
 * refresh, success results reschedule it and reload localization, and a failed internal refresh is
 * retried sooner. A single-thread scheduler holds the two timed tasks, token refresh and low-trust
 * notice, and reachability changes start or cancel the refresh.
 */
package com.evtetec.id.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtetec.id.android.localization.DIDLocalizationManager;
import com.evtetec.id.android.log.DIDNewRelicInsightsLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DIDService extends Service implements DIDReachability.DIDReachabilityListener {

    private static final String TAG = DIDService.class.getSimpleName();

    /**
     * Equals 30; a token with this many seconds or fewer left is refreshed with the public refresh
     * request rather than the internal one.
     */
    private static final long THIRTY_SECONDS = TimeUnit.SECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * Fractions of the remaining lifetime to wait before an internal refresh: 0.9 normally, 0.2
     * after a failed internal refresh, so retries come much sooner.
     */
    private static final double INTERNAL_FAILED_REFRESH_PERCENTAGE = 0.2;
    private static final double INTERNAL_REFRESH_PERCENTAGE = 0.9;

    private Context mContext;
    private DIDTokenManager mDIDWebTokenManager;
    /**
     * One permit shared by executeRequest, which takes it, and DIDWebReceiver, which gives it back
     * when a result broadcast arrives.
     */
    private final Semaphore silentMethodSemaphore = new Semaphore(1);
    private final DIDWebReceiver mDIDWebReceiver = new DIDWebReceiver();
    private final DIDReachability mDIDReachability = new DIDReachability();
    private ScheduledFuture<?> lowTrustHandle;
    private ScheduledFuture<?> refreshHandle;
    /**
     * Lets onNetworkReachabilityChange schedule a refresh on reconnect only when none is pending.
     */
    private boolean tokenRefreshScheduled = false;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        // Requests run on this background looper, one message at a time, off the main thread.
        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mHandler = new CustomHandler(mHandlerThread.getLooper(), this);

        mDIDWebTokenManager = new DIDTokenManager(mContext);

        IntentFilter filter = new IntentFilter("com.evtetec.id.android.ACTION");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDIDWebReceiver, filter);

        mDIDReachability.registerContext(mContext, this);

        DIDStateManager.getInstance(mContext).trackInit();
        // Low trust is scheduled at creation; token refresh is scheduled only from the result
        // broadcast and reachability callbacks.
        scheduleLowTrust();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards requests that have not run yet. Both scheduled tasks are
        // then cancelled and the scheduler shut down before the receivers are unregistered.
        mHandlerThread.quit();
        cancelTokenRefresh();
        cancelLowTrust();
        scheduler.shutdown();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDIDWebReceiver);
        mDIDReachability.unregisterContext(mContext);
        DIDNewRelicInsightsLogger.getInstance(mContext).term();
    }


    public class SessionBinder extends Binder {
        public DIDService getService() {
            return DIDService.this;
        }
    }

    private final IBinder mBinder = new SessionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static class CustomHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the service from being collected.
         */
        private final WeakReference<DIDService> mService;

        public CustomHandler(Looper looper, DIDService mService) {
            super(looper);
            this.mService = new WeakReference<DIDService>(mService);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the service has been collected are dropped.
            DIDService mService = this.mService.get();
            if (null != mService) {
                mService.executeRequest((DIDRequest) msg.obj);
            }
        }
    }

    public void handleRequest(DIDRequest request) {
        Message msg = new Message();
        msg.obj = request;
        mHandler.sendMessage(msg);
    }


    private void executeRequest(DIDRequest request) {
        try {
            // Waits up to seven seconds for the single permit, then goes on whether or not it was
            // granted, so a request still pending delays the next by at most that long.
            silentMethodSemaphore.tryAcquire(7, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // Offline request codes run without a connection; any other request reports a network
        // error instead.
        if (DIDWebUtils.isConnected(mContext) || DIDWebUtils.isOfflineRequest(request.getRequestCode())) {

            mDIDWebTokenManager.handleRequest(request);
        } else {
            DIDWebUtils.reportNetworkError(mContext, request);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    /**
     * Private DIDWeb member classes
     **/
    private class DIDWebReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evtetec.id.android.ACTION")) {
                // This keeps the Silent methods from running over each other when they use the same service
                // When a request finishes, it should release the lock.
                if (silentMethodSemaphore.availablePermits() < 1) {
                    // Released only when the permit is held, so repeated broadcasts cannot raise
                    // the count above one.
                    silentMethodSemaphore.release();
                }
                // A missing result extra is treated as a logout.
                int result = intent.getIntExtra("com.evtetec.id.android.RESULT", DID.RESULT_LOGGED_OUT);
                switch (result) {
                    case DID.RESULT_LOGGED_OUT:
                        handleLogout();
                        break;
                    case DID.RESULT_LOGGED_IN:
                    case DID.RESULT_PROFILE_UPDATE:
                    case DID.RESULT_FORCE_TOKEN_REFRESH_SUCCESS:
                    case DID.RESULT_REAUTH:
                    case DID.RESULT_REFRESH_GUEST_DATA_SUCCESS:
                        scheduleTokenRefresh(false);
                        DIDLocalizationManager.getInstance().load();
                        break;
                    case DID.RESULT_FORCE_TOKEN_REFRESH_FAILURE:
                        // A failed internal refresh is retried with the shorter 20% delay; a
                        // failed public refresh leaves scheduling unchanged.
                        int request = intent.getIntExtra("com.evtetec.id.android.REQUEST", DID.REQUEST_LOGIN);
                        // retry only for the internal token refresh request
                        if (request == DID.REQUEST_REFRESH_TOKEN_INTERNAL) {
                            scheduleTokenRefresh(true);
                        }
                        break;
                    default:
                        break;
                }
                // Every broadcast, whatever its result, recomputes the low-trust timer from the
                // current token.
                scheduleLowTrust();
            }
        }
    }

    private void handleLogout() {
        cancelTokenRefresh();
        DIDLightBoxInteraction lightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction(mContext);
        lightBoxInteraction.handleLogout();
    }

    /* - LOW TRUST FUNCTIONALITY - */

    private void scheduleLowTrust() {
        // Any earlier timer is cancelled first so at most one low-trust task is pending.
        cancelLowTrust();

        // Only a token that is not yet in low trust gets a timer.
        if (DIDGuest.getInstance().hasToken() && !DIDGuest.getInstance().getToken().getLowTrust()) {

            final long lowTrustSec = DIDGuest.getInstance().getToken().secondsUntilLowTrust();
            Log.d(TAG, "Scheduling low trust in " + lowTrustSec + " sec");

            try {
                lowTrustHandle = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked when the timer fires because the token may have changed; the
                        // low-trust response is sent only if the token is now low trust.
                        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().getLowTrust()) {
                            DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_LOW_TRUST, new DIDRequest(DID.REQUEST_LOW_TRUST)));
                        }
                    }
                }, lowTrustSec, TimeUnit.SECONDS);
            } catch(RejectedExecutionException e) {
                // The scheduler rejects tasks once shut down, as in onDestroy; the timer is then
                // skipped.
                return;
            }
        }
    }

    private void cancelLowTrust() {
        if (lowTrustHandle != null) {
            lowTrustHandle.cancel(true);
        }
    }

    /* - TOKEN REFRESH FUNCTIONALITY - */

    private void scheduleTokenRefresh(boolean expirationRetry) {
        cancelTokenRefresh();

        // A refresh needs a token with TTL, creation time, and either a refresh token or a blue
        // cookie; otherwise nothing is scheduled and tokenRefreshScheduled stays false from the
        // cancel above.
        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasTTL() && DIDGuest.getInstance().getToken().hasCreated() && (DIDGuest.getInstance().getToken().hasRefreshToken() || DIDGuest.getInstance().getToken().hasBlueCookie())) {

            long refreshSec = DIDGuest.getInstance().getToken().secondsUntilTokenExpiration();
            
            int requestCode;

            // Example: 1000 seconds left schedules the internal refresh in 900 seconds, or in 200
            // after a failed one; 25 seconds left sends the public refresh in 25 seconds.
            if (refreshSec <= THIRTY_SECONDS) {
                requestCode = DID.REQUEST_REFRESH_TOKEN;
            } else {
                if (expirationRetry) {
                    requestCode = DID.REQUEST_REFRESH_TOKEN_INTERNAL;
                    refreshSec = Math.round((long) (INTERNAL_FAILED_REFRESH_PERCENTAGE * refreshSec));
                } else {
                    requestCode = DID.REQUEST_REFRESH_TOKEN_INTERNAL;
                    // Schedule token refresh for 90% of the way up what it would take us to expire.
                    refreshSec = Math.round((long) (INTERNAL_REFRESH_PERCENTAGE * refreshSec));
                }
            }

            Log.d(TAG, "Scheduling token refresh in " + refreshSec + " sec");
            try {
                refreshHandle = scheduler.schedule(new RefreshRunnable(new DIDRequest(requestCode)), refreshSec, TimeUnit.SECONDS);
                // Set only when the scheduler accepted the task.
                tokenRefreshScheduled = true;
            } catch (RejectedExecutionException e) {
                return;
            }
        }
    }


    private void cancelTokenRefresh() {
        if (refreshHandle != null) {
            refreshHandle.cancel(true);
        }
        tokenRefreshScheduled = false;
    }

    @Override
    public void onNetworkReachabilityChange(boolean hasInternet) {
        // Regaining internet schedules a refresh only if none is pending; losing it cancels the
        // pending one, which is scheduled again on reconnect.
        if (!tokenRefreshScheduled & hasInternet) {
            scheduleTokenRefresh(false);
        } else if (!hasInternet) {
            cancelTokenRefresh();
        }
    }

    final class RefreshRunnable implements Runnable {

        private final DIDRequest request;

        public RefreshRunnable(DIDRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Without a connection, only non-internal requests report a network error.
            if (!DIDWebUtils.isConnected(mContext) && !DIDWebUtils.isOfflineRequest(request.getRequestCode())) {
                if (!DIDWebUtils.isInternalRequest(request.getRequestCode())) {
                    DIDWebUtils.reportNetworkError(mContext, request);
                }
            } else {
                // With a connection, or for an offline request, the refresh goes through the same
                // handler queue and semaphore as handleRequest.
                Message msg = new Message();
                msg.obj = request;
                mHandler.sendMessage(msg);
            }
        }
    }

}
