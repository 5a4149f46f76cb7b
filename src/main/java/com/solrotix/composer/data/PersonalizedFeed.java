package com.solrotix.composer.data;

/**
 * The user's favorites as the composer server sends them: the sports and the teams, each with its
 * id and sort order as EspnComposerFavoriteData carries them. Unknown keys are skipped when it is
 * parsed.
 */
public class PersonalizedFeed {

    public Favorite[] sports;
    public Favorite[] teams;

    public static class Favorite {

        public String id;
        public String sortOrder;

    }

}
