package com.solrotix.network;

/**
 * Receives a request made through {@link EspnNetworkManager} once it has finished; mSuccess tells
 * whether the response fields hold an answer.
 */
public interface EspnNetListener {
    public void onNetworkResponse(EspnNetRequest request);
}
