/*
 * Holds the SDK version string as a single compile-time constant.
 */
package com.evtetec.id.android;

final class DIDSdkVersion {
    public static final String VERSION = "3.1.1";
}
