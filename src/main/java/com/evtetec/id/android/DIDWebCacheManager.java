package com.evtetec.id.android;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Date;

/**
 * Used internally to manage the cache for the WebView instance.
 */
public final class DIDWebCacheManager {

    private static final String DID_CACHE_DIR = "/DisneyID";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Nothing in this class reads it.
     */
    static final long CACHE_MAX_SIZE = 5 * 1024 * 1024; // 5 MB
    /**
     * 60 * 1000 = 60,000 ms. Any file in the cache tree not modified within the last minute is
     * deleted on each setCache call.
     */
    private static final long CACHE_TTL = 60 * 1000; // 1 minute

    /**
     * Create the cache directory, if it doesn't exist.  Interrogate the cache files and
     * delete any older than the valid time-to-live (TTL) and update when complete.
     *
     * @param context
     *  the context for this operation
     */
    static void setCache(Context context) {
        if (context != null) {
            // create the cache directory if it's not available
            File dir = new File(getCacheBaseDir(context));
            // If the directory can't be found or made, stale-file cleanup and the WebView cache
            // clear are both skipped.
            if (createCacheDirectory(dir)) {
                // clean the cache folder of stale files
                int numDeletedFiles = clearCacheFolder(dir, CACHE_TTL);
                // if deleted files, clear webview cache as well
                if (numDeletedFiles > 0) {
                    // Any failure creating or using the WebView is swallowed, so setCache never
                    // throws from here.
                    try {
                        @SuppressWarnings("deprecation")
                        WebView webView = new WebView(context);
                        WebSettings ws = webView.getSettings();
                        ws.setAppCacheEnabled(true);
                        // Points the app cache at the same directory before clearing, so
                        // clearCache acts on it.
                        ws.setAppCachePath(getCacheBaseDir(context));
                        webView.clearCache(true);

                        // destroy the reference to webview
                        webView.destroy();
                    } catch (Throwable e) {
                        // don't attempt to clean WebView cache in this condition.
                    }

                }
            }
        }
    }
    /**
     * Create and return the path to the cache location
     *
     * @param context
     *  the context of the request.
     * @return
     *  the path to the cache directory
     */
    public static String getCacheBaseDir(Context context) {
        return context.getApplicationContext().getCacheDir().getAbsolutePath() + DID_CACHE_DIR;
    }

    private static boolean createCacheDirectory(File dir) {
        boolean ok = false;
        if (dir.exists() || dir.mkdirs()) {
            // the directory exists or has been made.
            ok = true;
        }
        return ok;
    }

    private static int clearCacheFolder(File dir, long ttl) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                long now = new Date().getTime();
                long ttlMod = now - ttl;
                // listFiles returns null when the directory can't be read. The resulting exception
                // is caught and the count so far is returned.
                for (final File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        // Children are cleared first, so a stale directory emptied this way can
                        // itself be deleted. A non-empty directory fails delete and is not
                        // counted.
                        deletedFiles += clearCacheFolder(child, ttl);
                    }
                    // Example: now = 1,000,000 and ttl = 60,000 gives a cutoff of 940,000, so
                    // files modified before that go.
                    if (child.lastModified() < ttlMod) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                // unhandled exceptions caught
            }
        }
        return deletedFiles;
    }
}
