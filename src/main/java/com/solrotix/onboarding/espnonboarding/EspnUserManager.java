package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evtetec.id.android.DIDDisplayName;
import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDGuest;
import com.solrotix.data.EspnDataModule;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Flags live in the SHARED_PREFS file, while credentials are kept by
 * EspnDataModule or the Disney ID guest.
 */
public class EspnUserManager {
    private static final String TAG = EspnUserManager.class.getName();

    protected static final String SHARED_PREFS = EspnOnboarding.SHARED_PREFS_NAME
            + ".USER_PREF";
    protected static final String PREF_IS_FIRST_RUN = EspnOnboarding.SHARED_PREFS_NAME
            + ".TUTORIAL_FINISHED";
    protected static final String PREF_IS_FIRST_BOOT = EspnOnboarding.SHARED_PREFS_NAME
            + ".IS_FIRST_BOOT";
    protected static final String PREF_HAS_LOGGED_IN = EspnOnboarding.SHARED_PREFS_NAME + ".HAS_LOGGED_IN";
    protected static final String PREF_LAST_LOGIN_CREDS = EspnOnboarding.SHARED_PREFS_NAME
            + ".LOGIN_CREDENTIALS";
    protected static final String PREF_IS_PREMIUM = EspnOnboarding.SHARED_PREFS_NAME
            + ".PREMIUM";
    protected static final String PREF_IS_FACEBOOK_USER = EspnOnboarding.SHARED_PREFS_NAME
            + ".IS_FACEBOOK_USER";
    protected static final String PREF_USER_DID_REGISTER = EspnOnboarding.SHARED_PREFS_NAME
            + ".USER_DID_REG";

    protected static final String PREF_PASSED_ONBOARDING = EspnOnboarding.SHARED_PREFS_NAME + ".PASSED_ONBOARDING";

    static protected final int DID_INSIDER_PRODUCT_ID = 1;

    static private EspnUserManager sInstance;

    protected static final String DBCONFIG_USER_LANGUAGE_KEY = "configLanguageKey";

    protected final Context mContext;


    /**
     * Returns null until initialize or getInstance(Context) has run.
     */
    public static EspnUserManager getInstance() {
        return sInstance;
    }

    public static EspnUserManager getInstance(Context context) {
        if (sInstance == null) {
            initialize(context);
        }
        return sInstance;
    }

    /**
     * Only the first call creates the instance; contexts passed later are ignored.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new EspnUserManager(context);
        }
    }

    protected EspnUserManager(Context context) {
        // Holds the application context so the singleton never keeps an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Method called to add the username to the shared prefs that holds the name of all logged in users.<br/>
     * This is used to check if a user has ever logged in.
     *
     * @param username The username that will be added to the list of logged in users.
     *
     * The list of users is stored joined with commas.
     */
    public void addHasLoggedInUser(String username){

        // Duplicates are appended again rather than skipped. For example, list "a,b" plus "a"
        // gives "a,b,a". A username that contains a comma is read back by hasLoggedIn as separate
        // entries.
        String hasLoggedInList = getSharedPreferences().getString(PREF_HAS_LOGGED_IN,null);

        String newList = username;
        if(TextUtils.isEmpty(hasLoggedInList)){
            newList = username;
        }else{
            String joinedList[] = hasLoggedInList.split(",");
            List<String> resultedList = new ArrayList<String>(Arrays.asList(joinedList));
            resultedList.add(username);
            newList = TextUtils.join(",",resultedList);
        }

        // commit writes synchronously on the calling thread.
        getSharedPreferences().edit().putString(PREF_HAS_LOGGED_IN,newList).commit();
    }

    /**
     * Check if the user passed onboarding already.
     *
     * @return boolean - If the user passed onboarding
     */
    public boolean didPassOnboarding() {
        return getSharedPreferences().getBoolean(PREF_PASSED_ONBOARDING, false);
    }

    /**
     * Retrieves the ESPN SWID credential from the last Espn login
     * 
     * @return SWID credential
     */
    public String getEspnCredentialSwid() {
        // Without an onboarding instance, the EspnDataModule value is used.
        if(EspnOnboarding.getInstance() != null && EspnOnboarding.getInstance().getIsDIDSignIn()){
            return DIDGuest.getInstance().getToken().getSWID();
        }else{
        return EspnDataModule.getInstance().getSwid(mContext);
        }
    }

