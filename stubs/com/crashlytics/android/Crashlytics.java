/*
 * Stand-in for the crash reporter's com.crashlytics.android.Crashlytics
 * (com.crashlytics.sdk.android:crashlytics, not served). Only the members the app calls; they do
 * nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
