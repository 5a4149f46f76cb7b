package com.solrotix.composer;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.solrotix.composer.data.PersonalizedFeed;
import com.solrotix.composer.data.UserInfoFeed;
import com.solrotix.data.EspnDataModule;
import com.solrotix.network.EspnNetListener;
import com.solrotix.network.EspnNetRequest;
import com.solrotix.network.EspnNetworkManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Singleton. The listener, retriever, context and cookies are overwritten on every call, but each
 * request keeps the listener that was current when it was made.
 */
public class EspnComposerManager implements EspnNetListener {

    /**
     * Chooses between the sport and team endpoints.
     */
    public static enum EspnComposerInteractionType {
        EspnComposerInteractionTypeSport,
        EspnComposerInteractionTypeTeam,
    }

    /**
     * onComposerOperationCompleted always comes after onFavoritesUpdated or onUserInfoObtained for
     * the same response.
     */
    public static interface EspnComposerListener {
        public void onFavoritesUpdated(PersonalizedFeed feed);
        public void onComposerOperationCompleted(EspnComposerEndPointType composerOperation, boolean success);
        public void onUserInfoObtained(UserInfoFeed userInfoFeed);
    }

    /**
     * Add and remove endpoints get ids appended straight after them, so each must already end
     * where the id list starts. The update endpoint gets "&sports=" or "&teams=" appended.
     */
    public static interface EspnComposerEndPointRetriever {
        public String getComposerFetchEndpoint();
        public String getComposerAddSportEndpoint();
        public String getComposerAddTeamEndpoint();
        public String getComposerRemoveSportEndpoint();
        public String getComposerRemoveTeamEndpoint();
        public String getComposerUpdateFavoritesEndpoint();
        public String getComposerUserInfoEndpoint();
    }

    /**
     * The ordinal travels with each request as mExtra and is turned back into a type when the
     * response arrives.
     */
    public static enum EspnComposerEndPointType {

        Fetch,
        AddSport,
        AddTeam,
        RemoveSport,
        RemoveTeam,
        UpdateFavorites,
        GetUserInfo,
        Unknown;

        /**
         * Maps ordinals back to constants, so an int from a response can be decoded.
         */
        private static final SparseArray<EspnComposerEndPointType> sIntToTypeArray = new SparseArray<EspnComposerEndPointType>();
        static {
            for (EspnComposerEndPointType type : EspnComposerEndPointType.values()) {
                sIntToTypeArray.put(type.ordinal(), type);
            }
        }

        /**
         * Any int with no matching constant gives Unknown instead of null.
         */
        public static EspnComposerEndPointType getTypeFromInt(int i) {
            EspnComposerEndPointType type = sIntToTypeArray.get(i);
            if (null == type) {
                type = EspnComposerEndPointType.Unknown;
            }
            return type;
        }
    }

    private static EspnComposerManager sEspnComposerManager = null;

    private EspnComposerListener mListener = null;
    private EspnComposerEndPointRetriever mEndPointRetriever = null;
    private Context mContext = null;
    private HashMap <EspnNetRequest, EspnComposerListener> mListenerMap = new HashMap<EspnNetRequest, EspnComposerListener>();

    /**
     * Returns an instance of this singleton.
     *
     * @return The instance of this singleton.
     */

    public static EspnComposerManager getInstance() {
        if (null == sEspnComposerManager) {
            synchronized (EspnComposerManager.class) {
                // Checked again inside the lock, so a thread that waited for the lock does not
                // create a second instance.
                if (null == sEspnComposerManager) {
                    sEspnComposerManager = new EspnComposerManager();
                }
            }
        }
        return sEspnComposerManager;
    }

    private EspnComposerManager() {
        // Do nothing
    }

    /**
     * Add a user favorite
     *
     * @param context
     *      Context Obj
     * @param composerListener
     *      Interface Obj
     * @param composerCookies
     *      The cookies to store for the request
     */

