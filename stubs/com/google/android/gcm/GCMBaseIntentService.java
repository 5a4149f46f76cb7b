/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService from the push client library
 * (com.google.android.gcm:gcm-client, not served). An IntentService that turns the registration
 * and message intents started by the GCMRegistrar stand-in (or GCMBroadcastReceiver) into the
 * callbacks below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("deprecation")
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + join(senderIds));
    }

    /** Called with the new registration id, after it was stored. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Called with the cleared registration id, after it was cleared. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** Called for each received message; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Called when registration or unregistration failed. */
    protected abstract void onError(Context context, String errorId);

    /** The stand-in reports no recoverable errors, so this is only reached through overrides. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else {
            Log.w(TAG, "Ignoring intent " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            String old = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, old);
        } else if (error != null) {
            onError(context, error);
        }
    }

    private static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
