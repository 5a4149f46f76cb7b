/*
 * Fetches JSON and text over HTTP through a shared network helper, and posts parameters with
 * caller-supplied response handlers. getJSONFromUrl catches exceptions and turns parse, connection
 * and other failures into a JSON object holding an error title, text and retryUrl; when a parsed
 * response has an omniture section it is passed to page tracking. getStringFromUrl returns the
 * body together with the url it was read from. The three nested handlers each keep their last
 * result in a field to be read after the request.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;
import android.util.Log;

import com.zenvevex.android.commons.network.NetworkUtil;
import com.zenvevex.android.commons.util.GoLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {
	public static final String TAG = "Network";
	
	private static final String JSON_ERROR = "{\"error\":{\"title\":\"Temporarily Unavailable\",\"text\":\"Error loading screen.\"}}";
	private static final String SERVER_ERROR = "{\"error\":{\"title\":\"Connection Error\",\"text\":\"There was an error retrieving data from the server. Please try again soon.\"}}";
	private static final String NO_CONNECTION_ERROR = "{\"error\":{\"title\":\"Network Connection Error\",\"text\":\"No Internet Connection\"}}";
	
	public static JSONObject getJSONFromUrl(final String url, final Context context) {
		String encodedUrl = NetworkUtil.encodeUrl(url);
		HttpGet httpget = new HttpGet(encodedUrl);

		JSONObject json = null;
		try {
			json = (JSONObject) NetworkUtil.executeRequest(httpget, new NetworkUtil.ResponseHandler() {
				@Override
				public Object handleResponse(String url, InputStream stream) {
					JSONObject result = null;

					try {
						// Tracking runs only after the body parses and only when an omniture key
						// exists; if omniture is not an object, getJSONObject throws into the
						// catch below and the parsed response is replaced by the error object.
						result = new JSONObject(NetworkUtil.inputStreamToString(stream));
						
						if (result.has("omniture")) {
							FantasyTracking.track(context, result.getJSONObject("omniture"));
						}
					}
					catch (JSONException ex) {
						Log.e(TAG, "JSONException reading from url: " + url, ex);
						
				        try {
				        	result = new JSONObject(JSON_ERROR);
				        	// This retryUrl is the url the handler received, while the outer catch
				        	// blocks use the encoded request url.
				        	result.getJSONObject("error").put("retryUrl", url);
				        } catch (JSONException e) {
							Log.e(TAG, "Unexpected error", ex);
						}
					}
					return result;
				}
			});
		} catch (IOException ex) {
			Log.e(TAG, "IOException reading JSON from url: " + encodedUrl, ex);
			
			try {
				// A host that refuses the connection or cannot be resolved counts as no
				// connection; any other IOException is a server error.
				if (ex instanceof HttpHostConnectException || ex instanceof UnknownHostException) {
					// connection error
					json = new JSONObject(NO_CONNECTION_ERROR);
				}
				else {
					// other error
					json = new JSONObject(SERVER_ERROR);
				}
				json.getJSONObject("error").put("retryUrl", encodedUrl);
			}
			catch (JSONException e) {
				Log.e(TAG, "Unexpected error", e);
			}
		}
		catch (Exception ex) {
			// Any other exception from the request or handler gets the generic screen error.
			Log.e(TAG, "Exception reading JSON from url: " + encodedUrl, ex);
			
			try {
				json = new JSONObject(JSON_ERROR);
				json.getJSONObject("error").put("retryUrl", encodedUrl);
			}
			catch (JSONException e) {
				Log.e(TAG, "Unexpected error", e);
			}
		}
		
		return json;
	}
	
	// returns the response body and the url it was read from
	public static String[] getStringFromUrl(final String url) {
		String encodedUrl = NetworkUtil.encodeUrl(url);
		GoLog.i(TAG, "getStringFromUrl = " + encodedUrl);
		HttpGet httpget = new HttpGet(encodedUrl);

		// On IOException this array is returned with both slots null, so callers need to check
		// result[0].
		String[] result = new String[2];
		try {
			result = (String[]) NetworkUtil.executeRequest(httpget, new NetworkUtil.ResponseHandler() {
				@Override
				public Object handleResponse(String url, InputStream stream) {
					String[] result = new String[2];

					result[0] = NetworkUtil.inputStreamToString(stream);
					result[1] = url;

					return result;
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "Could not get String from url: " + encodedUrl, e);
		}

		return result;
	}

	public static void doPost(String url, List<NameValuePair> postParams, NetworkUtil.ResponseHandler handler) throws IOException {

		// Parameters are appended URL-encoded to the query string in list order, e.g. [a=1, b=2]
		// gives "url?a=1&b=2". With no parameters the url is left unchanged.
		if(postParams != null && postParams.size() > 0) {
			for(int i = 0; i < postParams.size(); i++) {
				if(i == 0) {
					//add the beginning param indicator
					url += "?";
				} else {
					//add the nonbeginning param indicator
					url += "&";
				}
				
				// Only the value is URL-encoded; names are appended as given, and a null value
				// becomes the text "null" through String.valueOf.
				NameValuePair nvp = postParams.get(i);
				//add the params
				url += nvp.getName() + "=" + URLEncoder.encode(String.valueOf(nvp.getValue()), "UTF-8");
			}
		} else {
			GoLog.i(TAG, "no postParams");
		}
		GoLog.i(TAG, "posting = " + url);
		HttpPost httppost = new HttpPost(url);

		// A non-null list is sent both in the query string built above and as a form-encoded body;
		// an empty non-null list still sets an empty body.
		if (postParams != null) {
			httppost.setEntity(new UrlEncodedFormEntity(postParams));
		}
		// The handler's return value is discarded here, so callers read the result back from the
		// handler, such as through the getters below.
		NetworkUtil.executeRequest(httppost, handler);
	}
	
	/**
	 * Keeps the parsed object in a field, so an instance holds only the most recent response.
	 */
	public static class JSONResponseHandler implements NetworkUtil.ResponseHandler
	{

		@Override
		public Object handleResponse(String url, InputStream stream) {
			// Reset first so a body that is not valid JSON leaves null rather than an earlier
			// response.
			jsonObject = null;

			try {
				String response = NetworkUtil.inputStreamToString(stream);
				GoLog.i(TAG, "response = " + response);
				jsonObject = new JSONObject(response);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		private JSONObject jsonObject;
		
		public JSONObject getJsonObject() {
			return jsonObject;
		}
		 
		
	};
	
	public static class BooleanResponseHandler implements NetworkUtil.ResponseHandler
	{
		
		private Boolean result;

		@Override
		public Object handleResponse(String url, InputStream stream) {
			
			String response = NetworkUtil.inputStreamToString(stream);
			GoLog.i(TAG, "response = " + response);
			// Boolean.valueOf gives true only for "true" in any letter case; any other body,
			// including " true" with whitespace, gives false.
			result = Boolean.valueOf(response);

			return result;
		}
		
		public Boolean getBooleanObject() {
			return result;
		}
		 
		
	};
	
	/**
	 * Keeps the raw body unchanged for later reading through getStringObject.
	 */
	public static class StringResponseHandler implements NetworkUtil.ResponseHandler
	{
		private String result;

		@Override
		public Object handleResponse(String url, InputStream stream) {

			String response = NetworkUtil.inputStreamToString(stream);
			GoLog.i(TAG, "response = " + response);
			result = response;

			return result;
		}
		
		public String getStringObject() {
			return result;
		}
		 
		
	};
}
