/*
 * Holds process-wide session settings in static fields: client id, environment, language, country,
 * debug, CSS override, status bar and do-not-disturb flags. loadConfig reads each value once under
 * a lock, taking a stored SharedPreferences value over the application meta-data value whenever
 * the store has that key. Every setter also writes its value back to that store, but those writes
 * are skipped until loadConfig has opened it. The environment string is translated into several
 * naming schemes (core services, content, config, light box subdomain), which getLBBaseUrl and
 * getGCBaseUrl combine into endpoint URLs after validateConfigs has checked that a client id and
 * an environment are set.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.id.android.localization.DIDLocalizationManager;

import java.util.Locale;

/**
 * Static config class for session related configurations
 * Keeps track of what environment and clientId the user is using.
 * <p/>
 * Also generates the base url to be used for the light box.
 */
public final class DIDSessionConfig {
    private static final String TAG = DIDSessionConfig.class.getSimpleName();

    public static final String ENV_PROD = "prod";
    public static final String ENV_PROD_DARK = "dark";
    public static final String ENV_STG = "stg";
    public static final String ENV_STG_DARK = "stg.dark";
    public static final String ENV_QA = "qa";
    public static final String ENV_DEV = "dev";

    public static final String ENV_STAGE = "STAGE";
    public static final String ENV_PROD_DARK_CORE = "PROD_DARK";
    public static final String ENV_STG_DARK_CORE = ENV_STAGE;
    public static final String ENV_DEV_CORE = "QA";

    private static final String LANDING_VERSION = "v2";

    private static final String DEFAULT_LANG_PREF = "en-US";

    private static final String DID_CLIENT_ID = "did_client_id";
    private static final String DID_ENV = "did_env";
    private static final String DID_LANG_PREF = "did_lang_pref";
    private static final String DID_DEBUG = "did_debug";
    private static final String DID_COUNTRY_PREF = "did_country_pref";
    private static final String DID_CSS_OVERRIDE_URL = "did_css_override_url";
    private static final String DID_HIDE_STATUS_BAR = "did_hide_status_bar";
    private static final String DID_DO_NOT_DISTURB = "did_do_not_disturb";

    /**
     * Serialises loadConfig so two threads cannot open the store or apply meta-data at the same
     * time.
     */
    private static final Object LOCK = new Object();
    private static boolean loaded = false;

    /**
     * Volatile so that values set on one thread are seen by getters on other threads without
     * taking the lock.
     */
    private static volatile String countryPref;
    private static volatile Boolean debug = false;
    private static volatile Boolean hideStatusBar = false;
    private static volatile Boolean mDoNotDisturb = false;
    private static volatile DIDRequest mCanUseSiteRequest;

    /**
     * Null until loadConfig runs, and both savePreferences overloads do nothing while it is null.
     */
    private static SharedPreferences mConfigPrefs;

    private static volatile String mClientId;
    private static volatile String mEnv;
    private static volatile String mLangPref = DEFAULT_LANG_PREF;
    private static volatile String cssOverride;

