package com.evtetec.id.android;

/**
 * Callbacks of a {@link DIDSession}, called on the main thread by {@link DIDSessionManager}
 * according to the response code.
 */
public interface DIDSessionDelegate {

    void onError(DIDException e);

    void onClose();

    void onLogin();

    void onCreate();

    void onUpdate(String delta);

    void onForceTokenRefreshSuccess();

    void onForceTokenRefreshFailure(DIDException e);

    void onLowTrust();

    void onOptIn(String newsletters);

    void onReauth();

    void onRefresh();

    void onRefreshGuestDataSuccess();

    void onRefreshGuestDataFailure(DIDException e);

    void onLoginBlueSuccess();

    void onLoginBlueFailure(DIDException e);

    void onLogout();
}