    public void addFavorites(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, String[] favoritesArray, EspnComposerInteractionType composerType, EspnComposerCookies composerCookies)
    {
        // Must run before building the URL and making the request. Both read the retriever,
        // context and listener set here.
        initComposer(context, composerListener, endpointRetriever, composerCookies);

        String favoritesUrlString;

        // A null composerType throws NullPointerException here.
        switch (composerType) {
            case EspnComposerInteractionTypeSport:
                favoritesUrlString = getFavoritesToModifyUrl(EspnComposerEndPointType.AddSport, favoritesArray);
                makeRequest(EspnComposerEndPointType.AddSport, favoritesUrlString);
                break;
            case EspnComposerInteractionTypeTeam:
                favoritesUrlString = getFavoritesToModifyUrl(EspnComposerEndPointType.AddTeam, favoritesArray);
                makeRequest(EspnComposerEndPointType.AddTeam, favoritesUrlString);
                break;
        }
    }

    /**
     * Only stores the retriever, listener, context and cookies; no request is made.
     */
    @Deprecated
    public void addFavorites(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, String[] favoritesArray, EspnComposerInteractionType composerType, String red, String blue, String swid)
    {
        // The declared type already matches, so this fails only for null.
        if (endpointRetriever instanceof EspnComposerEndPointRetriever) {
            mEndPointRetriever = endpointRetriever;
        } else {
            throw new IllegalStateException("Caller must implement EspnComposerManager's EspnComposerEndPointRetriever interface.");
        }

        if (composerListener instanceof EspnComposerListener) {
            mListener = composerListener;
        } else {
            throw new IllegalStateException("Caller must implement EspnComposerManager's EspnFavoritesChangedListener interface.");
        }

        mContext = context;

        // Note the order: blue is stored as the auth token.
        storeCookies(blue, red, swid);
    }

    /**
     * Delete a user favorite
     *
     * @param context
     *      Context Obj
     * @param composerListener
     *      Interface Obj
     * @param composerCookies
     *      The cookies to store for the request
     */

    public void deleteFavorites(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, String[] favoritesArray, EspnComposerInteractionType composerType, EspnComposerCookies composerCookies)
    {
        initComposer(context, composerListener, endpointRetriever, composerCookies);

        String favoritesUrlString;

        switch (composerType) {
            case EspnComposerInteractionTypeSport:
                favoritesUrlString = getFavoritesToModifyUrl(EspnComposerEndPointType.RemoveSport, favoritesArray);
                makeRequest(EspnComposerEndPointType.RemoveSport, favoritesUrlString);
                break;
            case EspnComposerInteractionTypeTeam:
                favoritesUrlString = getFavoritesToModifyUrl(EspnComposerEndPointType.RemoveTeam, favoritesArray);
                makeRequest(EspnComposerEndPointType.RemoveTeam, favoritesUrlString);
                break;
        }
    }


    /**
     * Reorder the user's list of favorites
     *
     * @param context
     *      Context Obj
     * @param composerListener
     *      Interface Obj
     * @param composerCookies
     *      The cookies to store for the request
     */

    public void reorderFavorites(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, EspnComposerFavoriteData[] favoriteData, EspnComposerInteractionType composerType, EspnComposerCookies composerCookies)
    {

        initComposer(context, composerListener, endpointRetriever, composerCookies);

        String favoritesUrlString;

        // The whole reorder goes out as one UpdateFavorites request.
        favoritesUrlString = getFavoritesToReorderUrl(composerType, EspnComposerEndPointType.UpdateFavorites, favoriteData);
        makeRequest(EspnComposerEndPointType.UpdateFavorites, favoritesUrlString);

    }


    /**
     * Appends a comma separated list of ids to the endpoint url, to add or
     * delete favorites.
     *
     * @param endpoint
     *      The endpoint associated with this operation
     * @param favoritesArray
     *      The list of favorites to add or remove
     */
    private String getFavoritesToModifyUrl(EspnComposerEndPointType endpoint, String[] favoritesArray) {
        // Example: endpoint "E" with ids {"a","b","c"} gives "Ea,b,c". An empty array returns the
        // endpoint unchanged. A null array throws.
        String retVal = this.getFeedUrlForEndpoint(endpoint);

        int i = 0;
        // A comma follows every id except the last.
        for(String s : favoritesArray){
            retVal += s;
            if(i < favoritesArray.length-1){
                retVal += ",";
            }
            i++;
        }

        return retVal;
    }

