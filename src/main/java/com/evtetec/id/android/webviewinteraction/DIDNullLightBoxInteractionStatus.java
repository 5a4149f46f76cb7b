package com.evtetec.id.android.webviewinteraction;

/**
 * Default implementation of the {@link DIDLightBoxInteractionStatus} interface.
 * <p/>
 * This is a simple class that just returns basic Java boolean values for the methods in the interface.
 */
public class DIDNullLightBoxInteractionStatus implements DIDLightBoxInteractionStatus {

    /**
     * Always false: this default never reports a page load in progress.
     */
    @Override public boolean isLoadingPage() {
        return false;
    }

}
