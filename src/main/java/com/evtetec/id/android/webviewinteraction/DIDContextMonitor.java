package com.evtetec.id.android.webviewinteraction;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;

/**
 * Wraps one MutableContextWrapper whose base context can be swapped, but a swap only happens
 * outside the window between pageLoadStarted and bridgeReady.
 */
public class DIDContextMonitor {

    private final MutableContextWrapper contextWrapper;
    /**
     * Volatile so the thread started in updateContext sees the value written by bridgeReady.
     */
    private volatile boolean canSwitchContext;
    /**
     * The context of the last updateContext call; a deferred swap to an older one is skipped.
     */
    private Context latestContext;

    public DIDContextMonitor(Context initialContext) {
        this.contextWrapper = new MutableContextWrapper(initialContext);
        this.canSwitchContext = true;
    }

    public synchronized void updateContext(final Context newContext) {
        latestContext = newContext;
        if (canSwitchContext) {
            Log.i("PRELOAD_INFO", "context was successfully switched on the main thread.");
            contextWrapper.setBaseContext(newContext);
        } else {
            Log.i("PRELOAD_INFO", "Can't switch context right now, spinning up thread to handle it later...");
            // The swap is deferred to a new thread, which applies it as soon as bridgeReady sets
            // the flag again, unless a later call has asked for another context.
            new Thread(new Runnable() {
                @Override public void run() {
                    while (!canSwitchContext) { // Spin until the context can be gracefully switched
                    }
                    synchronized (DIDContextMonitor.this) {
                        if (latestContext == newContext) {
                            Log.i("PRELOAD_INFO", "context was successfully switched on the background thread.");
                            contextWrapper.setBaseContext(newContext);
                        }
                    }
                }
            }).start();
        }
    }

    public void pageLoadStarted() {
        this.canSwitchContext = false;
    }

    public void bridgeReady() {
        this.canSwitchContext = true;
    }

    /**
     * Always the same wrapper instance, so holders see later base context swaps.
     */
    public MutableContextWrapper getCurrentContext() {
        return this.contextWrapper;
    }

}
