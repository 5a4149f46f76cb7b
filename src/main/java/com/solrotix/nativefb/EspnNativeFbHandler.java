package com.solrotix.nativefb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.solrotix.network.EspnNetListener;
import com.solrotix.network.EspnNetRequest;
import com.solrotix.network.EspnNetworkManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Singleton EspnNativeFbHandler class with a private constructor
 *
 * Used to handle network requests for the native facebook flow:
 * requests the connect url with a token, then reports whether the user
 * needs to sign in, needs to create an account, or is logged in.
 *
 * Start by calling determinFbActionWithUrl()
 */
public class EspnNativeFbHandler implements EspnNetListener {
	private static final String TAG = EspnNativeFbHandler.class.getSimpleName();
	private static EspnNativeFbHandler sEspnNativeFbHandler = null;

	private EspnNativeFbHandlerCallback mCallback;

	public enum EspnFbHandlerResponseType {
		Error,
		LoggedIn,
		NeedsSignIn,
		NeedsCreateAccount,
	}

	private EspnNativeFbHandler() {
		// Exist to defeat instantiation.
	}

	/**
	 * Executes the network call; the response is handled in onNetworkResponse,
	 * which parses it and calls the callback parameter with the appropriate
	 * response information
	 *
	 * @param ctx any Context object
	 * @param fbConnectUrl String url of facebook api, with "%@" where the token goes
	 * @param fbToken String token inserted into the url
	 * @param callback the callback interface to receive response
	 */
	public void determinFbActionWithUrl(Context ctx, String fbConnectUrl, String fbToken, EspnNativeFbHandlerCallback callback) {
		// Only one callback is held, so a later call replaces it and any earlier request's
		// response also goes to the newest callback.
		mCallback = callback;
		// The template marks the token with "%@", which becomes "%s" for String.format. Any other
		// '%' in the url is also read as a format specifier.
		String androidFormatter = fbConnectUrl.replace("%@", "%s");
		String url = String.format(androidFormatter, fbToken);
		EspnNetRequest request = new EspnNetRequest(ctx, this, url, EspnNetRequest.JSON);
		EspnNetworkManager.getInstance().makeRequest(ctx, request);
	}

	/**
	 * Creates the shared instance on first use. The second null check inside the lock stops two
	 * threads from both creating one.
	 */
	public static EspnNativeFbHandler getInstance() {
		if(sEspnNativeFbHandler == null) {
			synchronized(EspnNativeFbHandler.class) {
				if(sEspnNativeFbHandler == null) {
					sEspnNativeFbHandler = new EspnNativeFbHandler();
				}
			}
		}
		return sEspnNativeFbHandler;
	}

	@Override
	public void onNetworkResponse(EspnNetRequest response) {
		// With no callback set, the response is ignored.
		if (mCallback == null) {
			return;
		}

		// A failed request or an empty body reports Error with no url and no credentials.
		if (!response.mSuccess || TextUtils.isEmpty(response.mResponse)) {
			Log.w(TAG, "Facebook login request was unsuccessful.");
			mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.Error, null, null);
		} else {
			try {
				ObjectMapper m = new ObjectMapper();
				JsonNode rootNode = m.readTree(response.mResponse);
				JsonNode typeNode = rootNode.get("type");
				if (typeNode == null) {
					Log.e(TAG, "NativeFb found no response type in JSON response: " + response.mResponse);
					mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.Error, null, null);
				} else {
					String type = typeNode.asText();
					// The type is matched ignoring case. Any value other than login, createAccount
					// or complete reports Error.
					if (type.equalsIgnoreCase("login")) {
						// A missing webViewUrl throws on asText(), and the catch below turns that
						// into Error.
						mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.NeedsSignIn,
								rootNode.get("webViewUrl").asText(), null);
					} else if (type.equalsIgnoreCase("createAccount")) {
						mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.NeedsCreateAccount,
								rootNode.get("webViewUrl").asText(), null);
					} else if (type.equalsIgnoreCase("complete")) {
						// LoggedIn is reported only when BLUE, swid and espnAuth are all present
						// and not JSON null.
						if( hasImportantCreds(rootNode, "BLUE", "swid", "espnAuth")) {
							EspnNativeFbCredentials creds = new EspnNativeFbCredentials();
							creds.setBlue(rootNode.get("BLUE").asText());
							creds.setSwid(rootNode.get("swid").asText());
							creds.setEspnAuth(rootNode.get("espnAuth").asText());
							// RED is not critical, so check it.
							if (rootNode.hasNonNull("RED")) {
								creds.setRed(rootNode.get("RED").asText());
							}
							mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.LoggedIn, null, creds);
						} else {
							Log.e(TAG, "NativeFb received incomplete user auth credentials");
							mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.Error, null, null);
						}
					} else {
						Log.e(TAG, "NativeFb found unknown response type: " + type);
						mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.Error, null, null);
					}
				}
			} catch (Exception e) {
				// Any failure while parsing or reading fields reports Error, so the callback is
				// always called once per response.
				Log.e(TAG, "NativeFb failed to parse server response.", e);
				mCallback.handleCallback(EspnNativeFbHandler.EspnFbHandlerResponseType.Error, null, null);
			}
		}
	}

	/**
	 * Returns true only when every named field is present and not JSON null. With no names given,
	 * it returns true.
	 */
	private boolean hasImportantCreds(JsonNode rootNode, String... cookies) {
		if (rootNode == null) {
			return false;
		}
		int cookiesFound = 0;
		for (String cookie : cookies) {
			if (rootNode.hasNonNull(cookie)) {
				cookiesFound++;
			}
		}
		return cookiesFound == cookies.length;
	}
}
