package com.evtetec.id.android.log;

/**
 * Marker for the classes that log events.
 */
public interface DIDEventParams {
}