    public static void loadConfig(Context context) {
        synchronized (LOCK) {
            if (!loaded) {
                // The application context is used so the stored reference does not hold on to an
                // activity.
                Context applicationContext = context.getApplicationContext();
                mConfigPrefs = applicationContext.getSharedPreferences(SharedPreferenceUtils.DID_CONFIG_PREF, Context.MODE_PRIVATE);
                Bundle metaData = DIDWebUtils.getApplicationMetaData(applicationContext);
                if (metaData == null) {
                    Log.d(TAG, "Unable to find meta-data for application");
                } else {
                    // The environment is set before the debug flag because setDebug consults
                    // getEnv to force debug off in the two production environments; setEnv can
                    // also throw here on an unknown environment.
                    setClientId(retrieveStringValue(metaData, DID_CLIENT_ID));
                    setEnv(retrieveStringValue(metaData, DID_ENV));
                    setLanguagePreference(retrieveLanguagePreference(metaData));
                    setDebug(retrieveBooleanValue(metaData, DID_DEBUG));
                    if (getDebug()) {
                        // A stored country wins in debug mode; otherwise the meta-data value is
                        // used, and outside debug mode the country is reset to null.
                        if (mConfigPrefs.contains(DID_COUNTRY_PREF)) {
                            setCountryPreference(mConfigPrefs.getString(DID_COUNTRY_PREF, metaData.getString(DID_COUNTRY_PREF)));
                        } else {
                            setCountryPreference(metaData.getString(DID_COUNTRY_PREF));
                        }
                    } else {
                        // the country preference is only taken from config in debug mode
                        setCountryPreference(null);
                    }
                    // The CSS override comes from the store first; if the store has none and no
                    // override is already set, an environment-specific meta-data key is tried,
                    // e.g. env "stg.dark" maps to cssEnv "stg" and key "did_css_override_url_stg".
                    if (mConfigPrefs.contains(DID_CSS_OVERRIDE_URL)) {
                        setCssOverrideUrl(mConfigPrefs.getString(DID_CSS_OVERRIDE_URL, metaData.getString(DID_CSS_OVERRIDE_URL)));
                    } else if (DIDUtils.isNullOrEmpty(getCssOverrideUrl())) {
                        String cssEnv = null;

                        if (ENV_PROD.equals(mEnv) || ENV_PROD_DARK.equals(mEnv)) {
                            cssEnv = ENV_PROD;
                        } else if (ENV_STG.equals(mEnv) || ENV_STG_DARK.equals(mEnv)) {
                            cssEnv = ENV_STG;
                        } else if (ENV_QA.equals(mEnv)) {
                            cssEnv = ENV_QA;
                        } else if (ENV_DEV.equals(mEnv)) {
                            cssEnv = ENV_DEV;
                        }

                        if (cssEnv != null && metaData.containsKey(DID_CSS_OVERRIDE_URL + "_" + cssEnv)) {
                            String cssOverrideUrl = metaData.getString(DID_CSS_OVERRIDE_URL + "_" + cssEnv);
                            // use default in the event that the env specific one is empty
                            if (DIDUtils.isNullOrEmpty(cssOverrideUrl)) {
                                // An environment-specific key that is present but empty falls back
                                // to the generic did_css_override_url value.
                                cssOverrideUrl = metaData.getString(DID_CSS_OVERRIDE_URL);
                            }
                            setCssOverrideUrl(cssOverrideUrl);
                        } else {
                            setCssOverrideUrl(metaData.getString(DID_CSS_OVERRIDE_URL));
                        }
                    }
                    setStatusBarHidden(retrieveBooleanValue(metaData, DID_HIDE_STATUS_BAR));
                }
            }
        }
    }

    private static String retrieveLanguagePreference(Bundle bundle) {
        String languagePreference = retrieveStringValue(bundle, DID_LANG_PREF);
        if (DIDUtils.isNullOrEmpty(languagePreference)) {
            languagePreference = DEFAULT_LANG_PREF;
        }
        return languagePreference;
    }

    private static Boolean retrieveBooleanValue(Bundle bundle, String booleanName) {
        // The store wins whenever it contains the key, and false is the final default when neither
        // source has it.
        return mConfigPrefs.contains(booleanName) ?
                mConfigPrefs.getBoolean(booleanName, bundle.getBoolean(booleanName, false)) :
                bundle.getBoolean(booleanName, false);
    }

    private static String retrieveStringValue(Bundle bundle, String stringName) {
        // Same precedence as retrieveBooleanValue, with null as the result when neither source has
        // the key.
        return mConfigPrefs.contains(stringName) ?
                mConfigPrefs.getString(stringName, bundle.getString(stringName)) :
                bundle.getString(stringName);
    }

    public static String getClientId() {
        return mClientId;
    }

    public static void setClientId(String clientId) {
        // Upper-cased with a fixed locale so the result does not depend on the device language,
        // e.g. "abc1" becomes "ABC1"; null stays null and is stored as null.
        mClientId = clientId != null ? clientId.toUpperCase(Locale.US) : clientId;
        savePreferences(DID_CLIENT_ID, mClientId);
    }

    public static String getEnv() {
        return mEnv;
    }

    public static void setEnv(String env) {
        // A null env is ignored and keeps the previous value; otherwise it is lower-cased and
        // checked, so "STG" is stored as "stg" and "prd" throws DIDException.
        if (env != null) {
            String lowerEnv = env.toLowerCase(Locale.US);
            if (!validateEnv(lowerEnv)) {
                throw new DIDException(DID_ENV + " was improperly configured: found '" + lowerEnv + "' expected one of: prod, stg, qa, dev");
            }

            DIDSessionConfig.mEnv = lowerEnv;
            savePreferences(DID_ENV, mEnv);
        }
    }

