package com.evtetec.id.android.constants;

/**
 * The request code within the library
 */
public interface DIDRequestCode {

    /** Internal code to login */
    int REQUEST_LOGIN = 0x100;

    /** Internal code to refresh cookie */
    int REQUEST_REAUTH = 0x101;

    /** Internal code to update profile */
    int REQUEST_UPDATE_PROFILE = 0x102;

    /** Internal code to create profile */
    int REQUEST_CREATE_PROFILE = 0x103;

    /** Internal code to forgot username */
    int REQUEST_FORGOT_USERNAME = 0x104;

    /** Internal code to forgot password */
    int REQUEST_FORGOT_PASSWORD = 0x105;

    /** Internal code to update display name */
    int REQUEST_UPDATE_DISPLAYNAME = 0x106;

    /** Internal code to opt in */
    int REQUEST_NEW_PROSPECT = 0x107;

    /** Internal code to Social Registration */
    int REQUEST_SOCIAL_REGISTRATION = 0x108;

    /** Internal code for logout */
    int REQUEST_LOGOUT = 0x200;

    /** Internal code for guest refresh */
    int REQUEST_REFRESH_GUEST_DATA = 0x201;

    /** Internal code for token refresh */
    int REQUEST_REFRESH_TOKEN = 0x202;

    /** Internal code for internal token refresh */
    int REQUEST_REFRESH_TOKEN_INTERNAL = 0x203;

    /** Internal code for Parent Privacy Unit*/
    int REQUEST_PPU = 0x204;

    /** Internal code for blue login*/
    int REQUEST_LOGIN_BLUE = 0x206;

    /** Internal code for low trust*/
    int REQUEST_LOW_TRUST = 0x205;

    /** Internal code for facebook */
    int REQUEST_FACEBOOK_LOGIN = 0x300;

    /** Internal code for Google+ */
    int REQUEST_GOOGLE_LOGIN = 0x301;

    /** Request code for connection error */
    int REQUEST_CODE_RESOLVE_ERR = 9000;

}
