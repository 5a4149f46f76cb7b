package com.solrotix.composer.data;

/**
 * The user's favorites as the composer server sends them; the SDK reads none of its fields, so
 * unknown keys are skipped when it is parsed.
 */
public class PersonalizedFeed {
}
