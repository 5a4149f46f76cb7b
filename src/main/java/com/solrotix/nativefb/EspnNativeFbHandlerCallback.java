/*
 * Single-method callback that receives the handler's response type, URL and credentials.
 */
package com.solrotix.nativefb;

/**
 * Receives the outcome of EspnNativeFbHandler.determinFbActionWithUrl.
 */
public interface EspnNativeFbHandlerCallback {
    void handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType responseType, String url,
                        EspnNativeFbCredentials credentials);
}
