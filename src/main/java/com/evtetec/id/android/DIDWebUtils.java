package com.evtetec.id.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web utility class.
 */
public final class DIDWebUtils {

    /**
     * Matched case-sensitively, so "DIDTARGET=EXTERNAL" is not detected.
     */
    private static final String DIDTARGET_EXTERNAL = "didtarget=external";

    /**
     * @return
     *  This will return the version of this library in the format of major.minor.update
     *  example: 1.0.2
     */
    public static String getVersion() {
        return DIDSdkVersion.VERSION;
    }

    /**
     * Return a boolean indicating if the system is connected to the internet.
     *
     * @param context
     *  the context to be used
     *
     * @return {@code true} if the system is connected to the internet
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;

        if (context != null) {
            // Returns false for a null context. getActiveNetworkInfo is null when no network is
            // active.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Wi-Fi counts as connected without any further check.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Wifi is on
                    isConnected = true;
                } else {
                    // the active network may report being connected while mobile data is
                    // disabled, so check the mobile data setting as well
                    try {
                        @SuppressWarnings("rawtypes")
                        Class cmClass = Class.forName(cm.getClass().getName());
                        // The method is looked up on the runtime class by reflection, so any
                        // failure to find or call it lands in the catch below and reports
                        // connected.
                        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                        method.setAccessible(true); // Make the method callable
                        // get the setting for "mobile data is on"
                        isConnected = (Boolean) method.invoke(cm);
                    } catch (Exception e) {
                        // the setting can't be read, treat the connection as available
                        isConnected = true;
                    }
                }
            }
        }

        return isConnected;
    }

    /**
     * This finds the connection type(ex:wifi).  If none found it will send back "none".
     *
     * @param context
     *  the context to be used
     *
     * @return
     *  the found type(ex:wifi).
     */
    public static String determineConnectionType(Context context) {
        // Unlike isConnected, this needs a non-null context.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        String connectionType;
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                // Type names are lower-cased, e.g. "WIFI" gives "wifi", and a connecting mobile
                // network gives "mobile (connecting)".
                connectionType = activeNetwork.getTypeName().toLowerCase();
            } else if (activeNetwork.isConnectedOrConnecting()) {
                connectionType = activeNetwork.getTypeName().toLowerCase() + " (connecting)";
            } else {
                connectionType = activeNetwork.getTypeName().toLowerCase() + " (disconnected)";
            }
        } else {
            connectionType = "none";
        }

        return connectionType;
    }

    /**
     * Return a boolean indicating if the given request is silent (no web view is necessary for the
     * request).
     *
     * @param requestCode
     *  the request code to be checked
     *
     * @return {@code true} if the request code indicates no web view is necessary
     */
    static boolean isSilentRequest(int requestCode) {
        // Logout, the token refreshes, guest-data refresh and blue login run without showing a web
        // view.
        return requestCode == DIDRequest.REQUEST_REFRESH_GUEST_DATA ||
                requestCode == DIDRequest.REQUEST_LOGOUT ||
                requestCode == DIDRequest.REQUEST_REFRESH_TOKEN ||
                requestCode == DIDRequest.REQUEST_REFRESH_TOKEN_INTERNAL ||
                requestCode == DIDRequest.REQUEST_LOGIN_BLUE;
    }

    /**
     * Return a boolean indicating if the given request code is an internal request.  Internal
     * requests are initiated without client code request.  These are not required to have a
     * response or error callback registered.
     *
     * @param requestCode
     *  the request code
     *
     * @return {@code true} if the request code is the internal refresh token call
     */
    static boolean isInternalRequest(int requestCode) {
        // Only the internal token refresh qualifies. It is also one of the silent requests.
        return requestCode == DIDRequest.REQUEST_REFRESH_TOKEN_INTERNAL;
    }

    /**
     * Return a value indicating whether the given URL contains external  initiate.
     * Detect external target param and intercept to launch external browser.
     *
     * @param context application context to launch intent.
     * @param url the url to inspect.
     * @return a boolean value indicating whether the given URL contains external  initiate.
     */
    public static boolean externalTargetUrl(Context context, String url) {
        // detect external target and intercept to launch external browser
        boolean launchExternal = false;
        if (!DIDUtils.isNullOrEmpty(url)) {
            // ensure safe via regex and case-sensitive
            Pattern p = Pattern.compile("&"+ DIDTARGET_EXTERNAL + "?(?=&|$)|" + DIDTARGET_EXTERNAL +"?(&|$)");
            Matcher m = p.matcher(url);
            // Only the first occurrence is removed from the URL that gets launched.
            if (m.find()) {
                // remove param from the URL
                String targetUrl = m.replaceFirst("");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                try {
                    context.startActivity(intent);
                    // True only once an activity has accepted the intent. If no app handles the
                    // URL, the result is false.
                    launchExternal = true;
                } catch (ActivityNotFoundException anfe) {
                    // unhandled exception
                }
            }
        }
        return launchExternal;
    }

    /**
     * Return a boolean indicating if the given request code is an offline request (doesn't require
     * that the device be on-line).
     *
     * @param requestCode
     *  the request code
     *
     * @return {@code true} if the request code indicates that an internet connection is not
     * necessary
     */
    static boolean isOfflineRequest(int requestCode) {
        // Logout is the only request allowed to run without a connection.
        return requestCode == DIDRequest.REQUEST_LOGOUT;
    }

    /**
     * Creates a network error response and sends it through the session manager.
     *
     * @param context
     *  the context for this operation
     *
     */
    static void reportNetworkError(Context context, DIDRequest request) {
        // create the error response
        DIDResponse didResponse = new DIDResponse(DID.ERROR_NO_INTERNET, request, new DIDException(DID.ERROR_NO_INTERNET));
        // get the event manager
        DIDSessionManager didSessionManager = DIDSessionManager.getInstance(context);
        // The error response carries the original request, so the session manager can route it
        // back to that request.
        didSessionManager.sendResponse(didResponse);
    }

    /**
     * Returns the app meta data value, or {@code null} if not found.
     */
    static Bundle getApplicationMetaData(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data entries.
                return applicationInfo.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // unhandled exception caught
            }
        }
        return null;
    }

    /**
     * Helper method to get name of result code
     * and translate to string version.
     * @param resultCode the code to interpret
     * @return the equivalent String version of the code
     */
    public static String getResultCodeStr(int resultCode) {
        // Case labels must be distinct constants, so a new code that shares a value with an
        // existing one will not compile. Unknown codes fall back to their decimal text, e.g. 12345
        // gives "12345".
        String resultCodeStr;
        switch (resultCode) {
            // SDK defined values
            case DID.ERROR_FAILED_SSL_HANDSHAKE:
                resultCodeStr = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case DID.ERROR_BAD_URL:
                resultCodeStr = "ERROR_BAD_URL";
                break;
            case DID.ERROR_CONNECT:
                resultCodeStr = "ERROR_CONNECT";
                break;
            case DID.ERROR_FILE:
                resultCodeStr = "ERROR_FILE";
                break;
            case DID.ERROR_IO:
                resultCodeStr = "ERROR_IO";
                break;
            case DID.ERROR_REDIRECT_LOOP:
                resultCodeStr = "ERROR_REDIRECT_LOOP";
                break;
            case DID.ERROR_HOST_LOOKUP:
                resultCodeStr = "ERROR_HOST_LOOKUP";
                break;
            case DID.ERROR_PROXY_AUTHENTICATION:
                resultCodeStr = "ERROR_PROXY_AUTHENTICATION";
                break;
            case DID.ERROR_FILE_NOT_FOUND:
                resultCodeStr = "ERROR_FILE_NOT_FOUND";
                break;
            case DID.ERROR_UNSUPPORTED_AUTH_SCHEME:
                resultCodeStr = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case DID.ERROR_NO_INTERNET:
                resultCodeStr = "ERROR_NO_INTERNET";
                break;
            case DID.ERROR_AUTHENTICATION:
                resultCodeStr = "ERROR_AUTHENTICATION";
                break;
            case DID.ERROR_TIMEOUT:
                resultCodeStr = "ERROR_TIMEOUT";
                break;
            case DID.ERROR_INTERNAL:
                resultCodeStr = "ERROR_INTERNAL";
                break;
            case DID.ERROR_TOO_MANY_REQUESTS:
                resultCodeStr = "ERROR_TOO_MANY_REQUESTS";
                break;
            case DID.ERROR_UNSUPPORTED_SCHEME:
                resultCodeStr = "ERROR_UNSUPPORTED_SCHEME";
                break;
            case DID.RESULT_LOGGED_IN:
                resultCodeStr = "RESULT_LOGGED_IN";
                break;
            case DID.RESULT_LOGGED_OUT:
                resultCodeStr = "RESULT_LOGGED_OUT";
                break;
            case DID.RESULT_CANCELED:
                resultCodeStr = "RESULT_CANCELED";
                break;
            case DID.RESULT_OPT_IN:
                resultCodeStr = "RESULT_OPT_IN";
                break;
            case DID.RESULT_PROFILE_CREATE:
                resultCodeStr = "RESULT_PROFILE_CREATE";
                break;
            case DID.RESULT_PROFILE_UPDATE:
                resultCodeStr = "RESULT_PROFILE_UPDATE";
                break;
            case DID.RESULT_REAUTH:
                resultCodeStr = "RESULT_REAUTH";
                break;
            case DID.RESULT_REFRESH:
                resultCodeStr = "RESULT_REFRESH";
                break;
            case DID.RESULT_REFRESH_GUEST_DATA_SUCCESS:
                resultCodeStr = "RESULT_REFRESH_GUEST_DATA_SUCCESS";
                break;
            case DID.RESULT_REFRESH_GUEST_DATA_FAILURE:
                resultCodeStr = "RESULT_REFRESH_GUEST_DATA_FAILURE";
                break;
            case DID.RESULT_FORCE_TOKEN_REFRESH_SUCCESS:
                resultCodeStr = "RESULT_FORCE_TOKEN_REFRESH_SUCCESS";
                break;
            case DID.RESULT_FORCE_TOKEN_REFRESH_FAILURE:
                resultCodeStr = "RESULT_FORCE_TOKEN_REFRESH_FAILURE";
                break;
            case DID.RESULT_LOW_TRUST:
                resultCodeStr = "RESULT_LOW_TRUST";
                break;
            case DID.RESULT_LOGGED_BLUE_SUCCESS:
                resultCodeStr = "RESULT_LOGGED_BLUE_SUCCESS";
                break;
            case DID.RESULT_LOGGED_BLUE_FAILURE:
                resultCodeStr = "RESULT_LOGGED_BLUE_FAILURE";
                break;
            default:
                resultCodeStr = String.valueOf(resultCode);
                break;
        }
        return resultCodeStr;
    }

    /**
     * Helper method to get name of request code
     * and translate to string version.
     * @param requestCode the code to interpret
     * @return the equivalent String version of the code
     */
    public static String getRequestCodeStr(int requestCode) {
        // Unknown request codes fall back to their decimal text. Adding a code with a duplicate
        // value will not compile.
        String requestCodeStr;
        switch (requestCode) {
            // Native requests
            case DIDRequest.REQUEST_LOGIN:
                requestCodeStr = "REQUEST_LOGIN";
                break;
            case DIDRequest.REQUEST_REAUTH:
                requestCodeStr = "REQUEST_REAUTH";
                break;
            case DIDRequest.REQUEST_UPDATE_PROFILE:
                requestCodeStr = "REQUEST_UPDATE_PROFILE";
                break;
            case DIDRequest.REQUEST_CREATE_PROFILE:
                requestCodeStr = "REQUEST_CREATE_PROFILE";
                break;
            case DIDRequest.REQUEST_UPDATE_DISPLAYNAME:
                requestCodeStr = "REQUEST_UPDATE_DISPLAYNAME";
                break;
            case DIDRequest.REQUEST_NEW_PROSPECT:
                requestCodeStr = "REQUEST_NEW_PROSPECT";
                break;
            case DIDRequest.REQUEST_SOCIAL_REGISTRATION:
                requestCodeStr = "REQUEST_SOCIAL_REGISTRATION";
                break;
            case DIDRequest.REQUEST_FORGOT_USERNAME:
                requestCodeStr = "REQUEST_FORGOT_USERNAME";
                break;
            case DIDRequest.REQUEST_FORGOT_PASSWORD:
                requestCodeStr = "REQUEST_FORGOT_PASSWORD";
                break;

            // Social requests
            case DIDRequest.REQUEST_FACEBOOK_LOGIN:
                requestCodeStr = "REQUEST_FACEBOOK_LOGIN";
                break;
            case DIDRequest.REQUEST_GOOGLE_LOGIN:
                requestCodeStr = "REQUEST_GOOGLE_LOGIN";
                break;

            // Internal request
            case DIDRequest.REQUEST_REFRESH_GUEST_DATA:
                requestCodeStr = "REQUEST_REFRESH_GUEST_DATA";
                break;
            case DIDRequest.REQUEST_LOGOUT:
                requestCodeStr = "REQUEST_LOGOUT";
                break;
            case DIDRequest.REQUEST_REFRESH_TOKEN:
                requestCodeStr = "REQUEST_REFRESH_TOKEN";
                break;
            case DIDRequest.REQUEST_REFRESH_TOKEN_INTERNAL:
                requestCodeStr = "REQUEST_REFRESH_TOKEN_INTERNAL";
                break;
            case DIDRequest.REQUEST_PPU:
                requestCodeStr = "REQUEST_PPU";
                break;
            case DIDRequest.REQUEST_LOW_TRUST:
                requestCodeStr = "REQUEST_LOW_TRUST";
                break;
            case DIDRequest.REQUEST_LOGIN_BLUE:
                requestCodeStr = "REQUEST_LOGIN_BLUE";
                break;
            default:
                requestCodeStr = String.valueOf(requestCode);
                break;
        }
        return requestCodeStr;
    }
}
