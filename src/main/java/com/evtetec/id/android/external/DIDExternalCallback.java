package com.evtetec.id.android.external;

import com.evtetec.id.android.DIDException;

/**
 * Receives the outcome of {@link DIDExternal#getExternalData()}.
 */
public interface DIDExternalCallback {

    void onExternalData(DIDExternalData data);

    void onCancel();

    void onError(DIDException e);
}
