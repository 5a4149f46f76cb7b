package com.evtetec.id.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells a listener whether the network is reachable: once with the current state right after
 * registering, then on every connectivity change.
 */
public class DIDReachability {

    private DIDReachabilityListener mListener;
    private Context mContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast repeats the state already reported on registering.
            if (!isInitialStickyBroadcast()) {
                report(context);
            }
        }
    };

    public void registerContext(final Context context, DIDReachabilityListener listener) {
        mListener = listener;
        mContext = context;
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                report(context);
            }
        });
    }

    /**
     * May be called from inside the listener's callback.
     */
    public void unregisterContext(Context context) {
        if (mContext != null) {
            mListener = null;
            mContext = null;
            context.unregisterReceiver(mReceiver);
        }
    }

    private void report(Context context) {
        DIDReachabilityListener listener = mListener;
        if (listener != null) {
            listener.onNetworkReachabilityChange(DIDWebUtils.isConnected(context));
        }
    }

    public interface DIDReachabilityListener {
        void onNetworkReachabilityChange(boolean reachable);
    }
}
