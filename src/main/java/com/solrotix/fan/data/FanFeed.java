/*
 * Feed id with arrays of preferred and recommended fan preferences.
 */
package com.solrotix.fan.data;

public class FanFeed {

    public String id;
    public FanPreferences[] preferences;
    public FanPreferences[] recommendations;

}
