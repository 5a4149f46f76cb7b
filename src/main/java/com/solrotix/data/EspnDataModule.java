/*
 * Keeps the user's auth values, cookies, SWID, age, gender and username in memory fields, backed
 * by one private SharedPreferences file, and reports whether a user counts as logged in. Each
 * getter returns its cached field and reads preferences only when that field is empty, or "{}" for
 * several string credentials, or negative for age, so values survive a process restart. Each
 * setter normalizes its input, updates the field, then writes it with commit(). Callers share the
 * single instance from getInstance(). JSON conversion is handed on to the JsonParser singleton,
 * and showParseError puts up an alert dialog.
 */
package com.solrotix.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.solrotix.sharedcomponents.R;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class doesn't have to be subclassed, it is a singleton for retrieving and storing user data.
 */
public class EspnDataModule {

    /**
     * Single shared instance, created on first use by getInstance(); volatile, so another thread
     * sees it only fully built.
     */
    protected static volatile EspnDataModule sDataModule = null;

    /**
     * Name of the private preferences file that every getter and setter here reads and writes.
     */
    protected final static String SHARED_PREFS = "com.solrotix.data.DataModule.SHARED_PREFS";

    /**
     * Preference keys, one per cached field below; a key never written reads back as "" (or -1 for
     * age).
     */
    protected final static String ESPN_AUTH = "com.solrotix.data.DataModule.ESPN_AUTH";
    protected final static String AUTH_TOKEN = "com.solrotix.data.DataModule.AUTH_TOKEN";
    protected final static String RED_COOKIE = "com.solrotix.data.DataModule.RED_COOKIE";
    protected final static String BLUE_COOKIE = "com.solrotix.data.DataModule.BLUE_COOKIE";
    protected final static String SWID = "com.solrotix.data.DataModule.SWID";
    protected final static String USER_AGE = "com.solrotix.data.DataModule.USER_AGE";
    protected final static String USER_GENDER = "com.solrotix.data.DataModule.USER_GENDER";
    protected final static String USERNAME = "com.solrotix.data.DataModule.USERNAME";


    /**
     * Memory cache of the stored values; an empty value means not loaded yet or cleared, so the
     * getters fall back to preferences.
     */
    protected String mEspnAuth;
    protected String mAuthToken;
    protected String mRedCookie;
    protected String mBlueCookie;
    protected String mSwid;
    /**
     * -1 marks the age as not loaded; getUserAge reloads for as long as it stays negative.
     */
    protected int mUserAge = -1;
    protected String mUserGender;
    protected String mUsername;

    /**
     * Protected, so instances come only from getInstance() or from subclasses.
     */
    protected EspnDataModule() {
        super();
    }

    public static EspnDataModule getInstance() {
        //check again to prevent NPE as this may have been assigned by another thread
        if (sDataModule == null) {
            // Locking on the class makes the second null check and the assignment one step, so two
            // threads that both pass the first check still build only one instance.
            synchronized (EspnDataModule.class) {
                if (sDataModule == null) {
                    sDataModule = new EspnDataModule();
                }
            }
        }

        return sDataModule;
    }

    public String getEspnAuth(Context context) {
        // A cached "{}" is treated like empty and replaced by whatever preferences hold, which
        // defaults to "".
        if (TextUtils.isEmpty(mEspnAuth) || mEspnAuth.equalsIgnoreCase("{}")) {
            SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mEspnAuth = sharedPrefs.getString(ESPN_AUTH, "");
        }
        return mEspnAuth;
    }

    public void setEspnAuth(Context context, String espnAuth) {
        // Null, "" and "{}" are all cached and stored as "".
        espnAuth = TextUtils.isEmpty(espnAuth) || espnAuth.equals("{}") ? "" : espnAuth;
        mEspnAuth = espnAuth;

        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(ESPN_AUTH, espnAuth);

        // commit() writes synchronously, so the value is on disk before this returns and a later
        // cold read finds it.
        sharedPrefsEditor.commit();
    }

    public String getAuthToken(Context context) {
        // Only an empty cache triggers a lookup here; a cached "{}" is returned as it is.
        if (TextUtils.isEmpty(mAuthToken)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            // contains() tells a stored empty token apart from a key that was never written.
            if (sharedPrefs.contains(AUTH_TOKEN)) {
                mAuthToken = sharedPrefs.getString(AUTH_TOKEN, "");
            } else {
                //transition state to support old value
                mAuthToken = getBlueCookie(context);
                // Writing the blue cookie under AUTH_TOKEN makes the next cold lookup take the
                // contains() branch, so this copy runs once; an empty cookie is written as "".
                setAuthToken(context, mAuthToken);
            }
        }
        return mAuthToken;
    }

