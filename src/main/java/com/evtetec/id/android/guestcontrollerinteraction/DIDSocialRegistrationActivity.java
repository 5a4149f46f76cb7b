/*
 * Runs a social sign-in without its own screen content. The activity reads a DIDRequest from its
 * intent and asks a DIDExternal, chosen by the request code, for the provider's data. It then
 * passes that data's login input to GuestController.loginSocial. A plain login stores
 * authenticator and guest data, reports RESULT_LOGGED_IN through finishWithResult and may follow
 * with a marketing update. An error rewrites the request data with the server answer and the
 * provider profile and hands the request to DIDLightBoxActivity. Lifecycle and activity-result
 * calls are forwarded to the DIDExternal, and losing the network while progress shows ends the
 * flow with ERROR_NO_INTERNET.
 */
package com.evtetec.id.android.guestcontrollerinteraction;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.evtetec.id.android.DID;
import com.evtetec.id.android.DIDActivityLauncher;
import com.evtetec.id.android.DIDAuthenticatorUtils;
import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLightBoxActivity;
import com.evtetec.id.android.DIDLightBoxInteraction;
import com.evtetec.id.android.DIDLightBoxInteractionFactory;
import com.evtetec.id.android.DIDLocalDataHandler;
import com.evtetec.id.android.DIDReachability;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionManager;
import com.evtetec.id.android.DIDStateManager;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.R;
import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalCallback;
import com.evtetec.id.android.external.DIDExternalData;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.guestcontroller.GuestController;
import com.evtetec.id.android.guestcontroller.GuestControllerError;
import com.evtetec.id.android.guestcontroller.GuestControllerResponse;
import com.android.volley.VolleyError;
import com.evtetec.id.android.webviewinteraction.DIDProgressDisplay;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to register and login social users to Disney iD.
 */
public class DIDSocialRegistrationActivity extends FragmentActivity implements DIDReachability.DIDReachabilityListener {

	private static final String TAG = DIDSocialRegistrationActivity.class.getSimpleName();

	/**
	 * Intent extra key under which callers in this package put the Parcelable DIDRequest that
	 * onCreate reads back.
	 */
	static final String REQUEST_EXTRA_NAME = "com.evtetec.id.android.REQUEST";

	private Context context;

	/**
	 * Created once per activity instance in initExternalLogin; every lifecycle forward below
	 * checks it for null because creation can fail or not have happened yet.
	 */
	private DIDExternal mDIDExternal;
	/**
	 * Filled only by the external callback's onExternalData; loginSocial and
	 * handleSocialLoginError read it afterwards.
	 */
	private DIDExternalData mDIDExternalData;

	private DIDRequest mRequest;
	private DIDLocalDataHandler mLocalDataHandler;
	
	/**
	 * Replaced in onCreate by a fresh instance built with the same activity, so the shown code
	 * only uses the onCreate instance after creation.
	 */
	private DIDProgressDisplay progressTracking = new DIDProgressDisplay(this);
	
	private final DIDReachability mDIDReachability = new DIDReachability();
	
	@Override
	public void onNetworkReachabilityChange(boolean isReachable) {
		// The drop only ends the flow while a call is in progress (progress showing) and the
		// activity is still alive; a drop at any other time is just logged.
		if (!isReachable && DIDUtils.isContextAlive(this.context) && progressTracking.isProgressShowing()) {
			Log.w(TAG, "No network connection available.");

			DIDResponse response = new DIDResponse(DID.ERROR_NO_INTERNET, mRequest, new DIDException(DID.ERROR_NO_INTERNET));
			finishWithResult(response);
		} else {
			Log.i("PRELOAD_INFO", "DIDSocialRegistrationActivity reports that everything's fine on the connection front");
		}
	}
	
