/*
 * Checks what building a DIDSession does before any launch. It deletes stale files from the web
 * cache folder and loads the lightbox page, whose base url carries the client, language,
 * environments, version and externals. It then checks that resuming before the page reports ready
 * sends sync again without loading a new page.
 */
package com.evtetec.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/**
 * A session preloads the lightbox page; a later load reuses it when the host answers not
 * modified; the web cache folder drops stale files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIDPreloadTest extends IdentityTestBase {

    @Test
    public void pageIsPreloadedThenReusedWhenNotModified() throws Exception {
        File cache = new File(DIDWebCacheManager.getCacheBaseDir(app));
        cache.mkdirs();
        File stale = new File(cache, "stale");
        File fresh = new File(cache, "fresh");
        stale.createNewFile();
        fresh.createNewFile();
        // The file is two minutes old and must be deleted, while the one just created must stay,
        // so the age cutoff lies between zero and two minutes.
        stale.setLastModified(System.currentTimeMillis() - 120000);

        new DIDSession(app, delegate);
        // Checked right after the constructor returns, so the cleanup runs inside the constructor.
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        await(() -> shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl, page.baseUrl.startsWith("https://cdn.id-service.example/v2/FANTASY-HOCKEY-PROD/en-US?client=android"
                + "&include=l10n,config,html,js&config=prod&content=prod&l10n=prod&ui=mobile&version=3.1.1&externals=AM-FACEBOOK"));
        assertTrue(page.data.contains("didWebToNative.bridgeReady()"));

        // the page never reported ready: resuming asks again and the host answers not modified
        DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction().onResume();
        await(() -> String.valueOf(lastJs()).startsWith("javascript:didNativeToWeb.sync()"));
        // The last load is still the same one as before, so no second load of the page took place.
        assertEquals(page, shadowOf(webView()).getLastLoadDataWithBaseURL());

        bridge().bridgeReady();
        // With no request pending, bridgeReady shows the 'ready' page.
        assertEquals("javascript:didNativeToWeb.showPage('ready');", lastJs());
    }
}
