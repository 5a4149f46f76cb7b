/*
 * Keeps one shared map of session parameters, such as the launch id, the conversation and
 * correlation ids, the anon flag and the swid, and passes it to the logger with each event.
 * Callers start a service call or a launch action, which creates new conversation and correlation
 * ids, and later log the matching end event, whose name may be the end code saved at the start.
 * The same ids are also returned as query text and as header values, so network calls can carry
 * them. All of this state lives in one lazily created instance.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.util.Log;

import com.evtetec.id.android.log.DIDEventParams;
import com.evtetec.id.android.log.DIDNewRelicInsightsLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Stateful logger class for events.
 *
 *@exclude
 **/
public class DIDStateManager implements DIDEventParams {
	private static final String TAG = DIDStateManager.class.getSimpleName();

	/**
	 * Created on the first getInstance call; later calls ignore their context argument and return
	 * this same object.
	 */
	private static DIDStateManager instance = null;
	/**
	 * Shared session parameters passed to the logger with each event, with keys kept sorted by the
	 * TreeMap. Entries stay until they are overwritten or resetState clears the map.
	 */
	private Map<String, Object> currentStateParam = new TreeMap<String, Object>();
	private String correlationId;
	private String conversationId;
	private String appInstanceId;
	private Long conversationIdTimeStamp;

	/**
	 * Event names kept between a start call and its matching end call; the defaults are logged if
	 * an end call comes before any start call has set them.
	 */
	private String currentEvent = "event.unknown";
	private String currentEndCode = "event.end.unknown";
	private String serviceStartCode = "event.service.unknown";
	private String serviceEndCode = "event.service.unknown";
	private DIDNewRelicInsightsLogger logger;
	private String swid;

	private DIDStateManager(Context context) {
		// Uses the application context, so the singleton holds no reference to the shorter-lived
		// context the caller passed in.
		logger = DIDNewRelicInsightsLogger.getInstance(context.getApplicationContext());
	}

	public static DIDStateManager getInstance(Context context) {
		if(instance == null)
			instance = new DIDStateManager(context);

		return instance;
	}

	private void generateNewConversationId() {
		conversationId = UUID.randomUUID().toString();
		// Stored with the new id, in epoch milliseconds, so the query text can report when this
		// conversation began.
		conversationIdTimeStamp = new Date().getTime();
		currentStateParam.put("conversation_id", conversationId);
		currentStateParam.put("conversationIdTimeStamp", conversationIdTimeStamp);
	}

	private void generateNewCorrelationId() {
		correlationId = UUID.randomUUID().toString();
		currentStateParam.put("correlation_id", correlationId);
	}

	private void generateAppInstanceId() {
		appInstanceId = UUID.randomUUID().toString();
		currentStateParam.put("mobile_launch_id", appInstanceId);
	}

	public void trackInit() {
		Log.d(TAG, "TrackInit");

		generateAppInstanceId();
		// isLoggedIn also stores the token's swid in the field, but only tallyLoggedInState or
		// trackSwid copies it into the shared map.
		currentStateParam.put("anon", Boolean.toString(!isLoggedIn()));

		logger.start(currentStateParam);
	}

	public void trackDispatchEvent(String sendLogArgs) {
		try {
			// Every top-level key is copied into params as a raw JSON value, so nested objects
			// stay JSONObject instances.
			JSONObject json = new JSONObject(sendLogArgs);
			Map<String, Object> params = new HashMap<String, Object>();

			for(Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
				params.put(key, json.get(key));
			}

			if(params.containsKey("swid")) {
				// The swid value must be a JSON string, or the cast throws and the error is logged.
				trackSwid((String)params.get("swid"));
			}

			// Any sdk_version sent by the caller is dropped before logging.
			if(params.containsKey("sdk_version")) {
				params.remove("sdk_version");
			}

			// A caller-supplied conversation_id is also passed separately as an override,
			// alongside the stored state; it stays in params as well.
			if(params.containsKey("conversation_id")) {
				Map<String, Object> overrideState = new TreeMap<String, Object>();
				overrideState.put("conversation_id", params.get("conversation_id"));

				logger.logDispatchEvent(params, currentStateParam, overrideState);
			}
			else {
				logger.logDispatchEvent(params, currentStateParam);
			}
		}
		catch (JSONException | ClassCastException e) {
			Log.e(TAG, "JSONError while parsing sendLogs data", e);
		}
	}

	/**
	 * Starts a new conversation without logging anything; callers read getCurrentSessionIds
	 * afterwards to send the fresh ids.
	 */
	public void markServiceCallStart() {
		generateNewConversationId();
		generateNewCorrelationId();
	}

	public void trackLaunchActionStart(String courseName) {
		generateNewConversationId();
		generateNewCorrelationId();

		currentEvent = courseName;
		logger.logStandardEvent(currentEvent, currentStateParam);
	}

	public void trackLaunchActionStart(String courseName, String endCode) {
		generateNewConversationId();
		generateNewCorrelationId();

		currentEvent = courseName;
		currentEndCode = endCode;
		logger.logStandardEvent(currentEvent, currentStateParam);
	}

