/*
 * Keeps one process-wide interaction so a recreated lightbox activity can pick up the existing web
 * session. The instance is created lazily, and its status view is a null object until then.
 * resetCache drops both, so the next context-taking lookup builds a new interaction.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.util.Log;

import com.evtetec.id.android.webviewinteraction.DIDLightBoxInteractionStatus;
import com.evtetec.id.android.webviewinteraction.DIDNullLightBoxInteractionStatus;

/**
 * Class that caches the {@link DIDLightBoxInteraction}.
 */
public class DIDLightBoxInteractionFactory {
    private DIDLightBoxInteraction cachedLightBoxInteraction;
    private DIDLightBoxInteractionStatus lightBoxInteractionStatus = new DIDNullLightBoxInteractionStatus();

    void resetCache() {
        Log.i("PRELOAD_INFO", "Cached LB Interaction was reset.");
        cachedLightBoxInteraction = null;
        // Before the first creation and after a reset the status is a null object rather than
        // null.
        lightBoxInteractionStatus = new DIDNullLightBoxInteractionStatus();
    }

    /**
     * Creates the interaction on first use and gives it the caller's context on every call, so the
     * latest activity replaces any earlier one.
     */
    DIDLightBoxInteraction getCachedLightBoxInteraction(Context context) {
        if (cachedLightBoxInteraction == null) {
            cachedLightBoxInteraction = new DIDLightBoxInteraction();
            // The interaction also acts as its own status object from now on.
            lightBoxInteractionStatus = cachedLightBoxInteraction;
        }
        cachedLightBoxInteraction.updateContext(context);
        return cachedLightBoxInteraction;
    }

    /**
     * Never creates anything, so it returns null before the first context-taking lookup and after
     * a reset.
     */
    public DIDLightBoxInteraction getCachedLightBoxInteraction() {
        return cachedLightBoxInteraction;
    }

    DIDLightBoxInteractionStatus getLightBoxInteractionStatus() {
        return lightBoxInteractionStatus;
    }

    private DIDLightBoxInteractionFactory() {}

    public static DIDLightBoxInteractionFactory getInstance() {
        return DIDLightBoxInteractionFactoryLoader.LOADER;
    }

    /**
     * Holder class: the singleton is built when getInstance first touches this class, and the
     * JVM's class initialization makes that creation thread-safe.
     */
    private static class DIDLightBoxInteractionFactoryLoader {
        static final DIDLightBoxInteractionFactory LOADER = new DIDLightBoxInteractionFactory();
    }

}
