/*
 * Sends guest-account calls (social login, blue-cookie login, token refresh, guest fetch and guest
 * update) to paths under DIDSessionConfig's base URL and passes each outcome to the caller's
 * GuestControllerListener. Every request is queued on the VolleyManager queue under the same TAG.
 * The token-dependent calls first read the shared DIDGuest singleton's token. When that token
 * lacks a needed part, they report an error through the listener and queue nothing. Headers pass
 * through setHeader, which adds a debug logging flag when debug is on; guest fetch and guest
 * update start from a bearer Authorization header.
 */
package com.evtetec.id.android.guestcontroller;

import android.content.Context;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDStateManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evtetec.id.android.volley.VolleyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestController {
    public static final String HEADERS_KEY = "headers";
    public static final String RESPONSE_KEY = "response";
    public static final String STATUS_KEY = "status";
    private static final String TAG = GuestController.class.getSimpleName();

    /**
     * Each call ends in exactly one of these callbacks. onErrorResponse can receive null (from
     * loginSocial with null input, or from updateGuest without a usable token) or a
     * GuestControllerError, so implementations must handle a null error.
     */
    public interface GuestControllerListener {
        void onErrorResponse(VolleyError error);

        void onResponse(GuestControllerResponse response);
    }

    /**
     * A null input reports a null error and sends nothing. Otherwise the input JSON becomes the
     * POST body. If the input has an "email" key, the URL becomes
     * ".../guest/login/social?oneClick=true".
     */
    public static void loginSocial(Context context, Map<String, String> headers, JSONObject input, final GuestControllerListener listener) {
        if (input == null) {
            listener.onErrorResponse(null);
        } else {
            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/login/social";
            if (input.has("email")) {
                url = url + "?oneClick=true";
            }

            // In debug mode setHeader writes into the caller's headers map itself, so that map
            // gains the logging entry.
            GuestControllerRequest<GuestControllerResponse> req = new GuestControllerRequest<>(Request.Method.POST, url, GuestControllerResponse.class, setHeader(headers), input.toString(), new Response.Listener<GuestControllerResponse>() {
                public void onResponse(GuestControllerResponse response) {
                    listener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        }

    }

    /**
     * Picks a route from the stored token: a refresh token goes to refreshAuth, else a blue cookie
     * goes to loginBlue, else an error. For example, a token holding only a blue cookie results in
     * a POST to /guest/login/blue. The caller's headers are not passed on that route, because
     * loginBlue is given null.
     */
    public static void forceTokenRefresh(Context context, Map<String, String> headers, final GuestControllerListener listener) {
        if (!DIDGuest.getInstance().hasToken()) {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_UNEXPECTED_ERROR"));
            return;
        }

        if (DIDGuest.getInstance().getToken().hasRefreshToken()) {
            refreshAuth(context, headers, listener);
        } else if (DIDGuest.getInstance().getToken().hasBlueCookie()) {
            loginBlue(context, DIDGuest.getInstance().getToken().getBlueCookie(), null, listener);
        } else {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_UNEXPECTED_ERROR"));
        }

    }

    /**
     * The refresh token goes into the URL path and the POST has no body. markServiceCallStart runs
     * only on this path, before the request is queued. Without a refresh token the call fails with
     * AUTHORIZATION_UNEXPECTED_ERROR.
     */
    public static void refreshAuth(Context context, Map<String, String> headers, final GuestControllerListener listener) {
        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasRefreshToken()) {
            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/refresh-auth/" + DIDGuest.getInstance().getToken().getRefreshToken();
            DIDStateManager stateManager = DIDStateManager.getInstance(context);
            stateManager.markServiceCallStart();
            GuestControllerRequest<GuestControllerResponse> req = new GuestControllerRequest<>(Request.Method.POST, url, GuestControllerResponse.class, setHeader(headers), null, new Response.Listener<GuestControllerResponse>() {
                public void onResponse(GuestControllerResponse response) {
                    listener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        } else {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_UNEXPECTED_ERROR"));
        }

    }

    /**
     * A null cookie or a failed JSON put both report AUTHORIZATION_BLUE_COOKIE_INVALID and return
     * before anything is queued.
     */
    public static void loginBlue(Context context, String blueCookie, Map<String, String> headers, final GuestControllerListener listener) {
        if(blueCookie == null) {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_BLUE_COOKIE_INVALID"));
            return;
        }

        JSONObject blueCookieJSON = new JSONObject();

        try {
            // The POST body is {"blueCookie": "<cookie>"}.
            blueCookieJSON.put("blueCookie", blueCookie);
        } catch (JSONException e) {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_BLUE_COOKIE_INVALID"));
            return;
        }

        String url = DIDSessionConfig.getGCBaseUrl() + "/guest/login/blue";
        GuestControllerRequest<GuestControllerResponse> req = new GuestControllerRequest<>(Request.Method.POST, url, GuestControllerResponse.class, setHeader(headers), blueCookieJSON.toString(), new Response.Listener<GuestControllerResponse>() {
            public void onResponse(GuestControllerResponse response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
    }

    /**
     * Needs a token with both a SWID and an access token, and GETs /guest/<SWID>.
     */
    public static void refreshGuestData(Context context, Map<String, String> headers, final GuestControllerListener listener) {
        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasSWID() && DIDGuest.getInstance().getToken().hasAccessToken()) {
            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/" + DIDGuest.getInstance().getToken().getSWID();
            // This is non-null here because the check above already required an access token.
            Map<String, String> authHeader = getAuthorizationHeader();
            authHeader = setHeader(authHeader);
            // The caller's headers are merged last, so a caller "Authorization" or
            // "log-core-requests" key overrides the value built above.
            if (headers != null) {
                authHeader.putAll(headers);
            }

            GuestControllerRequest<GuestControllerResponse> req = new GuestControllerRequest<>(Request.Method.GET, url, GuestControllerResponse.class, authHeader, null, new Response.Listener<GuestControllerResponse>() {
                public void onResponse(GuestControllerResponse response) {
                    listener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        } else {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN"));
        }

    }

    /**
     * Has the same token rule, URL and header merging as refreshGuestData, but POSTs the guest
     * JSON as the body. guest must be non-null once the token check passes, because toString is
     * called on it. A missing token reports a null error instead of a GuestControllerError.
     */
    public static void updateGuest(Context context, Map<String, String> headers, JSONObject guest, final GuestControllerListener listener) {
        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasSWID() && DIDGuest.getInstance().getToken().hasAccessToken()) {
            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/" + DIDGuest.getInstance().getToken().getSWID();
            Map<String, String> authHeader = getAuthorizationHeader();
            authHeader = setHeader(authHeader);
            if (headers != null) {
                authHeader.putAll(headers);
            }

            GuestControllerRequest<GuestControllerResponse> req = new GuestControllerRequest<>(Request.Method.POST, url, GuestControllerResponse.class, authHeader, guest.toString(), new Response.Listener<GuestControllerResponse>() {
                public void onResponse(GuestControllerResponse response) {
                    listener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        } else {
            listener.onErrorResponse(null);
        }

    }

    /**
     * Returns null unless the stored token has an access token. Otherwise it returns a new map
     * with Authorization set to "BEARER " followed by the access token.
     */
    private static Map<String, String> getAuthorizationHeader() {
        Map<String, String> authHeader = null;
        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasAccessToken()) {
            authHeader = new HashMap();
            authHeader.put("Authorization", "BEARER " + DIDGuest.getInstance().getToken().getAccessToken());
        }

        return authHeader;
    }

    /**
     * When debug is off, the argument is returned untouched and may be null. When debug is on, a
     * null argument is replaced by a new map, and "log-core-requests" is set to "true" in
     * whichever map is returned.
     */
    private static Map<String, String> setHeader(Map<String, String> customHeaders) {
        if (DIDSessionConfig.getDebug()) {
            if (customHeaders == null) {
                customHeaders = new HashMap();
            }

            customHeaders.put("log-core-requests", "true");
        }

        return customHeaders;
    }
}
