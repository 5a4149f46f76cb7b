/*
 * Sends requests built with the Apache HTTP client classes over HttpURLConnection. executeRequest
 * merges the HttpManager headers with the request's own and buffers any entity into a byte array
 * so it can be resent. It then loops over connections, following redirects by hand so it can
 * change method and body per status and cap the number of hops. The response stream goes to the
 * caller's ResponseHandler and is closed afterwards, so the handler must read it before returning.
 * encodeUrl and inputStreamToString are standalone helpers for building urls and reading bodies.
 */
package com.zenvevex.android.commons.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Runs requests described by the legacy HTTP client's request classes over
 * {@link HttpURLConnection}.
 */
public final class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    private static final int MAX_REDIRECTS = 10;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Uppercase digits for percent escapes.
     */
    private static final String HEX = "0123456789ABCDEF";

    /** Reads a response. body is the response body, also for error statuses; it may be empty. */
    public interface ResponseHandler {
        /**
         * The stream is closed as soon as this returns, and the returned object passes through
         * executeRequest unchanged.
         */
        Object handleResponse(String finalUrl, InputStream body);
    }

    private NetworkUtil() {
    }

    /**
     * Percent-encodes the characters a URI may not contain (spaces, braces, quotes, non-ASCII and
     * so on) as UTF-8, and a '%' that does not start an escape. Characters that are already legal,
     * and existing %XX escapes, are kept. Returns null for null.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        // Surrounding whitespace is dropped, not encoded.
        String s = url.trim();
        // The authority runs from after "://" to the first '/', '?' or '#', or to the end. Without
        // "://" both bounds are -1, so no index falls inside it.
        int authorityStart = s.indexOf("://");
        authorityStart = authorityStart < 0 ? -1 : authorityStart + 3;
        int authorityEnd = -1;
        if (authorityStart >= 0) {
            authorityEnd = s.length();
            for (int i = authorityStart; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '/' || c == '?' || c == '#') {
                    authorityEnd = i;
                    break;
                }
            }
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        boolean inFragment = false;
        for (int i = 0; i < s.length(); ) {
            // Walking by code point encodes a surrogate pair as one 4-byte UTF-8 sequence rather
            // than two broken halves.
            int cp = s.codePointAt(i);
            int next = i + Character.charCount(cp);
            boolean inAuthority = i >= authorityStart && i < authorityEnd;
            // A valid escape keeps its '%', and its two hex digits are then copied by the
            // legal-character branch; "%zz", or "%4" at the end, becomes "%25" followed by the
            // rest.
            if (cp == '%' && i + 2 < s.length()
                    && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.append('%');
            } else if (cp == '#' && !inFragment) {
                inFragment = true;
                out.append('#');
            } else if ((cp == '[' || cp == ']') && inAuthority) {
                out.append((char) cp);
            } else if (isLegal(cp)) {
                out.append((char) cp);
            } else {
                // Example: a space becomes "%20" and "é" becomes "%C3%A9". Masking with 0xF after
                // the shift keeps a negative byte from sign-extending into a wrong digit.
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
                }
            }
            i = next;
        }
        return out.toString();
    }

    /**
     * Sends the request with the {@link HttpManager} headers and the request's own headers (which
     * win), plus its entity as the body, following redirects. A 301, 302 or 303 turns the request
     * into a body-less GET; 307 and 308 resend it as is. The handler gets the final url and the
     * response body; its return value is returned.
     *
     * @throws IOException on transport errors; a refused connection is an
     *         {@link HttpHostConnectException}
     */
    @SuppressWarnings("deprecation") // the legacy library has only the old constructor
    public static Object executeRequest(HttpUriRequest request, ResponseHandler handler)
            throws IOException {
        // A missing or relative URI is rejected before any connection is made.
        URI uri = request.getURI();
        if (uri == null || !uri.isAbsolute()) {
            throw new MalformedURLException("Not an absolute url: " + uri);
        }
        URL url = uri.toURL();
        String method = request.getMethod();

        // Case-insensitive keys let a request header replace a global one whose name differs only
        // in case.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(HttpManager.getHeaders());
        // Request headers go in after the global ones, so they win; a null-valued request header
        // is skipped rather than clearing the global one.
        for (Header header : request.getAllHeaders()) {
            if (header.getValue() != null) {
                headers.put(header.getName(), header.getValue());
            }
        }

        // The entity is written once into memory so the same bytes can be sent again after a 307
        // or 308.
        byte[] body = null;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                entity.writeTo(buffer);
                body = buffer.toByteArray();
                // The entity's type and encoding are used only when no header already names them.
                if (entity.getContentType() != null && !headers.containsKey("Content-Type")) {
                    headers.put("Content-Type", entity.getContentType().getValue());
                }
                if (entity.getContentEncoding() != null
                        && !headers.containsKey("Content-Encoding")) {
                    headers.put("Content-Encoding", entity.getContentEncoding().getValue());
                }
            }
        }

        // Each pass opens a fresh connection for the current url; the finally block closes it
        // whether the pass returns, continues to a redirect or throws.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream in = null;
            try {
                int status;
                try {
                    // The loop handles redirects itself so it can apply the method change and the
                    // hop limit below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // The body length is set by the streaming mode below.
                        if ("Content-Length".equalsIgnoreCase(header.getKey())
                                || (body == null && isBodyHeader(header.getKey()))) {
                            continue;
                        }
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Fixed-length streaming sends body.length as the Content-Length, which is why
                    // a caller-supplied one is skipped. With no body, Content-Type and
                    // Content-Encoding are skipped too, including after a redirect drops the body.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        try {
                            out.write(body);
                        } finally {
                            out.close();
                        }
                    }
                    status = connection.getResponseCode();
                } catch (ConnectException e) {
                    throw new HttpHostConnectException(
                            new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), e);
                }

                // A redirect without a Location header is treated as the final response, and its
                // body goes to the handler.
                if (isRedirect(status)) {
                    String location = connection.getHeaderField("Location");
                    if (location != null) {
                        // redirects counts hops already followed, so up to MAX_REDIRECTS (10) are
                        // followed and the next redirect response throws.
                        if (redirects >= MAX_REDIRECTS) {
                            throw new ProtocolException("Too many redirects: " + url);
                        }
                        // Location is resolved against the current url, so relative targets work.
                        url = new URL(url, location);
                        // Example: a POST answered with 302 continues as a body-less GET, while a
                        // 307 resends the POST with its body; HEAD stays HEAD for every redirect
                        // status.
                        if (status != 307 && status != 308 && !"HEAD".equals(method)) {
                            method = "GET";
                            body = null;
                        }
                        continue;
                    }
                }

                in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // getErrorStream gives null for an error response without a body, and
                // getInputStream may also yield null, so the handler gets an empty stream instead.
                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                }
                // The url passed on is the one reached after any redirects.
                return handler.handleResponse(url.toString(), in);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // A failed close is only logged, so it cannot replace the handler's result
                        // or exception.
                        Log.w(TAG, "Could not close response of " + url, e);
                    }
                }
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8, verbatim. Null gives "". On a read error, returns what was
     * read so far.
     */
    public static String inputStreamToString(InputStream in) {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A read error ends the loop early; the bytes read so far are still decoded.
            Log.w(TAG, "Error reading stream", e);
        }
        // Decoding once over all the bytes keeps a multi-byte character whole even when it was
        // split across two reads.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private static boolean isBodyHeader(String name) {
        return "Content-Type".equalsIgnoreCase(name) || "Content-Encoding".equalsIgnoreCase(name);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Letters, digits, the unreserved marks and the URI delimiters other than '#', '[' and ']',
     * which encodeUrl handles by position.
     */
    private static boolean isLegal(int c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
            return true;
        }
        return c < 128 && "-._~:/?@!$&'()*+,;=".indexOf(c) >= 0;
    }
}
