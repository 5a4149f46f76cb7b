package com.evtetec.id.android.constants;

/**
 * Marker for the guest's constants.
 */
public interface DIDGuestConst {
}