	/**
	 * Logs the end code saved by the two-argument trackLaunchActionStart, or event.end.unknown if
	 * none was saved.
	 */
	public void trackLaunchActionEnd() {
		logger.logStandardEvent(currentEndCode, currentStateParam);
	}

	public void trackLaunchActionEnd(String courseName) {
		logger.logStandardEvent(courseName, currentStateParam);
	}

	public void trackServiceStart(String serviceName, String endCode) {
		generateNewConversationId();
		generateNewCorrelationId();

		serviceStartCode = serviceName;
		serviceEndCode = endCode;
		logger.logStandardEvent(serviceStartCode, currentStateParam);
	}

	public void trackServiceEnd() {
		logger.logStandardEvent(serviceEndCode, currentStateParam);
	}

	public void trackServiceEnd(String courseName) {
		logger.logStandardEvent(courseName, currentStateParam);
	}

	public void trackServiceEnd(String courseName, long start, boolean success) {
		// Copies the state so that process_time and success stay on this one event and do not
		// carry into later ones. For example, a start of 1000 with the current time at 1450 gives
		// a process_time of 450.
		Map<String, Object> stateParams = new TreeMap<String, Object>(currentStateParam);
		long end = System.currentTimeMillis();
		stateParams.put("process_time", end - start);
		stateParams.put("success", Boolean.toString(success));
		logger.logStandardEvent(courseName, stateParams);
	}

	public void trackServiceEnd(String courseName, long start, boolean success, String errorCodes, String errorCategory) {

		// Refreshes anon and swid in the shared state before copying it; when the guest is logged
		// out, each call writes a new random swid.
		tallyLoggedInState(isLoggedIn());

		Map<String, Object> stateParams = new TreeMap<String, Object>(currentStateParam);
		long end = System.currentTimeMillis();
		stateParams.put("process_time", end - start);
		stateParams.put("success", Boolean.toString(success));

		if(errorCodes != null)
			stateParams.put("error_codes", errorCodes);

		if(errorCategory != null)
			stateParams.put("error_category", errorCategory);

		logger.logStandardEvent(courseName, stateParams);
	}

	public boolean isLoggedIn(){
		// Logged in needs a guest with a token and a profile, and a token that has an access
		// token, a ttl, a created time and more than zero seconds to expiry; evaluation stops at
		// the first false check.
		boolean isLoggedIn = DIDGuest.getInstance().hasGuest()
				&& DIDGuest.getInstance().hasToken()
				&& DIDGuest.getInstance().hasProfile()
				&& DIDGuest.getInstance().getToken().hasAccessToken()
				&& DIDGuest.getInstance().getToken().hasTTL()
				&& DIDGuest.getInstance().getToken().hasCreated()
				&& DIDGuest.getInstance().getToken().secondsUntilTokenExpiration() > 0;

		if(isLoggedIn) {
			swid = DIDGuest.getInstance().getToken().getSWID();
		}

		return isLoggedIn;
	}

	public void trackServiceEnd(String courseName, Map<String, Object> params) {
		if(params == null)
			params = new HashMap<String, Object>();

		// State entries overwrite keys of the same name in params, and the caller's own map is
		// filled in place.
		params.putAll(currentStateParam);
		logger.logStandardEvent(courseName, params);
	}

	public void resetState() {
		currentStateParam.clear();
	}

	public void tallyLoggedInState(Boolean isLoggedin){
		if(isLoggedin){
			currentStateParam.put("anon", Boolean.toString(false));
			currentStateParam.put("swid", swid);
		}
		else {
			// An anonymous session gets a newly generated swid each time this branch runs.
			swid = UUID.randomUUID().toString();
			currentStateParam.put("anon", Boolean.toString(true));
			currentStateParam.remove("swid");
			currentStateParam.put("swid", swid);
		}
	}

	public void trackTokenData(Map<String, String> token) {
		if(token != null && token.containsKey("swid")) {
			trackSwid(token.get("swid"));
		}
	}

	public void trackSwid(String swid) {
		this.swid = swid;
		currentStateParam.put("swid", this.swid);
	}

	public String getCurrentStateQueryParam() {
		// markServiceCallStart and both trackLaunchActionStart overloads set the two ids together
		// with the timestamp, so the timestamp is set whenever this check passes. For example, the
		// ids a and b with a timestamp of 123 give
		// correlationId=a&conversationId=b&conversationIdTimeStamp=123.
		if(correlationId != null && conversationId != null) {
			return "correlationId=" + correlationId + "&"
					+ "conversationId=" + conversationId + "&"
					+ "conversationIdTimeStamp=" + conversationIdTimeStamp;

		}

		return "";
	}

	public Map<String, String> getCurrentSessionIds() {
		Map<String, String> sessionIds = new HashMap<String, String>();

		// An id that has not been generated yet is left out, so the map is empty until the first
		// start call.
		if(conversationId != null)
			sessionIds.put("CONVERSATION-ID", conversationId);

		if(correlationId != null)
			sessionIds.put("CORRELATION-ID", correlationId);

		return sessionIds;
	}
}
