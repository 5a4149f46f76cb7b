/*
 * Runs HTTP requests over HttpURLConnection and hands the results to each request's listener,
 * either one request per AsyncTask or as a batch whose requests run one after another. Every fetch
 * builds its connection in generateConnectionToUrl, which adds device, app and cookie headers for
 * hosts containing "espn" or "es.pn", and then reads the body as a string, bytes or a Bitmap. One
 * shared instance holds the lists that tie calls together: running tasks for cancellation,
 * requests whose start failed and wait for the next finished task, the batch still to run, and
 * failed requests kept for the error dialog. A failure opens a single error dialog while none is
 * showing, and its Retry button runs the collected failures again as a batch.
 */
package com.solrotix.network;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.solrotix.data.EspnDataModule;
import com.solrotix.sharedcomponents.R;
import com.solrotix.utilities.EspnUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EspnNetworkManager {

    private static final String TAG = "NetworkManager";


    /**
     * Consulted only by getStringFromUrl for statuses other than 200 and 201: returning true
     * repeats the request once, returning false lets a status of 400 or more throw.
     */
    public static interface UnsuccessfulResponseListener {
        public boolean onEvent(int status);
    }

    /**
     * Created on the first getInstance call; the dialog's Retry button reaches the manager through
     * it.
     */
    private static EspnNetworkManager sInstance;

    /**
     * A task is added after it starts and removes itself in onPostExecute; cancelPendingRequests
     * cancels whatever is listed. Access is guarded by synchronizing on the list.
     */
    private final ArrayList<AsyncTask<EspnNetRequest, Object, EspnNetRequest>> mRunningTasks =
            new ArrayList<AsyncTask<EspnNetRequest, Object, EspnNetRequest>>();
    /**
     * Holds requests whose task could not be started. A finished task starts the head through
     * makeRequest, which takes it off this list before starting it.
     */
    private final ArrayList<EspnNetRequest> mQueuedRequests = new ArrayList<EspnNetRequest>();

    /**
     * The batch still to run; its head is the request in flight. makeBatchRequest stores the
     * caller's list here, so removals shrink that same list object.
     */
    private ArrayList<EspnNetRequest> mPendingRequests = new ArrayList<EspnNetRequest>();
    /**
     * Failed requests gathered while dialogs are allowed; Retry runs them again as a batch and
     * Okay drops them.
     */
    private ArrayList<EspnNetRequest> mErroredRequests = new ArrayList<EspnNetRequest>();
    /**
     * Points at the error dialog on screen, so a second failure joins the list instead of opening
     * another dialog.
     */
    private SoftReference<Dialog> mErrorDialogRef;

    /**
     * Passed to every fetch made by the request methods; when true the request headers are logged.
     */
    private boolean mDebug = false;

    private EspnNetworkManager() {

    }

    /**
     * @return the singleton NetworkManager instance
     */
    public static EspnNetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new EspnNetworkManager();
        }

        return sInstance;
    }

    /**
     * Clears out / cancels all pending and running requests.
     */
    public void cancelPendingRequests() {
        // Emptying this list also empties the list object the caller handed to makeBatchRequest.
        synchronized (mPendingRequests) {
            mPendingRequests.clear();
        }
        synchronized (mRunningTasks) {
            for (final AsyncTask<EspnNetRequest, Object, EspnNetRequest> task : mRunningTasks) {
                if (task != null && !task.isCancelled()) {
                    // cancel(true) asks AsyncTask to interrupt the worker, but doInBackground
                    // checks isCancelled only before the fetch starts, so a fetch already under
                    // way can still finish its connection.
                    task.cancel(true);
                }
            }

            // Tasks are dropped here, so their own remove in onPostExecute finds nothing to
            // remove.
            mRunningTasks.clear();
        }
    }

    /**
     * Plain GET with no extra headers and logging off; a status other than 200 gives null rather
     * than an exception.
     */
    public static byte[] getBytesFromUrl(final Context context, final String urlString)
            throws Exception {
        return getBytesFromUrl(context, urlString, null, "GET", false);
    }

    public static Bitmap getBitmapFromUrl(final Context context, final String urlString)
            throws Exception {
        return getBitmapFromUrl(context, urlString, null, "GET", false);
    }

    /**
     * Plain GET with no body, no status listener and logging off; a status of 400 or more throws.
     */
    public static String getStringFromUrl(final Context context, final String urlString)
            throws Exception {
        return getStringFromUrl(context, urlString, null, "GET", false, null, false, null);
    }

    /**
     * Runs the request on the thread pool, so it may overlap other requests, and with no status
     * listener.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void makeRequest(final Context context, final EspnNetRequest request) {
        makeRequest(context, request, false, null);
    }

    /**
     * Starts one AsyncTask for the request; the listener gets the result in onPostExecute, and a
     * start that throws puts the request on the queue for later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void makeRequest(final Context context, final EspnNetRequest request,
                            final boolean isSerialExecution,
                            final UnsuccessfulResponseListener unsuccessfulResponseListener) {
        // A request taken from the queue is removed first, so the next finished task does not
        // start it a second time.
        if (mQueuedRequests.contains(request)) {
            mQueuedRequests.remove(request);
        }

        final AsyncTask<EspnNetRequest, Object, EspnNetRequest> task = new AsyncTask<EspnNetRequest, Object, EspnNetRequest>() {

            @Override
            protected EspnNetRequest doInBackground(EspnNetRequest... params) {
                if (isCancelled()) {
                    return null;
                }

                try {
                    // The request type picks the fetch. With no listener or an unknown type no
                    // fetch happens, yet mSuccess is still set true.
                    if (params[0].mType == EspnNetRequest.JSON
                            && params[0].mListener != null) {
                        // params[0] is the same object as request, since the task is started with
                        // request alone, so reading the JSON fields from request matches.
                        params[0].mResponse = getStringFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType,
                                request.mIsJsonContentType, request.mStringJson, mDebug,
                                unsuccessfulResponseListener);
                    } else if (params[0].mType == EspnNetRequest.BYTE
                            && params[0].mListener != null) {
                        params[0].mByteResponse = getBytesFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType, mDebug);
                    } else if (params[0].mType == EspnNetRequest.BITMAP
                            && params[0].mListener != null) {
                        params[0].mBitmapResponse = getBitmapFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType, mDebug);
                    }
                    // Reached only when the fetch did not throw. A status below 400 that is not
                    // read, such as 304, leaves the response null but still counts as success.
                    params[0].mSuccess = true;
                } catch (Exception ex) {
                    params[0].mSuccess = false;
                }

                return params[0];
            }

            @Override
            protected void onPostExecute(EspnNetRequest result) {
                synchronized (mRunningTasks) {
                    mRunningTasks.remove(this);
                }

                if (isCancelled()) {
                    return;
                }

                // The listener is called on failure as well, before the dialog, so it must check
                // mSuccess itself.
                if (result != null && result.mListener != null) {
                    result.mListener.onNetworkResponse(result);

                    if (!result.mSuccess) {
                        // Goes to the private instance overload, which decides between showing a
                        // dialog and only recording the request.
                        showNetworkError(context, result);
                    }
                }

                // A finished, uncancelled task starts at most one queued request; that request's
                // own task then starts the next.
                synchronized (mQueuedRequests) {
                    if (mQueuedRequests.size() > 0) {
                        final EspnNetRequest queuedRequest = mQueuedRequests.get(0);
                        if (queuedRequest != null) {
                            // Queued requests restart through the two-argument form, so they run
                            // on the thread pool with no status listener, whatever flags they
                            // first had.
                            makeRequest(context, queuedRequest);
                        }
                    }
                }
            }
        };

        try {
            if (isSerialExecution) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                task.execute(request);
            }

            // Added only after the start succeeded; a task whose start throws never enters the
            // list.
            synchronized (mRunningTasks) {
                mRunningTasks.add(task);
            }
        } catch (Exception e) {
            synchronized (mQueuedRequests) {
                // Catches a start that throws, such as the executor refusing the task; the request
                // waits for the next finished task.
                mQueuedRequests.add(request);
            }
        }
    }

    /**
     * Runs the list one request at a time. With [A, B, C], A starts; when it finishes A is
     * removed, leaving [B, C], and the recursive call starts B; after C finishes the list is empty
     * and nothing more starts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void makeBatchRequest(final Context context, final ArrayList<EspnNetRequest> requests) {
        mPendingRequests = requests;

        final AsyncTask<EspnNetRequest, Object, EspnNetRequest> task = new AsyncTask<EspnNetRequest, Object, EspnNetRequest>() {

            // Per-task flag set in doInBackground and read by onPostExecute to pick between
            // listener and dialog.
            boolean error;

            @Override
            protected EspnNetRequest doInBackground(EspnNetRequest... params) {
                if (isCancelled()) {
                    return null;
                }

                try {
                    if (params[0].mType == EspnNetRequest.JSON
                            && params[0].mListener != null) {
                        // Batch JSON requests are sent with no JSON content type, no body and no
                        // status listener.
                        params[0].mResponse = getStringFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType, false, null, mDebug,
                                null);
                    } else if (params[0].mType == EspnNetRequest.BYTE
                            && params[0].mListener != null) {
                        params[0].mByteResponse = getBytesFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType, mDebug);
                    } else if (params[0].mType == EspnNetRequest.BITMAP
                            && params[0].mListener != null) {
                        params[0].mBitmapResponse = getBitmapFromUrl(context, params[0].mUrl,
                                params[0].mHeaders, params[0].mHttpRequestType, mDebug);
                    }
                    // onPostExecute chooses between listener and dialog by error alone, not by
                    // mSuccess.
                    error = false;
                    params[0].mSuccess = true;
                } catch (Exception ex) {
                    error = true;
                }

                return params[0];
            }

            @Override
            protected void onPostExecute(EspnNetRequest result) {
                synchronized (mRunningTasks) {
                    mRunningTasks.remove(this);
                }

                if (isCancelled()) {
                    // A cancelled task drops the head without delivering its result or starting
                    // the next request.
                    synchronized (mPendingRequests) {
                        mPendingRequests.remove(0);
                    }
                } else {
                    // The next request starts before this result is delivered, so it is already
                    // running when the listener is called.
                    if (mPendingRequests.size() > 0) {
                        synchronized (mPendingRequests) {
                            mPendingRequests.remove(0);
                        }
                        makeBatchRequest(context, mPendingRequests);
                    }

                    if (result != null) {
                        // Unlike makeRequest, a missing listener counts as a failure here, and the
                        // listener is not called when the fetch threw.
                        if (result.mListener == null || error) {
                            showNetworkError(context, result);
                        } else {
                            result.mListener.onNetworkResponse(result);
                        }
                    }

                    synchronized (mQueuedRequests) {
                        if (mQueuedRequests.size() > 0) {
                            final EspnNetRequest queuedRequest = mQueuedRequests.get(0);
                            if (queuedRequest != null) {
                                makeRequest(context, queuedRequest);
                            }
                        }
                    }
                }
            }
        };

        // A null or empty list starts nothing, though mPendingRequests has already been replaced
        // by it.
        if (mPendingRequests != null && mPendingRequests.size() > 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Only the head is passed; the rest start one by one from onPostExecute, so a
                    // batch never has two requests in flight.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPendingRequests.get(0));
                } else {
                    task.execute(mPendingRequests.get(0));
                }

                synchronized (mRunningTasks) {
                    mRunningTasks.add(task);
                }
            } catch (Exception e) {
                synchronized (mQueuedRequests) {
                    // On a failed start the whole batch is queued; those requests then restart
                    // singly through makeRequest, one per finished task.
                    mQueuedRequests.addAll(requests);
                }
            }
        }
    }

    public void setDebug(final boolean debug) {
        mDebug = debug;
    }

    /**
     * With close set the dialog shows the fatal message and an exit button whose click ends the
     * process through System.exit(0); otherwise OK only dismisses. It cannot be cancelled, so Back
     * does not close it.
     */
    public static void showNetworkError(final Context context, final boolean close) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(close ? R.string.fatal_error : R.string.error));
        builder.setNeutralButton(close ? R.string.dialog_exit : android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (close) {
                            System.exit(0);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * message is a string resource id; the caller's listener runs when OK is pressed, and the
     * dialog cannot be cancelled with Back.
     */
    public static void showNetworkError(final Context context, final int message,
                                        final DialogInterface.OnClickListener clicker) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, clicker);
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Called from the Retry button, so the retried requests follow the batch rules: they run one
     * after another and those without a listener show the dialog.
     */
    protected void executeErroredRequests(final Context context) {
        // The batch gets a copy, so requests that fail again wait for the next Retry.
        final ArrayList<EspnNetRequest> requests = new ArrayList<EspnNetRequest>(mErroredRequests);
        mErroredRequests.clear();
        makeBatchRequest(context, requests);
    }

    /**
     * Opens the connection and sets timeouts, method and headers; it writes a body only when one
     * is given. The request is not sent here unless a body is written; callers trigger it with
     * getResponseCode. A missing resource or package entry is only printed, and the connection is
     * returned with whichever headers were set before that point.
     */
    private static HttpURLConnection generateConnectionToUrl(final Context context, final URL url,
                                                             final Map<String, String> headers, final String requestType,
                                                             final boolean debug, final boolean isJsonContentType,
                                                             final String jsonString) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            // When either limit runs out, HttpURLConnection throws a SocketTimeoutException, an
            // IOException that passes up to the caller.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);

            // The method is matched ignoring case; an unrecognised string leaves
            // HttpURLConnection's default method, GET.
            if (requestType.equalsIgnoreCase("GET")) {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
            } else if (requestType.equalsIgnoreCase("POST")) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

            } else if (requestType.equalsIgnoreCase("DELETE")) {
                conn.setRequestMethod("DELETE");
            } else if (requestType.equalsIgnoreCase("HEAD")) {
                conn.setRequestMethod("HEAD");
            } else if (requestType.equalsIgnoreCase("OPTIONS")) {
                conn.setRequestMethod("OPTIONS");
            } else if (requestType.equalsIgnoreCase("PUT")) {
                conn.setRequestMethod("PUT");
            } else if (requestType.equalsIgnoreCase("TRACE")) {
                conn.setRequestMethod("TRACE");
            }

            // With a null context or another host, none of these device, app or cookie headers are
            // sent.
            if (context != null && isEspnUrl(url)) {
                conn.setRequestProperty("Device-Language", Locale.getDefault().getLanguage());
                conn.setRequestProperty("Device-Locale", Locale.getDefault().toString());
                conn.setRequestProperty("Device-Secondsfromgmt",
                        EspnUtils.getCurrentGMTOffsetInSeconds());
                conn.setRequestProperty("Device-Timezone", Time.getCurrentTimezone());
                conn.setRequestProperty("swid", EspnDataModule.getInstance().getSwid(context
                        .getApplicationContext()));
                conn.setRequestProperty("platform", "android");
                conn.setRequestProperty("SDK-INT", String.valueOf(Build.VERSION.SDK_INT));

                if (isJsonContentType) {
                    conn.setRequestProperty("Content-Type", "application/json");
                }

                final ApplicationInfo appInfo = context.getApplicationInfo();
                // getApplicationLabel returns a CharSequence, cast here to String.
                final String appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
                conn.setRequestProperty("Application-Display-Name", appName);

                // Both version headers look up the package info; a NameNotFoundException lands in
                // the catch further down.
                conn.setRequestProperty("Appbundle-Version",
                        String.valueOf(context.getApplicationContext().getPackageManager()
                                .getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode));
                conn.setRequestProperty(
                        "Application-Version",
                        context.getApplicationContext().getPackageManager()
                                .getPackageInfo(context.getApplicationContext().getPackageName(), 0)
                                .versionName);

                // The full auth cookie is built only when both the blue and red cookies are
                // non-null. An empty blue cookie picks the "espn_s2=" name, otherwise "BLUE=";
                // with token T, SWID S and no espnAuth the header is "BLUE=T; SWID=S".
                if (EspnDataModule.getInstance().getBlueCookie(context.getApplicationContext()) != null
                        && EspnDataModule.getInstance().getRedCookie(
                        context.getApplicationContext()) != null) {

                    String authCookieToinsert;
                    final StringBuilder cookieString = new StringBuilder();

                    if (TextUtils.isEmpty(EspnDataModule.getInstance().getBlueCookie(
                            context.getApplicationContext())))
                        authCookieToinsert = "espn_s2=";
                    else
                        authCookieToinsert = "BLUE=";

                    cookieString.append(authCookieToinsert
                            + EspnDataModule.getInstance().getAuthToken(context.getApplicationContext())
                            + "; SWID="
                            + EspnDataModule.getInstance().getSwid(context.getApplicationContext()));

                    if (!TextUtils.isEmpty(EspnDataModule.getInstance().getEspnAuth(
                            context.getApplicationContext())))
                        cookieString.append(";espnAuth="
                                + EspnDataModule.getInstance().getEspnAuth(
                                context.getApplicationContext()));

                    conn.setRequestProperty("Cookie", cookieString.toString());
                } else {
                    // Without both cookies only the SWID is sent.
                    conn.setRequestProperty("Cookie",
                            "SWID="
                                    + EspnDataModule.getInstance().getSwid(
                                    context.getApplicationContext()));
                }
            }

            // Caller headers are set last, so one with the same name, such as Cookie, replaces the
            // value set above.
            if (headers != null) {
                for (final String headerName : headers.keySet()) {
                    conn.setRequestProperty(headerName, headers.get(headerName));
                }
            }
            // Writing the body opens the connection, after which request properties can no longer
            // be changed, so every header must be set before this step.
            if (!TextUtils.isEmpty(jsonString)) {
                final OutputStream outputStream = conn.getOutputStream();
                outputStream.write(jsonString.getBytes("UTF-8"));
                outputStream.close();

            }

            if (debug) {
                final Map<String, List<String>> map = conn.getRequestProperties();
                for (final Object key : map.keySet().toArray()) {
                    // Cookie values carry auth tokens and are kept out of the log
                    if ("Cookie".equalsIgnoreCase(String.valueOf(key))) {
                        Log.d("HEADERS", key + " - <redacted>");
                    } else {
                        Log.d("HEADERS", key + " - " + String.valueOf(map.get(key)));
                    }
                }

            }
        } catch (final IOException e) {
            throw e;
        } catch (final Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return conn;

    }

    /**
     * Only a 200 is decoded; any other status gives null without an exception.
     * BitmapFactory.decodeStream also returns null for data it cannot decode.
     */
    private static Bitmap getBitmapFromUrl(
            final Context context,
            final String urlString,
            final Map<String, String> headers,
            final String requestType,
            final boolean debug) throws Exception {
        if (urlString == null) {
            return null;
        }
        InputStream is = null;
        Bitmap response = null;
        HttpURLConnection conn = null;
        // Marks that the input stream was opened, so finally closes only a stream that exists.
        boolean closeStream = false;

        try {
            final URL url = new URL(urlString);

            conn = generateConnectionToUrl(context, url, headers, requestType, debug, false, null);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                closeStream = true;

                response = BitmapFactory.decodeStream(is);
            }
        } catch (final OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; returning
            // null makes makeRequest record success with a null bitmap.
            System.gc();
            return null;
        } catch (final Exception e) {
            throw e;
        } finally {
            if (closeStream && is != null) {
                is.close();
            }
            if (conn != null) {
                // Disconnecting in finally releases the connection whether the body was read,
                // skipped or failed.
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Reads until read returns -1 and keeps the whole body in memory; a 2500-byte body might
     * arrive as 1024, 1024 and 452 bytes.
     */
    private static byte[] getByteArrayFromStream(final Context context, final InputStream is)
            throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, len);
        }

        return bos.toByteArray();
    }

    /**
     * Same flow as getBitmapFromUrl: only a 200 body is read, other statuses give null, and
     * running out of memory gives null.
     */
    private static byte[] getBytesFromUrl(
            final Context context,
            final String urlString,
            final Map<String, String> headers,
            final String requestType,
            final boolean debug) throws Exception {
        if (urlString == null) {
            return null;
        }
        InputStream is = null;
        byte[] response = null;
        HttpURLConnection conn = null;
        boolean closeStream = false;
        try {
            URL url;
            url = new URL(urlString);

            conn = generateConnectionToUrl(context, url, headers, requestType, debug, false, null);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                closeStream = true;
                response = getByteArrayFromStream(context, is);
            }
        } catch (final OutOfMemoryError e) {
            System.gc();
            return null;
        } catch (final Exception e) {
            throw e;
        } finally {
            if (closeStream && is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Reads the response body as a UTF-8 string. Statuses other than 200 / 201 give null,
     * or an exception for 400 and above, unless the listener asks for a single retry.
     */
    public static String getStringFromUrl(final Context context,
                                          final String urlString, final Map<String, String> headers,
                                          final String requestType,
                                          final boolean isJsonContentType, final String jsonString,
                                          final boolean debug,
                                          final UnsuccessfulResponseListener unsuccessfulResponseListener)
            throws Exception {
        // A null URL gives null without opening a connection, which makeRequest then counts as
        // success.
        if (urlString == null) {
            return null;
        }
        InputStream is = null;
        HttpURLConnection conn = null;
        boolean closeStream = false;
        String response = null;
        try {
            URL url;
            url = new URL(urlString);

            conn = generateConnectionToUrl(context, url, headers, requestType, debug, isJsonContentType, jsonString);

            final int status = conn.getResponseCode();

            // 200 and 201 are read as UTF-8. Other statuses leave the response null and throw only
            // at 400 or more, so 304 returns null while 404 throws.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                is = conn.getInputStream();
                closeStream = true;
                response = new String(getByteArrayFromStream(context, is), "UTF-8");
            } else {
                if (unsuccessfulResponseListener != null) {
                    if (unsuccessfulResponseListener.onEvent(status)) {
                        // The retry passes a null listener, so at most one retry happens; the
                        // first connection is disconnected in finally after the retry returns.
                        return getStringFromUrl(context, urlString, headers, requestType,
                                isJsonContentType, jsonString, debug, null);
                    } else {
                        throwExceptionIfNeeded(urlString, status);
                    }

                } else {
                    throwExceptionIfNeeded(urlString, status);
                }
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            if (closeStream && is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    public static void throwExceptionIfNeeded(final String urlString, final int status)
            throws Exception {
        // 399 passes and 400 throws; the message carries the status and the URL.
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new Exception("Bad HTTP response: " + status + "; for url: " + urlString);
        }
    }

    private static boolean isEspnUrl(final URL url) {
        // Matches text anywhere in the lowercased host, so "api.espn.com" matches, as does any
        // other host containing either string.
        final String host = url.getHost().toLowerCase();

        return host.contains("espn") || host.contains("es.pn");
    }

    /**
     * Has three outcomes: show a dialog and record the request, record it only when a dialog is
     * already up, or, when the request disallows dialogs, clear the list. The dialog uses the
     * request's own context, while Retry uses the context passed in.
     */
    private void showNetworkError(final Context context, final EspnNetRequest request) {
        // A dialog dismissed by Back or cleared by the collector no longer counts as shown.
        final Dialog shownDialog = mErrorDialogRef == null ? null : mErrorDialogRef.get();
        if (request.mAllowDialogs && (shownDialog == null || !shownDialog.isShowing())) {
            try {
                final Resources res = request.getContext().getResources();
                // If building or showing the dialog throws, the catch only logs, and the request
                // is not recorded.
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(request.getContext())
                        .setTitle(res.getString(R.string.no_internet_connection));
                if (request.mAllowDialogRetry) {
                    dialogBuilder.setPositiveButton(res.getString(R.string.retry),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                    // Clearing the reference lets the next failure open a new
                                    // dialog.
                                    mErrorDialogRef = null;
                                    // The retried batch runs with the context captured from the
                                    // failing call.
                                    EspnNetworkManager.getInstance().executeErroredRequests(context);
                                }
                            });
                }
                if (request.mAllowDialogOkay) {
                    dialogBuilder.setNegativeButton(res.getString(R.string.okay),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                    mErrorDialogRef = null;
                                    // Okay drops every collected failure, not only this request.
                                    mErroredRequests.clear();
                                }
                            });
                }

                // Stored before the request is recorded, so a failure that follows joins the list
                // instead of opening a second dialog.
                mErrorDialogRef = new SoftReference<Dialog>(dialogBuilder.show());
                synchronized (mErroredRequests) {
                    mErroredRequests.add(request);
                }
            } catch (final Exception e) {
                Log.d("EspnNetworkManager", "Unable to show error dialog");
            }
        } else if (request.mAllowDialogs) {
            synchronized (mErroredRequests) {
                mErroredRequests.add(request);
            }
        } else {
            // A request that disallows dialogs also clears failures recorded by other requests.
            mErroredRequests.clear();
        }
    }
}
