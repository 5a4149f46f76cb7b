/*
 * A singleton enum that sends fan-preference requests (fetch, add, remove, update favorites, user
 * info) through the shared network manager and routes each response back to a listener. Every
 * public call first runs initFanApi, which replaces the shared context, listener and endpoint
 * retriever and stores any cookies. The call then fills the retriever's URL template through
 * formatRawURL and hands the URL to makeRequest. makeRequest tags the request with its endpoint's
 * ordinal and records the current listener in mListenerMap. This lets onNetworkResponse parse the
 * body by type and answer the listener that sent that request, even after a later call has
 * replaced mListener.
 */
package com.solrotix.fan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.solrotix.composer.EspnComposerCookies;
import com.solrotix.composer.data.UserInfoFeed;
import com.solrotix.data.EspnDataModule;
import com.solrotix.fan.data.FanFeed;
import com.solrotix.network.EspnNetListener;
import com.solrotix.network.EspnNetRequest;
import com.solrotix.network.EspnNetworkManager;
import com.solrotix.sharedcomponents.R;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EspnFanManager implements EspnNetListener {
    INSTANCE;

    private static final String TAG = EspnFanManager.class.getSimpleName();

    /**
     * These come from the most recent initFanApi, so they belong to whichever caller ran last.
     */
    private EspnFanListener mListener;
    private EspnFanEndPointRetriever mEndPointRetriever;

    /**
     * Headers, parsing and the 404 handler all read this field, so it stays null until the first
     * public call.
     */
    private Context mContext = null;

    /**
     * onFavoritesUpdated fires only for Fetch and onUserInfoObtained only for GetUserInfo. Each is
     * followed by onFanOperationCompleted, which every tracked request receives.
     */
    public interface EspnFanListener {
        void onFanOperationCompleted(EspnFanManager.EspnFanEndPointType method, boolean success, String response);

        void onFavoritesUpdated(FanFeed feed);

        void onUserInfoObtained(UserInfoFeed userInfoFeed);
    }

    public interface EspnFanEndPointRetriever {
        String getFanFetchEndpoint();

        String getFanAddPreferencesEndpoint();

        String getFanRemovePreferencesEndpoint();

        String getFanUpdateFavoritesEndpoint();

        String getUserInfoEndpoint();

        String getCreateFanEndpoint();
    }

    /**
     * Requests store a constant's ordinal in mExtra, so reordering these constants changes what
     * the stored values mean.
     */
    public enum EspnFanEndPointType {
        Fetch,
        AddPreference,
        RemovePreference,
        UpdateFavorites,
        GetUserInfo,
        CreateFan,
        Unknown;

        // maps a request's ordinal back to its endpoint type
        public static EspnFanEndPointType getTypeFromInt(int ordinalValue) {
            // Example: 2 gives RemovePreference. Values below 0, or 7 and above, give Unknown
            // instead of throwing.
            return (ordinalValue >= 0 && EspnFanEndPointType.values().length > ordinalValue) ? EspnFanEndPointType.values()[ordinalValue] : EspnFanEndPointType.Unknown;
        }
    }

    /**
     * Entries are removed once onNetworkResponse has called back.
     */
    private Map<EspnNetRequest, EspnFanListener> mListenerMap = new HashMap<EspnNetRequest, EspnFanListener>();

    private String getFeedUrlForEndpoint(EspnFanEndPointType endPoint) {
        switch (endPoint) {
            case Fetch:
                return mEndPointRetriever.getFanFetchEndpoint();
            case AddPreference:
                return mEndPointRetriever.getFanAddPreferencesEndpoint();
            case RemovePreference:
                return mEndPointRetriever.getFanRemovePreferencesEndpoint();
            case UpdateFavorites:
                return mEndPointRetriever.getFanUpdateFavoritesEndpoint();
            case GetUserInfo:
                return mEndPointRetriever.getUserInfoEndpoint();
            case CreateFan:
                return mEndPointRetriever.getCreateFanEndpoint();
            default:
                return "";
        }
    }

    /**
     * Used only for AddPreference. When that request answers 404, this handler creates the fan
     * record by POSTing the create-fan JSON for the stored id to the CreateFan endpoint.
     */
    private final class FanNotFoundListener implements EspnNetworkManager.UnsuccessfulResponseListener {

        private final String fanId;

        FanNotFoundListener(String id) {
            fanId = id;
        }

        @Override
        public boolean onEvent(int responseCode) {
            // The result is true only when the code was 404 and the create call returned without
            // throwing. Any other code, or a failed create, gives false.
            boolean intercepted = false;
            if (responseCode == 404) {
                final String url = formatRawURL(getFeedUrlForEndpoint(EspnFanEndPointType.CreateFan), getEncodedString(fanId));
                try {
                    EspnNetworkManager.getStringFromUrl(mContext, url, getFanApiHeaders(), "POST", true, getCreateFanRequestJson(fanId), false, null);
                    intercepted = true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            return intercepted;
        }
    }

    @Override
    public void onNetworkResponse(EspnNetRequest request) {
        // Responses whose request is not in the map, including ones already handled, are ignored.
        EspnFanListener listener = mListenerMap.get(request);

        if (listener != null) {

            // A null parse result, from an empty body or bad JSON, is still passed on to the
            // listener.
            if (request.mExtra == EspnFanEndPointType.Fetch.ordinal()) {
                FanFeed feed = loadFanDataFromRequest(request.mResponse);
                listener.onFavoritesUpdated(feed);
            } else if (request.mExtra == EspnFanEndPointType.GetUserInfo.ordinal()) {
                UserInfoFeed userInfoFeed = loadUserInfoFromRequest(request.mResponse);
                listener.onUserInfoObtained(userInfoFeed);
            }

            listener.onFanOperationCompleted(EspnFanEndPointType.getTypeFromInt(request.mExtra), request.mSuccess, request.mResponse);
            mListenerMap.remove(request);
        }
    }

    private FanFeed loadFanDataFromRequest(String response) {
        FanFeed fanFeed = null;

        // Returns null for an empty body or when parsing throws; the exception is only printed.
        if (!TextUtils.isEmpty(response)) {
            try {
                fanFeed = (FanFeed) EspnDataModule.getInstance().jsonStringToObject(mContext, response, FanFeed.class);
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }

        return fanFeed;
    }

    private UserInfoFeed loadUserInfoFromRequest(String response) {
        UserInfoFeed userInfoFeed = null;

        if (!TextUtils.isEmpty(response)) {
            try {
                userInfoFeed = (UserInfoFeed) EspnDataModule.getInstance().jsonStringToObject(mContext, response, UserInfoFeed.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return userInfoFeed;
    }

    protected Map<String, String> getFanApiHeaders() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("X-Personalization-Source", mContext.getString(R.string.fan_api_personalization_header));
        return result;
    }

    /**
     * getRequestType sets the HTTP verb on the request as a side effect. The listener is stored
     * before the network call, so the response can find it.
     */
    protected void makeRequest(EspnFanEndPointType method, String url, String postData) {

        EspnNetRequest request = new EspnNetRequest(mContext, this, url);
        request.mAllowDialogs = false;
        request.mExtra = method.ordinal();
        request.mStringJson = postData;
        request.mIsJsonContentType = true;
        request.mHeaders = getFanApiHeaders();
        EspnNetworkManager.UnsuccessfulResponseListener responseListener = getRequestType(method, request);
        mListenerMap.put(request, mListener);

        EspnNetworkManager.getInstance().makeRequest(mContext, request, false, responseListener);
    }

    /**
     * Only AddPreference gets a handler. Every other type returns null, and Unknown also leaves
     * the verb unset.
     */
    protected EspnNetworkManager.UnsuccessfulResponseListener getRequestType(
            EspnFanEndPointType method, EspnNetRequest request) {
        switch (method) {
            case Fetch:
            case GetUserInfo:
                request.mHttpRequestType = "GET";
                break;
            case AddPreference:
                request.mHttpRequestType = "POST";
                return new FanNotFoundListener(EspnDataModule.getInstance().getSwid(mContext));
            case RemovePreference:
                request.mHttpRequestType = "DELETE";
                break;
            case UpdateFavorites:
            case CreateFan:
                request.mHttpRequestType = "POST";
                break;
            default:
                return null;
        }
        return null;

    }

    /**
     * Serializes a FanFeed whose only set field is id. Returns null if serialization fails.
     */
    protected String getCreateFanRequestJson(String swid) {
        String data = null;
        FanFeed feed = new FanFeed();
        feed.id = swid;
        try {
            data = EspnDataModule.getInstance().objectToJsonString(mContext, feed);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return data;
    }

    //NOTE:  This method must be called before making any of the Fan API calls.
    private void initFanApi(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, EspnComposerCookies composerCookies) {
        mEndPointRetriever = endPointRetriever;
        mListener = listener;
        mContext = context;
        // Cookies are written only when supplied. The public methods other than getUserInfo read
        // cookies.swid themselves, so they need a non-null cookies object.
        if (composerCookies != null) {
            storeCookies(composerCookies.authCookie, composerCookies.red, composerCookies.swid, composerCookies.espnAuth);
        }
    }

    public void getFavorites(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, EspnComposerCookies cookies) {
        initFanApi(context, listener, endPointRetriever, cookies);
        String url = getFeedUrlForEndpoint(EspnFanEndPointType.Fetch);

        // An empty swid encodes to null, which String.format inserts as the text "null".
        url = formatRawURL(url, getEncodedString(cookies.swid));

        makeRequest(EspnFanEndPointType.Fetch, url, null);
    }

    public void deleteFavorites(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, List<String> favoritesId, EspnComposerCookies composerCookies) {
        // A null list sends nothing and calls no listener.
        if (favoritesId != null) {
            initFanApi(context, listener, endPointRetriever, composerCookies);
            String url = getFeedUrlForEndpoint(EspnFanEndPointType.RemovePreference);

            url = formatRawURL(url, getEncodedString(composerCookies.swid));

            // Example: ids a and b give url?&id=a&id=b. The ids are not encoded, and an empty list
            // leaves a trailing "?".
            StringBuilder urlBuilder = new StringBuilder(url);
            urlBuilder.append("?");
            for (String fanId : favoritesId) {
                urlBuilder.append("&id=").append(fanId);
            }
            url = urlBuilder.toString();

            makeRequest(EspnFanEndPointType.RemovePreference, url, null);
        }
    }

    public void addFavorites(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, String favoritesJson, EspnComposerCookies cookies) {

        initFanApi(context, listener, endPointRetriever, cookies);
        String url = getFeedUrlForEndpoint(EspnFanEndPointType.AddPreference);
        url = formatRawURL(url, getEncodedString(cookies.swid));

        makeRequest(EspnFanEndPointType.AddPreference, url, favoritesJson);
    }

    public void updateFavorite(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, String favJson, String favoritesId, EspnComposerCookies cookies) {
        initFanApi(context, listener, endPointRetriever, cookies);
        String url = getFeedUrlForEndpoint(EspnFanEndPointType.UpdateFavorites);
        // The template's placeholders are filled in order: the encoded swid first, then the
        // favorite id as given.
        url = formatRawURL(url, getEncodedString(cookies.swid), favoritesId);
        makeRequest(EspnFanEndPointType.UpdateFavorites, url, favJson);
    }

    public void getUserInfo(Context context, EspnFanListener listener, EspnFanEndPointRetriever endPointRetriever, EspnComposerCookies cookies) {
        initFanApi(context, listener, endPointRetriever, cookies);
        String url = getFeedUrlForEndpoint(EspnFanEndPointType.GetUserInfo);
        // No placeholders are filled, so the template is used exactly as the retriever returns it.
        makeRequest(EspnFanEndPointType.GetUserInfo, url, null);
    }

    private String getEncodedString(String inputString) {
        try {
            if (!TextUtils.isEmpty(inputString)) {
                return URLEncoder.encode(inputString, "UTF-8");
            }
        } catch (UnsupportedEncodingException e1) {
            Log.d("Exception in encoding", e1.getMessage());
        }
        return null;
    }

    /**
     * %@ and %u become %s before String.format runs, so "/fans/%@/prefs" with "abc" gives
     * "/fans/abc/prefs". With no values, the template is returned unchanged.
     */
    public static String formatRawURL(String rawUrl, String... replaceables) {
        if (replaceables != null && replaceables.length > 0) {
            rawUrl = rawUrl.replaceAll("%@", "%s");
            rawUrl = rawUrl.replaceAll("%u", "%s");
            rawUrl = String.format(rawUrl, replaceables);
        }
        return rawUrl;
    }

    /**
     * getRequestType later reads the swid stored here back from the data module.
     */
    private void storeCookies(String authToken, String redCookie, String swid, String espnAuth) {
        EspnDataModule.getInstance().setAuthToken(mContext, authToken);
        EspnDataModule.getInstance().setRedCookie(mContext, redCookie);
        EspnDataModule.getInstance().setSwid(mContext, swid);
        EspnDataModule.getInstance().setEspnAuth(mContext, espnAuth);
    }
}