    public static String getCoreServicesEnv() {
        // Mapping: "dark" gives PROD_DARK, "stg.dark" and "stg" both give STAGE, "dev" gives QA,
        // and the rest are upper-cased, so "prod" gives PROD and "qa" gives QA; an unset env gives
        // null.
        return DIDUtils.isNullOrEmpty(mEnv) ? null :
                mEnv.equals(ENV_PROD_DARK) ? ENV_PROD_DARK_CORE :
                        mEnv.equals(ENV_STG_DARK) ? ENV_STG_DARK_CORE :
                                mEnv.equals(ENV_STG) ? ENV_STAGE :
                                        mEnv.equals(ENV_DEV) ? ENV_DEV_CORE :
                                                mEnv.toUpperCase();
    }

    private static String getContentEnv() {
        // Dark environments become hyphenated names and "dev" reuses "qa"; an unset env yields an
        // empty string instead of null.
        return DIDUtils.isNullOrEmpty(mEnv) ? "" :
                mEnv.equals(ENV_PROD_DARK) ? "prod-dark" :
                        mEnv.equals(ENV_STG_DARK) ? "stg-dark" :
                                mEnv.equals(ENV_DEV) ? ENV_QA :
                                        mEnv;
    }

    public static String getConfigEnv() {
        // Only "stg.dark" is changed, to "stg"; every other env passes through unchanged.
        return DIDUtils.isNullOrEmpty(mEnv) ? null :
                mEnv.equals(ENV_STG_DARK) ? ENV_STG : mEnv;
    }

    public static String getCssOverrideUrl() {
        return cssOverride;
    }

    public static void setCssOverrideUrl(String cssOverride) {
        DIDSessionConfig.cssOverride = cssOverride;
        savePreferences(DID_CSS_OVERRIDE_URL, DIDSessionConfig.cssOverride);
    }

    public static String getLanguagePreference() {
        return mLangPref;
    }

    public static String getDefaultLanguagePreference() {
        return DEFAULT_LANG_PREF;
    }

    public static void setLanguagePreference(String languagePreference) {
        // Null is ignored; a value that fails the format check is logged and dropped, and only a
        // valid value is stored and triggers a reload of the localization manager.
        if (languagePreference != null) {
            if (validateLangPref(languagePreference)) {
                mLangPref = languagePreference;
                savePreferences(DID_LANG_PREF, mLangPref);
                DIDLocalizationManager.getInstance().load();
            } else {
                Log.w(TAG, "Language preference does not appear to be a valid format");
            }
        }
    }

    public static String getCountryPreference() {
        return countryPref;
    }

    public static void setCountryPreference(String countryPreference) {
        countryPref = countryPreference;
        savePreferences(DID_COUNTRY_PREF, DIDSessionConfig.countryPref);
    }

    public static Boolean getDebug() {
        return debug;
    }

    public static void setDebug(Boolean debugPreference) {
        // Debug is forced off in "prod" and "dark" whatever is requested, so this depends on the
        // environment having been set first.
        if (ENV_PROD.equalsIgnoreCase(getEnv()) || ENV_PROD_DARK.equalsIgnoreCase(getEnv())) {
            debug = false;
        } else {
            debug = debugPreference;
        }
        savePreferences(DID_DEBUG, debug);
    }

    public static Boolean isStatusBarHidden() {
        return hideStatusBar;
    }

    public static void setStatusBarHidden(Boolean hidden) {
        hideStatusBar = hidden;
        savePreferences(DID_HIDE_STATUS_BAR, hideStatusBar);
    }

    static void validateConfigs() {
        // Thrown when either value is null or empty; the message says which case was found.
        if (DIDUtils.isNullOrEmpty(mClientId)) {
            throw new DIDException(DID_CLIENT_ID + " was improperly configured: " +
                    (mClientId == null ? "found null" : "found zero-length"));
        }
        if (DIDUtils.isNullOrEmpty(mEnv)) {
            throw new DIDException(DID_ENV + " was improperly configured: " +
                    (mEnv == null ? "found null" : "found zero-length"));
        }
    }

    public static Boolean getDoNotDisturb() {
        return mDoNotDisturb;
    }

    static void setDoNotDisturb(Boolean doNotDisturb) {
        mDoNotDisturb = doNotDisturb;
        savePreferences(DID_DO_NOT_DISTURB, mDoNotDisturb);
    }

    public static Boolean getCanUseSite() {
        // True while no can-use-site request is pending; storing a request makes it false until
        // the request is cleared with null.
        return mCanUseSiteRequest == null;
    }

    static void setCanUseSiteRequest(DIDRequest canUseSiteRequest) {
        mCanUseSiteRequest = canUseSiteRequest;
    }

    static DIDRequest getCanUseSiteRequest() {
        return mCanUseSiteRequest;
    }