    public void setAuthToken(Context context, String authToken) {
        authToken = TextUtils.isEmpty(authToken) || authToken.equals("{}") ? "" : authToken;
        mAuthToken = authToken;

        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(AUTH_TOKEN, authToken);

        sharedPrefsEditor.commit();
    }

    public String getBlueCookie(Context context) {
        if (TextUtils.isEmpty(mBlueCookie) || mBlueCookie.equalsIgnoreCase("{}")) {
            SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mBlueCookie = sharedPrefs.getString(BLUE_COOKIE, "");
        }
        return mBlueCookie;
    }

    public void setBlueCookie(Context context, String blueCookie) {
        blueCookie = TextUtils.isEmpty(blueCookie) || blueCookie.equals("{}") ? "" : blueCookie;
        mBlueCookie = blueCookie;

        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(BLUE_COOKIE, blueCookie);


        sharedPrefsEditor.commit();
    }

    public String getRedCookie(Context context) {
        if (TextUtils.isEmpty(mRedCookie) || mRedCookie.equalsIgnoreCase("{}")) {
            SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mRedCookie = sharedPrefs.getString(RED_COOKIE, "");
        }
        return mRedCookie;
    }

    public void setRedCookie(Context context, String redCookie) {
        redCookie = TextUtils.isEmpty(redCookie) || redCookie.equals("{}") ? "" : redCookie;
        mRedCookie = redCookie;

        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(RED_COOKIE, redCookie);

        sharedPrefsEditor.commit();
    }

