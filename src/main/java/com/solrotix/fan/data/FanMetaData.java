/*
 * Fan preference metadata: player, sport and team ids plus nested sport and team details, all as
 * plain public fields.
 */
package com.solrotix.fan.data;

public class FanMetaData {

    public String playerId;
    public String sportId;
    public String teamId;
    public Sport sport;
    public Team team;

    public static class Sport {

        public String uid;
        public String name;
        public String id;
        public String parentId;
        public String abbreviation;

    }

    /**
     * Team details, carrying its sport's name rather than a sport id.
     */
    public static class Team {

        public String uid;
        public String name;
        public String abbreviation;
        public String sportName;

    }

}
