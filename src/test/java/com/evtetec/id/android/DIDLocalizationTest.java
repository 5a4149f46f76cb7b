package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evtetec.id.android.localization.DIDLocalizationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Message tables from the localization host, falling back to the raw files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDLocalizationTest extends IdentityTestBase {

    @Test
    public void messagesComeFromTheNetworkElseFromTheRawFile() throws Exception {
        DIDSessionConfig.loadConfig(app);
        DIDLocalizationManager messages = DIDLocalizationManager.getInstance();
        messages.initialize(app);
        // the host serves the table the app bundles, every message of it
        await(() -> ReflectionHelpers.getField(messages, "loadedURL") != null);
        assertTrue(messages.hasMessageText("PPU_LEGAL"));

        // the host has no French table and the app no did_fr_fr: the bundled English file is used
        ReflectionHelpers.setField(messages, "db", null);
        DIDSessionConfig.setLanguagePreference("fr-FR");
        await(() -> messages.hasMessageText("PPU_LEGAL"));
        assertEquals("Something went wrong. Please try again.", new DIDException(-1).getLocalizedMessage());
        assertEquals("Your session has ended. Please sign in again.",
                new DIDException("AUTHORIZATION_INVALID_REFRESH_TOKEN").getLocalizedMessage());
    }

    @Test
    public void languageLoadedAgainAfterAnotherFailedToLoad() throws Exception {
        DIDSessionConfig.loadConfig(app);
        DIDSessionConfig.setLanguagePreference("es-ES");
        DIDLocalizationManager.getInstance().initialize(app);
        await(() -> new DIDException(-1).getLocalizedMessage().equals("Se produjo un error. Vuelve a intentarlo."));
        // the host has no French table: the bundled default (English) is used
        DIDSessionConfig.setLanguagePreference("fr-FR");
        await(() -> new DIDException(-1).getLocalizedMessage().equals("Something went wrong. Please try again."));
        DIDSessionConfig.setLanguagePreference("es-ES");
        await(() -> new DIDException(-1).getLocalizedMessage().equals("Se produjo un error. Vuelve a intentarlo."));
    }
}