    /**
     * Appends a list of order pairs (comma separated favoriteId:order pairs)
     * to the endpoint url, to reorder favorites.
     *
     * @param interactionType
     *      Whether sports or teams are reordered
     * @param endpoint
     *      The endpoint associated with this operation
     * @param favoritesData
     *      The list of favorites to reorder
     */
    private String getFavoritesToReorderUrl(EspnComposerInteractionType interactionType, EspnComposerEndPointType endpoint,  EspnComposerFavoriteData[] favoritesData) {
        // Example: endpoint "E" with teams (12,"1") and (7,"2") gives "E&teams=12:1,7:2". A null
        // id or order appears as "null".
        String retVal = this.getFeedUrlForEndpoint(endpoint);

        switch (interactionType) {

            case EspnComposerInteractionTypeSport:
                retVal += "&sports=";
                break;

            case EspnComposerInteractionTypeTeam:
                retVal += "&teams=";
                break;

            // Reached by no enum value. A null type throws before the switch.
            default:
                // Cant get here since the enum is used
                throw new IllegalStateException("Unknown Composer type. Supported types are teams and sports");
        }

        int i = 0;
        for(EspnComposerFavoriteData s : favoritesData){
            retVal += s.getComposerId()+":"+s.getSortOrder();
            if(i < favoritesData.length-1){
                retVal += ",";
            }
            i++;
        }

        return retVal;
    }

    /**
     * Retrieve a user's list of favorites
     *
     * @param context
     *      Context Obj
     * @param composerListener
     *      Interface Obj
     * @param composerCookies
     *      The cookies to store for the request
     */

    public void getFavorites(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, EspnComposerCookies composerCookies)
    {
        initComposer(context, composerListener, endpointRetriever, composerCookies);

        String favoritesUrlString = getFeedUrlForEndpoint(EspnComposerEndPointType.Fetch);
        makeRequest(EspnComposerEndPointType.Fetch, favoritesUrlString);
    }

    public void getUserInfo(Context context, EspnComposerListener composerListener, EspnComposerEndPointRetriever endpointRetriever, EspnComposerCookies composerCookies)
    {
        initComposer(context, composerListener, endpointRetriever, composerCookies);
        String favoritesUrlString = getFeedUrlForEndpoint(EspnComposerEndPointType.GetUserInfo);
        makeRequest(EspnComposerEndPointType.GetUserInfo, favoritesUrlString);
    }

    /**
     * Given a composer endpoint, return the appropriate endpoint based on the type
     * @param composerEndpoint
     * @return
     */
    private String getFeedUrlForEndpoint(EspnComposerEndPointType composerEndpoint) {
        // Unknown returns this empty string. Calling this before initComposer throws, because the
        // retriever is still null.
        String retVal = "";

        switch (composerEndpoint) {

            case Fetch:
                retVal = mEndPointRetriever.getComposerFetchEndpoint();
                break;

            case AddSport:
                retVal = mEndPointRetriever.getComposerAddSportEndpoint();
                break;

            case AddTeam:
                retVal = mEndPointRetriever.getComposerAddTeamEndpoint();
                break;

            case RemoveSport:
                retVal = mEndPointRetriever.getComposerRemoveSportEndpoint();
                break;
            case RemoveTeam:
                retVal = mEndPointRetriever.getComposerRemoveTeamEndpoint();
                break;

            case UpdateFavorites:
                retVal = mEndPointRetriever.getComposerUpdateFavoritesEndpoint();
                break;

            case GetUserInfo:
                retVal = mEndPointRetriever.getComposerUserInfoEndpoint();
                break;
        }

        return retVal;
    }


    /**
     * Initialize this single class in preparation for the composer request.
     *
     * @param context
     * @param composerListener
     * @param endpointRetriever
     * @param composerCookies
     */
    private void initComposer(
            Context context,
            EspnComposerListener composerListener,
            EspnComposerEndPointRetriever endpointRetriever,
            EspnComposerCookies composerCookies) {
        // instanceof is false only for null, so a null retriever or listener raises
        // IllegalStateException.
        if (endpointRetriever instanceof EspnComposerEndPointRetriever) {
            mEndPointRetriever = endpointRetriever;
        } else {
            throw new IllegalStateException("Caller must implement EspnComposerManager's EspnComposerEndPointRetriever interface.");
        }

        if (composerListener instanceof EspnComposerListener) {
            mListener = composerListener;
        } else {
            throw new IllegalStateException("Caller must implement EspnComposerManager's EspnFavoritesChangedListener interface.");
        }

        // Set before storeCookies, which passes mContext to the data module.
        mContext = context;

        // composerCookies must not be null.
        storeCookies(composerCookies.authCookie, composerCookies.red, composerCookies.swid);
    }