    /**
     * Retrieves the ESPN RED credential from the last Espn login
     * 
     * @return RED credential
     */
    public String getEspnCredentialRed() {
        return EspnDataModule.getInstance().getRedCookie(mContext);
    }
    
    /**
     * Retrieves the ESPN BLUE credential from the last Espn login
     * 
     * @return BLUE credential
     */
    public String getEspnCredentialBlue(){
        return EspnDataModule.getInstance().getBlueCookie(mContext); 
    }
    
    /**
     * Retrieves the auth token from the last login
     * 
     * @return auth token
     */
    public String getAuthToken(){
        if(EspnOnboarding.getInstance() != null && EspnOnboarding.getInstance().getIsDIDSignIn()){
            return DIDGuest.getInstance().getS2();
        }else{
        return EspnDataModule.getInstance().getAuthToken(mContext);
        }
    }


    /**
     * Retrieves the ESPN S2 credential from the last Disney ID login
     *
     * @return S2 credential, or null when not signed in via Disney ID
     */
    public String getS2Cookie() {
        EspnOnboarding onboarding = EspnOnboarding.getInstance();
        return onboarding != null && onboarding.getIsDIDSignIn() ? DIDGuest.getInstance().getS2() : null;
    }


    /**
     * Retrieves the ESPN auth credential from the last Espn login
     * 
     * @return ESPN auth credential
     */
    public String getEspnAuthCredential(){
        return EspnDataModule.getInstance().getEspnAuth(mContext);
    }

    /**
     * Compares the device language code with each entry case-insensitively, and the first match
     * wins. For example, device "fr" matches an entry whose getLanguage is "FR". With no match or
     * no arguments the result is ENGLISH.
     */
    public static BaseSupportedLocalization getLocalization(BaseSupportedLanguage... supportedLanguages) {
        BaseSupportedLocalization localization = BaseSupportedLocalization.ENGLISH;

        String language = Locale.getDefault().getLanguage();

        for(BaseSupportedLanguage region: supportedLanguages){
            if(language.equalsIgnoreCase(region.getLanguage())){
                localization = region.getValue();
                break;
            }
        }

        return localization;
    }

    public int getUserAge() {
        return EspnDataModule.getInstance().getUserAge(mContext);
    }

    public String getUserGender() {
        return EspnDataModule.getInstance().getUserGender(mContext);
    }

    public String getUsername() {
        String username;
        // Unlike the credential getters, this requires EspnOnboarding to be initialized. Under
        // Disney ID the display name is preferred and the profile username is the fallback.
        if(EspnOnboarding.getInstance().getIsDIDSignIn()){

            DIDDisplayName name = DIDGuest.getInstance().getDisplayName();

            if((name != null) && !TextUtils.isEmpty(name.getDisplayName())){
                username = name.getDisplayName();
            }else{
                username = DIDGuest.getInstance().getProfile().getUsername();
            }

        }else {
        return EspnDataModule.getInstance().getUsername(mContext);
        }
        return username;
    }
    
    public String getUserFirstName(){
        // Returns "" unless signed in through Disney ID with a profile present.
        return EspnOnboarding.getInstance().getIsDIDSignIn() && DIDGuest.getInstance().getProfile() != null ?
                DIDGuest.getInstance().getProfile().getFirstName() : "";
    }

    public String getUserLastName(){
        return EspnOnboarding.getInstance().getIsDIDSignIn() && DIDGuest.getInstance().getProfile() != null ?
                DIDGuest.getInstance().getProfile().getLastName() : "";
    }

    /**
     * Method called to check if any user ever logged in.
     *
     * @return Returns true if any user ever logged in and false if no user ever logged in.
     */
    public boolean hasAnyLoggedIn(){
        // A missing or empty list counts as nobody ever logged in.
        return !TextUtils.isEmpty(getSharedPreferences().getString(PREF_HAS_LOGGED_IN, ""));
    }

