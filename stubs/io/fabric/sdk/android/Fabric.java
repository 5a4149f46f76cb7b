/*
 * Stand-in for io.fabric.sdk.android.Fabric from the crash reporter's SDK (not served). Only the
 * member the app calls; it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Crashlytics kit) {
    }
}
