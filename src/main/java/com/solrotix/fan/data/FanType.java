/*
 * Fan preference type: numeric id, code, and maximum allowed count.
 */
package com.solrotix.fan.data;

public class FanType {

    public int id;
    public String code;
    public int maxAllowed;

}
