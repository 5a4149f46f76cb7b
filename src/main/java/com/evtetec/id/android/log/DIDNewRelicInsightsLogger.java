/*
 * Queues analytics events and sends them one at a time by HTTP GET from a background thread. The
 * public log methods merge caller and state maps, logDisneyEvent adds device, client and install
 * fields, and logEvent timestamps the event and appends it to a shared queue. When the device is
 * connected, logEvent starts the sender thread if none is running and wakes it. The thread takes
 * the head event, encodes it as a query string, sends it, then sleeps one or five minutes. A
 * connectivity receiver updates the reachability flag and wakes or starts the thread, and the
 * single static lock guards the queue, the thread field and the flag, and serves as the
 * wait/notify monitor.
 */
package com.evtetec.id.android.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDWebUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DIDNewRelicInsightsLogger implements DIDEventParams {
    /**
     * Static, so it also guards singleton creation as well as the per-instance queue, thread field
     * and flag.
     */
    private static final Object mLock = new Object();
    private static DIDNewRelicInsightsLogger sInstance = null;
    private static final String NEWRELIC_UUID_PARAM = "newrelic.uuid";
    private final static String TAG = DIDNewRelicInsightsLogger.class.getSimpleName();
    private final static String DEFAULT_NEWRELIC_URL = "https://log.go.com/log";
    /**
     * A null URL keeps events queued without starting the sender; only the private setter can
     * change it.
     */
    private String mLoggingURL = DEFAULT_NEWRELIC_URL;

    /**
     * FIFO queue of pending events; the sender thread replaces the list with a new one under the
     * lock instead of mutating it.
     */
    private List<JSONObject> mEvents = new ArrayList<JSONObject>();
    /**
     * Cleared when a send hits a refused connection, which makes the sender wait instead of
     * retrying at once.
     */
    private boolean mInternetIsReachable;
    /**
     * Null whenever no sender is running; the thread clears it itself on exit, so a new one can be
     * started.
     */
    private Thread mThread;

    private final Reachability mReachability = new Reachability();
    private final Map<String, Object> baseParameters = new HashMap<String, Object>();
    private String mUuid, mCarrier;
    private Context mContext;

    private static final String APP_ID = "DTSS-DISNEYID-UI";

    public DIDNewRelicInsightsLogger(Context context)
    {
        mContext = context;
        init();
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument.
     */
    public static DIDNewRelicInsightsLogger getInstance(Context context) {
        if (sInstance == null) {
            synchronized (mLock){
                if (sInstance == null) {
                    sInstance = new DIDNewRelicInsightsLogger(context);
                }
            }
        }
        return sInstance;
    }



    private String getLoggingURL()
    {
        return mLoggingURL;
    }

    private void setLoggingURL(String loggingURL)
    {
        mLoggingURL = loggingURL;
    }

    /**
     * Base parameters are filled before the install event is logged, so that event carries them
     * too. The install id is read from private preferences and, when absent, created, saved and
     * followed by a single install event.
     */
    private void init() {

        initBaseParams();

        mContext.registerReceiver(mReachability, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SharedPreferences prefs = mContext.getSharedPreferences("DisneyID", Context.MODE_PRIVATE);

        mUuid = prefs.getString(NEWRELIC_UUID_PARAM, null);
        if (mUuid == null) {
            mUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NEWRELIC_UUID_PARAM, mUuid);
            editor.apply();

            logInstallation();
        }
        mCarrier = mReachability.determineCarrier();
        mInternetIsReachable = mReachability.isConnected();
    }

    private void initBaseParams() {
        baseParameters.put("make_model", parseMakeAndModel());
        baseParameters.put("os", "Android " + Build.VERSION.RELEASE);
        baseParameters.put("sdk_version", "Android " + DIDWebUtils.getVersion());
        baseParameters.put("appid", APP_ID);
    }

    private String parseMakeAndModel(){

        // Hardware "goldfish" is reported as the emulator; otherwise, for example, manufacturer
        // "Acme" and model "X1" give "Acme X1".
        return Build.HARDWARE.equals("goldfish") ? "Android Emulator" : parseMake() + " " + parseModel();
    }

    private String parseMake(){
        return Build.MANUFACTURER;
    }

    private String parseModel(){
        return Build.MODEL;
    }


    private void logInstallation() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("action_name", "event:sdk:install");
        parameters.put("anon", Boolean.toString(true));
        parameters.put("success", Boolean.toString(true));
        parameters.put("process_time", -1);

        try {
            logDisneyEvent(parameters);
        } catch (JSONException e) {
            // Ignore write exception
        }
    }

    public void start(Map<String, Object> currentStateParam) {
        synchronized (mLock){
            logStartup(currentStateParam);
        }
    }

    private void logStartup(Map<String, Object> currentStateParam) {

        // These parameters are built but not logged
        HashMap<String, Object> parameters = new HashMap<String, Object>(currentStateParam);
        parameters.put("action_name", "event:sdk:startup");
        parameters.put("success", Boolean.toString(true));
        parameters.put("process_time", -1);
    }


    /**
     * Copies stateParams into a new map, so the caller's maps are left unchanged.
     */
    public void logStandardEvent(final String eventCode, final Map<String, Object> stateParams){
        Log.i(TAG, "LogStandardEvent :" + eventCode);
        Map<String,Object> params = new HashMap();
        params.putAll(stateParams);
        params.put("action_name", eventCode);

        try {
            logDisneyEvent(params);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Mutates the caller's params map; state values overwrite params entries with the same key.
     */
    public void logDispatchEvent(final Map<String, Object> params, final Map<String, Object> stateParams){
        params.putAll(stateParams);
        try {
            logDisneyEvent(params);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Overrides are applied last, so they win over both params and state values for shared keys.
     */
    public void logDispatchEvent(final Map<String, Object> params, final Map<String, Object> stateParams, final Map<String,Object> overrides){
        params.putAll(stateParams);
        params.putAll(overrides);
        try {
            logDisneyEvent(params);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private void logDisneyEvent(Map<String, Object> parameters) throws JSONException{
        // Base parameters are applied after the caller's, so keys such as "os" or "appid" always
        // carry the base values.
        parameters.putAll(baseParameters);

        if(!parameters.containsKey("direct_flow_version")){
            parameters.put("direct_flow_version", "native_call");
        }

        JSONObject send_data = new JSONObject(parameters);
        // For example, client id "ABC" and core services env "PROD" give "ABC-PROD".
        send_data.put("client_id", DIDSessionConfig.getClientId() + "-" + DIDSessionConfig.getCoreServicesEnv());

        if (mUuid != null) {
            send_data.put("mobile_install_id", mUuid);
        }
        send_data.put("connection_type", DIDWebUtils.determineConnectionType(mContext));

        if(send_data.has("conversationIdTimeStamp")){
            // Done with conversation id timestamp, delete it.
            send_data.remove("conversationIdTimeStamp");
        }

        logEvent(send_data);
    }


    /**
     * Adds a millisecond timestamp only when the caller did not supply one.
     */
    private void logEvent(JSONObject eventData) throws IllegalArgumentException {
        if(!eventData.has("timestamp")){
            try {
                eventData.put("timestamp", new Date().getTime());
            } catch (JSONException e) {
                Log.e(TAG, "Error putting a timestamp in the event");
            }
        }

        synchronized (mLock) {
            // Drops the oldest event once the queue exceeds 10000, so 10001 events go to 10000,
            // then the add brings it back to 10001, the most it holds.
            if (mEvents.size() > 10000) {
                mEvents.remove(0);
            }

            mEvents.add(eventData);

            // In both early returns the event stays queued; a later logEvent or a connectivity
            // broadcast sends it.
            if (getLoggingURL() == null) {
                return;
            }

            if (!DIDWebUtils.isConnected(mContext)) {
                return;
            }
            // The device is connected, so a flag cleared by a refused connection is set again.
            mInternetIsReachable = true;

            if (mThread == null) {
                mThread = new LoggerThread();
                mThread.start();
            }

            // Wakes the sender if it is in its timed wait; it has no effect while the thread
            // sleeps between sends.
            mLock.notify();
        }
    }

    /**
     * The interrupt ends the loop at its next check or throws out of wait or sleep into the outer
     * catch, and finally then clears mThread.
     */
    public void term() {
        synchronized (mLock) {
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    private class LoggerThread extends Thread {

        public LoggerThread() {
            super("DisneyIDNewRelicInsightsLogger");
        }

        @Override
        public void run() {
            try {
                boolean messageSuccess;
                String url;

                HttpClient client = new DefaultHttpClient();

                while (!Thread.currentThread().isInterrupted()) {
                    messageSuccess = false;

                    ArrayList<JSONObject> events;
                    synchronized (mLock) {
                        // With nothing to send, or after a refused connection, it waits up to five
                        // minutes for a notify; if there is still nothing sendable, the thread
                        // ends and a later event starts a new one.
                        if (!mInternetIsReachable || mEvents.size() == 0) {
                            mLock.wait(300000);

                            if (!mInternetIsReachable || mEvents.size() == 0) {
                                break;
                            }
                        }

                        // Takes only the head event and copies the rest into a new list, so no
                        // sublist view of the old list is kept.
                        events = new ArrayList<JSONObject>(mEvents.subList(0, 1));
                        mEvents = new ArrayList<JSONObject>(mEvents.subList(1, mEvents.size()));
                        url = getLoggingURL();
                    }

                    try {
                        if(events.size() == 0){
                            continue;
                        }

                        // The params we send.
                        JSONObject send_data = events.get(0);

                        // The query string is appended directly after "?", so a base URL already
                        // ending in "?" is not given a second one.
                        if (!url.endsWith("?")) {
                            url += "?";
                        }

                         url += buildQueryString(send_data);
                         HttpGet request = new HttpGet(url);

                        StringEntity se = new StringEntity(send_data.toString(), "UTF-8");
                        se.setContentEncoding("UTF-8");

                        HttpResponse response;
                        int statusCode;
                        long contentLength;
                        BufferedReader reader;
                        StringBuilder content;
                        String line;

                        response = client.execute(request);

                        statusCode = response.getStatusLine().getStatusCode();
                        contentLength = response.getEntity().getContentLength();

                        // The body is read only for status 200 with a declared length under 1000;
                        // an unknown length is reported as -1 and also passes.
                        if (statusCode == HttpStatus.SC_OK && contentLength < 1000) {
                            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                            content = new StringBuilder();

                            while ((line = reader.readLine()) != null) {
                                content.append(line);
                            }

                            if(content.length() > 1000){
                                // An oversized response stops the logger thread
                                break;
                            }
                            try{
                                JSONObject resp = new JSONObject(content.toString());
                                // optBoolean gives false when "success" is absent, and this flag
                                // picks the one-minute or five-minute pause below.
                                messageSuccess = resp.optBoolean("success");
                            }catch(JSONException e){
                                // Unparsable response; messageSuccess stays false
                            }
                        }

                    } catch (ConnectException e) {
                        // The failed event goes back to the front, ahead of anything queued
                        // meanwhile, and the cleared flag makes the next pass wait.
                        synchronized (mLock) {
                            events.addAll(mEvents);
                            mEvents = events;
                            mInternetIsReachable = false;
                        }
                     } catch (IOException e) {
                        // Ignored; the event is dropped
                    }
                    Thread.sleep(messageSuccess?60000:300000);	// 1 minute if success, 5 minutes if no success.
                }

            } catch (Exception e) {
                // Fall through
            } finally {
                // Clearing the field lets logEvent or the receiver start a fresh sender later.
                synchronized (mLock) {
                    mThread = null;
                }
            }
        }
    }


    /**
     * Encodes every key with String.valueOf of its value as form-URL-encoded pairs in key
     * iteration order, so {"a":"b c"} gives "a=b+c"; null or empty input gives "".
     */
    String buildQueryString(JSONObject jsonObject) {
        String queryString = "";

        if (jsonObject == null || jsonObject.length() == 0) {
            return queryString;
        }

        @SuppressWarnings("unchecked")
        Iterator<String> keyIter = jsonObject.keys();

        List<NameValuePair> parameters = new LinkedList<NameValuePair>();

        while (keyIter.hasNext()) {
            String key = keyIter.next();
            try {
                parameters.add(new BasicNameValuePair(key, String.valueOf(jsonObject.get(key))));
            } catch (JSONException e) {
                Log.e(TAG, "error building query parameter, key :"+ key);
            }
        }

        queryString = URLEncodedUtils.format(parameters, "utf-8");
        return queryString;
    }

    private class Reachability extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mLock) {
                // Runs on every connectivity broadcast; a sender is started or woken only when a
                // URL is set, the network is up and events are pending.
                mInternetIsReachable = mReachability.isConnected();

                if (getLoggingURL() != null && mInternetIsReachable && mEvents.size() > 0) {
                    if (mThread == null) {
                        mThread = new LoggerThread();
                        mThread.start();
                    }
                    mLock.notify();
                }
            }
        }

        @Deprecated
        public String determineCarrier() {
            String carrier = "unknown";

            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (ni != null && ni.isConnected()) {
                carrier = "wifi";
            } else {

                ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (ni != null && ni.isConnected()) {
                    TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    carrier = manager.getNetworkOperatorName();
                }
            }

            return carrier;
        }
        /**
         * True only when an active network exists and reports itself connected.
         */
        public boolean isConnected() {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return (ni != null && ni.isConnected());
        }
    }
}
