/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver from the push client library
 * (com.google.android.gcm:gcm-client, not served). It is the push receiver the manifest declares:
 * it forwards the REGISTRATION and RECEIVE broadcasts to the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(intent);
        GCMRegistrar.startService(context, forward);
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
