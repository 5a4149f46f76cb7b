/*
 * Resolves an error message id to localized text through DIDLocalizationManager, falling back to
 * the ERROR_INTERNAL message when the id has no text.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.localization.DIDLocalizationManager;

class DIDErrorStrings {
    static final String DEFAULT_ERROR = "ERROR_INTERNAL";

    private DIDErrorStrings() {
    }

    static String getString(String messageId) {
        return DIDLocalizationManager.getInstance().hasMessageText(messageId)
                ? DIDLocalizationManager.getInstance().getMessage(messageId)
                : DIDLocalizationManager.getInstance().getMessage(DEFAULT_ERROR);
    }
}
