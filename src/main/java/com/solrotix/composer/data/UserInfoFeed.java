package com.solrotix.composer.data;

/**
 * The user info as the composer or fan server sends it; the SDK reads none of its fields, so
 * unknown keys are skipped when it is parsed.
 */
public class UserInfoFeed {
}