    /**
     * Method called to check if particular username has ever logged in.
     *
     * @param username The username that will be checked
     * @return Returns true if username is found and false if the username is not found.
     */
    public boolean hasLoggedIn(String username){
        boolean returnValue = false;

        String hasLoggedInList = getSharedPreferences().getString(PREF_HAS_LOGGED_IN, "");

        if(!TextUtils.isEmpty(hasLoggedInList)){
            String joinedList[] = hasLoggedInList.split(",");

            for(String currentUser: joinedList){
                // Matching ignores case, so the list "Ann,bob" matches "ANN".
                if(currentUser.equalsIgnoreCase(username)){
                    returnValue = true;
                    break;
                }
            }
        }

        return returnValue;
    }

    public boolean isFacebookUser() {
        return getSharedPreferences().getBoolean(PREF_IS_FACEBOOK_USER, false);
    }

    public boolean isFirstBoot() {
        // Reads true until setFirstBoot stores a value.
        return getSharedPreferences().getBoolean(PREF_IS_FIRST_BOOT, true);
    }

    public boolean isFirstRun() {
        // Reads true until set; logoutAndClearData removes it, so it reads true again afterwards.
        return getSharedPreferences().getBoolean(PREF_IS_FIRST_RUN, true);
    }

    /**
     * Determines whether the current user is logged in
     * @return true is logged in --> false if not
     */
    public boolean isLoggedIn(){
        return EspnDataModule.getInstance().isUserLoggedIn(mContext);
    }

    /**
     * Under Disney ID only entitlement DID_INSIDER_PRODUCT_ID counts, and the stored
     * PREF_IS_PREMIUM flag is ignored.
     */
    public boolean isPremiumUser() {

        boolean returnValue = false;

        EspnOnboarding onboarding = EspnOnboarding.getInstance();

        //If Disney Sign In
        if(onboarding != null && onboarding.getIsDIDSignIn()){
            returnValue = isEntitlementEnabled(DID_INSIDER_PRODUCT_ID);
        }else{
            returnValue =  getSharedPreferences().getBoolean(PREF_IS_PREMIUM, false);
        }
        return returnValue;
    }

