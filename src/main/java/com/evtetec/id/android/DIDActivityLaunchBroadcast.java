/*
 * Relays requests inside the app through LocalBroadcastManager. The static broadcast sends an
 * intent on the REQUEST action with the request's code as an extra. An instance registered with
 * registerContext turns each such intent into onActivityLaunched on its listener, until
 * unregisterContext clears the listener and removes the receiver.
 */
package com.evtetec.id.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class DIDActivityLaunchBroadcast {

    private DIDActivityLaunchListener mListener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver ignores the intent's extra and only checks that a listener is still
            // set.
            if (mListener != null)
                mListener.onActivityLaunched();
        }
    };

    public void registerContext(Context context, DIDActivityLaunchListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter("com.evtetec.id.android.REQUEST");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterContext(Context context) {
        mListener = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void broadcast(Context context, DIDRequest request) {
        Intent requestIntent = new Intent("com.evtetec.id.android.REQUEST");
        requestIntent.putExtra("com.evtetec.id.android.REQUEST", request.getRequestCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(requestIntent);
    }

    public interface DIDActivityLaunchListener {
        public void onActivityLaunched();
    }
}
