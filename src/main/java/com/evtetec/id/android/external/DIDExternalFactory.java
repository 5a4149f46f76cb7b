package com.evtetec.id.android.external;

import android.util.Log;

import com.evtetec.id.android.constants.DIDRequestCode;

/**
 * Factory to create external clients, so they can load external data.
 *
 */
public final class DIDExternalFactory {

    private static final String TAG = DIDExternalFactory.class.getSimpleName();

    /**
     * Both providers are loaded by class name at runtime. If a class is absent, createExternal
     * returns null. Renaming either class means changing its string here.
     */
    private static final String GOOGLE_PLUS_EXTERNAL = "com.evtetec.id.android.googleplus.DIDGooglePlusExternal";

    private static final String FACEBOOK_EXTERNAL = "com.evtetec.id.android.facebook.DIDFacebookExternal";


    private static DIDExternalFactory instance = null;

    private DIDExternalFactory() {

    }

    /**
     * Gets the single instance
     * @return the instance of the factory.
     */
    public static DIDExternalFactory instance() {
        if(instance == null) {
            instance = new DIDExternalFactory();
        }
        return instance;
    }

    /**
     * Creates an external client by namespace, if supported
     * @param namespace namespace of the external client
     * @return external client that connects you to that namespace
     */
    public DIDExternal createExternal(String namespace) {
        // The namespace is turned into a request code first; an unknown code gives null below.
        return createExternal(DIDExternalUtils.getRequestCode(namespace));
    }

    /**
     * Creates an external client by the external id, if supported
     * @param externalId external id that launches login view.
     * @return external client that is represented by that id.
     */
    public DIDExternal createExternal(int externalId) {
        // Only REQUEST_FACEBOOK_LOGIN and REQUEST_GOOGLE_LOGIN map to a class. Any other id logs
        // an error and returns null.
        String className = getNameOfClass(externalId);
        DIDExternal didExternal = null;

        if(className == null) {
            Log.e(TAG, "External ID not supported [External ID: " + externalId + "]");
        }
        else {
            try {
                Class<?> clazz = Class.forName(className);
                try {
                    // newInstance needs an accessible no-argument constructor, or null is
                    // returned. The cast is not caught, so a class that is not a DIDExternal
                    // throws ClassCastException.
                    didExternal = (DIDExternal)clazz.newInstance();
                } catch (InstantiationException e) {
                    // couldn't instantiate; null is returned.
                } catch (IllegalAccessException e) {
                    // couldn't instantiate; null is returned.
                }
            } catch (ClassNotFoundException e) {
                // couldn't find class; null is returned.
            }
        }
        return didExternal;
    }

    /**
     * Converts the external id into a class name
     * @param externalId id of the external
     * @return string for the class name
     */
    private static String getNameOfClass(int externalId) {
        String className;
        switch (externalId) {
            case DIDRequestCode.REQUEST_FACEBOOK_LOGIN:
                className = FACEBOOK_EXTERNAL;
                break;
            case DIDRequestCode.REQUEST_GOOGLE_LOGIN:
                className = GOOGLE_PLUS_EXTERNAL;
                break;
            default:
                className = null;
        }

        return className;
    }

    /**
     * Must list the same ids as getNameOfClass, or it will disagree with createExternal.
     */
    public static boolean isExternal(int id) {
        return id == DIDRequestCode.REQUEST_FACEBOOK_LOGIN || id == DIDRequestCode.REQUEST_GOOGLE_LOGIN;
    }
}
