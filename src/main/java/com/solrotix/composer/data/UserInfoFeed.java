package com.solrotix.composer.data;

/**
 * The user info as the composer or fan server sends it: the SWID, and the favorites count
 * (composer) or whether the user is a fan yet (fan). Unknown keys are skipped when it is parsed.
 */
public class UserInfoFeed {

    public String swid;
    public int favoriteCount;
    public boolean isFan;

}