    public String getSwid(Context context) {
        if (TextUtils.isEmpty(mSwid) || mSwid.equalsIgnoreCase("{}")) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mSwid = sharedPrefs.getString(SWID, "");
        }
        return mSwid;
    }

    public void setSwid(Context context, String swid) {

        //define raw format
        if (TextUtils.isEmpty(swid) || swid.equals("{}")) {
            // Null, "" and "{}" become "", which isUserLoggedIn reads as no SWID.
            swid = "";
        } else {
            // Braces are added only where missing, so "ab-1", "{ab-1" and "{ab-1}" all become
            // "{ab-1}" before upper-casing.
            if (!swid.startsWith("{")) {
                swid = "{" + swid;
            }
            if (!swid.endsWith("}")) {
                swid = swid + "}";
            }
        }

        // Memory and preferences both keep upper case, so "{ab-1}" reads back as "{AB-1}" after a
        // restart too.
        swid = swid.toUpperCase();
        mSwid = swid;

        SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        sharedPrefsEditor.putString(SWID, swid);
        sharedPrefsEditor.commit();
    }

    public int getUserAge(Context context) {
        // With no stored age, or a stored -1, the field stays negative, so every call reads
        // preferences again until an age is set.
        if (mUserAge < 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mUserAge = sharedPrefs.getInt(USER_AGE, -1);
        }
        return mUserAge;
    }

    public void setUserAge(Context context, int userAge) {
        // No range check: any int is cached and stored, and a negative one makes the next
        // getUserAge go back to preferences.
        mUserAge = userAge;
        SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putInt(USER_AGE, userAge);
        sharedPrefsEditor.commit();
    }

    /**
     * Turns a date-of-birth string into an age in whole years and stores it through the int
     * overload; an empty date or pattern returns without changing the stored age.
     */
    public void setUserAge(Context context, String dateOfBirth, String dateFormat) {
        if (TextUtils.isEmpty(dateOfBirth) || TextUtils.isEmpty(dateFormat)) {
            return;
        }

        // The pattern is read with the default locale; an invalid pattern throws
        // IllegalArgumentException, which the ParseException handler below does not catch.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Date dateBirthdate;
        try {
            dateBirthdate = format.parse(dateOfBirth);

            // Create a calendar object with the date of birth
            Calendar calBirthdate = Calendar.getInstance(Locale.getDefault());
            calBirthdate.setTime(dateBirthdate);

            // Create a calendar object with today's date and time
            Calendar currentDate = Calendar.getInstance(Locale.getDefault());

            // Get age based on year
            int age = currentDate.get(Calendar.YEAR) - calBirthdate.get(Calendar.YEAR);
            // Subtract one year if birthday didn't happen yet
            if (calBirthdate.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH) ||
                    (calBirthdate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                            && calBirthdate.get(Calendar.DAY_OF_MONTH) > currentDate.get(Calendar.DAY_OF_MONTH))) {
                // Example: born late in a year and checked mid-year 24 years on, the year
                // difference is 24 but the birth month is still ahead, so the age is 23; the same
                // month with the birth day still ahead also subtracts one.
                age--;
            }

            // The int overload updates the cache and preferences together.
            setUserAge(context, age);

        } catch (ParseException e) {
            // An unparseable date is only logged, so the earlier age stays in place.
            e.printStackTrace();

            Log.d(EspnDataModule.class.getSimpleName(), "Failed to parse date of birth");
        }
    }

    public String getUserGender(Context context) {
        if (TextUtils.isEmpty(mUserGender)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mUserGender = sharedPrefs.getString(USER_GENDER, "");
        }
        return mUserGender;
    }

    public void setUserGender(Context context, String genderAbbrev) {
        // Anything other than m, M, f or F, for example "X" or "", is stored as "U".
        if (!(genderAbbrev.equalsIgnoreCase("M") || genderAbbrev.equalsIgnoreCase("F"))) {
            genderAbbrev = "U";
            Log.d(EspnDataModule.class.getSimpleName(), "Gender not defined using U for gender");
        }

        // Cached and stored upper-cased: "m" becomes "M".
        genderAbbrev = genderAbbrev.toUpperCase();
        mUserGender = genderAbbrev;
        SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(USER_GENDER, genderAbbrev);
        sharedPrefsEditor.commit();
    }

    /**
     * Maps numeric codes: "1" to M, "2" to F, and any other integer such as "0" or "7" to U; text
     * that is not an integer, such as "M", throws IllegalStateException and nothing is stored.
     */
    public void setUserGenderByNumber(Context context, String genderNumber) {
        String genderAbbrev = null;
        try {
            int gender = Integer.parseInt(genderNumber);

            switch (gender) {
                case 1:
                    genderAbbrev = "M";
                    break;
                case 2:
                    genderAbbrev = "F";
                    break;
                default:
                    genderAbbrev = "U";
                    break;
            }
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid value passed for genderAbbrev. Must be \"M\" or \"F\"");
        }

        setUserGender(context, genderAbbrev);
    }

    public String getUsername(Context context) {
        if (TextUtils.isEmpty(mUsername)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);
            mUsername = sharedPrefs.getString(USERNAME, "");
        }
        return mUsername;
    }

    public void setUsername(Context context, String username) {
        // Stored as given, without normalization; an empty name makes each getUsername call read
        // preferences again.
        mUsername = username;
        SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putString(USERNAME, username);
        sharedPrefsEditor.commit();
    }

    /**
     * Logged in means a SWID plus an auth token, with the blue cookie used when the token is
     * empty.
     */
    public boolean isUserLoggedIn(Context context) {
        // Memory comes first: when the SWID and this token are both non-empty, the method returns
        // true without reading preferences.
        String authToken = (TextUtils.isEmpty(mAuthToken) ? mBlueCookie : mAuthToken);
        if (TextUtils.isEmpty(mSwid) || TextUtils.isEmpty(authToken)) {
            //in case our members are lost in memory
            SharedPreferences sharedPrefs = context.getSharedPreferences(EspnDataModule.SHARED_PREFS, Context.MODE_PRIVATE);

            mSwid = sharedPrefs.getString(SWID, "");
            // Reloading overwrites both cached fields with the stored values, even when only one
            // of them was empty in memory.
            mAuthToken = sharedPrefs.getString(AUTH_TOKEN, "");
            //check blue cookie in case auth token is empty
            authToken = mAuthToken;
            if (TextUtils.isEmpty(authToken)) {
                mBlueCookie = sharedPrefs.getString(BLUE_COOKIE, "");
                authToken = mBlueCookie;
            }

            // A "{}" in either value counts as missing here, just as in the getters.
            if (TextUtils.isEmpty(mSwid) || mSwid.equalsIgnoreCase("{}")
                    || TextUtils.isEmpty(authToken) || authToken.equalsIgnoreCase("{}")) {
                return false;
            }
        }

        return true;
    }

    /**
     * The context is not used; JsonParser writes the object and leaves out properties whose value
     * is null.
     */
    public String objectToJsonString(Context context, Object object) throws JsonGenerationException,
    JsonMappingException, IOException {

        return JsonParser.getInstance().objectToJsonString(object);

    }

    /**
     * The result is typed Object, so callers cast it to the class they passed; JSON properties
     * that the class lacks are ignored.
     */
    public Object jsonStringToObject(Context context, String jsonString, Class<?> targetMapObject) throws JsonParseException,
    JsonMappingException, IOException {

        return JsonParser.getInstance().jsonStringToObject(jsonString, targetMapObject);

    }

    /**
     * Builds an alert titled with the failure_to_process_feed string whose single button only
     * dismisses it; any exception thrown while building or showing it ends the method quietly.
     */
    protected static void showParseError(final Context context) {

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final Resources res = context.getResources();
            builder.setTitle(res.getString(R.string.failure_to_process_feed));
            builder.setNegativeButton(res.getString(R.string.okay), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }catch(Exception ex){
            //failures to show the dialog are ignored
        }
    }
}
