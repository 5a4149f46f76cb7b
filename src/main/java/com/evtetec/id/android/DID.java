package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDErrorCode;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.constants.DIDResponseCode;

/**
 * All request, response and error codes of the SDK in one place.
 */
public interface DID extends DIDErrorCode, DIDResponseCode, DIDRequestCode {
}
