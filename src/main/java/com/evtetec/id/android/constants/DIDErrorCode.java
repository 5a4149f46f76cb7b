/*
 * Integer codes joined with the others in DID. The negative codes from -2 to -15 match
 * WebViewClient's load error constants; internal uses -1.
 */
package com.evtetec.id.android.constants;

/**
 * Error codes: the WebView load errors (negative) plus internal and no-internet.
 */
public interface DIDErrorCode {

    int ERROR_INTERNAL = -1;

    /**
     * Positive, so it cannot collide with the negative WebView range.
     */
    int ERROR_NO_INTERNET = 7;

    int ERROR_HOST_LOOKUP = -2;

    int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;

    int ERROR_AUTHENTICATION = -4;

    int ERROR_PROXY_AUTHENTICATION = -5;

    int ERROR_CONNECT = -6;

    int ERROR_IO = -7;

    int ERROR_TIMEOUT = -8;

    int ERROR_REDIRECT_LOOP = -9;

    int ERROR_UNSUPPORTED_SCHEME = -10;

    int ERROR_FAILED_SSL_HANDSHAKE = -11;

    int ERROR_BAD_URL = -12;

    int ERROR_FILE = -13;

    int ERROR_FILE_NOT_FOUND = -14;

    int ERROR_TOO_MANY_REQUESTS = -15;
}
