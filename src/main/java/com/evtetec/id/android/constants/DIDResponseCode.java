package com.evtetec.id.android.constants;

/**
 * The response codes within the library
 */
public interface DIDResponseCode {

    /** Internal code for cancel - this is the same as Activity.RESULT_CANCELED  */
    int RESULT_CANCELED = 0;

    /** Internal code to create profile */
    int RESULT_PROFILE_CREATE = 0x10;

    /** Internal code to update profile */
    int RESULT_PROFILE_UPDATE = 0x11;

    /** internal code - successfully logged in*/
    int RESULT_LOGGED_IN = 0x03;

    /** internal code - successfully logged out*/
    int RESULT_LOGGED_OUT = 0x04;

    /** internal code - successfully force refreshed the access token*/
    int RESULT_FORCE_TOKEN_REFRESH_SUCCESS = 0x12;

    /** internal code - force refresh token failed*/
    int RESULT_FORCE_TOKEN_REFRESH_FAILURE = 0x13;

    /** internal code - low trust*/
    int RESULT_LOW_TRUST = 0x14;

    /** internal code - opt in*/
    int RESULT_OPT_IN = 0x15;

    /** internal code - re-auth*/
    int RESULT_REAUTH = 0x16;

    /** internal code - refresh*/
    int RESULT_REFRESH = 0x17;


    /** Internal code for successful guest refresh */
    int RESULT_REFRESH_GUEST_DATA_SUCCESS = 0x18;

    /** Internal code for bad guest refresh */
    int RESULT_REFRESH_GUEST_DATA_FAILURE = 0x19;


    /** Internal code for successful blue login*/
    int RESULT_LOGGED_BLUE_SUCCESS = 0x20;

    /** Internal code for failed blue login*/
    int RESULT_LOGGED_BLUE_FAILURE = 0x21;

    /** Internal code for manually handled logout*/
    int RESULT_LOG_OUT_HANDLED = 0x22;
}
