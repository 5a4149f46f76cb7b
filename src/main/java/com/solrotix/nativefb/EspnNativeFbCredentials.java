/*
 * Holds the four values a completed social login yields (blue, SWID, espnAuth and red), written
 * through its setters and read back through its getters; each stays null until it is set.
 */
package com.solrotix.nativefb;

/**
 * The credentials the connect service returns for a completed social-login account.
 */
public class EspnNativeFbCredentials {
    private String mBlue;
    private String mSwid;
    private String mEspnAuth;
    private String mRed;

    public String getBlue() {
        return mBlue;
    }

    public void setBlue(String blue) {
        mBlue = blue;
    }

    public String getSwid() {
        return mSwid;
    }

    public void setSwid(String swid) {
        mSwid = swid;
    }

    public String getEspnAuth() {
        return mEspnAuth;
    }

    public void setEspnAuth(String espnAuth) {
        mEspnAuth = espnAuth;
    }

    public String getRed() {
        return mRed;
    }

    public void setRed(String red) {
        mRed = red;
    }
}
