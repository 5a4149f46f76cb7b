package com.evtetec.id.android.constants;

import java.util.concurrent.TimeUnit;

/**
 * Constants for the response from login, refresh cookie
 */
public interface DIDTokenConst {

    /**
     * The response has a token object
     */
    String TOKEN_KEY = "token";

    /**
     * This within the token object is the access token that is used as the Authorization: header
     */
    String ACCESS_TOKEN_KEY = "access_token";

    /**
     * This is a refresh token that is used to refresh the access token
     */
    String REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * This gives you the scopes which can be stored with the access token
     */
    String SCOPE_KEY = "scope";

    /**
     * Key for the authenticator entry in the login or refresh-cookie response. Like every key
     * here, the string must match the response field exactly.
     */
    String AUTHENTICATOR_KEY = "authenticator";

    /**
     * When the access token expires, in seconds.
     */
    String TTL_KEY = "ttl";

    /**
     * Key for the expiry of the token.
     */
    String EXPIRES_KEY = "expires";

    /**
     * When the refresh token expires, in seconds.
     */
    String REFRESH_TTL_KEY = "refresh_ttl";

    /**
     * When the handle was created.
     */
    String CREATED_KEY = "created";

    String BLUE_COOKIE_KEY = "blue_cookie";

    String SWID_KEY = "swid";

    /**
     * Key for the high-trust entry. HIGH_TRUST_WINDOW_IN_SECONDS below is 30 minutes, which is
     * 1800 seconds.
     */
    String HIGH_TRUST_KEY = "high_trust";

    String SSO_KEY = "sso";

    /** Length of the high trust window, in seconds (30 minutes).*/
    long HIGH_TRUST_WINDOW_IN_SECONDS = TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);

}