	/**
	 * Reads the request from the intent, sets up the layout and starts the external login.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("PRELOAD_INFO", "DIDSocialRegistrationActivity.onCreate() called");
		super.onCreate(savedInstanceState);

		// context must be set before registering for reachability and before initExternalLogin,
		// since both use it.
		this.context = this;
		
		// The request must be present: initExternalLogin calls getRequestCode on it, so a missing
		// extra throws NullPointerException there.
		mRequest = this.getIntent().getParcelableExtra(REQUEST_EXTRA_NAME);
		this.progressTracking = new DIDProgressDisplay(this);
		
		// Note: Register for network connectivity updates
		mDIDReachability.registerContext(this.context, this);
		
		configureLayout();
		
		initExternalLogin();
	}

	/**
	 * Configures the activity to use the Disney iD theme and layout.
	 */
	private void configureLayout() {
		// This is to handle the status bar being removed from the presentation.
		if (DIDSessionConfig.isStatusBarHidden()) {
			// The theme is set before setContentView so the inflated views pick it up.
			setTheme(R.style.DisneyIDTheme_NoStatusBar);
		}
		setContentView(R.layout.did_activity_layout);
		ImageView bg = (ImageView) findViewById(R.id.did_background);
		// The background bitmap is tiled only horizontally. setBackground exists from API 16
		// (JELLY_BEAN), so older devices use setBackgroundDrawable.
		BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.did_background));
		bd.setTileModeX(Shader.TileMode.REPEAT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bg.setBackground(bd);
		} else {
			bg.setBackgroundDrawable(bd);
		}
	}

	/**
	 * Initializes the class implementing DIDExternal.
	 *
	 */
	private void initExternalLogin() {
		Log.d(TAG, "initExternalLogin()");
		Log.i("PRELOAD_INFO", "DIDSocialRegistrationActivity.initExternalLogin() called");
		
		mLocalDataHandler = new DIDLocalDataHandler(context);
		
		// On the first call from onCreate the field is null, so the external is built and checked.
		// If check() returns false, the method returns before progress starts, before the callback
		// is attached and before data is requested.
		if (mDIDExternal == null) {
			mDIDExternal = DIDExternalFactory.instance().createExternal(mRequest.getRequestCode());
			if (mDIDExternal == null) {
				// No implementation for this request code ends the flow at once with
				// ERROR_INTERNAL.
				finishWithResult(new DIDResponse(DID.ERROR_INTERNAL, mRequest));
				return;
			}
			mDIDExternal.setContext(context);
			if (!mDIDExternal.check()) {
				return;
			}
		}

		// Progress is started before getExternalData so the reachability handler can end the flow
		// while the provider is working.
		mDIDExternal.onResume();
		progressTracking.startProgress();
		// The callback must be attached before getExternalData on the last line, which triggers
		// it. Data continues to loginSocial, cancel maps to RESULT_CANCELED and an error maps to
		// ERROR_INTERNAL with the exception attached.
		mDIDExternal.setCallback(new DIDExternalCallback() {

			@Override
			public void onExternalData(DIDExternalData data) {
				Log.i("PRELOAD_INFO", "Successfully retrieved external data, calling loginSocial()");
				mDIDExternalData = data;
				loginSocial();
			}

			@Override
			public void onCancel() {
				Log.i("PRELOAD_INFO", "Cancelled attempt to retrieve external data");
				DIDSocialRegistrationActivity.this.finishWithResult(new DIDResponse(DID.RESULT_CANCELED, mRequest));
			}

			@Override
			public void onError(DIDException e) {
				Log.i("PRELOAD_INFO", "Error trying to retrieve external data");
				DIDSocialRegistrationActivity.this.finishWithResult(new DIDResponse(DID.ERROR_INTERNAL, mRequest, e));
			}
		});
		mDIDExternal.getExternalData();
	}

	/**
	 * Ends the flow in a set order. The cached lightbox is prepared, the response is delivered to
	 * the session manager, and the response code becomes the activity result on the original
	 * intent before finish().
	 */
	private void finishWithResult(DIDResponse response){
		DIDLightBoxInteraction cachedLightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction();
		cachedLightBoxInteraction.prepareToDisplayNextPage();
		
		DIDSessionManager.getInstance(context).sendResponse(response);
		setResult(response.getResponseCode(), getIntent());
		finish();
	}
	
	private void loginSocial() {
		if (mDIDExternalData == null) {
			finishWithResult(new DIDResponse(DID.ERROR_INTERNAL, mRequest));
		} else {
			progressTracking.startProgress();
			DIDStateManager stateManager = DIDStateManager.getInstance(context);
			Map<String, String> ids = stateManager.getCurrentSessionIds();
			stateManager.markServiceCallStart();
            // startTime and markServiceCallStart pair with trackServiceEnd in both callbacks,
            // which time the call under the same event name.
            long startTime = System.currentTimeMillis();
			GuestController.loginSocial(context, ids, mDIDExternalData.getLoginInput(), new GuestController.GuestControllerListener() {
				@Override
				public void onResponse(GuestControllerResponse response) {
					Log.i("PRELOAD_INFO", "about to handle onResponse() callback for call to GuestController's loginSocial()");
					
					DIDLightBoxInteraction cachedLightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction();
					String errorCodes = null;		
					String errorCategory = null;
					// success stays true unless the response carries an error; the finally block
					// reports it with any error codes and category.
					boolean success = true;
					
                    try {
                        if (response.hasError()) {
                            errorCodes = response.getErrorCodes();
                            success = response.isSuccess();
                            errorCategory = response.getError().getKeyCategory();
                        }
						// Only data without an error counts as a login; data with an error and a
						// response with neither both fall to the error branches below.
						if (response.hasData() && !response.hasError()) {
							//This should be a real login response.
							try {
                                DIDGuest.getInstance().update(response.getData());
                            } catch (DIDGuest.GuestException e) {
                                // Ignored
                            }
		    				mLocalDataHandler.setData(DIDAuthenticatorUtils.createAuthenticatorData());
		    				mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
							// finish() only schedules the close, so the code after this still
							// runs: social sync and a marketing update. The session already has
							// the RESULT_LOGGED_IN response at this point.
							finishWithResult(new DIDResponse(DID.RESULT_LOGGED_IN, mRequest));
							
							//HANDLE SOCIAL PROFILE SYNCING
							cachedLightBoxInteraction.handleSocialSynchronization();
								
							//Handle Marketing update from pre-filled data.
							if (!DIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
								try{
									JSONObject requestJSONObject = new JSONObject(mRequest.getRequestData());
									// Only the marketing key of the caller's request data is sent,
									// wrapped as {"marketing": ...}. The return skips the error
									// handling, and the finally block still tracks the login.
									if(DIDUtils.hasKey(requestJSONObject, "marketing")){
										JSONObject data = new JSONObject();
										data.put("marketing", requestJSONObject.get("marketing"));
										setResult(DID.RESULT_LOGGED_IN, getIntent());
										updateGuestMarketing(data);
										return;
									}
								}catch(JSONException e){
									//ignore
								}
							}
							return;
						} else if(response.hasError() && response.getError().hasErrors()){
                            success = response.isSuccess();
							List<GuestControllerResponse.GCError> errors = response.getError().getErrors();
							// ppuOnly stays true only when every error has the code PPU_MARKETING.
							// For example, [PPU_MARKETING, another code] clears it and the
							// response goes to the lightbox.
							boolean ppuOnly = true;
							for(GuestControllerResponse.GCError error : errors){
								if(!error.hasCode() || !error.getCode().equals("PPU_MARKETING")){
									ppuOnly = false;
									break;
								}
							}
							if(ppuOnly){
                                try {
                                    DIDGuest.getInstance().update(response.getData());
                                } catch (DIDGuest.GuestException e1) {
                                    // Ignored
                                }
			    				mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
								// Here the response is sent straight to the session manager, so
								// the lightbox is not prepared and the activity is finished only
								// when the marketing update answers. Without marketing data,
								// control falls through to handleSocialLoginError and the
								// lightbox opens.
								DIDSessionManager.getInstance(context).sendResponse(new DIDResponse(DID.RESULT_LOGGED_IN, mRequest));
								if (!DIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
									try{
										JSONObject requestJSONObject = new JSONObject(mRequest.getRequestData());
										if(DIDUtils.hasKey(requestJSONObject, "marketing")){
											JSONObject data = new JSONObject();
											data.put("marketing", requestJSONObject.get("marketing"));
											setResult(DID.RESULT_LOGGED_IN, getIntent());
											updateGuestMarketing(data);
											return;
										}
									}catch(JSONException e){
										//ignore
									}
								}
							}
						} 
						// Reached for any response that was not a plain login and not a PPU-only
						// error followed by a marketing update.
						handleSocialLoginError(response.getRaw(), response.getStatusCode(), response.getHeaders());
					} finally {
						stateManager.trackServiceEnd("event:login:social:namespace", startTime, success, errorCodes, errorCategory);
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i("PRELOAD_INFO", "about to handle onErrorResponse() callback for call to GuestController's loginSocial()");
					String errorCodes = null;
					String errorCategory = null;
					boolean success = false;
                    try {
                        // Three cases. A GuestControllerError with a parsed response passes its
                        // raw body, status and headers. A bare network response passes only its
                        // status and headers. Anything else is treated as status 400 with no body
                        // or headers.
                        if (error instanceof GuestControllerError && ((GuestControllerError) error).getResponse() != null) {
                            if (((GuestControllerError) error).getResponse().hasError()){
                                errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();
                                success = ((GuestControllerError)error).getResponse().isSuccess();
                                if (((GuestControllerError)error).getResponse().getError() != null){
                                    errorCategory = ((GuestControllerError)error).getResponse().getError().getKeyCategory();
                                }
                            }
                            Log.i("PRELOAD_INFO", "The social login error's key category: " + errorCategory);
                            handleSocialLoginError(((GuestControllerError)error).getResponse().getRaw(), ((GuestControllerError)error).getResponse().getStatusCode(), ((GuestControllerError)error).getResponse().getHeaders());
                        } else if (error != null && error.networkResponse != null) {
                            handleSocialLoginError(null, error.networkResponse.statusCode, error.networkResponse.headers);
                        } else {
                            //Handle unexpected error
                            handleSocialLoginError(null, 400, null);
                        }
                    } finally {
                        stateManager.trackServiceEnd("event:login:social:namespace", startTime, success, errorCodes, errorCategory);
                    }
				}
			});
		}
	}
	
	/**
	 * Works only while the context is alive. It builds {response, status, headers, userProfile
	 * {legalAssertions, marketing, profile}, namespace, externalId} for the lightbox. org.json
	 * drops a key whose value is null, so a null response leaves "response" out.
	 */
	private void handleSocialLoginError(final JSONObject response, final int status, final Map<String, String> headers){
		progressTracking.stopProgress();
		Log.i("PRELOAD_INFO", "handleSocialLoginError called()");
		if(DIDUtils.isContextAlive(context)){
			JSONObject requestData = new JSONObject();
			try {
				requestData.put("response", response);
				requestData.put("status", status);
				if(headers != null){
					// Headers are kept only when present; the unexpected-error path passes null.
					requestData.put("headers", new JSONObject(headers));
				}
				JSONObject userProfile = new JSONObject();
				if (!DIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
					JSONObject requestDataJSONObject = new JSONObject(mRequest.getRequestData());
					if (DIDUtils.hasKey(requestDataJSONObject, "legalAssertions")) {
						userProfile.put("legalAssertions", requestDataJSONObject.get("legalAssertions"));
					}
					if (DIDUtils.hasKey(requestDataJSONObject, "marketing")) {
						userProfile.put("marketing", requestDataJSONObject.get("marketing"));
					}
				}
				// mDIDExternalData is non-null here because this method is reached only from
				// loginSocial's callbacks, which start after that check.
				userProfile.put("profile", mDIDExternalData.getProfileJSON());
				requestData.put("userProfile", userProfile);
				requestData.put("namespace", mDIDExternalData.getNamespace());
				requestData.put("externalId", mDIDExternalData.getExternalId());
			} catch (JSONException ignore) {
				//Ignore
			}
			// This replaces the caller's original request data on mRequest, so any later read of
			// getRequestData sees this error payload.
			mRequest.setRequestData(requestData.toString());
			// The launch is posted to the main thread whichever thread the callback ran on. This
			// activity is hidden, not finished, while the lightbox opens.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Log.i("PRELOAD_INFO", "Handling a social registration error. Need to open up an instance of LightBox!");
					DIDSocialRegistrationActivity.this.setVisible(false);
					new DIDActivityLauncher(context, DIDLightBoxActivity.class).attemptLaunch(mRequest);
				}
			});
		}
	}
	
	private void updateGuestMarketing(JSONObject guest) {
		progressTracking.startProgress();
		DIDStateManager stateManager = DIDStateManager.getInstance(context);
		stateManager.markServiceCallStart();
        long startTime = System.currentTimeMillis();
		Map<String, String> ids = stateManager.getCurrentSessionIds();
		GuestController.updateGuest(context, ids, guest, new GuestController.GuestControllerListener() {
			@Override
			public void onResponse(GuestControllerResponse response) {
				String errorCodes = null;
				String errorCategory = null;
                // Here success comes from the response itself, even without an error, unlike the
                // login handler's default of true.
                boolean success = response.isSuccess();
				try {
	                // The guest copy and stored guest JSON are refreshed only when data came back;
	                // errors without data are only tracked.
	                if (response.hasData()) {
	                    if (response.hasError()) {
	                        errorCodes = response.getErrorCodes();
	                        if (response.getError() != null){
	                            errorCategory = response.getError().getKeyCategory();
	                        }
	                    }
	                    try {
	                        DIDGuest.getInstance().update(response.getData());
	                    } catch (DIDGuest.GuestException e) {
	                        // Ignored
	                    }
	                    mLocalDataHandler.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
	                }
                } finally {
                    stateManager.trackServiceEnd("event:update:guest:marketing", startTime, success, errorCodes, errorCategory);
                }
                // Response 3 was sent before this update began; like the error path, this only
                // closes the activity.
                finish();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				String errorCodes = null;
				String errorCategory = null;
				boolean success = false;
                // Error details are taken only from a GuestControllerError whose response has
                // errors; other failures are tracked with success false and no codes.
                if (error != null && error instanceof GuestControllerError) {
                    if (((GuestControllerError) error).getResponse() != null
                        && ((GuestControllerError) error).getResponse().hasError()){
                        success = ((GuestControllerError)error).getResponse().isSuccess();
                        errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();
                        if (((GuestControllerError)error).getResponse().getError() != null){
                            errorCategory = ((GuestControllerError)error).getResponse().getError().getKeyCategory();
                        }
                    }
                }
                stateManager.trackServiceEnd("event:update:guest:marketing", startTime, success, errorCodes, errorCategory);
				// Both outcomes end with finish() alone, so the marketing result never changes the
				// response already given to the session.
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PRELOAD_INFO", "Calling DIDSocialRegistrationActivity.onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		// The switch uses the flow's own request code, not requestCode, to decide how the returned
		// result is handled.
		switch (mRequest.getRequestCode()) {
			case DID.REQUEST_FACEBOOK_LOGIN:
				if (mDIDExternal != null) {
					// Every result is passed to the external first; only a cancel also ends the
					// flow here, and other results are left to the external's callback.
					mDIDExternal.onActivityResult(requestCode, resultCode, data);
				}
				if (resultCode == RESULT_CANCELED) {
					finishWithResult(new DIDResponse(DID.RESULT_CANCELED, mRequest));
				}
				break;
			case DID.REQUEST_GOOGLE_LOGIN:
				// Only a successful result for request 9000 is forwarded to the external login.
				if (requestCode == DID.REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
					if (mDIDExternal != null) {
						mDIDExternal.onActivityResult(requestCode, resultCode, data);
					}
					break;
				}
				// Any other result for this flow ends it, with the Android resultCode used as the
				// response code.
				finishWithResult(new DIDResponse(resultCode, mRequest));
				break;
			default:
				// Request codes with no case of their own pass the raw resultCode through as the
				// response code.
				finishWithResult(new DIDResponse(resultCode, mRequest));
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mDIDExternal != null) {
			// Lets the external keep its own state in the same bundle.
			mDIDExternal.onSaveInstanceState(outState);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
		if (mDIDExternal != null) {
			mDIDExternal.onStart();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		if (mDIDExternal != null) {
			mDIDExternal.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		if (mDIDExternal != null) {
			mDIDExternal.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		if (mDIDExternal != null) {
			mDIDExternal.onDestroy();
		}
	
		// Pairs with the registration in onCreate so the listener stops receiving changes once the
		// activity is gone.
		mDIDReachability.unregisterContext(this.context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not key repeats, prepares the cached lightbox's next page.
		// The key is then handled as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DIDLightBoxInteraction cachedLightBoxInteraction = DIDLightBoxInteractionFactory.getInstance().getCachedLightBoxInteraction();
			cachedLightBoxInteraction.prepareToDisplayNextPage();
		}
		return super.onKeyDown(keyCode, event);
	}
}