    private static boolean validateEnv(String env) {
        return env.equals(ENV_PROD) || env.equals(ENV_PROD_DARK)
                || env.equals(ENV_STG) || env.equals(ENV_STG_DARK)
                || env.equals(ENV_QA) || env.equals(ENV_DEV);
    }

    private static boolean validateLangPref(String langPref) {
        //language pref should look like en-US
        return langPref.matches("^[a-z]{2}-[A-Z]{2}$");
    }

    private static void savePreferences(String key, boolean value) {
        if (mConfigPrefs != null) {
            SharedPreferences.Editor editor = mConfigPrefs.edit();
            editor.putBoolean(key, value);
            // apply writes asynchronously, so the setter returns before the store is written to
            // disk.
            editor.apply();
        }
    }

    private static void savePreferences(String key, String value) {
        if (mConfigPrefs != null) {
            SharedPreferences.Editor editor = mConfigPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    private static String getLightBoxEnvSubDomain(String env) {
        // "dev" and any other unmatched value are returned unchanged; getLBBaseUrl never calls
        // this for "dev" because that environment has its own host.
        if (ENV_PROD.equals(env)) {
            env = "cdn";
        } else if (ENV_PROD_DARK.equals(env)) {
            env = "ui-prod-dark";
        } else if (ENV_STG.equals(env)) {
            env = "stg.cdn";
        } else if (ENV_STG_DARK.equals(env)) {
            env = "ui-stg.dark";
        } else if (ENV_QA.equals(env)) {
            env = "ui-qa";
        }
        return env;
    }

    static String getLBBaseUrl() {
        validateConfigs();

        StringBuilder sb = new StringBuilder();
        if (ENV_DEV.equals(getEnv())) {
            sb.append("http://web-mobile-int.example");
        } else {
            sb.append("https://");
            sb.append(getLightBoxEnvSubDomain(getEnv())).append(".");
            sb.append("id-service.example");
        }
        sb.append("/").append(LANDING_VERSION);
        sb.append("/").append(getClientId()).append("-").append(getCoreServicesEnv());
        if (!DIDUtils.isNullOrEmpty(getLanguagePreference())) {
            sb.append("/").append(getLanguagePreference());
        } else {
            sb.append("/").append(getDefaultLanguagePreference());
        }
        sb.append("?client=android");
        sb.append("&include=l10n,config,html,js");
        if (ENV_DEV.equals(getEnv())) {
            // the dev environment uses the QA config
            sb.append("&config=").append(ENV_QA);
        } else {
            sb.append("&config=").append(getConfigEnv());
        }
        sb.append("&content=").append(getContentEnv());
        // Only "prod" uses the production localization; "dark" and every non-production
        // environment get "stg".
        sb.append("&l10n=").append(ENV_PROD.equals(getEnv()) ? "prod" : "stg");
        sb.append("&ui=mobile");
        sb.append("&version=").append(DIDSdkVersion.VERSION);
        if (!DIDUtils.isNullOrEmpty(getCssOverrideUrl())) {
            sb.append("&cssOverride=").append(getCssOverrideUrl());
        }
        //poor man's cache buster
        if (getDebug()) {
            // In debug mode a timestamp makes each URL unique, so cached responses are not reused.
            sb.append("&bust=").append(System.currentTimeMillis());
        }
        // send ageband and countrycode if we have them
        if (DIDGuest.getInstance().hasGuest() && DIDGuest.getInstance().hasProfile()) {
            if (DIDGuest.getInstance().getProfile().hasAgeBand()) {
                sb.append("&ageBand=").append(DIDGuest.getInstance().getProfile().getAgeBand());
            }
            if (DIDGuest.getInstance().getProfile().hasCountryCodeDetected()) {
                sb.append("&countryCode=").append(DIDGuest.getInstance().getProfile().getCountryCodeDetected());
            }
        }
        return sb.toString();
    }

    public static String getGCBaseUrl() {
        validateConfigs();

        StringBuilder sb = new StringBuilder();
        if (ENV_DEV.equals(getEnv())) {
            sb.append("https://");
            sb.append("ui-qa.id-service.example");
        } else {
            sb.append("https://");
            sb.append(ENV_PROD.equals(getEnv()) ? "" : getEnv() + ".");
            sb.append("id-service.example");
        }
        sb.append("/jgc/").append(LANDING_VERSION).append("/client/");
        sb.append(getClientId());
        sb.append("-").append(getCoreServicesEnv());
        return sb.toString();
    }
}