    /**
     * Called when a composer request completes; notifies the listener that
     * made the request.
     *
     * @param response
     *      request data with response
     */
    @Override
    public void onNetworkResponse(EspnNetRequest response) {
        // The listener is looked up by request, not from mListener. A later call that replaces
        // mListener therefore does not redirect earlier responses. Responses with no map entry are
        // ignored.
        EspnComposerListener listener = mListenerMap.get(response);

        if (null != listener) {
            // Fetch and GetUserInfo bodies are parsed first. The listener gets null when the body
            // is empty or fails to parse.
            if (response.mExtra == EspnComposerEndPointType.Fetch.ordinal()) {
                PersonalizedFeed pf = loadPersonalizedDataFromRequest(response.mResponse);
                listener.onFavoritesUpdated(pf);
            } else if (response.mExtra == EspnComposerEndPointType.GetUserInfo.ordinal()) {
                UserInfoFeed userInfoFeed = loadUserInfoFromRequest(response.mResponse);
                listener.onUserInfoObtained(userInfoFeed);
            }

            // Sent for every endpoint, after any parsed-data callback.
            listener.onComposerOperationCompleted(EspnComposerEndPointType.getTypeFromInt(response.mExtra), response.mSuccess);
            // Removed after notifying, so each request reports once.
            mListenerMap.remove(response);
        }
    } // end of onNetworkResponse() method

    /**
     * Set the cookie data from the client.
     */
    private void storeCookies(String authCookie, String red, String swid) {

        // Store the authToken passed from the client
        EspnDataModule.getInstance().setAuthToken(mContext, authCookie);

        // Store the red passed from the client
        EspnDataModule.getInstance().setRedCookie(mContext, red);

        // Store the swid passed from the client
        EspnDataModule.getInstance().setSwid(mContext, swid);
    }

    /**
     * Load the POJO data model
     *
     * @param jsonString
     *      JSON string
     */
    private PersonalizedFeed loadPersonalizedDataFromRequest(String jsonString) {
        PersonalizedFeed personalizedFeedData = null;
        // A null or empty body gives null without parsing. Parse failures are printed and also
        // give null.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                personalizedFeedData = (PersonalizedFeed) EspnDataModule.getInstance().jsonStringToObject(mContext, jsonString, PersonalizedFeed.class);
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            } catch (JsonMappingException jme) {
                jme.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return personalizedFeedData;
    }

    /**
     * Same rules as loadPersonalizedDataFromRequest: empty body or parse failure gives null.
     */
    private UserInfoFeed loadUserInfoFromRequest(String jsonString) {
        UserInfoFeed userInfoFeed = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                userInfoFeed = (UserInfoFeed) EspnDataModule.getInstance().jsonStringToObject(mContext, jsonString, UserInfoFeed.class);
            } catch (JsonParseException jpe) {
                jpe.printStackTrace();
            } catch (JsonMappingException jme) {
                jme.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return userInfoFeed;
    }

    /**
     * Set the request parameters and call the makeRequest method
     */
    private void makeRequest(EspnComposerEndPointType composerEndpoint, String url) {
        EspnNetRequest request = new EspnNetRequest(mContext, this, url);

        request.mHttpRequestType = "GET";
        request.mAllowDialogs = false;
        // Tells onNetworkResponse which operation this response belongs to.
        request.mExtra = composerEndpoint.ordinal();

        // Every modifying endpoint is sent as POST, with its parameters still in the URL. Only
        // Fetch and GetUserInfo stay GET.
        if (composerEndpoint.ordinal() != EspnComposerEndPointType.Fetch.ordinal() && composerEndpoint.ordinal() != EspnComposerEndPointType.GetUserInfo.ordinal()) {
            request.mHttpRequestType = "POST";
        }

        // Registered before sending, so a response delivered right away still finds its listener.
        mListenerMap.put(request, mListener);
        EspnNetworkManager.getInstance().makeRequest(mContext, request);
    }

} //end of EspnComposerManager class
