/*
 * Carries out session requests that change the stored guest, chosen by request code in
 * handleRequest: logout, forced or internal token refresh, blue cookie login and guest data
 * refresh. Each network path first calls markServiceCallStart, reads the fresh session ids and
 * passes them to the GuestController call; on reply it logs an end event with the elapsed time and
 * any error codes. A reply with data updates the DIDGuest singleton, saves its JSON through the
 * local data handler and sends a result through DIDSessionManager. Some replies also start a PPU
 * request, which is shown in a lightbox activity or stored when do-not-disturb is set.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.Intent;

import com.evtetec.id.android.guestcontroller.GuestController;
import com.evtetec.id.android.guestcontroller.GuestControllerError;
import com.evtetec.id.android.guestcontroller.GuestControllerResponse;
import com.evtetec.id.android.log.DIDEventParams;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DIDTokenManager implements DIDEventParams {
	private final Context mContext;
	/**
	 * Persists guest and authenticator data; logout clears its session data.
	 */
	private final DIDLocalDataHandler mLocalDataHandler;

	DIDTokenManager(Context context) {
		mContext = context;
		mLocalDataHandler = new DIDLocalDataHandler(mContext);
	}

	void handleRequest(final DIDRequest request) {
		// A request code not listed here falls through and gets no response.
		switch (request.getRequestCode()) {
			case DID.REQUEST_LOGOUT: logout(request); break;
			// Both refresh codes share one path; only the logged event name differs.
			case DID.REQUEST_REFRESH_TOKEN_INTERNAL: tokenRefresh(request, "event:token:refresh"); break;
			case DID.REQUEST_REFRESH_TOKEN: tokenRefresh(request, "event:token:refresh:force"); break;
			case DID.REQUEST_LOGIN_BLUE: migrateFromBlueCookie(request); break;
			case DID.REQUEST_REFRESH_GUEST_DATA: refreshGuestData(request); break;
		}
	}

	private void logout(DIDRequest request) {
		// Stored session data is cleared before RESULT_LOGGED_OUT is sent.
		mLocalDataHandler.clearSessionData();
		DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_LOGGED_OUT, request));
	}

	private void tokenRefresh(final DIDRequest request, final String actionName) {
		final DIDStateManager stateTracker = DIDStateManager.getInstance(mContext);
		// Must run before getCurrentSessionIds, so the ids sent with the call are the new ones
		// that the end event also carries.
		stateTracker.markServiceCallStart();
		// Start time for the process_time that trackServiceEnd reports.
		final long refreshStart = System.currentTimeMillis();
		final Map<String, String> currentSessionIds = stateTracker.getCurrentSessionIds();

		GuestController.forceTokenRefresh(mContext, currentSessionIds, new GuestController.GuestControllerListener() {
			@Override
			public void onResponse(GuestControllerResponse response) {
				String errorCodes = null;
				String errorCategory = null;

				boolean success = false;
				try{
					if (response.hasError()) {
						success = response.isSuccess();
						errorCodes = response.getErrorCodes();
						if(response.getError() != null) {
							errorCategory = response.getError().getKeyCategory();
						}

					}
					// A reply counts as a refresh success only if it has data with a non-null
					// token field, even when it also carries an error.
					if (response.hasData() && !response.getData().isNull("token")) {
						// A GuestException from the update is swallowed, and the guest JSON saved
						// next is whatever DIDGuest holds after the attempt.
						try { DIDGuest.getInstance().update(response.getData()); } catch (DIDGuest.GuestException ignore) {}

						mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
						// Rewrites the request code, so an internal refresh is reported under the
						// public refresh code.
						request.setRequestCode(DID.REQUEST_REFRESH_TOKEN);
						DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_FORCE_TOKEN_REFRESH_SUCCESS, request));

						// An ACTIONABLE_INPUT error category on a refresh that still returned a
						// token starts a PPU request, after the success response has been sent.
						if (response.hasError() && response.getError().hasKeyCategory() && response.getError().getKeyCategory().equalsIgnoreCase("ACTIONABLE_INPUT")) {
							DIDRequest ppuRequest = new DIDRequest(DID.REQUEST_PPU, generatePPURequestData(response));
							startPPURequest(ppuRequest);
						}
					}
					else {
						// Without a usable token, the failure carries the reply's key error when
						// there is one, and is a plain DIDException otherwise.
						final DIDException failureProxy = response.hasError() ? new DIDException(response.getKeyError()) : new DIDException();
						DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_FORCE_TOKEN_REFRESH_FAILURE, request, failureProxy));
					}
				}
				finally{
					// In a finally block, so the end event is logged even if a step above throws.
					stateTracker.trackServiceEnd(actionName, refreshStart, true, errorCodes, errorCategory);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				String errorCodes = null;
				String errorCategory = null;

				boolean success = false;

				// Error codes and the category come only from a GuestControllerError whose wrapped
				// response has an error; any other error logs success as false with null codes.
				if (error != null && error instanceof GuestControllerError && ((GuestControllerError) error).getResponse() != null && ((GuestControllerError) error).getResponse().hasError()) {
					success = ((GuestControllerError) error).getResponse().isSuccess();
					errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();

					if(((GuestControllerError) error).getResponse().getError() != null) {
						errorCategory = ((GuestControllerError) error).getResponse().getError().getKeyCategory();
					}
				}

				stateTracker.trackServiceEnd(actionName, refreshStart, success, errorCodes, errorCategory);

				// The Volley error's message and cause are copied into a DIDException for the
				// caller.
				final DIDException failureProxy = error != null ? new DIDException(error.getMessage(), error.getCause()) : new DIDException();
				DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_FORCE_TOKEN_REFRESH_FAILURE, request, failureProxy));

				if (error != null && error instanceof GuestControllerError
						&& ((GuestControllerError) error).getResponse() != null
						&& ((GuestControllerError) error).getResponse().hasError()) {

					final GuestControllerResponse guestControllerResponse = ((GuestControllerError) error).getResponse();

					// Logs out when the current token has already expired, or on an HTTP 400 whose
					// key error is not one of the three listed. For example, a 400 with
					// AUTHORIZATION_INVALID_REFRESH_TOKEN while the token still has time left
					// keeps the session. The logout response comes after the failure response.
					if(DIDGuest.getInstance().secondsUntilTokenExpiration() < 0
							|| (guestControllerResponse.getStatusCode() == 400
								&& !guestControllerResponse.getKeyError().equals("AUTHORIZATION_UNEXPECTED_ERROR")
								&& !guestControllerResponse.getKeyError().equals("AUTHORIZATION_INVALID_REFRESH_TOKEN")
								&& !guestControllerResponse.getKeyError().equals("S2_COOKIE_GENERATION_ERROR"))) {

						logout(new DIDRequest(DID.REQUEST_LOGOUT));
					}
				}
			}
		});
	}

	private void refreshGuestData(final DIDRequest request) {
		final DIDStateManager stateTracker = DIDStateManager.getInstance(mContext);
		stateTracker.markServiceCallStart();
		final long refreshStart = System.currentTimeMillis();
		final Map<String, String> currentSessionIds = stateTracker.getCurrentSessionIds();

		GuestController.refreshGuestData(mContext, currentSessionIds, new GuestController.GuestControllerListener() {
			@Override
			public void onResponse(GuestControllerResponse response) {
				String errorCodes = null;
				String errorCategory = null;

				// Starts as true and takes the reply's isSuccess only when the reply has an error.
				boolean success = true;

				try {
					if (response.hasError()) {
						success = response.isSuccess();
						errorCodes = response.getErrorCodes();
						if (response.getError() != null) {
							errorCategory = response.getError().getKeyCategory();
						}
					}
					// Any data counts as success here, with no token check; a reply without data
					// sends no result to DIDSessionManager.
					if (response.hasData()) {
						try {
							DIDGuest.getInstance().update(response.getData());
						} catch (DIDGuest.GuestException ignore) {
						}
						mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
						DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_REFRESH_GUEST_DATA_SUCCESS, request));
					}
				}
				finally{
					stateTracker.trackServiceEnd("event:guest:refresh", refreshStart, success, errorCodes, errorCategory);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				String errorCodes = null;
				String errorCategory = null;

				boolean success = false;

				if (error != null && error instanceof GuestControllerError && ((GuestControllerError) error).getResponse() != null && ((GuestControllerError) error).getResponse().hasError()) {
					errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();
					success = ((GuestControllerError) error).getResponse().isSuccess();

					if(((GuestControllerError) error).getResponse().getError() != null) {
						errorCategory = ((GuestControllerError) error).getResponse().getError().getKeyCategory();
					}
				}

				stateTracker.trackServiceEnd("event:guest:refresh", refreshStart, success, errorCodes, errorCategory);

				final DIDException failureProxy = error != null ? new DIDException(error.getMessage(), error.getCause()) : new DIDException();
				DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_REFRESH_GUEST_DATA_FAILURE, request, failureProxy));
			}
		});
	}

	private void migrateFromBlueCookie(final DIDRequest request) {
		final DIDStateManager stateTracker = DIDStateManager.getInstance(mContext);
		stateTracker.markServiceCallStart();
		final long migrateStart = System.currentTimeMillis();
		final Map<String, String> currentSessionIds = stateTracker.getCurrentSessionIds();

		// The caller's request data is passed to loginBlue unchanged.
		GuestController.loginBlue(mContext, request.getRequestData(), currentSessionIds, new GuestController.GuestControllerListener() {
			@Override
			public void onResponse(GuestControllerResponse response) {
				String errorCodes = null;
				String errorCategory = null;

				boolean success = true;

				try {
					if (response.hasError()) {
						errorCodes = response.getErrorCodes();
						if (response.getError() != null) {
							errorCategory = response.getError().getKeyCategory();
						}
					}
					// Uses the same token check as refresh. On success, authenticator data is
					// stored before the guest JSON, the result is sent, and then the cached
					// lightbox interaction runs its native synchronization.
					if (response.hasData() && !response.getData().isNull("token")) {
						try { DIDGuest.getInstance().update(response.getData()); } catch (DIDGuest.GuestException ignore) {}

						mLocalDataHandler.setData(DIDAuthenticatorUtils.createAuthenticatorData());
						mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
						DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_LOGGED_BLUE_SUCCESS, request));
						DIDLightBoxInteraction lightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction();
						lightBoxInteraction.handleNativeSynchronization();
						if (response.hasError()) {
							success = response.isSuccess();
							// Here a PPU request is chosen by the key error PPU_LEGAL or
							// PPU_MARKETING, not by the error category as in token refresh.
							if ("PPU_LEGAL".equals(response.getKeyError()) || "PPU_MARKETING".equals(response.getKeyError())) {
								DIDRequest ppuRequest = new DIDRequest(DID.REQUEST_PPU, generatePPURequestData(response));
								startPPURequest(ppuRequest);
							}
						}
					}
					else {
						final DIDException failureProxy = response.hasError() ? new DIDException(response.getKeyError())
								: new DIDException();
						DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_LOGGED_BLUE_FAILURE, request, failureProxy));
					}
				}
				finally{
					stateTracker.trackServiceEnd("event:login:bluecookie", migrateStart, success, errorCodes, errorCategory);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				String errorCodes = null;
				String errorCategory = null;

				boolean success = false;

				if (error != null && error instanceof GuestControllerError && ((GuestControllerError) error).getResponse() != null && ((GuestControllerError) error).getResponse().hasError()) {
					success = ((GuestControllerError) error).getResponse().isSuccess();
					errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();

					if(((GuestControllerError) error).getResponse().getError() != null) {
						errorCategory = ((GuestControllerError) error).getResponse().getError().getKeyCategory();
					}
				}

				stateTracker.trackServiceEnd("event:login:bluecookie", migrateStart, success, errorCodes, errorCategory);

				final DIDException failureProxy = error != null ? new DIDException(error.getMessage(), error.getCause()) : new DIDException();
				DIDSessionManager.getInstance(mContext).sendResponse(new DIDResponse(DID.RESULT_LOGGED_BLUE_FAILURE, request, failureProxy));
			}
		});
	}

	/**
	 * Packs the raw body, the status code and the headers into one JSON string for the PPU
	 * request; a JSONException stops the filling and returns the fields added so far.
	 */
	private static String generatePPURequestData(GuestControllerResponse guestControllerResponse){
		JSONObject dataJSON = new JSONObject();

		try {
			dataJSON.put("response", guestControllerResponse.getRaw());
			dataJSON.put("status", guestControllerResponse.getStatusCode());
			dataJSON.put("headers", new JSONObject(guestControllerResponse.getHeaders()));

		} catch (JSONException ignored) {}

		return dataJSON.toString();
	}

	private void startPPURequest(DIDRequest ppuRequest) {
		// With do-not-disturb on, the request is stored in DIDSessionConfig instead of being
		// shown.
		boolean dndSetting = DIDSessionConfig.getDoNotDisturb();

		if(!dndSetting) {
			// The broadcast goes out before the activity is started.
			DIDActivityLaunchBroadcast.broadcast(mContext, ppuRequest);
			Intent intent = new Intent(mContext, DIDLightBoxActivity.class);
			intent.putExtra("com.evtetec.id.android.REQUEST", ppuRequest);
			// FLAG_ACTIVITY_NEW_TASK lets an activity start from a non-Activity context;
			// FLAG_ACTIVITY_SINGLE_TOP reuses a lightbox that is already at the top of the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
			mContext.startActivity(intent);
		} else {
			DIDSessionConfig.setCanUseSiteRequest(ppuRequest);
		}
	}
}
