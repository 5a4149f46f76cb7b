package com.evtetec.id.android.webviewinteraction;

/**
 * Interface definition that provides methods to query the status of interactions with light box.
 */
public interface DIDLightBoxInteractionStatus {

    /**
     * Whether the light box is currently loading a page.
     */
    boolean isLoadingPage();

}
