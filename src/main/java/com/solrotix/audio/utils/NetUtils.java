/*
 * Two helpers for plain HTTP feed requests. getHeadersForRequest builds the platform, language and
 * app-version headers, and makeRequest sends a GET with such a map, returning the body as a
 * string, or null on a non-200 status or an I/O error.
 */
package com.solrotix.audio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NetUtils {

    /**
     * The device and app headers the radio feed is asked with.
     */
    public static Map<String, String> getHeadersForRequest(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("platform", "android");
        // Only the language code, such as "en", without the region.
        headers.put("Device-Language", Locale.getDefault().getLanguage());
        try {
            headers.put("Application-Version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("NetUtils", "no package info: " + e.getMessage());
        }
        return headers;
    }

    /**
     * A GET with the given headers; the UTF-8 body of a 200 reply, else null.
     */
    public static String makeRequest(String url, Map<String, String> headers) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Any status other than 200, including other 2xx codes, gives null.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The whole body is decoded as UTF-8, whatever charset the reply declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.d("NetUtils", "request failed: " + url + " " + e.getMessage());
            return null;
        }
    }
}
