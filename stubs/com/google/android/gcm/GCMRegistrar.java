/*
 * Stand-in for com.google.android.gcm.GCMRegistrar from the push client library
 * (com.google.android.gcm:gcm-client, not served). Registration state lives in shared
 * preferences. register() makes a local registration id instead of asking a push server and hands
 * it to the app's GCMBaseIntentService subclass, as the real library's registration callback
 * would. No messages ever arrive.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";
    private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

    private GCMRegistrar() {
    }

    /** The stand-in needs no push services on the device, so every device passes. */
    public static void checkDevice(Context context) {
    }

    /**
     * @throws IllegalStateException when the package declares no service extending
     *         {@link GCMBaseIntentService}
     */
    public static void checkManifest(Context context) {
        if (findService(context) == null) {
            throw new IllegalStateException("No service extending GCMBaseIntentService is declared"
                    + " for " + context.getPackageName());
        }
    }

    /**
     * Makes a registration id and delivers it to the app's GCMBaseIntentService, which stores it
     * and calls onRegistered. An empty sender id is delivered as the error INVALID_SENDER.
     */
    public static void register(Context context, String senderId) {
        Intent intent = new Intent(INTENT_REGISTRATION);
        if (senderId == null || senderId.length() == 0) {
            intent.putExtra(EXTRA_ERROR, ERROR_INVALID_SENDER);
        } else {
            intent.putExtra(EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
        }
        startService(context, intent);
    }

    /** Asks the app's GCMBaseIntentService to clear the registration id and call onUnregistered. */
    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        startService(context, intent);
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Stores the flag; it stays valid for the on-server lifespan. */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        long expiration = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
        prefs(context).edit()
                .putBoolean(PROPERTY_ON_SERVER, flag)
                .putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expiration)
                .commit();
    }

    /** True when flagged as registered on the server and the flag has not expired. */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(PROPERTY_ON_SERVER, false)) {
            return false;
        }
        long expiration = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return expiration < 0 || System.currentTimeMillis() <= expiration;
    }

    public static void setRegisterOnServerLifespan(Context context, long lifespan) {
        prefs(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).commit();
    }

    static long getRegisterOnServerLifespan(Context context) {
        return prefs(context).getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
    }

    /** Stores the registration id and returns the previous one. */
    static String setRegistrationId(Context context, String registrationId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        return old;
    }

    /** Clears the registration id and returns the previous one. */
    static String clearRegistrationId(Context context) {
        return setRegistrationId(context, "");
    }

    /** Starts the app's GCMBaseIntentService with the intent. Returns false if it could not. */
    static boolean startService(Context context, Intent intent) {
        ComponentName service = findService(context);
        if (service == null) {
            Log.e(TAG, "No GCMBaseIntentService declared; dropping " + intent.getAction());
            return false;
        }
        intent.setComponent(service);
        try {
            return context.startService(intent) != null;
        } catch (RuntimeException e) {
            // Background start limits or a missing permission.
            Log.e(TAG, "Could not start " + service.getClassName(), e);
            return false;
        }
    }

    /** The first service of the package whose class extends GCMBaseIntentService, or null. */
    static ComponentName findService(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.services == null) {
            return null;
        }
        for (ServiceInfo service : info.services) {
            try {
                Class<?> type = Class.forName(service.name, false, context.getClassLoader());
                if (GCMBaseIntentService.class.isAssignableFrom(type)) {
                    return new ComponentName(service.packageName, service.name);
                }
            } catch (ClassNotFoundException e) {
                // declared but not present; skip it
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
