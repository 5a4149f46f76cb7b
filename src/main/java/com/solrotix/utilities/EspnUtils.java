package com.solrotix.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

/**
 * Small helpers shared by the SDK's network, web, video and messaging parts.
 */
public class EspnUtils {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m3u8", ".3gp", ".webm", ".mkv", ".mov"};
    private static final String WATCH_ESPN_STORE_URL = "market://search?q=watchespn";

    private EspnUtils() {
    }

    /**
     * True when the URL's path names a video file the player can open directly.
     */
    public static boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        final String lower = path.toLowerCase(Locale.US);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The logo the manifest gives the activity, else the application's logo; -1 when there is none.
     */
    public static int loadLogoFromManifest(Activity activity) {
        try {
            int logo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).logo;
            if (logo == 0) {
                logo = activity.getApplicationInfo().logo;
            }
            return logo != 0 ? logo : -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The URL with its path and query percent-encoded; null when it can't be parsed.
     */
    public static URL getUrlEncoded(String urlString) {
        try {
            final URL url = new URL(urlString);
            return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef()).toURL();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Seconds the current time zone is off GMT, now (daylight saving included).
     */
    public static String getCurrentGMTOffsetInSeconds() {
        final Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        return String.valueOf(now.gmtoff);
    }

    public static String addParamToUrl(String url, String key, String value) {
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    /**
     * Opens the link in the app that handles it; when none does, opens the store link instead.
     */
    public static void handleExternalLink(Context context, String url, String storeUrl) {
        if (!startView(context, url) && !TextUtils.isEmpty(storeUrl)) {
            startView(context, storeUrl);
        }
    }

    /**
     * Opens a WatchESPN link in the sister video app; without that app the store search for it
     * is opened.
     */
    public static void handleDeepLinkWatchEspn(Context context, String link) {
        if (!startView(context, link)) {
            startView(context, WATCH_ESPN_STORE_URL);
        }
    }

    private static boolean startView(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
