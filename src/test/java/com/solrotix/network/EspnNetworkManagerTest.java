/*
 * Drives EspnNetworkManager through real HTTP requests and checks what arrives at an echo endpoint
 * that returns the method, body and headers it received as JSON. Each test builds EspnNetRequest
 * objects and passes them to run. run hands a request to the shared manager and blocks until the
 * listener has appended one more finished request to mDone, and the checks then read that
 * request's response fields. setUp first stores identity values in EspnDataModule, so requests to
 * the app's host are expected to carry them. The last two tests use an Activity context so that a
 * failing request can raise an error dialog whose buttons are then pressed.
 */
package com.solrotix.network;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrotix.Await;
import com.solrotix.data.EspnDataModule;
import com.solrotix.sharedcomponents.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Needs the stand-in server (stubs/server/area_sportscore.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EspnNetworkManagerTest {

    /**
     * Requests under this prefix are expected to carry identity headers and cookies, and requests
     * under OTHER are expected to carry none.
     */
    private static final String APP = "https://sdk.espn.example/sdk/";
    private static final String OTHER = "https://sdk.other.example/sdk/";

    /**
     * Every finished request reported to mListener, in completion order. run and the retry test
     * read the newest entries by index. The listener only appends, so a request reported twice
     * would appear twice and break the size checks.
     */
    private final List<EspnNetRequest> mDone = new ArrayList<>();
    private final EspnNetListener mListener = mDone::add;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The expected Cookie header is built from these values: BLUE from the blue cookie, SWID
        // upper-cased and braced as {AB-12}, and espnAuth. The red cookie is set but left out of
        // the expected header.
        EspnDataModule data = EspnDataModule.getInstance();
        data.setSwid(mContext, "ab-12");
        data.setBlueCookie(mContext, "blue-token");
        data.setAuthToken(mContext, "blue-token");
        data.setRedCookie(mContext, "red");
        data.setEspnAuth(mContext, "auth-1");
    }

    /**
     * Returns the newest finished request once the count grows past its starting size. If a late
     * callback from an earlier request arrived in between, that one would be returned instead.
     */
    private EspnNetRequest run(EspnNetRequest request) throws InterruptedException {
        int before = mDone.size();
        EspnNetworkManager.getInstance().makeRequest(request.getContext(), request);
        Await.until(() -> mDone.size() > before);
        return mDone.get(mDone.size() - 1);
    }

    /**
     * Fails the test unless the request succeeded, then parses the echo answer and keeps only its
     * headers object.
     */
    private JSONObject headersOf(EspnNetRequest done) throws Exception {
        assertTrue(done.mSuccess);
        return new JSONObject(done.mResponse).getJSONObject("headers");
    }

    @Test
    public void identityHeadersAndCookiesGoOnlyToTheAppsHosts() throws Exception {
        // The exact string has no space before espnAuth, so any change to how the manager joins
        // cookies fails this match.
        JSONObject app = headersOf(run(new EspnNetRequest(mContext, mListener, APP + "echo")));
        assertEquals("BLUE=blue-token; SWID={AB-12};espnAuth=auth-1", app.getString("Cookie"));
        assertEquals("{AB-12}", app.getString("swid"));
        assertEquals("android", app.getString("platform"));
        assertEquals("1.0", app.getString("Application-Version"));
        assertTrue(app.has("Device-Secondsfromgmt"));

        // Same endpoint on another host: neither Cookie nor swid may be sent there.
        JSONObject other = headersOf(run(new EspnNetRequest(mContext, mListener, OTHER + "echo")));
        assertFalse(other.has("Cookie"));
        assertFalse(other.has("swid"));
    }

    @Test
    public void postDeleteTextBytesAndBitmapsArrive() throws Exception {
        EspnNetRequest post = new EspnNetRequest(mContext, mListener, APP + "echo");
        // A JSON POST: mStringJson is expected as the raw body, and mIsJsonContentType as an
        // application/json Content-Type.
        post.mHttpRequestType = EspnNetRequest.HTTP_POST;
        post.mIsJsonContentType = true;
        post.mStringJson = "{\"team\":7}";
        JSONObject posted = new JSONObject(run(post).mResponse);
        assertEquals("POST", posted.getString("method"));
        assertEquals("{\"team\":7}", posted.getString("body"));
        assertEquals("application/json", posted.getJSONObject("headers").getString("Content-Type"));

        // as=text makes the answer plain text, the method and the say value, so it is compared as
        // a string rather than parsed.
        EspnNetRequest delete = new EspnNetRequest(mContext, mListener, APP + "echo?as=text&say=gone");
        delete.mHttpRequestType = EspnNetRequest.HTTP_DELETE;
        assertEquals("DELETE gone", run(delete).mResponse);

        // BYTE mode fills mByteResponse instead of mResponse. The bytes are expected to count up
        // modulo 256, so index 299 holds 299 % 256 = 43, masked with 0xff to read it unsigned.
        EspnNetRequest bytes = run(new EspnNetRequest(mContext, mListener, APP + "bytes?n=300", EspnNetRequest.BYTE));
        assertEquals(300, bytes.mByteResponse.length);
        assertEquals(299 % 256, bytes.mByteResponse[299] & 0xff);

        // Bitmap decoding is checked on the other host, with the width and height asked for in the
        // query.
        EspnNetRequest image = run(new EspnNetRequest(mContext, mListener, OTHER + "image?w=6&h=4", EspnNetRequest.BITMAP));
        assertEquals(6, image.mBitmapResponse.getWidth());
        assertEquals(4, image.mBitmapResponse.getHeight());
    }

    @Test
    public void failureShowsErrorDialogWhoseRetryResendsTheRequest() throws Exception {
        // The requests use an Activity context here, the one the error dialog is expected to
        // appear in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The nanoTime key gives a fresh flaky URL on each run. With fails=2, the checks below
        // expect the first two calls to each URL to fail and the third to succeed.
        String url = APP + "flaky/k" + System.nanoTime() + "?fails=2";
        EspnNetRequest failed = run(new EspnNetRequest(activity, mListener, url));
        assertFalse(failed.mSuccess);
        // A second URL, with b before the query, also fails, so two failed requests are pending
        // when Retry is pressed.
        assertFalse(run(new EspnNetRequest(activity, mListener, url.replace("?", "b?"))).mSuccess);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_internet_connection),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // Counted before Retry: retries that fail again are not reported to the listener, so the
        // count must not move until a retry succeeds.
        int before = mDone.size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One Retry sends each failed request once: both fail again and nothing more is sent.
        long settled = System.currentTimeMillis() + 1500;
        // A fixed 1.5 second wait that gives both retries time to fail again; Await.until serves
        // only as a sleep here.
        Await.until(() -> System.currentTimeMillis() > settled);
        assertEquals(before, mDone.size());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second failure shows a new dialog rather than reusing the first.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each URL is now on its third call, which succeeds, so exactly two more requests reach
        // the listener.
        Await.until(() -> mDone.size() == before + 2);

        for (EspnNetRequest retried : mDone.subList(before, before + 2)) {
            assertTrue(retried.mSuccess);
            assertTrue(new JSONObject(retried.mResponse).getBoolean("ok"));
        }
    }

    @Test
    public void anErrorDialogLeftByBackGivesWayToTheNextOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = APP + "flaky/k" + System.nanoTime() + "?fails=2";
        assertFalse(run(new EspnNetRequest(activity, mListener, url)).mSuccess);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // cancel is what Back does to a dialog. After it, the next failure must show a fresh
        // dialog rather than being held behind the old one.
        dialog.cancel();
        // Same URL again: its second call, which still fails under fails=2.
        assertFalse(run(new EspnNetRequest(activity, mListener, url)).mSuccess);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
