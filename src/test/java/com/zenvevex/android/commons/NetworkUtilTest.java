/*
 * Runs NetworkUtil.executeRequest against a local JDK HttpServer and checks what the server
 * received. Each path has a Recording handler that stores the method, the header names in lower
 * case and the body in mSeen, keyed by path. /start answers 302 to /final, and /final answers 200
 * with "done". Setup adds a Platform header through the static HttpManager and teardown removes
 * it, so the tests can check that the manager's headers reach both the first request and the
 * redirected one.
 */
package com.zenvevex.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvevex.android.commons.network.HttpManager;
import com.zenvevex.android.commons.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkUtilTest {

    private HttpServer mServer;
    private String mBase;
    /** What each path saw: "method", "body" and lower-cased header names. */
    private final Map<String, Map<String, String>> mSeen =
            new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Response handler for executeRequest that returns finalUrl + "|" + body, so one string shows
     * both where the redirect ended and what came back.
     */
    private final NetworkUtil.ResponseHandler mEcho = new NetworkUtil.ResponseHandler() {
        @Override
        public Object handleResponse(String finalUrl, InputStream body) {
            return finalUrl + "|" + NetworkUtil.inputStreamToString(body);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/start", new Recording(302, "/final", ""));
        mServer.createContext("/final", new Recording(200, null, "done"));
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Added through a static call, so the header outlives this test unless the teardown
        // removes it.
        HttpManager.addHeader("Platform", "Android");
    }

    @After
    public void stopServer() {
        HttpManager.remove("Platform");
        mServer.stop(0);
    }

    @Test
    public void postSendsManagerHeadersRequestHeadersAndBody() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("a", "1"));
        params.add(new BasicNameValuePair("b", "x y"));
        HttpPost post = new HttpPost(mBase + "/start");
        post.setHeader("X-Request", "yes");
        post.setEntity(new UrlEncodedFormEntity(params));

        // The returned value is not used; only what /start recorded is checked.
        NetworkUtil.executeRequest(post, mEcho);

        Map<String, String> start = mSeen.get("/start");
        assertEquals("POST", start.get("method"));
        assertEquals("Android", start.get("platform"));
        assertEquals("yes", start.get("x-request"));
        // Form encoding turns the space in "x y" into "+" and joins the pairs with "&".
        assertEquals("a=1&b=x+y", start.get("body"));
        // startsWith is used because the entity may append a charset parameter after the media
        // type.
        assertTrue(start.get("content-type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void redirectIsFollowedAndHandlerGetsFinalUrl() throws Exception {
        Object result = NetworkUtil.executeRequest(new HttpGet(mBase + "/start"), mEcho);

        // The handler receives the /final URL, not /start, so the redirect was followed before the
        // body was read.
        assertEquals(mBase + "/final|done", result);
        assertEquals("GET", mSeen.get("/final").get("method"));
        // The header held by HttpManager is also sent on the redirected request.
        assertEquals("Android", mSeen.get("/final").get("platform"));
    }

    /** Records the request, then answers with the status, optional Location and body. */
    private class Recording implements HttpHandler {
        private final int mStatus;
        private final String mLocation;
        private final byte[] mBody;

        Recording(int status, String location, String body) {
            mStatus = status;
            mLocation = location;
            mBody = body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> seen = new ConcurrentHashMap<String, String>();
            seen.put("method", exchange.getRequestMethod());
            for (Map.Entry<String, List<String>> header
                    : exchange.getRequestHeaders().entrySet()) {
                // Only the first value of each header is kept, and names are lower-cased so
                // lookups don't depend on how the client wrote them.
                seen.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            // The body is read before replying, so a POST's form data is recorded; for a GET it is
            // empty.
            seen.put("body", NetworkUtil.inputStreamToString(exchange.getRequestBody()));
            // A later request to the same path replaces the earlier record.
            mSeen.put(exchange.getRequestURI().getPath(), seen);
            if (mLocation != null) {
                exchange.getResponseHeaders().set("Location", mLocation);
            }
            // A length of -1 tells HttpServer there is no body, as for the 302 here; otherwise the
            // exact byte count is sent.
            exchange.sendResponseHeaders(mStatus, mBody.length == 0 ? -1 : mBody.length);
            OutputStream out = exchange.getResponseBody();
            out.write(mBody);
            out.close();
        }
    }
}
