package com.solrotix.composer;

/**
 * The caller's sign-in cookies, stored in EspnDataModule before each composer or fan request.
 */
public class EspnComposerCookies {

    public String authCookie;
    public String red;
    public String swid;
    public String espnAuth;
}