    protected boolean isEntitlementEnabled(int entitlementProductId){
        boolean returnValue = false;

        //If entitlements exists
        DIDGuest guest  = DIDGuest.getInstance();
        if(guest != null){
            JSONArray entitlements = guest.getEntitlementsJSONArray();
            if(entitlements != null){

                //Check if the product is in list
                for(int i = 0; i < entitlements.length(); i++){

                    // An entry that is not an object or lacks an integer productId is logged and
                    // skipped, and the remaining entries are still checked.
                    try {
                        JSONObject entitlement = entitlements.getJSONObject(i);
                        if(entitlement != null) {

                            int productID = entitlement.getInt("productId");

                            //If this product id matches the entitlement
                            if(productID == entitlementProductId){
                                returnValue = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG,"Error with entitlements",e);
                    }
                }
            }
        }

        return returnValue;
    }




    /**
     * Keeps the logged-in list, the premium, registered and onboarding flags, and first boot.
     * Clears credentials, every WebView cookie, the last login, the first-run flag and the
     * Facebook flag.
     */
    public void logoutAndClearData() {
        //RED
        EspnDataModule.getInstance().setRedCookie(mContext,null);

        //BLUE
        EspnDataModule.getInstance().setBlueCookie(mContext, null);

        //Auth token
        EspnDataModule.getInstance().setAuthToken(mContext,null);

        //ESPN auth
        EspnDataModule.getInstance().setEspnAuth(mContext,null);

        //SWID
        EspnDataModule.getInstance().setSwid(mContext, null);

        //Username
        EspnDataModule.getInstance().setUsername(mContext,null);



        CookieManager manager = CookieManager.getInstance();
        if(manager != null) {
            manager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREF_LAST_LOGIN_CREDS);
        edit.remove(PREF_IS_FIRST_RUN);
        edit.remove(PREF_IS_FACEBOOK_USER);
        edit.commit();
        Session session = Session.getActiveSession();
        // With no active session, the cached one is opened so its token is cleared too.
        if(session == null) {
            session = Session.openActiveSessionFromCache(mContext);
        }

        closeFacebookSession(session);
    }

    public void setFirstBoot(Boolean isFirstBoot) {
        getSharedPreferences().edit().putBoolean(PREF_IS_FIRST_BOOT, isFirstBoot)
                .commit();
    }

    public void setFirstRun(boolean isFirstRun) {
        getSharedPreferences().edit().putBoolean(PREF_IS_FIRST_RUN, isFirstRun)
                .commit();
    }

    public void setIsFacebookUser(boolean isFacebookUser) {
        getSharedPreferences().edit()
                .putBoolean(PREF_IS_FACEBOOK_USER, isFacebookUser).commit();
    }

    public void setPassOnboarding(boolean didPassOnboarding) {
        getSharedPreferences().edit().putBoolean(PREF_PASSED_ONBOARDING, didPassOnboarding).commit();
    }

    public void setIsPremiumUser(boolean isPremiumUser) {
        getSharedPreferences().edit().putBoolean(PREF_IS_PREMIUM, isPremiumUser).commit();
    }

    public void setUserAge(int userAge) {
        EspnDataModule.getInstance().setUserAge(mContext, userAge);
    }

    public void setUserDidRegister(boolean registered) {
        getSharedPreferences().edit()
                .putBoolean(PREF_USER_DID_REGISTER, registered).commit();
    }

    public void setUserGender(String gender) {
        EspnDataModule.getInstance().setUserGender(mContext, gender);
    }

    public boolean userDidRegister() {
        return getSharedPreferences().getBoolean(PREF_USER_DID_REGISTER, false);
    }

    private void closeFacebookSession(Session session) {
        if (session != null) {
            session.closeAndClearTokenInformation();
            session.close();
        }
    }

    public interface BaseSupportedLanguage{
        public String getLanguage();
        public BaseSupportedLocalization getValue();
    }

    protected SharedPreferences getSharedPreferences() {
        // Every flag in this class is read from and written to this one private file.
        return mContext.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
    }

    /**
     * After EspnOnboarding is initialized and set up.
     *
     * Depending on whether or not Disney ID is enabled, we will call the appropriate sign in or registration screen.
     *
     */
    public void signIn(Context activity, boolean useNewTask){

        //If Disney ID is enabled redirect to Disney ID
        if(EspnOnboarding.getInstance().getIsDIDSignIn()){
            disneyIDSignIn();
        }else{
            globalRegSignIn(activity, useNewTask);
        }

    }

    public void signInWithFacebook(Activity activity, boolean addNewtask, EspnOnboardingDelegate.EspnOnboardingDelegateCallback callback){
        EspnOnboardingDelegate espnOnboardingDelegate = new EspnOnboardingDelegate(activity,addNewtask,callback);
        espnOnboardingDelegate.startFacebookLogin();
    }

    public void register(Context activity, boolean useNewTask){
        if(EspnOnboarding.getInstance().getIsDIDSignIn()){
            disneyIdRegister();
        }else{
            globalRegRegister(activity, useNewTask);
        }
    }

    private void disneyIDSignIn(){

        try {
            EspnOnboarding.getInstance().getDisneyIDSession()
                        .launchLogin();
            } catch (DIDException e) {
                Log.d(TAG,e.getMessage());
            }
    }

    private void globalRegSignIn(Context activity, boolean useNewTask){
        String url = EspnOnboarding.getInstance().getListener().getLoginUrl();


        String appendedLangUrl = EspnOnboardingUtil.appendLangToUrl(url);

        Intent i = EspnOnboardingUtil.getWebLoginIntent(activity, useNewTask, appendedLangUrl, EspnSupportWebLoginActivity.EXTRA_LOGIN);

        // Only an Activity receives a result, under request code 1; sign-in and register share
        // that code. Other contexts start the screen without any result.
        if(activity instanceof Activity){
            ((Activity)activity).startActivityForResult(i, 1);
        }else{
            activity.startActivity(i);
        }
    }

    private void globalRegRegister(Context activity, boolean useNewTask){
        String url = EspnOnboarding.getInstance().getListener().getRegisterUrl();
        String appUrl = EspnOnboardingUtil.appendLangToUrl(url);
        Intent i = EspnOnboardingUtil.getWebLoginIntent(activity, useNewTask, appUrl, EspnSupportWebLoginActivity.EXTRA_REGISTER);

        if(activity instanceof Activity){
            ((Activity)activity).startActivityForResult(i, 1);
        }else{
            activity.startActivity(i);
        }
    }

    private void disneyIdRegister(){
        EspnOnboarding.getInstance().getDisneyIDSession().launchSocialRegistration();
    }
}
